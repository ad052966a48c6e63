/*
 * Supplies the low-latency profile: the four LOW_LATENCY constants go to the base constructor, so
 * background scans of 2200 ms recur every 5000 ms.
 */
package com.dortaro.moca.drivers.profiles;

public class LowLatencyBeaconProfile extends BeaconScanningProfile {

    public LowLatencyBeaconProfile() {
        super(BeaconProfileConsts.LOW_LATENCY_FOREGROUND_TIME_BETWEEN_SCANS,
                BeaconProfileConsts.LOW_LATENCY_FOREGROUND_SCAN_DURATION,
                BeaconProfileConsts.LOW_LATENCY_BACKGROUND_TIME_BETWEEN_SCANS,
                BeaconProfileConsts.LOW_LATENCY_BACKGROUND_SCAN_DURATION);
    }

    @Override
    public String getName() {
        return BeaconProfileConsts.LOW_LATENCY_PROFILE;
    }
}
