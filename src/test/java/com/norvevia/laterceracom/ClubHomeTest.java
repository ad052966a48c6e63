/*
 * Tests the club's benefits home screen under Robolectric: a starred benefit opening its details,
 * category and link buttons, the login prompt, and the near-benefits entry. Each test launches
 * BenefitsView with an empty intent, calls a click handler or performs a click, then reads the
 * intent the screen started through next(home) and checks its target class, extras or data
 * address. Expected values come from the backend's example JSON read through jsonArray, so the
 * assertions follow the data files. next(home) is read right after each click, so each assertion
 * sees the intent that click started.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.norvevia.laterceracom.Activities.BenefitsDetailsView;
import com.norvevia.laterceracom.Activities.BenefitsListView;
import com.norvevia.laterceracom.Activities.BenefitsMapView;
import com.norvevia.laterceracom.Activities.BenefitsView;
import com.norvevia.laterceracom.Activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Club home - starred benefit, category buttons, links, near map, login prompt. */
@RunWith(RobolectricTestRunner.class)
public class ClubHomeTest extends ClubBaseTest {

    /**
     * Loads come back asynchronously, so the test polls until the starred benefit's label shows
     * before clicking its image.
     */
    @Test
    public void starredBenefitOpensItsDetails() throws Exception {
        final BenefitsView home = launch(BenefitsView.class, new Intent());
        // Item 0 of the starred feed is the benefit the home is expected to show, so its id, image
        // and stores are what the details intent must carry.
        JSONObject starred = jsonArray("api.backend.example/club/benefits/starred").getJSONObject(0);
        final TextView label = (TextView) home.findViewById(R.id.articlePercentaje);
        waitFor("starred benefit", () -> label.getText().toString().equals("2x1"));

        home.findViewById(R.id.articleMainImg).performClick();
        Intent details = next(home);
        assertEquals(BenefitsDetailsView.class.getName(), details.getComponent().getClassName());
        // The id travels as a string extra, so the JSON integer is turned into its decimal string
        // before comparing.
        assertEquals(String.valueOf(starred.getInt("id")), details.getStringExtra("id"));
        assertEquals(starred.getString("image"), details.getStringExtra("image"));
        // Only the first related store is checked; it is passed as its toString form, whatever its
        // JSON type.
        assertEquals(starred.getJSONArray("related_store").get(0).toString(), details.getStringExtra("relatedStore"));
    }

    @Test
    public void buttonsOpenCategoriesLinksAndLogin() {
        BenefitsView home = launch(BenefitsView.class, new Intent());
        // With no stored user email the login button is visible; the last steps store one and
        // check that a fresh launch hides it.
        assertEquals(View.VISIBLE, home.findViewById(R.id.gotologin).getVisibility());

        // The handlers take a View argument that they do not need here, so null is passed.
        home.OpenHealth(null);
        Intent list = next(home);
        assertEquals(BenefitsListView.class.getName(), list.getComponent().getClassName());
        assertEquals("http://api.backend.example/club/categories/31/", list.getStringExtra("URL"));

        home.OpenSales(null);
        // Links outside the app are started as intents whose data string is the page address, not
        // as an activity class.
        assertEquals("http://www.benefitsclub.example/categoria/ventas-especiales/", next(home).getDataString());
        home.OpenTravel(null);
        assertEquals("http://www.travel-members.example/", next(home).getDataString());

        home.findViewById(R.id.gotologin).performClick();
        assertEquals(MainActivity.class.getName(), next(home).getComponent().getClassName());

        pref("user_email", "ana.rojas@example.com");
        BenefitsView logged = launch(BenefitsView.class, new Intent());
        assertEquals(View.GONE, logged.findViewById(R.id.gotologin).getVisibility());
    }

    @Test
    public void nearBenefitsNeedInternet() {
        BenefitsView home = launch(BenefitsView.class, new Intent());
        // With the default network state, the near-benefits button starts the map screen directly.
        home.OpenNearBenefits(null);
        assertEquals(BenefitsMapView.class.getName(), next(home).getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the same button start nothing and show an alert
        // whose message mentions the missing connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        home.OpenNearBenefits(null);
        assertEquals(null, next(home));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("conexion a internet"));
    }
}
