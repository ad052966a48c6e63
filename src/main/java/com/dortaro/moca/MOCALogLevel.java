package com.dortaro.moca;

/**
 * Log levels of the MOCA library, from quietest to most verbose. A message is written when its
 * level is at or below the configured one.
 */
public enum MOCALogLevel {
    Off,
    Error,
    Warning,
    Info,
    Debug,
    Verbose
}
