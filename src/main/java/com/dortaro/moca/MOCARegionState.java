package com.dortaro.moca;

/**
 * Whether the device is inside or outside a place's region, or not known yet.
 */
public enum MOCARegionState {
    Inside,
    Outside,
    Unknown
}
