package com.dortaro.moca.utils;

/**
 * Checks which Google Play services libraries the app was built with.
 */
public final class PlayServicesUtils {
    private PlayServicesUtils() {
    }

    /**
     * Whether the instance-ID classes GCM registration needs are on the class path.
     */
    public static boolean isGoogleCloudMessagingDependencyAvailable() {
        try {
            Class.forName("com.google.android.gms.iid.InstanceID");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
