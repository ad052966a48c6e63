/*
 * Shows a list of news rows for one feed. onCreate binds NewsInitAdapter to feedItems and queues a
 * Volley GET for feedURL, and parseJsonFeed appends matching posts to that same list and then
 * notifies the adapter. feedURL and rowType start as the TV feed and "tercera_tv"; a subclass
 * replaces them in its constructor, which runs before onCreate reads them.
 */
package com.norvevia.laterceracom.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norvevia.laterceracom.Adapters.NewsInitAdapter;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.NewsItem;
import com.norvevia.laterceracom.LTCustoms.LTDrawerActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one section feed through NewsInitAdapter: the TV section as "tercera_tv" video rows here,
 * the opinion section as "voces" audio rows in Voces.
 */
public class TVView extends LTDrawerActivity {
    /**
     * Protected so a subclass constructor can overwrite it; this initializer runs first.
     */
    protected String feedURL = Utils.mURLTERCERATV;
    protected String rowType = "tercera_tv";
    /**
     * The adapter holds this same list, so rows appended here show after notifyDataSetChanged.
     */
    private List<NewsItem> feedItems = new ArrayList<NewsItem>();
    private NewsInitAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);

        setUpDrawer("");

        ListView listView = (ListView) findViewById(R.id.list);
        listAdapter = new NewsInitAdapter(this, feedItems);
        listView.setAdapter(listAdapter);

        // The cast selects the constructor taking a JSONObject body; null sends no body with the
        // GET.
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, feedURL, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        parseJsonFeed(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list stays empty.
                error.printStackTrace();
            }
        });
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /**
     * Same feed shape and filter as MainViewTabs: {"cestas":{"pos_2":{"contenido":[{"post_id",
     * "contenido":{...}}]}}}. The row's media is the post's permalink.
     */
    private void parseJsonFeed(JSONObject response) {
        try {
            JSONArray contenidoArray = response.getJSONObject("cestas").getJSONObject("pos_2").getJSONArray("contenido");
            for (int i = 0; i < contenidoArray.length(); i++) {
                JSONObject feedObj = contenidoArray.getJSONObject(i);
                JSONObject contenidoItem = feedObj.getJSONObject("contenido");
                // post_type "POST" passes because case is ignored; a "page" post, or any post with
                // format "quote", is skipped.
                if (contenidoItem.getString("post_type").equalsIgnoreCase("post") && !"quote".equals(contenidoItem.getString("post_format"))) {
                    // Both media and related get the permalink, and the category slug and title
                    // stay null.
                    feedItems.add(new NewsItem(feedObj.getInt("post_id"), contenidoItem.getString("titulo"),
                            contenidoItem.getString("bajada"), contenidoItem.getString("permalink"), rowType,
                            null, null, contenidoItem.getString("permalink")));
                }
            }
        } catch (JSONException e) {
            // getString throws when a key is missing, which ends the loop; rows added before that
            // stay.
            e.printStackTrace();
        }
        // Runs after the catch as well, so a partial list still shows.
        listAdapter.notifyDataSetChanged();
    }

    public void OpenProfile(View v){Utils.OpenProfile(this);}
    public void OpenPreferences(View v){Utils.OpenPreferences(this);}
}
