/*
 * Tests a club category list end to end: the home's services button builds the list intent, which
 * is launched as BenefitsListView. Its rows are compared one by one with the category's JSON feed
 * from the backend data, and a click on row 1 must open BenefitsDetailsView with that benefit's
 * id, title and first related store.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevia.laterceracom.Activities.BenefitsDetailsView;
import com.norvevia.laterceracom.Activities.BenefitsListView;
import com.norvevia.laterceracom.Activities.BenefitsView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Club category list - the list behind the "URL" extra, rows -> details. */
@RunWith(RobolectricTestRunner.class)
public class ClubListTest extends ClubBaseTest {

    @Test
    public void categoryListsItsBenefitsAndRowsOpenDetails() throws Exception {
        BenefitsView home = launch(BenefitsView.class, new Intent());
        // The intent the button starts is passed unchanged to launch, so the list screen gets the
        // exact "URL" extra the home chose.
        home.OpenServices(null);
        BenefitsListView screen = launch(BenefitsListView.class, next(home));

        final ListView list = (ListView) screen.findViewById(R.id.list);
        // This feed file is what the list should show for the services category, so its length and
        // labels are the expected rows.
        final JSONArray expected = jsonArray("api.backend.example/club/categories/4/index.json");
        // The adapter fills after the request answers; the wait ends only once it holds exactly as
        // many rows as the feed.
        waitFor("category list", () -> list.getAdapter().getCount() == expected.length());
        for (int i = 0; i < expected.length(); i++) {
            // Passing a null convertView makes each call build a fresh row for position i, so each
            // label read belongs to that item alone.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected.getJSONObject(i).getString("benefit_label"),
                    ((TextView) row.findViewById(R.id.pricetag)).getText().toString());
        }

        // Row 1, not row 0, is clicked so the extras must come from the clicked position rather
        // than the first item.
        clickRow(list, 1);
        Intent details = next(screen);
        JSONObject second = expected.getJSONObject(1);
        assertEquals(BenefitsDetailsView.class.getName(), details.getComponent().getClassName());
        assertEquals(String.valueOf(second.getInt("id")), details.getStringExtra("id"));
        assertEquals("Control visual sin costo", details.getStringExtra("title"));
        assertEquals(second.getJSONArray("related_store").get(0).toString(), details.getStringExtra("relatedStore"));
    }
}
