/*
 * Requests platform location updates from the GPS and network providers and passes each fix to the
 * listener. The same object is the LocationListener for every provider, so one removeUpdates call
 * in stop ends them all. requestLastLocation hands on at most one cached fix, the newest across
 * the providers.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

/**
 * Location updates from the platform's location providers, handed to the tracker listener.
 */
public class LocationTracker implements LocationListener {
    /**
     * Asked-for minimum time between updates, 60 s, given to each provider.
     */
    private static final long MIN_TIME_MS = 60000;
    /**
     * Asked-for minimum movement between updates, 50 m.
     */
    private static final float MIN_DISTANCE_M = 50;
    /**
     * GPS comes first, so in requestLastLocation a tie in fix time keeps the GPS fix.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface TrackerListener {
        void onLocation(Location location);
    }

    private final MOCA.LibContext _context;
    private TrackerListener _listener;

    public LocationTracker(MOCA.LibContext context) {
        _context = context;
    }

    public void setTrackerListener(TrackerListener listener) {
        _listener = listener;
    }

    private LocationManager locationManager() {
        return (LocationManager) _context.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        LocationManager lm = locationManager();
        try {
            for (String provider : PROVIDERS) {
                // Providers the device lacks are skipped, because requestLocationUpdates throws
                // IllegalArgumentException for an unknown provider.
                if (lm.getAllProviders().contains(provider)) {
                    // The main looper makes onLocationChanged, and so the listener, run on the
                    // main thread.
                    lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            MLog.e("Location permission not granted, location is not tracked", e);
        }
    }

    public void stop() {
        locationManager().removeUpdates(this);
    }

    public void updateLocation(Location location) {
        // A null fix is dropped, so requestLastLocation with no cached fix calls no listener.
        if (location != null) {
            _listener.onLocation(location);
        }
    }

    /**
     * Hands the newest last known fix of the providers to the listener, if there is one.
     */
    public void requestLastLocation() {
        LocationManager lm = locationManager();
        Location best = null;
        try {
            for (String provider : PROVIDERS) {
                Location l = lm.getAllProviders().contains(provider) ? lm.getLastKnownLocation(provider) : null;
                // The comparison is strict. With a GPS fix at time 1000 and a network fix also at
                // 1000, the GPS fix stays best.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            MLog.e("Location permission not granted, no last location", e);
        }
        // Also runs after a SecurityException, with whatever fix was found before it.
        updateLocation(best);
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
