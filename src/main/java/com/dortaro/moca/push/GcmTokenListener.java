package com.dortaro.moca.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Token handling Google Cloud Messaging.
 * <p/>
 * Forward the Token update to the Push Service.
 */
public class GcmTokenListener extends InstanceIDListenerService {
    private final static String TAG = "GcmTokenIDLS";

    /**
     * Runs when the instance ID token may have changed: a registration is requested and
     * PushService is also started with the registration action.
     */
    @Override
    public void onTokenRefresh() {
        // Request a new push registration from PushService
        PushService.requestPushRegistrationAsync(this);
        // Start the PushService with a registration intent
        Intent intent = new Intent(this, PushService.class);
        intent.setAction("com.google.android.c2dm.intent.REGISTRATION");
        this.startService(intent);
    }
}
