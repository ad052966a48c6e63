package com.dortaro.moca.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACompat;
import com.dortaro.moca.utils.MLog;

/**
 * This Class helps to check if user has already granted or not a specific permission.
 */

public class PermissionManager {

    /**
     * Whether all passed permissions was granted or not.
     *
     * @param permissions   Permission list to check.
     * @return True if all permissions were granted, otherwise False.
     */
    public static boolean isPermitted(String[] permissions) {
        // Stays false when there is no application context or the check throws; only a full pass
        // returns true.
        boolean granted = false;
        Context ctx = MOCA.getApplicationContext();
        if (ctx != null) {
            try {
                // Returns false at the first permission that is not granted. An empty array
                // returns true. A null array throws inside the try and so gives false.
                for (String perm : permissions) {
                    int permStatus = MOCACompat.ContextCompat.checkSelfPermission(ctx, perm);
                    if (permStatus != PackageManager.PERMISSION_GRANTED) {
                        MLog.i("Permission " + perm + " not granted by user.");
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                MLog.e("Check for user permissions failed. Assuming no permissions.", e);
            }
        }
        return granted;
    }

    /**
     * Whether the passed permission was granted or not.
     *
     * @param permission Permission to check.
     * @return True if the permission was granted, otherwise False.
     */
    public static boolean isPermitted(String permission) {
        // False unless the check reports PERMISSION_GRANTED. A missing context or an exception
        // also gives false.
        boolean granted = false;
        Context ctx = MOCA.getApplicationContext();
        if (ctx != null) {
            try {
                int permStatus = MOCACompat.ContextCompat.checkSelfPermission(ctx, permission);
                if (permStatus == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    MLog.d("Permission " + permission + " not granted by user.");
                }
            } catch (Exception e) {
                MLog.e("Check for user permission '" + permission + "' failed. Assuming no permissions.", e);
            }
        }
        return granted;
    }
}
