/*
 * Connects location and geofence tracking to the rest of the library. It owns a LocationTracker
 * and a GeoFenceTracker, registers itself as the listener of both, and starts or stops them
 * together. updateGeofences turns a list of places into circular Play services geofences and
 * resets the fence tracker only when the set of places changes. Location fixes go to the context's
 * two trackers. Geofence transitions, arriving through the listener or handleGeofencingEvent,
 * become enter or exit calls on the ProximityManager, keyed by place id.
 */
package com.dortaro.moca.location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GeoManager implements LocationTracker.TrackerListener, GeoFenceTracker.TrackerListener {

    private MOCA.LibContext _context;
    private LocationTracker _locTracker;
    private GeoFenceTracker _fenceTracker;
    /**
     * Holds the last place list sent to the fence tracker. It is null until a non-empty list
     * arrives, and a null or empty list sets it back to null.
     */
    private List<Place> _places;
    private boolean _started;

    /**
     * Despite its name, this returns a new instance on each call, and each instance has its own
     * trackers.
     */
    public static GeoManager getInstance(MOCA.LibContext context) {
        return new GeoManager(context);
    }

    private GeoManager(MOCA.LibContext context) {
        _context = context;
        _locTracker = new LocationTracker(context);
        _locTracker.setTrackerListener(this);
        _fenceTracker = new GeoFenceTracker(context);
        _fenceTracker.setTrackerListener(this);
        _started = false;
    }

    /**
     * @return Whether the Google Play services are available or not.
     */
    public static boolean isGoogleLocationServicesAvailable(Context context) {
        return GpssHelper.isFusedLocationAvailable(context);
    }

    public boolean isStarted() {
        return _started;
    }

    /**
     * Starts location and geofence tracking
     */
    public void start() {
        // Nothing checks _started here, so calling start twice calls start on both trackers again.
        _locTracker.start();
        _fenceTracker.start();
        _started = true;
    }

    public void stop() {
        // The flag makes stop do nothing before start or after an earlier stop.
        if (_started) {
            _locTracker.stop();
            _fenceTracker.stop();
            _started = false;
        }
    }

    public void updateLocation(Location location) {
        _locTracker.updateLocation(location);
    }

    public void requestLastLocation() {
        _locTracker.requestLastLocation();
    }

    public void updateGeofences(@Nullable List<Place> places) {
        // Without location permission nothing changes, so _places keeps its old value and a later
        // call with the same list still pushes the fences.
        if (!MOCA.hasLocationPermissions()) {
            // On KitKat and older, permissions are granted at install time, so their absence means
            // the manifest lacks them; later versions ask the user at run time.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                MLog.e("Location permissions not declared in the AndroidManifest.xml file");
                MLog.e("Please contact support@sdk-vendor.example with this error.");
            } else {
                MLog.e("GeoFencing permission has not been granted by the user (or App has not requested it)");
            }
            return;
        }

        if (places != null && !places.isEmpty()) {
            // Places are compared as sets, so order and duplicates are ignored: [A, B] and [B, A,
            // A] count as equal and cause no restart.
            if (_places == null || !placesAreEqual(places)) {
                _places = places;
                ArrayList<Geofence> geofences = new ArrayList<>(_places.size());
                for (Place p : _places) {
                    // Places without a geofence are skipped here, yet they stay in _places for
                    // later comparisons.
                    if (p.getGeoFence() != null) {
                        geofences.add(buildGeofence(p));
                    }
                }
                _fenceTracker.setGeofences(geofences);
                _fenceTracker.restart();
            }
        } else {
            // A null or empty list only clears the remembered places; fences already given to the
            // tracker are not touched.
            _places = null;
        }
    }

    private boolean placesAreEqual(@NonNull List<Place> places) {
        // Set equality depends on how Place defines equals and hashCode.
        Set<Place> newPlaces = new HashSet<>();
        newPlaces.addAll(places);
        Set<Place> currentPlaces = new HashSet<>();
        currentPlaces.addAll(_places);
        return newPlaces.equals(currentPlaces);
    }

    private static Geofence buildGeofence(Place p) {
        MOCAGeoFence fence = p.getGeoFence();
        Location center = fence.getCenter();
        Geofence.Builder builder = new Geofence.Builder();
        // The place id becomes the request id, which onEnter and onExit read back to find the
        // place.
        builder.setRequestId(p.getId());
        // The radius is narrowed to float because the builder takes a float.
        builder.setCircularRegion(center.getLatitude(), center.getLongitude(), (float) fence.getRadius());
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        return builder.build();
    }

    public void handleGeofencingEvent(GeofencingEvent ge) {
        if (ge.hasError()) {
            MLog.e("Geofencing event with error " + ge.getErrorCode());
        } else {
            List<Geofence> fences = ge.getTriggeringGeofences();
            // Only enter and exit are handled, matching the transition types requested in
            // buildGeofence; any other value is only logged.
            if (fences != null && fences.size() != 0) {
                int transition = ge.getGeofenceTransition();
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    for (Geofence gf : fences) {
                        onEnter(gf);
                    }
                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    for (Geofence gf : fences) {
                        onExit(gf);
                    }
                } else {
                    MLog.w("Unknown geofencing transition " + transition);
                }
            } else {
                MLog.w("Geofencing event with empty geofences");
            }
        }
    }

    @Override
    public void onLocation(Location location) {
        _context.getTracker().trackGeoLocation(location);
        _context.getProfileTracker().trackGeoLocation(location);
    }

    @Override
    public void onEnter(Geofence fence) {
        String placeId = fence.getRequestId();
        // A null request id or a missing ProximityManager is skipped without logging.
        if (placeId != null) {
            ProximityManager proxMan = _context.getProximityManager();
            if (proxMan != null) {
                proxMan.onEnterGeoPlace(placeId);
            }
        }
    }

    @Override
    public void onExit(Geofence fence) {
        String placeId = fence.getRequestId();
        if (placeId != null) {
            ProximityManager proxMan = _context.getProximityManager();
            if (proxMan != null) {
                proxMan.onExitGeoPlace(placeId);
            }
        }
    }
}
