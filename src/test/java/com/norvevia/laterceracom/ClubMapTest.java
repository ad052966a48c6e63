/*
 * Tests the near-benefits map screen under Robolectric with a faked location and a captured
 * GoogleMap. open() grants the location permission, enables the location providers, sets a last
 * known position, launches BenefitsMapView and stores the map once its fragment reports ready. The
 * tests then wait until the map's markers and the list's rows settle before checking category
 * toggles, search, the empty-result dialog and the GPS-off dialog. Marker counts count stores,
 * while list counts count benefits, so the two can differ.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.norvevia.laterceracom.Activities.BenefitsMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Near-benefits map - stores near the user, category toggles, search, empty result, GPS off. */
@RunWith(RobolectricTestRunner.class)
public class ClubMapTest extends ClubBaseTest {
    /**
     * Holds the map handed to onMapReady; it stays null until the fragment calls back, which is
     * why the waits check it before reading markers.
     */
    private final GoogleMap[] map = new GoogleMap[1];

    /** The user stands at (lat, lng) with location granted and GPS + network on (unless gpsOn is false). */
    private BenefitsMapView open(double lat, double lng, boolean gpsOn) throws Exception {
        // Granting the fine-location permission up front lets the screen read the position without
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        // Only GPS follows gpsOn; the network provider stays on, so a position exists even when
        // GPS is off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setAccuracy(10);
        // The last known fix is set on the network provider with 10 m accuracy, so it is the
        // position the screen starts from.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // getMapAsync is called after launch, so the callback runs on the main looper and map[0]
        // is set only during a later waitFor.
        BenefitsMapView screen = launch(BenefitsMapView.class, new Intent());
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        return screen;
    }

    @Test
    public void nearStoresFillMapListCategoriesAndSearch() throws Exception {
        // Beside store 301: stores 301, 302, 303, 304, 306 and 309 are within 2 km, with 8 benefits in 5 categories.
        BenefitsMapView screen = open(-33.4352, -70.636, true);
        final ListView list = (ListView) screen.findViewById(R.id.list);
        // Six markers match the six stores within reach of the start point; the map must exist
        // before its markers can be counted.
        waitFor("near stores", () -> map[0] != null && map[0].getMarkers().size() == 6);
        assertTrue(map[0].isMyLocationEnabled());
        assertEquals(-33.4352, map[0].getCameraTarget().latitude, 1e-6);
        // The list shows one row per benefit, so 8 rows stand beside 6 store markers.
        assertEquals(8, list.getAdapter().getCount());

        ToggleButton sabores = (ToggleButton) screen.findViewById(R.id.tabitem_cat1);
        ToggleButton last = (ToggleButton) screen.findViewById(R.id.tabitem_cat5);
        assertEquals(View.VISIBLE, last.getVisibility());
        // Five categories are found, so toggles cat1 to cat5 show and cat6 stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.tabitem_cat6).getVisibility());
        // Checking the first category narrows both the markers and the rows to that category, here
        // 2 of each.
        sabores.performClick();
        assertTrue(sabores.isChecked());
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(2, list.getAdapter().getCount());

        screen.ToggleSearchBox(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchbox).getVisibility());
        ((TextInputEditText) screen.findViewById(R.id.search_input)).setText("pizzas");
        screen.findViewById(R.id.search_btn).performClick();
        // A successful search shows a search toggle, filters to the one match and then hides the
        // search box.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tabitem_search).getVisibility());
        assertEquals(1, map[0].getMarkers().size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.searchbox).getVisibility());

        ((TextInputEditText) screen.findViewById(R.id.search_input)).setText("no existe");
        // A search with no match shows a toast and resets the view to all six stores with the
        // "all" toggle checked.
        screen.DoRemoteSearch(null);
        assertEquals("Busqueda sin resultados", ShadowToast.getTextOfLatestToast());
        assertEquals(6, map[0].getMarkers().size());
        assertTrue(((ToggleButton) screen.findViewById(R.id.tabitem_all)).isChecked());

        // A new GPS fix adds its marker and moves the camera to it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.44);
        fix.setLongitude(-70.64);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The new fix adds one marker to the six stores, giving 7, and the camera moves to its
        // latitude.
        waitFor("fix marker", () -> map[0].getMarkers().size() == 7);
        assertEquals(-33.44, map[0].getCameraTarget().latitude, 1e-6);
    }

    @Test
    public void noStoreNearbyShowsDialog() throws Exception {
        // A start point far from every store gives an empty result.
        open(-53.16, -70.91, true);
        // The latest dialog may have no standard message view, so the check guards that lookup
        // before reading the text.
        waitFor("empty result dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("(2km)");
        });
        // No store markers are drawn when the search finds nothing.
        assertEquals(0, map[0].getMarkers().size());
    }

    @Test
    public void gpsOffShowsDialog() throws Exception {
        // The same start point as the first test, but with the GPS provider disabled.
        open(-33.4352, -70.636, false);
        waitFor("map ready", () -> map[0] != null);
        boolean signal = false;
        // Every dialog shown so far is scanned, so the check holds whichever dialog came last.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View m = d.findViewById(android.R.id.message);
            signal |= m instanceof TextView && ((TextView) m).getText().toString().contains("encender el GPS");
        }
        assertTrue(signal);
    }
}
