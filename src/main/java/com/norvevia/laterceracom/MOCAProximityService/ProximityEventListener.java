/*
 * Receives proximity events from the MOCA SDK. listen installs one instance on the SDK's proximity
 * service. handleCustomTrigger parses the trigger content as a URI, starts an activity that views
 * it and returns whether one was found. The enter, exit, range and data-load callbacks only write
 * to the log under one tag.
 */
package com.norvevia.laterceracom.MOCAProximityService;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCAZone;

import java.util.List;

/**
 * The app's proximity listener: a custom trigger's content is an address, opened in a viewer; the
 * other events are logged.
 */
public class ProximityEventListener implements EventListener {
    private static final String TAG = "PROXIMITY";

    private final Context ctx;

    public ProximityEventListener(Context ctx) {
        // The SDK keeps the listener, so it holds the application context rather than an activity.
        this.ctx = ctx.getApplicationContext();
    }

    /** Sets the app's listener on the proximity service, when proximity runs. */
    public static void listen(Context ctx) {
        MOCAProximityService proximity = MOCA.getProximityService();
        // When there is no proximity service, no listener is set and proximity events are not
        // handled here.
        if (proximity != null) {
            proximity.setEventListener(new ProximityEventListener(ctx));
        }
    }

    @Override
    public boolean handleCustomTrigger(String content) {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
        // context.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(content)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Null when no installed app handles the URI; starting it anyway would throw
        // ActivityNotFoundException.
        if (view.resolveActivity(ctx.getPackageManager()) == null) {
            Log.e(TAG, "No viewer opens " + content);
            return false;
        }
        Log.i(TAG, "Opening " + content);
        ctx.startActivity(view);
        return true;
    }

    @Override
    public void didEnterPlace(MOCAPlace place) {
        Log.i(TAG, "Entered place " + place.getId());
    }

    @Override
    public void didEnterZone(MOCAZone zone) {
        Log.i(TAG, "Entered zone " + zone.getId());
    }

    @Override
    public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
        // The proximity value is logged through its toString.
        Log.i(TAG, "Beacon " + beacon.getId() + " in range, " + proximity);
    }

    @Override
    public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity proximityBefore, MOCAProximity proximityAfter) {
        Log.i(TAG, "Beacon " + beacon.getId() + " from " + proximityBefore + " to " + proximityAfter);
    }

    @Override
    public void didExitRange(MOCABeacon beacon) {
        Log.i(TAG, "Beacon " + beacon.getId() + " out of range");
    }

    @Override
    public void didExitZone(MOCAZone zone) {
        Log.i(TAG, "Left zone " + zone.getId());
    }

    @Override
    public void didExitPlace(MOCAPlace place) {
        Log.i(TAG, "Left place " + place.getId());
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> beaconList) {
        // Only the count is logged, not the beacons.
        Log.i(TAG, beaconList.size() + " beacons loaded");
    }
}
