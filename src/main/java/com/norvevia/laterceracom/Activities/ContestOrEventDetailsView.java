/*
 * Shows the detail page for a contest or an event using Intent extras: title, description and
 * conditions are rendered from HTML, and the main image arrives Base64-encoded. For events it also
 * looks up the event's location, first in the Volley cache and otherwise over the network.
 * parseJsonRelated then fills the address section and sets the lat and lng fields that
 * GoToMapStore needs to open a map. The type extra also chooses the listing URL that ShareContent
 * sends along with the title.
 */
package com.norvevia.laterceracom.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestOrEventDetailsView extends LTActivity {
    /*ATTRIBUTES*/
    private Toolbar toolbar;
    private ActionBar actionBar;
    public ImageView articleMainImg;
    public TextView articleTitle;
    public TextView summaryText;
    public TextView nearStoreTitle;
    public TextView nearStoreAddress;
    /**
     * These stay null until parseJsonRelated reads them from the event's first location, and
     * GoToMapStore checks for that.
     */
    public String lat;
    public String lng;
    public LinearLayout nearStoreContent;
    public ImageView imgTarjetaVirtual;
    public TextView articlePercentaje;
    public String storeid;
    /**
     * Base path that onCreate extends with the id extra and a nocache timestamp.
     */
    public String URL = "http://api.backend.example/club/benefits/";
    public TextView articleDescription;
    public TextView articleConditions;
    public Boolean isShowingStuff = false;
    /**
     * Plain text of the title extra with HTML stripped, used as the share subject.
     */
    public String benefitTitle = "";
    /**
     * Events or contests listing page, chosen in onCreate from the type extra and shared as the
     * text.
     */
    public String benefitUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_contest_events_view);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The toolbar's navigation button acts like the system Back key, so it also plays the
        // closing animation from onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        articleMainImg = ((ImageView)findViewById(R.id.articleMainImg));
        articleTitle = ((TextView)findViewById(R.id.articleTitle));
        articleTitle.setTypeface(EasyFonts.robotoBold(this));
        articleDescription = ((TextView)findViewById(R.id.articleDescription));
        articleDescription.setTypeface(EasyFonts.robotoRegular(this));
        articleConditions = ((TextView)findViewById(R.id.articleConditions));
        articleConditions.setTypeface(EasyFonts.robotoRegular(this));
        nearStoreAddress = ((TextView)findViewById(R.id.nearStoreAddress));
        nearStoreAddress.setTypeface(EasyFonts.robotoRegular(this));
        nearStoreTitle = ((TextView)findViewById(R.id.nearStoreTitle));
        nearStoreTitle.setTypeface(EasyFonts.robotoRegular(this));
        nearStoreContent = ((LinearLayout)findViewById(R.id.nearStoreContent));
        // The section stays hidden until an event location has been parsed, so contests never show
        // it.
        nearStoreContent.setVisibility(View.GONE);
        // The timestamp has second resolution, so openings in different seconds produce different
        // URLs. getExtras() must not be null here or for any later extra read in onCreate.
        URL = URL + getIntent().getExtras().getString("id") + "/?nocache=" + (new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));

        articleTitle.setText(Html.fromHtml(getIntent().getExtras().getString("title")));
        articleDescription.setText(Html.fromHtml(getIntent().getExtras().getString("description")));
        articleConditions.setText(Html.fromHtml(getIntent().getExtras().getString("conditions")));

        // A "type" extra is required because equals is called on it. "evento" selects the event
        // path, and any other value selects the contest path.
        if(getIntent().getExtras().getString("type").equals("evento")){
            benefitUrl = "http://www.members.example/eventos/";
            // Here the event id is read as an int extra and becomes the path segment of the events
            // endpoint in GetStoreData.
            GetStoreData(String.valueOf(getIntent().getExtras().getInt("id")));
            LinearLayout gotoMapBtn = (LinearLayout)findViewById(R.id.gotoMapBtn);
            gotoMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoToMapStore();
                }
            });
        }else{
            benefitUrl = "http://www.members.example/concursos/";
        }
        benefitTitle = Html.fromHtml(getIntent().getExtras().getString("title")).toString();

        try {
            // If decoding or display fails, the error is logged with the title and the "url"
            // extra, and the page shows without an image.
            Bitmap _imb = Utils.decodeBase64(getIntent().getExtras().getString("img"));
            articleMainImg.setBackground(new BitmapDrawable(getResources(), _imb));
        } catch (Exception e) {
            Log.e("EXTRA:CON_OR_EVE_DETS", e.getMessage() + " Title: " + getIntent().getExtras().getString("title") + " id: " + getIntent().getExtras().getString("url"));
            e.printStackTrace();
        }
    }

    /**
     * Sends the title as subject and the listing URL as text through a chooser.
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET removes the chosen app's activity if the task is reset
     * from the launcher.
     */
    public void ShareContent(View v){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, benefitTitle);
        share.putExtra(Intent.EXTRA_TEXT, benefitUrl);
        startActivity(Intent.createChooser(share, "Compartir"));
    }

    public void GoToMapStore(){
        // Before parseJsonRelated has set both coordinates, or if either is empty, a tap only logs
        // and no map opens.
        if(lat != null && lng != null && !lat.isEmpty() && !lng.isEmpty()) {
            // With lat "-33.4", lng "-70.6" and title "Expo", the URI becomes
            // geo:0,0?q=-33.4,-70.6 (Expo), which asks a map app to show that point labelled with
            // the title.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + lat + "," + lng + " (" + getIntent().getExtras().getString("title") + ")"));
            startActivity(intent);
        }else{
            Log.e("NO STORE DATA", "NO LAT OR LNG : " + lat + ";" + lng);
        }
    }

    public void GetStoreData(String store){
        String StoreURL = "http://api.backend.example/club/events/" + store + "/";
        Log.e("CONSULTED URL EVENTS", StoreURL);
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(StoreURL);
        // Only a null entry leads to a network request. A cached entry is parsed whether or not it
        // has expired, and its bytes are read straight as UTF-8 without the Latin-1 re-decoding
        // applied on the network path.
        if (entry != null) {
            try {
                String data = new String(entry.data, "UTF-8");
                parseJsonRelated(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, StoreURL, (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // This applies the same re-decoding as BenefitsView: characters
                                // are written as ISO-8859-1 bytes and read back as UTF-8.
                                parseJsonRelated(new String(response.toString().getBytes("ISO-8859-1"),"UTF-8"));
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
    }

    public void parseJsonRelated(String data){
        try {
            JSONObject related = new JSONObject(data);
            JSONArray relatedData = related.getJSONArray("ubicaciones");
            // Only the first location is used. An empty "ubicaciones" array throws JSONException
            // before lat or lng is set; if only "direccion" is missing, the coordinates remain
            // usable but the section stays hidden.
            JSONObject relatedObj = (JSONObject) relatedData.get(0);
            lat = relatedObj.getString("latitud");
            lng = relatedObj.getString("longitud");

            // The section becomes visible only after all three location fields have been read.
            nearStoreTitle.setText("Dirección");
            nearStoreAddress.setText(Html.fromHtml(relatedObj.getString("direccion")));
            nearStoreContent.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }
}
