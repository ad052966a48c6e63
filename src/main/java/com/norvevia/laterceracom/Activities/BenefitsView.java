/*
 * Shows a benefits hub screen: a side navigation drawer, a login shortcut that is hidden while a
 * user is logged in, one featured benefit fetched from the starred-benefits endpoint, and click
 * handlers that open other screens or category lists. onCreate wires the toolbar and drawer, then
 * queues a Volley request. Its response fills the featured title, label and image, and makes the
 * image open BenefitsDetailsView with the benefit's fields. onStart recomputes the login shortcut
 * each time the screen becomes visible, and drawer selections are routed through Utils before the
 * drawer closes.
 */
package com.norvevia.laterceracom.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitsView extends LTActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar toolbar;
    private ActionBar actionBar;


    /**
     * Runs on every return to the foreground, not only after creation, so when the user comes back
     * from logging in the shortcut follows the current Utils.isLogged result.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(Utils.isLogged(this)){
            findViewById(R.id.gotologin).setVisibility(View.GONE);
        }else{
            findViewById(R.id.gotologin).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefits);

        // setNavigationBarColor exists only from API 21, so older devices keep their default
        // navigation bar colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Because it is built with the toolbar, the toggle handles taps on the toolbar's
        // navigation button to open and close the drawer. syncState aligns its indicator with the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);



        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // This changes only the icon on the navigation button; the drawer toggle set up above
        // still handles the tap.
        actionBar.setHomeAsUpIndicator(R.drawable.toolbar_menu);



        // Inside the anonymous listeners below, this refers to the listener, so the activity is
        // captured here for building and starting the Intent.
        final BenefitsView activity = this;
        // The nocache value is the current date and hour. It stays the same for every request
        // within one clock hour and changes at the next, so a URL-keyed cache can reuse a response
        // for at most that hour.
        String STARRED_URL = "http://api.backend.example/club/benefits/starred?nocache=" + (new SimpleDateFormat("yyyyMMddHH").format(new Date()));
        JsonArrayRequest jsonReq = new JsonArrayRequest(STARRED_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Each character is written as one ISO-8859-1 byte and the bytes are
                            // read back as UTF-8, so a UTF-8 sequence that arrived as several
                            // Latin-1 characters becomes one character again; for example "Ã©"
                            // becomes "é". Java requires both charsets, so the
                            // UnsupportedEncodingException branch does not run in practice.
                            String _newresp = new String(response.toString().getBytes("ISO-8859-1"),"UTF-8");
                            try {
                                JSONArray _data = new JSONArray(_newresp);
                                // Only the first starred benefit is shown
                                int i = 0;
                                if (i < _data.length()) {
                                    try {
                                        JSONObject feedObj = (JSONObject)_data.get(i);
                                        // getString throws JSONException when a key is missing, so
                                        // any absent field skips the whole featured display and
                                        // leaves the views as the layout defines them.
                                        final String title = feedObj.getString("title");
                                        final String label = feedObj.getString("benefit_label");
                                        final String img = feedObj.getString("image");
                                        final String description = feedObj.getString("description");
                                        final String summary = feedObj.getString("summary");
                                        final String content = feedObj.getString("content");
                                        final String id = feedObj.getString("id");

                                        // Only the first related store id is kept. An empty
                                        // related_store array also throws JSONException and skips
                                        // the display.
                                        final String relatedStore = feedObj.getJSONArray("related_store").get(0).toString();


                                        TextView articleTitle = (TextView)findViewById(R.id.articleTitle);
                                        articleTitle.setText(title);
                                        TextView articleDiscount = (TextView)findViewById(R.id.articlePercentaje);
                                        articleDiscount.setText(label);
                                        ImageView articleMainImg = (ImageView)findViewById(R.id.articleMainImg);
                                        // Every field is captured as a final, so the detail screen
                                        // receives them all as extras without a second request;
                                        // the label travels under the key "pricetag".
                                        articleMainImg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent i = new Intent(activity, BenefitsDetailsView.class);
                                                i.putExtra("id", id);
                                                i.putExtra("image", img);
                                                i.putExtra("pricetag", label);
                                                i.putExtra("description", description);
                                                i.putExtra("summary", summary);
                                                i.putExtra("content", content);
                                                i.putExtra("title", title);
                                                i.putExtra("relatedStore", relatedStore);
                                                activity.startActivity(i);
                                                activity.overridePendingTransition(R.anim.transition1, R.anim.transition2);
                                            }
                                        });
                                        try{
                                            // A failure to decode or show the image is swallowed,
                                            // so the title, label and click handler stay in place
                                            // without a picture.
                                            Bitmap _imb = Utils.decodeBase64(img);
                                            articleMainImg.setBackground(new BitmapDrawable(getResources(), _imb));
                                        }catch (Exception e){

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures get no retry or message, and the featured area keeps whatever the layout
            // shows.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        AppController.getInstance().addToRequestQueue(jsonReq);
    }

    /*BACK*/
    @Override
    public void onBackPressed() {
        // The parent finishes the screen first, then the closing transition3/transition4 animation
        // replaces the default one.
        super.onBackPressed();
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Utils routes by item id. Returning true makes the drawer show the item as selected.
        Utils.onNavigationItemSelected(this, item.getItemId());
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Each handler is public and takes a View, the signature android:onClick needs. Category
     * handlers pass a fixed categories endpoint to Utils.OpenBenefitsList; the store and partner
     * handlers open external URLs through Utils.OpenURL.
     */
    public void OpenProfile(View v){Utils.OpenProfile(this);}
    public void OpenPreferences(View v){Utils.OpenPreferences(this);}
    public void OpenNearBenefits(View v){Utils.OpenNearBenefits(this);}
    public void OpenStore(View v){Utils.OpenURL(this, "http://tienda.members.example/");}
    public void OpenMasterCard(View v){Utils.OpenURL(this, "http://www.members.example/");}
    public void OpenTravel(View v){Utils.OpenURL(this, "http://www.travel-members.example/");}
    public void OpenFlavours(View v){Utils.OpenBenefitsList(this, "http://api.backend.example/club/categories/3/");}
    public void OpenServices(View v){Utils.OpenBenefitsList(this, "http://api.backend.example/club/categories/4/");}
    public void OpenFreeTime(View v){Utils.OpenBenefitsList(this, "http://api.backend.example/club/categories/5/");}
    public void OpenInfant(View v){Utils.OpenBenefitsList(this, "http://api.backend.example/club/categories/7/");}
    public void OpenHealth(View v){Utils.OpenBenefitsList(this, "http://api.backend.example/club/categories/31/");}
    public void OpenSales(View v){Utils.OpenSales(this);}
    public void OpenTickets(View v){Utils.OpenTickets(this);}
    public void OpenContests(View v){Utils.OpenCalendarContests(this);}
    public void OpenLogin(View v){Utils.OpenNewActivity(this, new Intent(this, MainActivity.class));}
}
