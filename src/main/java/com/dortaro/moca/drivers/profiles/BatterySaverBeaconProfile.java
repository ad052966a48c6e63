package com.dortaro.moca.drivers.profiles;

/**
 * Battery saver preset: 2.2 s foreground scans every 30 s, and 10 s background scans every 5 min.
 */
public class BatterySaverBeaconProfile extends BeaconScanningProfile {

    public BatterySaverBeaconProfile() {
        super(BeaconProfileConsts.BATTERY_SAVER_FOREGROUND_TIME_BETWEEN_SCANS,
                BeaconProfileConsts.BATTERY_SAVER_FOREGROUND_SCAN_DURATION,
                BeaconProfileConsts.BATTERY_SAVER_BACKGROUND_TIME_BETWEEN_SCANS,
                BeaconProfileConsts.BATTERY_SAVER_BACKGROUND_SCAN_DURATION);
    }

    @Override
    public String getName() {
        return BeaconProfileConsts.BATTERY_SAVER_PROFILE;
    }
}
