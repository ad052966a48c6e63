/*
 * Holds the timing values in milliseconds and the names of the built-in beacon scanning profiles,
 * plus the name of the custom profile, whose timings come from properties instead.
 */
package com.dortaro.moca.drivers.profiles;

/**
 * Note that the values below are Milliseconds.
 */
public final class BeaconProfileConsts {

    private BeaconProfileConsts() {
        // Throwing here means even a reflective call cannot create an instance of this constant
        // holder.
        throw new AssertionError();
    }

    /**
     * Battery saver waits 30000 ms between foreground scans and 300000 ms between background
     * scans.
     */
    public static final long BATTERY_SAVER_FOREGROUND_TIME_BETWEEN_SCANS = 30000;
    public static final long BATTERY_SAVER_FOREGROUND_SCAN_DURATION = 2200;
    public static final long BATTERY_SAVER_BACKGROUND_TIME_BETWEEN_SCANS = 300000;
    public static final long BATTERY_SAVER_BACKGROUND_SCAN_DURATION = 10000;
    public static final String BATTERY_SAVER_PROFILE = "BatterySaver";

    /**
     * Balanced matches low latency in the foreground (a 2200 ms scan every 2200 ms), but waits
     * 60000 ms between background scans instead of 5000 ms.
     */
    public static final long BALANCED_FOREGROUND_TIME_BETWEEN_SCANS = 2200;
    public static final long BALANCED_FOREGROUND_SCAN_DURATION = 2200;
    public static final long BALANCED_BACKGROUND_TIME_BETWEEN_SCANS = 60000;
    public static final long BALANCED_BACKGROUND_SCAN_DURATION = 10000;
    public static final String BALANCED_PROFILE = "Balanced";

    public static final long LOW_LATENCY_FOREGROUND_TIME_BETWEEN_SCANS = 2200;
    public static final long LOW_LATENCY_FOREGROUND_SCAN_DURATION = 2200;
    public static final long LOW_LATENCY_BACKGROUND_TIME_BETWEEN_SCANS = 5000;
    public static final long LOW_LATENCY_BACKGROUND_SCAN_DURATION = 2200;
    public static final String LOW_LATENCY_PROFILE = "LowLatency";

    public static final String CUSTOM_PROFILE = "Custom";

}
