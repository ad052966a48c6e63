package com.dortaro.moca.utils;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * Checks of what the package manager knows about the app and the device.
 */
public final class ManifestUtils {
    private ManifestUtils() {
    }

    /**
     * Whether the package manager knows the named permission (declared by the platform or a
     * package).
     */
    public static boolean isPermissionKnown(Application application, String permission) {
        try {
            return application.getPackageManager().getPermissionInfo(permission, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
