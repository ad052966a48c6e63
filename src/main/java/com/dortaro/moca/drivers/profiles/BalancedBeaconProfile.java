/*
 * Supplies the balanced scanning profile: the constructor hands the four BALANCED timing constants
 * to the base class, and getName reports the Balanced profile name.
 */
package com.dortaro.moca.drivers.profiles;

public class BalancedBeaconProfile extends BeaconScanningProfile {

    private final String PROFILE_NAME = BeaconProfileConsts.BALANCED_PROFILE;

    public BalancedBeaconProfile() {
        super(BeaconProfileConsts.BALANCED_FOREGROUND_TIME_BETWEEN_SCANS,
                BeaconProfileConsts.BALANCED_FOREGROUND_SCAN_DURATION,
                BeaconProfileConsts.BALANCED_BACKGROUND_TIME_BETWEEN_SCANS,
                BeaconProfileConsts.BALANCED_BACKGROUND_SCAN_DURATION);
    }

    @Override
    public String getName() {
        return PROFILE_NAME;
    }

}
