/*
 * Checks a runtime permission through the support library. The first call probes by reflection
 * whether its ContextCompat has checkSelfPermission, and the answer is cached in a static field.
 * Later calls either call that method directly or report the permission as granted without any
 * check.
 */
package com.dortaro.moca;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.dortaro.moca.utils.MLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MOCACompat {

    /**
     * UNKNOWN means the probe has not run yet; KITKAT and MARSHMALLOW record whether it found the
     * method.
     */
    enum MinAppCompatVersion {
        KITKAT,
        MARSHMALLOW,
        UNKNOWN
    };

    public static class ContextCompat {
        /**
         * Shared by all callers for the life of the process, and written only in the probing
         * branch.
         */
        private static MinAppCompatVersion appCompatRevision = MinAppCompatVersion.UNKNOWN;

        /**
         * Checks a permission through the support library's ContextCompat when it
         * provides checkSelfPermission; otherwise the permission is reported as granted.
         */
        public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
            int result;
            if (appCompatRevision.equals(MinAppCompatVersion.KITKAT)) {
                result = PackageManager.PERMISSION_GRANTED;
            } else if (appCompatRevision.equals(MinAppCompatVersion.MARSHMALLOW)) {
                result = android.support.v4.content.ContextCompat.checkSelfPermission(
                        context, permission);
            } else {
                Method checkSelfPermissionMethod = null;
                try {
                    checkSelfPermissionMethod = android.support.v4.content.ContextCompat.class
                            .getMethod("checkSelfPermission",
                                    Context.class,
                                    String.class);
                    // Cached before the invoke, so even if this first invocation fails, the next
                    // call goes straight to the direct call.
                    appCompatRevision = MinAppCompatVersion.MARSHMALLOW;
                    result = (Integer) checkSelfPermissionMethod.invoke(null, context, permission);
                } catch (NoSuchMethodException e) {
                    // KitKat or earlier
                    appCompatRevision = MinAppCompatVersion.KITKAT;
                    // With no such method the permission is reported as granted, now and on every
                    // later call.
                    result = PackageManager.PERMISSION_GRANTED;
                } catch (InvocationTargetException e) {
                    // A failure inside the invoked method, or a refused reflective access, is
                    // logged and reported as denied rather than thrown.
                    MLog.e("Cannot check permission %s: %s", permission, e.getMessage());
                    result = PackageManager.PERMISSION_DENIED;
                } catch (IllegalAccessException e) {
                    MLog.e("Cannot check permissions for this app, %s", e.getMessage());
                    result = PackageManager.PERMISSION_DENIED;
                }
            }

            return result;
        }
    }
}
