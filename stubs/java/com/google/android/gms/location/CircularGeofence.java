// Part of the stand-in for Google Play services' location API: the Geofence the Builder makes.
package com.google.android.gms.location;

class CircularGeofence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
