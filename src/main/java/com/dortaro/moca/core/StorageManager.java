/*
 * Keeps tracked events as one JSON array string in SharedPreferences and sends them to the cloud.
 * addEvent appends under the object's lock, and uploadAsync queues uploadEvents on an executor
 * that exists only between start() and stop(). An upload snapshots the array, posts it with the
 * instance id, and on success removes only the events it sent. postJson and getJson are static
 * blocking HTTP helpers that Instance also uses.
 */
package com.dortaro.moca.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local store of tracked events and their upload to the MOCA cloud. Uploads run on a single
 * background thread that exists between start() and stop(); events sent successfully leave the
 * store.
 */
public class StorageManager {
    private static final String PREFS_NAME = "moca_storage";
    private static final String KEY_EVENTS = "events";

    private final MOCA.LibContext _context;
    private final SharedPreferences _prefs;
    /**
     * Null while stopped; it is read and replaced only under this object's lock.
     */
    private ExecutorService _executor;

    private StorageManager(MOCA.LibContext context) {
        _context = context;
        _prefs = context.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static StorageManager getOrCreateInstance(MOCA.LibContext context) {
        // Each call makes a new object; objects made this way share the same preferences file but
        // not the executor.
        return new StorageManager(context);
    }

    public synchronized void start() {
        // Calling start() again while running keeps the existing executor.
        if (_executor == null) {
            _executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Uploads already queued still run; later ones wait for the next start().
     */
    public synchronized void stop() {
        if (_executor != null) {
            _executor.shutdown();
            // Dropping the reference makes uploadAsync refuse work until start() creates a fresh
            // executor.
            _executor = null;
        }
    }

    public void shutdown() {
        stop();
    }

    public synchronized void addEvent(JSONObject event) {
        // Read, append and write of the whole array happen under the lock, so two concurrent adds
        // cannot lose each other.
        JSONArray events = loadEvents();
        events.put(event);
        _prefs.edit().putString(KEY_EVENTS, events.toString()).apply();
    }

    /**
     * Queues an upload of the stored events; while storage is stopped they stay stored.
     */
    public synchronized void uploadAsync() {
        if (_executor == null) {
            MLog.d("Storage is stopped, events stay stored until the next upload.");
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadEvents();
            }
        });
    }

    private void uploadEvents() {
        JSONArray events;
        synchronized (this) {
            // Only the read is locked; the network call below runs without the lock, so addEvent
            // is not blocked while an upload is in progress.
            events = loadEvents();
        }
        String base = _context.getConfig().getCloudUrl();
        // With nothing stored or no base URL, no request is made and the store stays as it is.
        if (events.length() == 0 || base == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("instanceId", _context.getInstance().getId());
            body.put("events", events);
            if (postJson(base + "/events", body.toString()) != null) {
                synchronized (this) {
                    // Events added while uploading stay; the sent ones are the first n.
                    JSONArray current = loadEvents();
                    JSONArray rest = new JSONArray();
                    for (int i = events.length(); i < current.length(); i++) {
                        rest.put(current.get(i));
                    }
                    _prefs.edit().putString(KEY_EVENTS, rest.toString()).apply();
                }
                MLog.d("Uploaded %d events", events.length());
            }
        } catch (JSONException e) {
            MLog.e("Cannot upload events", e);
        }
    }

    private JSONArray loadEvents() {
        try {
            // An unreadable stored string yields an empty array, so the next addEvent writes over
            // the old contents.
            return new JSONArray(_prefs.getString(KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            MLog.e("Stored events unreadable, dropped", e);
            return new JSONArray();
        }
    }

    /**
     * Blocking POST of a JSON body; returns the answer, or null on failure.
     */
    public static String postJson(String url, String body) {
        return request("POST", url, body);
    }

    /**
     * Blocking GET; returns the answer, or null on failure.
     */
    public static String getJson(String url) {
        return request("GET", url, null);
    }

    /**
     * Returns null on any failure: a status outside 200–299 (status/100 is 3 for 301), a thrown
     * exception, or a timeout after 15 seconds for connecting or reading. Bodies are sent and read
     * as UTF-8.
     */
    private static String request(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                MLog.w("%s %s answered %d", method, url, status);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            MLog.w("%s %s failed: %s", method, url, e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // The connection is released on success and on failure alike.
                conn.disconnect();
            }
        }
    }
}
