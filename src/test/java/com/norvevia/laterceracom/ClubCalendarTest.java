/*
 * Tests that walk from the home screen to the event and contest lists and on to the detail screen,
 * all backed by the stub backend's JSON. Each step takes the intent that next returns and launches
 * it itself. Lists fill asynchronously, so the tests wait before reading rows. The event test
 * compares rows with the same backend JSON the app loads, then checks the place, map and share
 * intents. The contest test checks that a contest shows no place section.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvevia.laterceracom.Activities.BenefitsView;
import com.norvevia.laterceracom.Activities.CalendarContestsListView;
import com.norvevia.laterceracom.Activities.CalendarEventListView;
import com.norvevia.laterceracom.Activities.ContestOrEventDetailsView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events and contests lists -> details (events fetch their place; map intent; share). */
@RunWith(RobolectricTestRunner.class)
public class ClubCalendarTest extends ClubBaseTest {

    @Test
    public void drawerEventsListOpensEventWithItsPlaceAndMap() throws Exception {
        BenefitsView home = launch(BenefitsView.class, new Intent());
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // The drawer's events item is selected by calling the activity's handler directly with the
        // menu item.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_events));
        Intent open = next(home);
        assertEquals(CalendarEventListView.class.getName(), open.getComponent().getClassName());

        CalendarEventListView events = launch(CalendarEventListView.class, open);
        final ListView list = (ListView) events.findViewById(R.id.list);
        JSONArray expected = jsonArray("api.backend.example/club/events/index.json");
        // The adapter fills after a network load; waiting for the JSON array's length ensures
        // every row is present.
        waitFor("events list", () -> list.getAdapter().getCount() == expected.length());
        // Passing a null convertView makes the adapter inflate a fresh row for position 0.
        View row = list.getAdapter().getView(0, null, list);
        // The first row's layout differs, so a list recycles it only there.
        assertTrue(list.getAdapter().getItemViewType(0) != list.getAdapter().getItemViewType(1));
        assertEquals(expected.getJSONObject(0).getString("name"), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Participa desde el 2018-04-02 hasta el 2018-04-15", ((TextView) row.findViewById(R.id.description)).getText().toString());

        // clickRow clicks the row view itself, so the adapter's listener builds the details intent
        // with the event's id and type.
        clickRow(list, 0);
        Intent details = next(events);
        assertEquals(101, details.getIntExtra("id", 0));
        assertEquals("evento", details.getStringExtra("type"));

        final ContestOrEventDetailsView event = launch(ContestOrEventDetailsView.class, details);
        // The event's place is fetched after launch, and the place section becomes visible once
        // that fetch is done.
        waitFor("event place", () -> event.nearStoreContent.getVisibility() == View.VISIBLE);
        assertEquals("Estaci\u00f3n Mapocho, Santiago", event.nearStoreAddress.getText().toString());
        event.findViewById(R.id.gotoMapBtn).performClick();
        Intent map = next(event);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent is a geo URI with 0,0 as position and a query of the place's coordinates
        // followed by its name in parentheses.
        assertEquals("geo:0,0?q=-33.4378,-70.6505 (Feria del Libro de Santiago)", map.getData().toString());
        event.ShareContent(null);
        // The started intent is a chooser; the share intent itself is carried in its EXTRA_INTENT.
        Intent share = next(event).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.members.example/eventos/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeContestsListOpensContestWithoutPlace() throws Exception {
        BenefitsView home = launch(BenefitsView.class, new Intent());
        // OpenContests is called with a null view and starts the contests list.
        home.OpenContests(null);
        Intent open = next(home);
        assertEquals(CalendarContestsListView.class.getName(), open.getComponent().getClassName());

        CalendarContestsListView contests = launch(CalendarContestsListView.class, open);
        final ListView list = (ListView) contests.findViewById(R.id.list);
        waitFor("contests list", () -> list.getAdapter().getCount() == 2);
        // Row index 1 is the second contest, which carries id 202 and its conditions text in the
        // intent.
        clickRow(list, 1);
        Intent details = next(contests);
        assertEquals(202, details.getIntExtra("id", 0));
        assertEquals("Participa desde el 2018-04-05 hasta el 2018-04-20", details.getStringExtra("conditions"));

        ContestOrEventDetailsView contest = launch(ContestOrEventDetailsView.class, details);
        assertEquals("Entradas para el estreno de cine", contest.articleTitle.getText().toString());
        // With no place to fetch, the place section is already GONE right after launch, so there
        // is no wait.
        assertEquals(View.GONE, contest.nearStoreContent.getVisibility());
        contest.ShareContent(null);
        Intent share = next(contest).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.members.example/concursos/", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Entradas"));
    }
}
