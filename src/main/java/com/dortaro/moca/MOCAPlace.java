package com.dortaro.moca;

/**
 * A place defined in the MOCA cloud, with an optional geofence and its region state.
 */
public interface MOCAPlace {
    String getId();

    String getName();

    MOCAGeoFence getGeoFence();

    MOCARegionState getCurrentState();

    MOCARegionState getPreviousState();
}
