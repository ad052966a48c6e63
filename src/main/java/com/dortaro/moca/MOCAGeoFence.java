/*
 * Holds a fixed circular region: the center as an android Location (provider "moca", only latitude
 * and longitude set) and a radius in meters, both set once by the constructor.
 */
package com.dortaro.moca;

import android.location.Location;

/**
 * A circular region: a center and a radius in meters.
 */
public class MOCAGeoFence {
    private final Location _center;
    private final double _radius;

    public MOCAGeoFence(double latitude, double longitude, double radius) {
        _center = new Location("moca");
        _center.setLatitude(latitude);
        _center.setLongitude(longitude);
        _radius = radius;
    }

    public Location getCenter() {
        return _center;
    }

    public double getRadius() {
        return _radius;
    }
}
