/*
 * Writes profile facts straight into the library's instance object: the last known location, an
 * opened-push count, and the wall-clock time in milliseconds of the last displayed push.
 * getInstance builds a new tracker on every call.
 */
package com.dortaro.moca.trackers;

import android.location.Location;

import com.dortaro.moca.MOCA;

/**
 * Keeps the instance's profile (last location, push counts) up to date.
 */
public class ProfileTracker {
    private final MOCA.LibContext _context;

    private ProfileTracker(MOCA.LibContext context) {
        _context = context;
    }

    public static ProfileTracker getInstance(MOCA.LibContext context) {
        return new ProfileTracker(context);
    }

    public void trackGeoLocation(Location location) {
        _context.getInstance().setLastLocation(location);
    }

    public void trackPushOpened(String actionId) {
        _context.getInstance().addPushOpened();
    }

    public void trackPushDisplayed(String actionId) {
        _context.getInstance().setLastPushDisplayed(System.currentTimeMillis());
    }
}
