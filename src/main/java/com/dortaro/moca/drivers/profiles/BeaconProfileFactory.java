/*
 * Turns a profile name and a properties set into a BeaconScanningProfile. A null name falls back
 * to Balanced, and the three built-in names map to their fixed classes. Custom reads four
 * millisecond values from the properties, parses them as longs and builds a CustomBeaconProfile.
 * Any other name, or missing or unparsable custom values, raises a MOCAException with
 * InvalidConfiguration.
 */
package com.dortaro.moca.drivers.profiles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCAException;

import java.util.Properties;

import org.msgpack.annotation.NotNullable;

public class BeaconProfileFactory {

    /**
     * These property keys are read only for the Custom profile, and each of the four must be
     * present.
     */
    private static final String FOREGROUND_TIME_BETWEEN_SCANS = "foregroundTimeBetweenScans";
    private static final String FOREGROUND_SCAN_DURATION = "foregroundScanDuration";
    private static final String BACKGROUND_TIME_BETWEEN_SCANS = "backgroundTimeBetweenScans";
    private static final String BACKGROUND_SCAN_DURATION = "backgroundScanDuration";

    @NonNull
    public static BeaconScanningProfile getBeaconScanningProfile(@NotNullable final Properties properties,
                                                                 @Nullable final String beaconProfile) {
        // A null name is handled before the switch because switching on a null String throws
        // NullPointerException.
        if (beaconProfile == null) {
            return new BalancedBeaconProfile();
        }

        // Names match exactly and are case-sensitive, so "balanced" falls to the default branch
        // and throws.
        switch (beaconProfile) {

            case BeaconProfileConsts.BALANCED_PROFILE:
                return new BalancedBeaconProfile();

            case BeaconProfileConsts.BATTERY_SAVER_PROFILE:
                return new BatterySaverBeaconProfile();

            case BeaconProfileConsts.LOW_LATENCY_PROFILE:
                return new LowLatencyBeaconProfile();

            case BeaconProfileConsts.CUSTOM_PROFILE:
                final String customFTBS = properties.getProperty(FOREGROUND_TIME_BETWEEN_SCANS);
                final String customFSD = properties.getProperty(FOREGROUND_SCAN_DURATION);
                final String customBTBS = properties.getProperty(BACKGROUND_TIME_BETWEEN_SCANS);
                final String customBSD = properties.getProperty(BACKGROUND_SCAN_DURATION);

                // All four keys are checked before any parsing, so a missing key gets its own
                // message rather than the parse-error one.
                if (customFTBS == null || customFSD == null || customBTBS == null || customBSD == null) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "\"Custom\" Beacon profile has been configured, but one or more parameters are missing, please check your MOCA.properties file.");
                }

                // Long.parseLong rejects blanks, decimals and out-of-range text such as "2.5" or
                // "abc", and that exception is replaced by the MOCAException below. A negative
                // value such as "-1" parses and is used as it is.
                try {
                    final long ftbs = Long.parseLong(customFTBS);
                    final long fsd = Long.parseLong(customFSD);
                    final long btbs = Long.parseLong(customBTBS);
                    final long bsd = Long.parseLong(customBSD);

                    return new CustomBeaconProfile(ftbs, fsd, btbs, bsd);
                } catch (Exception e) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "\"Custom\" Beacon profile has been configured, but one or more parameters are incorrect. Please check your MOCA.properties file.");
                }

            default:
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Invalid Beacon Engine Profile: " + beaconProfile);
        }

    }
}
