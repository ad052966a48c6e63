// Stand-in for Google Play services' com.google.android.gms.location.Geofence (a circular region with a
// request id) and its Builder.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** The SDK's geofences never expire (NEVER_EXPIRE): the duration is not kept. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Geofence build() {
            return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
