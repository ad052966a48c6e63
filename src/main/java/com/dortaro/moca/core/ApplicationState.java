package com.dortaro.moca.core;

/**
 * State of the host application as seen by the library's lifecycle handler.
 */
public enum ApplicationState {
    Inactive,
    Active,
    Background
}
