/*
 * Turns each tracking call into a JSON event and hands it to the StorageManager, as long as the
 * tracker is running. Every public track method funnels into the private track, which adds the
 * verb, optional category, item, value and attribute map, and the current time. start and stop
 * flip the running flag, and each call returns whether the event was stored; false also comes back
 * when the JSON cannot be built.
 */
package com.dortaro.moca.trackers;

import android.location.Location;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Records events into the local store while event tracking runs (the event-tracking switch
 * starts and stops it). StorageManager uploads them.
 */
public class EventTracker {
    private final MOCA.LibContext _context;
    /**
     * Volatile so a start or stop on one thread is seen by tracking calls on others.
     */
    private volatile boolean _running;

    private EventTracker(MOCA.LibContext context) {
        _context = context;
    }

    /**
     * Returns a new tracker on each call, so callers must keep the one whose running flag they
     * control.
     */
    public static EventTracker getInstance(MOCA.LibContext context) {
        return new EventTracker(context);
    }

    public void start() {
        _running = true;
    }

    public void stop() {
        _running = false;
    }

    public boolean isRunning() {
        return _running;
    }

    public boolean trackCustom(String verb) {
        return track(verb, null, null, null, null);
    }

    public boolean trackCustom(String verb, long value) {
        return track(verb, null, null, value, null);
    }

    public boolean trackCustom(String verb, String item) {
        return track(verb, null, item, null, null);
    }

    public boolean trackCustom(String verb, String item, long value) {
        return track(verb, null, item, value, null);
    }

    public boolean trackCustom(String verb, String category, String item) {
        return track(verb, category, item, null, null);
    }

    public boolean trackCustom(String verb, String category, String item, long value) {
        return track(verb, category, item, value, null);
    }

    public boolean trackCustom(String verb, Map<String, Object> attrs) {
        return track(verb, null, null, null, attrs);
    }

    public boolean trackGeoLocation(Location location) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("lat", location.getLatitude());
        attrs.put("lon", location.getLongitude());
        attrs.put("accuracy", location.getAccuracy());
        return track("_location", null, null, null, attrs);
    }

    public boolean trackPush(boolean opened, String actionId, boolean remote, ApplicationState appState) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("opened", opened);
        attrs.put("actionId", actionId);
        attrs.put("remote", remote);
        // String.valueOf stores a null state as the text "null".
        attrs.put("appState", String.valueOf(appState));
        return track("_push", null, null, null, attrs);
    }

    private boolean track(String verb, String category, String item, Long value, Map<String, Object> attrs) {
        if (!_running) {
            MLog.d("Event tracking is off, %s not tracked", verb);
            return false;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("verb", verb);
            // org.json drops a key put with a null value, so trackCustom("open") stores only verb
            // and time, while trackCustom("open", 3) also adds value 3.
            event.put("category", category);
            event.put("item", item);
            event.put("value", value);
            if (attrs != null) {
                event.put("attrs", new JSONObject(attrs));
            }
            // The device's wall clock in milliseconds, taken when the event is built.
            event.put("time", System.currentTimeMillis());
            _context.getStorageManager().addEvent(event);
            return true;
        } catch (JSONException e) {
            MLog.e("Cannot track %s", verb, e);
            return false;
        }
    }
}
