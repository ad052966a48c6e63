/*
 * Dispatches three broadcasts: GCM message deliveries go to PushService, while notification clicks
 * and dismissals reach the PushManager only once MOCA is initialized; any other action is ignored.
 */
package com.dortaro.moca.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;

/**
 * Receives clicks and dismissals of MOCA notifications, and GCM messages (handed to PushService).
 */
public class MOCAPushReceiver extends BroadcastReceiver implements PushConstants {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GCM_RECEIVE.equals(action)) {
            // The copied intent keeps its action and extras, so PushService sees GCM_RECEIVE; this
            // runs even before initialization, which the service checks itself.
            context.startService(new Intent(intent).setClass(context, PushService.class));
        } else if (MOCA.initialized()) {
            if (ACTION_PUSH_RECEIVE.equals(action)) {
                MOCA.getLibContext().getPushManager().handleMessageClicked(intent.getExtras());
            } else if (ACTION_PUSH_DISMISSED.equals(action)) {
                MOCA.getLibContext().getPushManager().handleMessageDismissed(intent.getExtras());
            }
        }
    }
}
