package com.norvevia.laterceracom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dortaro.moca.MOCA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared set-up of the news-side tests: the backend stand-in over the example data, the SDK per app, waits. */
public abstract class NewsBase {
    static final File DATA = new File("stubs/backend/data");
    static final String PORTAL = "www.newsportal.example/";
    static final String FEEDS = PORTAL + "wp-content/plugins/posicionador-newsportal/admin/previews/";

    @Before
    public void startBackend() {
        Backend.start(DATA, new File(System.getProperty("backend.build.dir", "target")));
        // The SDK keeps its Application in a static: make it this test's one.
        if (MOCA.initialized() && MOCA.getApplication() != RuntimeEnvironment.getApplication()) {
            MOCA.shutdown();
            MOCA.initializeSDK(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void stopSdk() {
        if (MOCA.initialized()) MOCA.shutdown();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (where Volley and Glide deliver) until cond holds, failing after 10 s. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static String data(String path) throws Exception {
        return new String(Files.readAllBytes(new File(DATA, path).toPath()), "UTF-8");
    }

    /** Item i of a section feed: {"post_id", "contenido": {...}}. */
    static JSONObject feedItem(String slug, int i) throws Exception {
        return new JSONObject(data(FEEDS + "portada_" + slug + "_contenido.json"))
                .getJSONObject("cestas").getJSONObject("pos_2").getJSONArray("contenido").getJSONObject(i);
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity the given one started (dropped from the queue), past permission requests. */
    static Intent next(Activity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    static String started(Activity a) {
        Intent i = next(a);
        return i == null ? null : i.getComponent().getShortClassName();
    }
}
