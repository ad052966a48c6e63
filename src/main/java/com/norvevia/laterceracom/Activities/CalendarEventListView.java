/*
 * Shows the club's events in a drawer activity: onCreate titles the drawer, binds a
 * CalendarItemAdapter to an empty list, and queues a Volley request for URL, whose callback
 * re-decodes the text, parses each element into a CalendarItem and refreshes the adapter. URL and
 * title are protected so a subclass can swap both, as CalendarContestsListView does from its
 * constructor.
 */
package com.norvevia.laterceracom.Activities;

import android.os.Bundle;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norvevia.laterceracom.Adapters.CalendarItemAdapter;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.CalendarItem;
import com.norvevia.laterceracom.LTCustoms.LTDrawerActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The club's events (drawer nav_events), listed through CalendarItemAdapter; rows open
 * ContestOrEventDetailsView. CalendarContestsListView is the same screen over the contests list.
 */
public class CalendarEventListView extends LTDrawerActivity {
    /**
     * Field initializers run before a subclass constructor body, so a subclass assignment
     * overrides these values, and onCreate reads them only later.
     */
    protected String URL = "http://api.backend.example/club/events/";
    protected int title = R.string.club_events_title;
    private List<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
    private CalendarItemAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_list);
        // title is a string resource id, resolved here and passed to setUpDrawer.
        setUpDrawer(getString(title));

        // The adapter keeps this list, so parseJsonFeed must append in place for the rows to
        // appear.
        listAdapter = new CalendarItemAdapter(this, calendarItems);
        ((ListView) findViewById(R.id.list)).setAdapter(listAdapter);

        JsonArrayRequest jsonReq = new JsonArrayRequest(URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Rewrites each character as one ISO-8859-1 byte and reads the bytes
                            // as UTF-8, so text whose UTF-8 bytes were read as Latin-1 comes out
                            // right.
                            parseJsonFeed(new String(response.toString().getBytes("ISO-8859-1"), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * An item missing one of the fields is skipped.
     */
    private void parseJsonFeed(String data) {
        try {
            JSONArray _data = new JSONArray(data);
            for (int i = 0; i < _data.length(); i++) {
                try {
                    // All seven fields are required; getInt or getString throws on a missing or
                    // mistyped key, which skips only that element.
                    JSONObject feedObj = _data.getJSONObject(i);
                    CalendarItem item = new CalendarItem();
                    item.setId(feedObj.getInt("id"));
                    item.setName(feedObj.getString("name"));
                    item.setImg(feedObj.getString("img"));
                    item.setDescription(feedObj.getString("description"));
                    item.setDateInit(feedObj.getString("dateInit"));
                    item.setDateEnd(feedObj.getString("dateEnd"));
                    item.setType(feedObj.getString("type"));
                    calendarItems.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when parsing failed, so the adapter is refreshed with whatever was appended.
        listAdapter.notifyDataSetChanged();
    }
}
