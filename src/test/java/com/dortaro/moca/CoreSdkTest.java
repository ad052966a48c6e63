/*
 * Robolectric tests of the MOCA SDK as the app wires it up: AppController initializes it,
 * PreferencesView writes its switches to instance tags, and the activity lifecycle drives sessions
 * and event uploads. setUp starts a stub backend and makes sure the SDK runs with this test's
 * Application, and tearDown shuts it down so static SDK state does not carry into the next test.
 * Uploads are checked by polling the stub cloud over HTTP with waitFor, which also idles the main
 * looper so queued SDK work can run.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.Switch;

import com.dortaro.moca.core.Instance;
import com.norvevia.laterceracom.Activities.PreferencesView;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {
    /**
     * Base of the stub cloud; the tests append instance and event paths to it.
     */
    private static final String CLOUD = "http://cloud.moca.example/v1";

    private Application app;

    @Before
    public void setUp() {
        // Stub data comes from a fixed folder, and the build folder comes from a system property
        // that defaults to "target".
        Backend.start(new File("stubs/backend/data"), new File(System.getProperty("backend.build.dir", "target")));
        // This is the manifest's Application (the first test asserts it is AppController), whose
        // onCreate has already initialized the SDK.
        app = RuntimeEnvironment.getApplication();
        // A previous test's SDK context (static) belongs to an older Application.
        if (MOCA.initialized() && MOCA.getApplication() != app) {
            MOCA.shutdown();
        }
        MOCA.initializeSDK(app);
    }

    @After
    public void tearDown() {
        // Guarded because a test may end with the SDK already shut down.
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
    }

    @Test
    public void initializesFromAppConfigAndRefusesBlankKeyOrSecret() throws Exception {
        assertTrue(app instanceof AppController);
        assertTrue(MOCA.initialized());
        // The one-argument initializeSDK reads the key from the app's configuration.
        assertEquals("YOUR_MOCA_APP_KEY", MOCA.getAppKey());
        assertEquals(CLOUD, MOCA.getConfig().getCloudUrl());
        MOCA.shutdown();

        // A blank key, an empty secret and a null key must each be rejected.
        for (String[] keys : new String[][]{{" ", "secret"}, {"key", ""}, {null, "secret"}}) {
            try {
                MOCA.initializeSDK(app, keys[0], keys[1]);
                fail("accepted " + keys[0] + "/" + keys[1]);
            } catch (MOCAException e) {
                assertTrue(e.getMessage().startsWith("InvalidConfiguration: "));
            }
            // A refused init leaves the SDK down, so each pair starts from the same state.
            assertFalse(MOCA.initialized());
        }
        MOCA.initializeSDK(app, "key", "secret");
        assertEquals("secret", MOCA.getAppSecret());
        // Key and secret alone reach the SDK's own cloud: the instance is uploaded there.
        Instance instance = (Instance) MOCA.getInstance();
        instance.login("keyed@mail.example");
        instance.uploadAsync();
        // Polls until the cloud copy of the instance holds the login address, and fails after 10
        // s.
        waitForJson(CLOUD + "/instances/" + instance.getId(), "keyed@mail.example");
    }

    @Test
    public void preferenceSwitchesReadBackAsTagsAfterRecreateAndRestart() {
        // Kept to check that the instance survives an SDK restart.
        String id = MOCA.getInstance().getId();
        // A tag never set reads as 0 (PreferencesView compares it with 1 unchecked).
        assertEquals(0.0, MOCA.getInstance().getTagValue("preference_wants_club_notifications"), 0);

        // setup drives the activity through create, start and resume.
        ActivityController<PreferencesView> controller = Robolectric.buildActivity(PreferencesView.class).setup();
        ((Switch) controller.get().findViewById(R.id.switch_wantsnewsnotifications)).setChecked(true);
        // Checking the switch writes 1 to its tag at once.
        assertEquals(1.0, MOCA.getInstance().getTagValue("preference_wants_news_notifications"), 0);
        assertEquals(0.0, MOCA.getInstance().getTagValue("preference_wants_club_notifications"), 0);
        // The club tag now exists with value 0, unlike before the activity ran, when it was never
        // set but also read as 0.
        assertTrue(MOCA.getInstance().containsTag("preference_wants_club_notifications"));

        // After recreate the switches take their state back from the tags.
        controller.recreate();
        assertTrue(((Switch) controller.get().findViewById(R.id.switch_wantsnewsnotifications)).isChecked());
        assertFalse(((Switch) controller.get().findViewById(R.id.switch_wantsclubnotifications)).isChecked());
        controller.pause().stop().destroy();

        // A restart of the SDK loads the same instance from storage.
        MOCA.shutdown();
        // Reinitializing reads the same storage, so the same instance id comes back.
        MOCA.initializeSDK(app);
        MOCAInstance instance = MOCA.getInstance();
        assertEquals(id, instance.getId());
        assertEquals(1.0, instance.getTagValue("preference_wants_news_notifications"), 0);
        // "+2" adds to the current value: 1 + 2 = 3.
        instance.addTag("preference_wants_news_notifications", "+2");
        assertEquals(3.0, instance.getTagValue("preference_wants_news_notifications"), 0);
        instance.removeTag("preference_wants_news_notifications");
        assertFalse(instance.containsTag("preference_wants_news_notifications"));
    }

    @Test
    public void sessionBeginsOnForegroundAndEndsInBackgroundThenInstanceIsUploaded() throws Exception {
        Instance instance = (Instance) MOCA.getInstance();
        // No activity has reached the foreground yet, so no session has begun.
        assertEquals(0, instance.getSessionNumber());

        ActivityController<PreferencesView> controller = Robolectric.buildActivity(PreferencesView.class).setup();
        // The activity reaching the foreground begins session 1.
        assertEquals(1, instance.getSessionNumber());
        assertTrue(instance.toJSON().getLong("sessionStart") > 0);

        // Sleeps 1.1 s so the ended session's length reaches at least 1.
        Thread.sleep(1100);
        // Going to the background ends the session and records its length.
        controller.pause().stop();
        assertTrue(instance.toJSON().getLong("lastSessionLength") >= 1);

        // Back in the foreground: a new session, and the instance is uploaded.
        MOCA.getInstance().login("reader@mail.example");
        // Returning to the foreground begins session 2 and uploads the instance, as the cloud copy
        // below confirms.
        controller.start().resume();
        assertEquals(2, instance.getSessionNumber());
        JSONObject cloud = waitForJson(CLOUD + "/instances/" + instance.getId(), "reader@mail.example");
        assertEquals(2, cloud.getLong("sessionNumber"));
    }

    @Test
    public void trackedEventsAreStoredThenUploadedWhenTheAppLeavesTheForeground() throws Exception {
        ActivityController<PreferencesView> controller = Robolectric.buildActivity(PreferencesView.class).setup();
        // nanoTime makes the item unique, so events left in the stub by other runs don't match.
        String item = "article-" + System.nanoTime();
        assertTrue(MOCA.track("read", "news", item));
        assertTrue(MOCA.track("share", item, 2));
        // Events are stored locally before any upload.
        assertTrue(storedEvents().contains(item));

        // Leaving the foreground triggers the upload.
        controller.pause().stop();
        JSONArray events = new JSONArray(waitFor(CLOUD + "/events", item));
        int found = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (item.equals(e.optString("item"))) {
                found++;
                assertEquals(MOCA.getInstance().getId(), e.getString("instanceId"));
            }
        }
        // Exactly the two tracked events, each carrying this instance's id.
        assertEquals(2, found);
        // Local removal can lag the cloud write, so the test waits up to 5 s for it.
        long deadline = System.currentTimeMillis() + 5000;
        while (storedEvents().contains(item) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(storedEvents().contains(item));
    }

    @Test
    public void eventTrackingSwitchedOffMakesTrackFalseAcrossRestarts() {
        // Tracking is on by default.
        assertTrue(MOCA.eventTrackingEnabled());
        MOCA.setEventTrackingEnabled(false);
        assertFalse(MOCA.track("read"));
        MOCA.shutdown();
        MOCA.initializeSDK(app);
        // The off switch persists across an SDK restart.
        assertFalse(MOCA.eventTrackingEnabled());
        assertFalse(MOCA.track("read", 1));
        MOCA.setEventTrackingEnabled(true);
        assertTrue(MOCA.track("read", 1));
    }

    private String storedEvents() {
        // Falls back to "[]" when nothing is stored, so contains finds no item.
        return app.getSharedPreferences("moca_storage", Context.MODE_PRIVATE).getString("events", "[]");
    }

    private JSONObject waitForJson(String url, String expected) throws Exception {
        return new JSONObject(waitFor(url, expected));
    }

    /** Polls url until its body contains expected, running the main looper meanwhile. */
    private static String waitFor(String url, String expected) throws Exception {
        // Gives up after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        String body = null;
        while (System.currentTimeMillis() < deadline) {
            // Runs tasks queued on the main looper, so SDK work posted there moves on while this
            // thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            try (InputStream in = new URL(url).openStream()) {
                // The "\A" delimiter makes the whole body a single token.
                body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                if (body.contains(expected)) {
                    return body;
                }
            } catch (java.io.FileNotFoundException e) {
                body = null;
            }
            Thread.sleep(50);
        }
        fail(url + " never held " + expected + ": " + body);
        // Java requires a return here, but fail always throws first.
        return null;
    }
}
