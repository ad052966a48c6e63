/*
 * Runs push work in a started service: registration requests, from requestPushRegistrationAsync or
 * a GCM registration intent, refresh the token on a new worker thread, while received GCM messages
 * go to the PushManager on the calling thread. Every path ends in stopSelf(startId).
 */
package com.dortaro.moca.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

/**
 * Runs the push registration (a blocking token request) off the main thread, and hands received
 * GCM messages to the PushManager.
 */
public class PushService extends Service implements PushConstants {
    private static final String ACTION_REGISTER = "com.moca.push.ACTION_REGISTER";

    public static void requestPushRegistrationAsync(Context context) {
        context.startService(new Intent(context, PushService.class).setAction(ACTION_REGISTER));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent.getAction();
        if (!MOCA.initialized()) {
            MLog.w("PushService started before MOCA was initialized");
            stopSelf(startId);
        } else if (ACTION_REGISTER.equals(action) || GCM_REGISTRATION.equals(action)) {
            final PushManager pushManager = MOCA.getLibContext().getPushManager();
            // The token refresh blocks, so it leaves the main thread; stopSelf(startId) stops the
            // service only if no later start has arrived, keeping it alive for overlapping
            // commands.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pushManager.refreshToken();
                    stopSelf(startId);
                }
            }).start();
        } else {
            if (GCM_RECEIVE.equals(action)) {
                MOCA.getLibContext().getPushManager().handleGcmMessage(intent.getExtras());
            }
            stopSelf(startId);
        }
        // Not sticky: after the process is killed, the system does not restart the service without
        // a new Intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
