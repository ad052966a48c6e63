package com.dortaro.moca;

/**
 * An object of the MOCA cloud that is kept locally and uploaded as JSON.
 */
public interface MOCAPropertyContainer {
}
