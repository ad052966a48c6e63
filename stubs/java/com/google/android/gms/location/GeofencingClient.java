// Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient. The platform's
// LocationManager supplies the fixes; each fix is tested against the registered circles and a
// transition is sent through the caller's PendingIntent (read back with GeofencingEvent.fromIntent).
// The real add/remove return a Task; callers here ignore it, so these return nothing.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unlike the Play services client, the fences here exist only in this process's static list and
 * are watched only through a LocationManager listener on the main looper, so monitoring ends with
 * the process. A new fence replaces an old one with the same request id only when the
 * PendingIntent also matches. No 100-fence limit is enforced.
 */
public class GeofencingClient {
    private static final String TAG = "GeofencingClient";
    private static final List<Registration> registrations = new ArrayList<>();
    private static LocationListener listener;
    private static Context owner;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        // One process has one application; a new one (a restarted app) starts with no fences.
        if (owner != this.context) {
            owner = this.context;
            registrations.clear();
            listener = null;
        }
    }

    private static final class Registration {
        final CircularGeofence fence;
        final PendingIntent intent;
        final int initialTrigger;
        Boolean inside;

        Registration(CircularGeofence fence, PendingIntent intent, int initialTrigger) {
            this.fence = fence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
        }
    }

    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence g : request.getGeofences()) {
            CircularGeofence fence = (CircularGeofence) g;
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.intent.equals(pendingIntent) && r.fence.requestId.equals(fence.requestId)) {
                    it.remove();
                }
            }
            registrations.add(new Registration(fence, pendingIntent, request.getInitialTrigger()));
        }
        listen();
    }

    public void removeGeofences(PendingIntent pendingIntent) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            if (it.next().intent.equals(pendingIntent)) {
                it.remove();
            }
        }
        if (registrations.isEmpty() && listener != null) {
            locationManager().removeUpdates(listener);
            listener = null;
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void listen() {
        if (listener != null) {
            return;
        }
        LocationManager lm = locationManager();
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocation(location);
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
        };
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission, geofences are not monitored", e);
        }
    }

    private void onLocation(Location location) {
        float[] distance = new float[1];
        for (Registration r : new ArrayList<>(registrations)) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), r.fence.latitude, r.fence.longitude, distance);
            boolean inside = distance[0] <= r.fence.radius;
            Boolean was = r.inside;
            r.inside = inside;
            int transition = 0;
            if (was == null) {
                if (inside && (r.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                }
            } else if (inside != was) {
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            if ((transition & r.fence.transitionTypes) != 0) {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(r.fence.requestId);
                Intent fill = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
                try {
                    r.intent.send(context, 0, fill);
                } catch (PendingIntent.CanceledException e) {
                    registrations.remove(r);
                }
            }
        }
    }
}
