package com.dortaro.moca;

/**
 * A beacon defined in the MOCA cloud, with its last two ranged proximities.
 */
public interface MOCABeacon {
    String getId();

    String getName();

    MOCAProximity getProximity();

    MOCAProximity getPreviousProximity();
}
