package com.norvevia.laterceracom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Shared set-up of the club tests: the backend stand-in over the example data, waits, prefs. */
public abstract class ClubBaseTest {
    static final File DATA = new File("stubs/backend/data");

    @Before
    public void startBackend() {
        Backend.start(DATA, new File(System.getProperty("backend.build.dir", "target")));
    }

    /** Runs the main looper until cond holds (Volley delivers there), failing after 10 s. */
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

    static JSONObject json(String path) throws Exception {
        return new JSONObject(data(path));
    }

    static JSONArray jsonArray(String path) throws Exception {
        return new JSONArray(data(path));
    }

    static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The activity the given one started last (and drops it from the queue). */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Clicks row i of the list as a user would: the adapters put their listener on the row view. */
    static void clickRow(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        row.performClick();
    }
}
