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
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.norvevia.laterceracom.MOCAProximityService.EventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProxGeoBeaconTest {
    private static final String STORE = "place-club-store-centro";
    private static final String OFFICE = "place-news-office";
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    private Application app;
    private final List<String> events = new ArrayList<>();

    /** Records what the proximity service hands to the app. */
    private final EventListener listener = new EventListener() {
        public void didEnterPlace(MOCAPlace place) { events.add("enterPlace " + place.getId()); }
        public void didEnterZone(MOCAZone zone) { events.add("enterZone " + zone.getId()); }
        public void didEnterRange(MOCABeacon beacon, MOCAProximity p) { events.add("enterRange " + beacon.getId() + " " + p); }
        public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity b, MOCAProximity a) { events.add("change " + b + ">" + a); }
        public void didExitRange(MOCABeacon beacon) { events.add("exitRange " + beacon.getId()); }
        public void didExitZone(MOCAZone zone) { events.add("exitZone " + zone.getId()); }
        public void didExitPlace(MOCAPlace place) { events.add("exitPlace " + place.getId()); }
        public boolean handleCustomTrigger(String content) { events.add("custom " + content); return true; }
        public void didLoadedBeaconsData(List<MOCABeacon> beacons) { events.add("loaded " + beacons.size()); }
    };

    @Before
    public void setUp() {
        Backend.start(new File("stubs/backend/data"), new File(System.getProperty("backend.build.dir", "target")));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A device with Bluetooth LE, so the proximity service can run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
        MOCA.initializeSDK(app);
        assertNotNull(MOCA.getProximityService());
        MOCA.getProximityService().setEventListener(listener);
        try {
            // The service's own fetch at start, so the tests' fetch is the one in use.
            waitFor(() -> events.contains("loaded 2"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        events.clear();
    }

    @After
    public void tearDown() {
        if (MOCA.initialized()) {
            MOCA.shutdown();
        }
    }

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

    private ProximityData fetch() throws Exception {
        final ProximityData[] got = new ProximityData[1];
        assertTrue(MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            public void success(ProximityData data) { got[0] = data; }
            public void failure(MOCAException error) { fail(error.getMessage()); }
        }));
        waitFor(() -> got[0] != null);
        return got[0];
    }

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
        assertTrue(events.contains("loaded 2"));

        // Geofences registered from the places: a fix inside the store is an entry, the office
        // (far away) gets no transition.
        moveTo(-33.4378, -70.6506);
        assertEquals(MOCARegionState.Inside, store.getCurrentState());
        assertEquals(MOCARegionState.Unknown, data.getPlaceById(OFFICE).getCurrentState());
        assertTrue(events.contains("enterPlace " + STORE));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(nm);
        assertEquals(0, notifications.size());
        moveTo(-33.4500, -70.6506);
        assertEquals(MOCARegionState.Outside, store.getCurrentState());
        assertTrue(events.contains("exitPlace " + STORE));
        // The ExitPlaceTrigger's action is a local push tagged with its action id.
        Notification push = notifications.getNotification("action-thanks-visit", 0);
        assertNotNull(push);
        assertEquals("Gracias por visitar la tienda Club. Revisa tus beneficios.",
                push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A repeated exit transition does not fire the trigger again.
        nm.cancelAll();
        MOCA.getLibContext().getProximityManager().onExitGeoPlace(STORE);
        assertEquals(0, notifications.size());

        // Clicking the local push runs the action: its content goes to the app's listener.
        assertTrue(!events.contains("custom club://benefits"));
        push.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("custom club://benefits"));
    }

    @Test
    public void beaconMovingFromFarToNearFiresEnterBeaconRangeTriggerOnce() throws Exception {
        fetch();
        ProximityManager proximity = MOCA.getLibContext().getProximityManager();
        events.clear();

        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Far);
        assertEquals("[enterRange beacon-store-door Far, enterZone zone-store-entrance]", events.toString());

        events.clear();
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Near);
        assertEquals("[change Far>Near, custom club://welcome-store]", events.toString());

        // Closer still, or the same again: already in range, no new firing.
        events.clear();
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Immediate);
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Immediate);
        // The other beacon of the zone keeps the zone entered when the first leaves.
        proximity.onBeaconRanged(UUID, 100, 2, MOCAProximity.Far);
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Unknown);
        proximity.onBeaconRanged(UUID, 100, 2, MOCAProximity.Unknown);
        assertEquals("[change Near>Immediate, enterRange beacon-store-counter Far, exitRange beacon-store-door,"
                + " exitRange beacon-store-counter, exitZone zone-store-entrance]", events.toString());

        // Back from out of range straight to Near fires again; an unknown beacon is ignored.
        events.clear();
        proximity.onBeaconRanged(UUID, 100, 1, MOCAProximity.Near);
        proximity.onBeaconRanged(UUID, 999, 1, MOCAProximity.Near);
        assertTrue(events.contains("custom club://welcome-store"));
    }
}
