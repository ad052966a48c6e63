/*
 * Reports whether Google Play services can be used on this device.
 */
package com.dortaro.moca.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Google Play services checks for the location features.
 */
public class GpssHelper {

    /**
     * Only ConnectionResult.SUCCESS gives true, and any other status gives false.
     */
    public static boolean isFusedLocationAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
