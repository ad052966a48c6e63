// Stand-in for Google Play services' com.google.android.gms.location.GeofencingRequest and its Builder.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real Builder, build accepts an empty fence list instead of throwing
 * IllegalArgumentException, and the default initial trigger is ENTER alone.
 */
public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public int getInitialTrigger() {
        return initialTrigger;
    }

    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = INITIAL_TRIGGER_ENTER;

        public Builder addGeofences(List<Geofence> fences) {
            geofences.addAll(fences);
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
