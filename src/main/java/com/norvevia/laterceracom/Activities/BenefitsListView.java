/*
 * Shows a list of club benefits fetched from the URL in the launching Intent's "URL" extra.
 * onCreate sets up the toolbar, binds a BensInitAdapter to an empty list, and queues a Volley
 * request on the app-wide queue; the response callback re-decodes the text, parses each element
 * into a BensItem appended to that same list, and refreshes the adapter. A failed request is only
 * printed, leaving the list empty.
 */
package com.norvevia.laterceracom.Activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norvevia.laterceracom.Adapters.BensInitAdapter;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.BensItem;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One club category: the benefit array at the "URL" extra (Utils.OpenBenefitsList), listed
 * through BensInitAdapter, whose rows open BenefitsDetailsView.
 */
public class BenefitsListView extends LTActivity {
    private List<BensItem> bensItems = new ArrayList<BensItem>();
    private BensInitAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefits_list);
        // setNavigationBarColor exists only from API 21, so older devices keep the default bar
        // colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The toolbar must be installed before getSupportActionBar() can return it to enable the
        // up arrow, which the listener below maps to onBackPressed.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The adapter holds the bensItems list itself, so parseJsonFeed appends to that list in
        // place instead of replacing it.
        listAdapter = new BensInitAdapter(this, bensItems);
        ((ListView) findViewById(R.id.list)).setAdapter(listAdapter);

        JsonArrayRequest jsonReq = new JsonArrayRequest(getIntent().getStringExtra("URL"),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Each character is written back as one ISO-8859-1 byte and the bytes
                            // are read as UTF-8: the text "Ã©" becomes bytes C3 A9 and then "é",
                            // so UTF-8 that was read as Latin-1 comes out right.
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
     * Same fields as the starred benefit of BenefitsView; an item missing one of them is skipped.
     */
    private void parseJsonFeed(String data) {
        try {
            JSONArray _data = new JSONArray(data);
            for (int i = 0; i < _data.length(); i++) {
                try {
                    JSONObject feedObj = _data.getJSONObject(i);
                    BensItem item = new BensItem();
                    item.setId(feedObj.getInt("id"));
                    item.setTitle(feedObj.getString("title"));
                    item.setPricetag(feedObj.getString("benefit_label"));
                    item.setImage(feedObj.getString("image"));
                    item.setDescription(feedObj.getString("description"));
                    item.setSummary(feedObj.getString("summary"));
                    item.setContent(feedObj.getString("content"));
                    // Only the first related store is kept; an empty related_store array throws on
                    // get(0) and, like any missing field, skips just that item.
                    item.setRelatedStore(feedObj.getJSONArray("related_store").get(0).toString());
                    bensItems.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // If the text is not a JSON array nothing is added, but the adapter is still notified
            // below.
            e.printStackTrace();
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed() so that leaving this screen uses these two custom
        // animations.
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }
}
