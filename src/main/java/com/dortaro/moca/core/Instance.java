/*
 * Keeps this installation's state (id, sessions, tags, user, segments, last location, push
 * counters) and stores it as one JSON string in SharedPreferences. The constructor loads that JSON
 * or makes a fresh UUID and saves at once. Each change goes through a synchronized method that
 * rewrites the whole string with save(). upload() sends a snapshot on a static single-thread
 * executor, replaces the segments with those in the cloud's answer, and reports back on the main
 * looper.
 */
package com.dortaro.moca.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This app installation as known to the MOCA cloud. Its state is kept as JSON in
 * SharedPreferences, so it survives restarts, and the same JSON is what uploadAsync() sends.
 */
public class Instance implements MOCAInstance {
    private static final String PREFS_NAME = "moca_instance";
    private static final String KEY_INSTANCE = "instance";

    /**
     * Static, so uploads from every Instance object share one thread and run one at a time in the
     * order they were submitted.
     */
    private static final ExecutorService _uploader = Executors.newSingleThreadExecutor();

    private final MOCA.LibContext _context;
    private final SharedPreferences _prefs;
    private final String _id;
    private long _sessionNumber;
    private long _sessionStart;
    private long _lastSessionLength;
    private final Map<String, Double> _tags = new LinkedHashMap<>();
    private MOCAUser _user;
    /**
     * Replaced as a whole by the segments in the cloud's answer to an upload; nothing else in this
     * class adds to it.
     */
    private List<String> _segments = new ArrayList<>();
    private Location _lastLocation;
    /**
     * Its fields change only inside synchronized methods of this class, but getProfile hands out
     * this same object.
     */
    private final Profile _profile = new Profile();

    /**
     * Push state of the instance.
     */
    public static class Profile {
        private String pushToken;
        private int pushDisplayed;
        private int pushOpened;
        private long lastPushDisplayed;

        public String getPushToken() {
            return pushToken;
        }
    }

    /**
     * Loads the stored instance, or makes a new one with a new id.
     */
    public static Instance getOrCreateInstance(MOCA.LibContext context) {
        // Each call builds a new object from what is stored at that moment; two such objects would
        // each save their own state, and the last save wins.
        return new Instance(context);
    }

