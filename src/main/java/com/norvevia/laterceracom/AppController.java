/*
 * Holds app-wide services, created once in onCreate and reached through the static getInstance: a
 * Volley request queue, an image loader over that queue with an in-memory bitmap cache, an
 * analytics tracker, and the MOCA SDK with the app's proximity listener. The order matters: the
 * loader needs the queue, and the proximity listener is set only after the SDK is initialized,
 * because listen asks MOCA for its proximity service.
 */
package com.norvevia.laterceracom;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dortaro.moca.MOCA;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.norvevia.laterceracom.MOCAProximityService.ProximityEventListener;

/**
 * The Application: one Volley queue and image loader for every screen, the analytics tracker the
 * screens report to, and the MOCA SDK, initialized here before any activity starts.
 */
public class AppController extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        // The cache limit is in kilobytes: a 256 MB heap gives 262144 KB / 8 = 32768 KB.
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // Bitmaps kept in memory, up to an eighth of the heap, counted in kilobytes.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Uses the same unit as the limit, so a 4 MB bitmap counts as 4096.
                    return value.getByteCount() / 1024;
                }
            };

            @Override
            public Bitmap getBitmap(String url) {
                // Returns null on a miss, and the loader then fetches the image through the queue.
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
        mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-1");
        MOCA.initializeSDK(this);
        // Must follow initializeSDK: before it, the proximity service is not available to listen.
        ProximityEventListener.listen(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Every screen's requests share this one queue.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public synchronized Tracker getDefaultTracker() {
        return mTracker;
    }
}
