/*
 * Robolectric tests that drive the SDK's geofence and beacon features end to end against a stub
 * backend. Each test starts the backend, grants location permissions, turns on Bluetooth LE,
 * starts the SDK and attaches the app's proximity listener. It then waits until the service's own
 * startup fetch has logged its beacon count. The tests fetch proximity data through the SDK
 * callback, then either move the simulated device through the shadow location manager or feed
 * ranging readings straight into the proximity manager. They check what the listener logged under
 * the PROXIMITY tag, and the notifications and activities that result. Both events() and viewed()
 * consume what they return, so assertions must follow the order in which the code emits messages
 * and intents.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.norvevia.laterceracom.MOCAProximityService.ProximityEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProxGeoBeaconTest {
    /**
     * Place ids as the fetched data names them; the tests look places up by these ids and expect
     * them in the logged messages.
     */
    private static final String STORE = "place-club-store-centro";
    private static final String OFFICE = "place-news-office";
    /**
     * Beacon UUID used in every ranging call: with 100 and 1 it names beacon-store-door, with 100
     * and 2 beacon-store-counter, and with 999 and 1 no known beacon.
     */
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    private Application app;
    /**
     * Cursor into the PROXIMITY log: how many entries events() has already returned, so each call
     * yields only newer ones.
     */
    private int seen;

    /** What the app's proximity listener logged since the last call. */
    private List<String> events() {
        // The log keeps every entry for the tag, so the sublist skips what was seen. With 3
        // entries and seen at 1, entries 1 and 2 are returned and seen becomes 3.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PROXIMITY");
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : logs.subList(seen, logs.size())) {
            out.add(item.msg);
        }
        seen = logs.size();
        return out;
    }

    /** The address the app asked a viewer to open, if any. */
    private String viewed() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one start; assertNotNull fails the test when nothing was started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    @Before
    public void setUp() {
        // The data directory is fixed; the build directory comes from the backend.build.dir system
        // property and falls back to target.
        Backend.start(new File("stubs/backend/data"), new File(System.getProperty("backend.build.dir", "target")));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A device with Bluetooth LE, so the proximity service can run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Any SDK left running is shut down first, so initializeSDK always starts from scratch.
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
        MOCA.initializeSDK(app);
        assertNotNull(MOCA.getProximityService());
        // This listener writes the PROXIMITY log lines that events() reads, so it must be attached
        // before the startup fetch finishes.
        ProximityEventListener.listen(app);
        try {
            // The service's own fetch at start, so the tests' fetch is the one in use.
            waitFor(() -> events().contains("2 beacons loaded"));
        } catch (Exception e) {
            // waitFor throws a checked Exception, which setUp does not declare, so a failure or
            // timeout is rethrown as an AssertionError that fails the set-up.
            throw new AssertionError(e);
        }
        // A device with a web browser.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // An activity with an http ACTION_VIEW filter lets the app's view intents resolve; the
        // first test later clears this filter to see the fallback.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    @After
    public void tearDown() {
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so posted callbacks run, then
     * sleeps 50 ms so background work can advance; fail ends the loop by throwing.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The one-element array lets the anonymous callback hand its result out. assertTrue requires
     * the SDK to accept the fetch request, and a failure callback fails the test with the error
     * message.
     */
    private ProximityData fetch() throws Exception {
        final ProximityData[] got = new ProximityData[1];
        assertTrue(MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            public void success(ProximityData data) { got[0] = data; }
            public void failure(MOCAException error) { fail(error.getMessage()); }
        }));
        waitFor(() -> got[0] != null);
        return got[0];
    }

    /**
     * A GPS fix with 5 m accuracy, stamped with the current time.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private void moveTo(double lat, double lng) {
        ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The simulated fix goes to location listeners; idling the main looper afterwards lets
        // them finish before the caller asserts.
        slm.simulateLocation(at(lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchedPlacesAreFencedAndLeavingTheStoreRunsItsActionOnce() throws Exception {
        ProximityData data = fetch();
        assertEquals(2, data.getPlaces().size());
        assertEquals(2, data.getBeacons().size());
        MOCAPlace store = data.getPlaceById(STORE);
        assertEquals("Tienda Club Centro", store.getName());
        assertEquals(150, store.getGeoFence().getRadius(), 0);
        // Only one beacon-count line appears, from this fetch; setUp's events() call already
        // consumed the line logged by the startup fetch.
        assertEquals("[2 beacons loaded]", events().toString());

        // Geofences registered from the places: a fix inside the store is an entry, the office
        // (far away) gets no transition.
        moveTo(-33.4378, -70.6506);
        // This fix lies inside the store's 150 m fence, so the store reads Inside while the
        // office, which no transition has reached, stays Unknown.
        assertEquals(MOCARegionState.Inside, store.getCurrentState());
        assertEquals(MOCARegionState.Unknown, data.getPlaceById(OFFICE).getCurrentState());
        assertEquals("[Entered place " + STORE + "]", events().toString());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(nm);
        // Entering the store posted no notification; only the exit trigger pushes one.
        assertEquals(0, notifications.size());
        // Moving 0.0122 degrees of latitude south is about 1.36 km, far beyond the 150 m radius,
        // so the store becomes Outside.
        moveTo(-33.4500, -70.6506);
        assertEquals(MOCARegionState.Outside, store.getCurrentState());
        assertEquals("[Left place " + STORE + "]", events().toString());
        // The ExitPlaceTrigger's action is a local push tagged with its action id.
        Notification push = notifications.getNotification("action-thanks-visit", 0);
        assertNotNull(push);
        assertEquals("Gracias por visitar la tienda Club. Revisa tus beneficios.",
                push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A repeated exit transition does not fire the trigger again.
        nm.cancelAll();
        // Cancelling first makes the count start at 0. Calling onExitGeoPlace directly repeats the
        // exit without a location change, and the count staying at 0 shows the trigger did not
        // fire again.
        MOCA.getLibContext().getProximityManager().onExitGeoPlace(STORE);
        assertEquals(0, notifications.size());

        // Clicking the local push runs the action: the app's listener opens its address.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Sending the notification's PendingIntent stands in for a tap; idling lets the resulting
        // activity start reach the shadow.
        push.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.benefitsclub.example/", viewed());

        // Content that nothing opens is not handled: the click opens the launcher instead.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(
                new ComponentName("org.example.browser", "org.example.browser.Browser"));
        // The same PendingIntent is sent again once no activity handles http, and the app's main
        // activity is started instead.
        push.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".Activities.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
    }

    @Test
    public void beaconMovingFromFarToNearFiresEnterBeaconRangeTriggerOnce() throws Exception {
        // The fetch loads the beacons. The bare events() call then discards the fetch's log lines,
        // so the next assertion sees only ranging output.
        fetch();
        ProximityManager proximity = MOCA.getLibContext().getProximityManager();
        events();

        // A first Far reading logs the beacon in range and enters its zone, but opens nothing.
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Far);
        assertEquals("[Beacon beacon-store-door in range, Far, Entered zone zone-store-entrance]", events().toString());

        // Going from Far to Near fires the trigger and opens its address; viewed() consumes that
        // view intent.
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Near);
        assertEquals("[Beacon beacon-store-door from Far to Near, Opening http://tienda.benefitsclub.example/]", events().toString());
        assertEquals("http://tienda.benefitsclub.example/", viewed());

        // Closer still, or the same again: already in range, no new firing.
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Immediate);
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Immediate);
        // The other beacon of the zone keeps the zone entered when the first leaves.
        proximity.onBeaconRanged(UUID, 100, 2, MOCAProximity.Far);
        // A reading of Unknown counts as out of range. The zone is left only when the counter
        // beacon also goes Unknown on the next line.
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Unknown);
        proximity.onBeaconRanged(UUID, 100, 2, MOCAProximity.Unknown);
        // The repeated Immediate reading logged nothing, and none of these readings produced an
        // Opening line.
        assertEquals("[Beacon beacon-store-door from Near to Immediate, Beacon beacon-store-counter in range, Far,"
                + " Beacon beacon-store-door out of range, Beacon beacon-store-counter out of range,"
                + " Left zone zone-store-entrance]", events().toString());

        // Back from out of range straight to Near fires again; an unknown beacon is ignored.
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Near);
        proximity.onBeaconRanged(UUID, 999, 1, MOCAProximity.Near);
        // contains compares whole list elements, so this needs an exact Opening message among the
        // new entries.
        assertTrue(events().contains("Opening http://tienda.benefitsclub.example/"));
    }
}
