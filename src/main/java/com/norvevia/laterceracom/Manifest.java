/*
 * Exposes the app-specific C2D_MESSAGE permission name as a static constant.
 */
package com.norvevia.laterceracom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norvevia.laterceracom.permission.C2D_MESSAGE";
    }
}
