package com.dortaro.moca.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions Google Play services sends for the registered geofences.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MOCA.initialized()) {
            MOCA.getLibContext().getGeoManager().handleGeofencingEvent(GeofencingEvent.fromIntent(intent));
        }
    }
}
