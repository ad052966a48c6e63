// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent: reads the transition
// the GeofencingClient stand-in put into the intent it sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "gms.location.geofence.error_code";
    static final String EXTRA_TRANSITION = "gms.location.geofence.transition";
    static final String EXTRA_REQUEST_IDS = "gms.location.geofence.request_ids";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> fences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> fences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.fences = fences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> fences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            fences = new ArrayList<>(ids.size());
            for (final String id : ids) {
                fences.add(new Geofence() {
                    @Override
                    public String getRequestId() {
                        return id;
                    }
                });
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1), fences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return fences;
    }
}
