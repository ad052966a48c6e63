package com.dortaro.moca;

/**
 * A group of beacons; the device is in the zone while any of its beacons is in range.
 */
public interface MOCAZone {
    String getId();
}
