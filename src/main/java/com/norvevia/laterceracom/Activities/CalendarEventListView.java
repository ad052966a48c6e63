package com.norvevia.laterceracom.Activities;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norvevia.laterceracom.Adapters.CalendarItemAdapter;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.CalendarItem;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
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
public class CalendarEventListView extends LTActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    protected String URL = "http://api.backend.example/club/events/";
    protected int title = R.string.club_events_title;
    private List<CalendarItem> calendarItems = new ArrayList<CalendarItem>();
    private CalendarItemAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_list);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.toolbar_menu);

        listAdapter = new CalendarItemAdapter(this, calendarItems);
        ((ListView) findViewById(R.id.list)).setAdapter(listAdapter);

        JsonArrayRequest jsonReq = new JsonArrayRequest(URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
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
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.transition3, R.anim.transition4);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Utils.onNavigationItemSelected(this, item.getItemId());
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
