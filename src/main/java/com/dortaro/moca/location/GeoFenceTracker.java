/*
 * Registers the current list of geofences with the Play services geofencing client and removes
 * them again. Each registration is tied to a broadcast to GeofenceTransitionReceiver. Call
 * setGeofences before start, because start does nothing while the list is empty. Registration asks
 * for an initial enter trigger, so a device already inside a fence gets an enter transition right
 * away. restart re-registers after the list has been replaced.
 */
package com.dortaro.moca.location;

import android.app.PendingIntent;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the geofences with Google Play services. Transitions arrive at
 * GeofenceTransitionReceiver, which hands them to GeoManager.handleGeofencingEvent.
 */
public class GeoFenceTracker {

    public interface TrackerListener {
        void onEnter(Geofence fence);

        void onExit(Geofence fence);
    }

    private final MOCA.LibContext _context;
    private TrackerListener _listener;
    private List<Geofence> _geofences = new ArrayList<>();

    public GeoFenceTracker(MOCA.LibContext context) {
        _context = context;
    }

    public void setTrackerListener(TrackerListener listener) {
        _listener = listener;
    }

    public void setGeofences(List<Geofence> geofences) {
        _geofences = geofences;
    }

    /**
     * Every call builds an equal PendingIntent: same receiver and request code 0. That is how stop
     * can remove, by intent, the fences that start registered.
     */
    private PendingIntent transitionIntent() {
        Intent intent = new Intent(_context.getApplication(), GeofenceTransitionReceiver.class);
        return PendingIntent.getBroadcast(_context.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start() {
        // An empty list registers nothing and logs nothing.
        if (_geofences.isEmpty()) {
            return;
        }
        try {
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(_geofences).build();
            LocationServices.getGeofencingClient(_context.getApplication()).addGeofences(request, transitionIntent());
            MLog.d("%d geofences registered", _geofences.size());
        } catch (SecurityException e) {
            MLog.e("Location permission not granted, geofences not registered", e);
        }
    }

    public void stop() {
        // Removal goes by the PendingIntent, so it removes every fence registered with it,
        // whichever list was used.
        LocationServices.getGeofencingClient(_context.getApplication()).removeGeofences(transitionIntent());
    }

    public void restart() {
        // Removing first keeps fences that were dropped from the new list from staying registered.
        stop();
        start();
    }
}