    private Instance(MOCA.LibContext context) {
        _context = context;
        _prefs = context.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The id is read before load(), so if a later field fails to parse, the stored id is kept
        // together with the fields read up to that point; a missing "id" throws first and leads to
        // a new UUID.
        String stored = _prefs.getString(KEY_INSTANCE, null);
        String id = null;
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                id = json.getString("id");
                load(json);
            } catch (JSONException e) {
                MLog.e("Stored instance unreadable, a new one is made", e);
            }
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        _id = id;
        // Saving here stores a newly made id at once, so the next start reads the same id.
        save();
    }

    private void load(JSONObject json) throws JSONException {
        // optLong and optInt give 0 for absent keys, so a stored instance without session fields
        // starts with number 0, start 0 and length 0.
        _sessionNumber = json.optLong("sessionNumber");
        _sessionStart = json.optLong("sessionStart");
        _lastSessionLength = json.optLong("lastSessionLength");
        JSONObject tags = json.optJSONObject("tags");
        if (tags != null) {
            JSONArray names = tags.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String name = names.getString(i);
                // A tag value that is not a number makes getDouble throw, which ends load() and
                // skips every later field.
                _tags.put(name, tags.getDouble(name));
            }
        }
        if (json.has("userId")) {
            _user = new MOCAUser(json.getString("userId"));
        }
        JSONArray segments = json.optJSONArray("segments");
        for (int i = 0; segments != null && i < segments.length(); i++) {
            _segments.add(segments.getString(i));
        }
        JSONObject loc = json.optJSONObject("lastLocation");
        if (loc != null) {
            // Latitude and longitude are required and throw if missing; the provider falls back to
            // "fused" and the time to 0.
            Location l = new Location(loc.optString("provider", "fused"));
            l.setLatitude(loc.getDouble("lat"));
            l.setLongitude(loc.getDouble("lon"));
            l.setTime(loc.optLong("time"));
            _lastLocation = l;
        }
        // toJSON puts a null token, which org.json treats as removing the key; the has() check
        // turns that absence back into null.
        _profile.pushToken = json.has("pushToken") ? json.getString("pushToken") : null;
        _profile.pushDisplayed = json.optInt("pushDisplayed");
        _profile.pushOpened = json.optInt("pushOpened");
        _profile.lastPushDisplayed = json.optLong("lastPushDisplayed");
    }

    /**
     * Synchronized, so the snapshot is consistent with concurrent changes; if a put throws, the
     * error is logged and the partly filled object is returned.
     */
    public synchronized JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", _id);
            json.put("appKey", _context.getAppKey());
            json.put("sessionNumber", _sessionNumber);
            json.put("sessionStart", _sessionStart);
            json.put("lastSessionLength", _lastSessionLength);
            json.put("tags", new JSONObject(_tags));
            if (_user != null) {
                json.put("userId", _user.getId());
            }
            json.put("segments", new JSONArray(_segments));
            if (_lastLocation != null) {
                JSONObject loc = new JSONObject();
                loc.put("lat", _lastLocation.getLatitude());
                loc.put("lon", _lastLocation.getLongitude());
                loc.put("time", _lastLocation.getTime());
                loc.put("provider", _lastLocation.getProvider());
                json.put("lastLocation", loc);
            }
            json.put("pushToken", _profile.pushToken);
            json.put("pushDisplayed", _profile.pushDisplayed);
            json.put("pushOpened", _profile.pushOpened);
            json.put("lastPushDisplayed", _profile.lastPushDisplayed);
        } catch (JSONException e) {
            MLog.e("Cannot serialize instance", e);
        }
        return json;
    }

    private synchronized void save() {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        _prefs.edit().putString(KEY_INSTANCE, toJSON().toString()).apply();
    }

    @Override
    public String getId() {
        return _id;
    }

    /**
     * Stores the instance and uploads it; the callback hears the upload's result.
     */
    @Override
    public void save(final MOCACallback<MOCAInstance> callback) {
        // Storing first keeps the local copy even when the upload fails.
        save();
        upload(callback);
    }

    public void uploadAsync() {
        upload(null);
    }

    private void upload(final MOCACallback<MOCAInstance> callback) {
        // The URL and body are taken on the caller's thread, so the upload sends the state as it
        // was at call time, even if it changes while the request is queued.
        final String base = _context.getConfig().getCloudUrl();
        final String body = toJSON().toString();
        _uploader.execute(new Runnable() {
            @Override
            public void run() {
                // With no base URL no request is made and the upload counts as failed; otherwise
                // it posts to base + "/instances/" + id.
                String answer = base == null ? null : StorageManager.postJson(base + "/instances/" + _id, body);
                final boolean ok = answer != null;
                if (ok) {
                    takeSegments(answer);
                } else {
                    MLog.w("Instance upload failed");
                }
                if (callback != null) {
                    // The callback always runs on the main thread, never on the upload thread, for
                    // both outcomes.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                callback.success(Instance.this);
                            } else {
                                callback.failure(new MOCAException(MOCAException.ErrorCode.NetworkError,
                                        "Instance upload failed"));
                            }
                        }
                    });
                }
            }
        });
    }

    /** The cloud answers an upload with the segments it puts this instance in. */
    private synchronized void takeSegments(String answer) {
        // An answer without a "segments" array keeps the old segments; an empty array clears them.
        try {
            JSONArray segments = new JSONObject(answer).optJSONArray("segments");
            if (segments == null) {
                return;
            }
            _segments.clear();
            for (int i = 0; i < segments.length(); i++) {
                _segments.add(segments.getString(i));
            }
            save();
        } catch (JSONException e) {
            MLog.w("Unreadable instance answer");
        }
    }

    @Override
    public synchronized MOCAUser login(String userId) {
        _user = new MOCAUser(userId);
        save();
        return _user;
    }

    @Override
    public synchronized MOCAUser getUser() {
        return _user;
    }

    @Override
    public synchronized long getSessionNumber() {
        return _sessionNumber;
    }

    public synchronized void beginSession() {
        // The number counts every begun session; the start is in milliseconds, while
        // endSessionWithLength stores seconds and leaves the start unchanged.
        _sessionNumber++;
        _sessionStart = System.currentTimeMillis();
        save();
    }

    public synchronized void endSessionWithLength(long seconds) {
        _lastSessionLength = seconds;
        save();
    }

    @Override
    public synchronized Set<MOCATag> getTags() {
        Set<MOCATag> tags = new LinkedHashSet<>();
        for (Map.Entry<String, Double> e : _tags.entrySet()) {
            tags.add(new MOCATag(e.getKey(), e.getValue()));
        }
        return tags;
    }

    /**
     * Adds 1 to the tag's value (a new tag starts at 0).
     */
    @Override
    public void addTag(String name) {
        // "+1" has no "=", so it goes through the adding branch, and parseDouble accepts the
        // leading plus.
        addTag(name, "+1");
    }

    /**
     * "=N" sets the tag to N; "+N", "-N" or "N" add to its value.
     */
    @Override
    public synchronized void addTag(String name, String value) {
        // Example: with "visits" absent, "+2" gives 0+2=2, then "=5" sets 5, then "-1" gives 4. A
        // value that does not parse leaves the tag unchanged and saves nothing; a null value is
        // not caught.
        try {
            if (value.startsWith("=")) {
                _tags.put(name, Double.parseDouble(value.substring(1).trim()));
            } else {
                Double old = _tags.get(name);
                _tags.put(name, (old == null ? 0 : old) + Double.parseDouble(value.trim()));
            }
            save();
        } catch (NumberFormatException e) {
            MLog.w("Invalid value %s for tag %s", value, name);
        }
    }

    /**
     * A tag never set reads as 0.
     */
    @Override
    public synchronized Double getTagValue(String name) {
        // Since an absent tag also reads as 0.0, use containsTag to tell a missing tag from one
        // set to zero.
        Double value = _tags.get(name);
        return value == null ? 0.0 : value;
    }

    @Override
    public synchronized boolean containsTag(String name) {
        return _tags.containsKey(name);
    }

    @Override
    public synchronized void removeTag(String name) {
        // Saves only when a tag was actually removed.
        if (_tags.remove(name) != null) {
            save();
        }
    }

    @Override
    public synchronized List<String> getSegments() {
        // The copy keeps callers from changing the list or seeing a later replacement from
        // takeSegments.
        return Collections.unmodifiableList(new ArrayList<>(_segments));
    }

    /**
     * No birthday is known to the library.
     */
    @Override
    public Date getBirthDay() {
        return null;
    }

    public synchronized Location getLastLocation() {
        return _lastLocation;
    }

    public synchronized void setLastLocation(Location location) {
        _lastLocation = location;
        save();
    }

    public Profile getProfile() {
        return _profile;
    }

    /**
     * @return true when the token differs from the stored one
     */
    public synchronized boolean setPushToken(String token) {
        // Null-safe equality: an unchanged token (null included) returns false and writes nothing.
        if (token == null ? _profile.pushToken == null : token.equals(_profile.pushToken)) {
            return false;
        }
        _profile.pushToken = token;
        save();
        return true;
    }

    /**
     * Counts a displayed push; the count is the notification id.
     */
    public synchronized Integer addPushDisplayed() {
        // The first displayed push returns 1, the next one 2, and so on, and the count survives
        // restarts through save().
        _profile.pushDisplayed++;
        save();
        return _profile.pushDisplayed;
    }

    public synchronized void addPushOpened() {
        _profile.pushOpened++;
        save();
    }

    public synchronized void setLastPushDisplayed(long time) {
        _profile.lastPushDisplayed = time;
        save();
    }
}
