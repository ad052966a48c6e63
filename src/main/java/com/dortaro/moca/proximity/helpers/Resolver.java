package com.dortaro.moca.proximity.helpers;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;

/**
 * Maps the ids used in trigger definitions to the loaded beacons and places; null when unknown.
 */
public interface Resolver {
    MOCABeacon getBeaconById(String id);

    MOCAPlace getPlaceById(String id);
}
