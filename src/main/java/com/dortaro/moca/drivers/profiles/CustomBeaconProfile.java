/*
 * Sets up a scanning profile whose four timings come straight from the constructor arguments and
 * which reports the custom profile name.
 */
package com.dortaro.moca.drivers.profiles;

/**
 * Timings (milliseconds) taken from the properties file.
 */
public class CustomBeaconProfile extends BeaconScanningProfile {

    /**
     * The order is foreground time between scans, foreground scan duration, background time
     * between scans, then background scan duration, passed on unchanged.
     */
    public CustomBeaconProfile(long foregroundTBS, long foregroundSD, long backgroundTBS, long backgroundSD) {
        super(foregroundTBS, foregroundSD, backgroundTBS, backgroundSD);
    }

    @Override
    public String getName() {
        return BeaconProfileConsts.CUSTOM_PROFILE;
    }
}
