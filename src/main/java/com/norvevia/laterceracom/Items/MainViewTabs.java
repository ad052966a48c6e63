/*
 * Builds a scrolling list of news rows from one or more JSON feeds, which base_url gives as
 * comma-separated URLs, optionally behind a progress dialog. onCreate stamps each URL, and
 * onCreateView calls LoadData. For each feed, LoadData uses the Volley cache entry if there is
 * one, or else queues a request tagged with this fragment. Both paths end in parseJsonFeed, which
 * reads cestas.pos_2.contenido, appends a row for each qualifying post, adds ad blocks and
 * dismisses the dialog. callURLDeportivo and parseDeportivo follow the same steps for one fixed
 * feed. Tapping a row finishes the host activity and opens NewsArticleView.
 */
package com.norvevia.laterceracom.Items;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.norvevia.laterceracom.Activities.NewsArticleView;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewTabs extends Fragment{

    /**
     * Comma-separated feed URLs, each ending in the hourly stamp; built in onCreate and split
     * again in LoadData.
     */
    private String URL_NEWS = "";
    /**
     * Created only when the showDialog argument is true; every dismiss call checks that same flag
     * first.
     */
    ProgressDialog dialog;
    private List<WebView> feedVideos = new ArrayList<WebView>();

    public static final MainViewTabs newInstance(String url,boolean showDialog,String type,String slug,String title){
        MainViewTabs fragment = new MainViewTabs();
        Bundle bundle = new Bundle(1);
        bundle.putString("base_url", url);
        bundle.putBoolean("showDialog", showDialog);
        bundle.putString("type", type);
        bundle.putString("slug", slug);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every feed URL of base_url gets the hourly stamp.
        String stamp = "?nocache="+new SimpleDateFormat("yyyyMMddHH").format(new Date());
        // Putting the stamp before each comma and again at the end stamps every piece: with stamp
        // S, "u1,u2" becomes "u1S,u2S". The stamp changes once an hour, so within one hour
        // LoadData looks up the same cache keys.
        URL_NEWS = this.getArguments().getString("base_url").replace(",", stamp+",")+stamp;

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_mainview_tab_init, container, false);

        // Feeds load again on each view creation, and their rows go into this freshly inflated
        // layout, so a recreated view starts empty.
        LoadData(inflater.getContext(),view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        PauseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        ResumeVideo();
    }

    @Override
    public void onDestroy() {
        // Cancels the requests that LoadData and callURLDeportivo tagged with this fragment,
        // before super.onDestroy runs.
        AppController.getInstance().getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    /**
     * Each WebView is paused and then reloaded, so when the fragment comes back it shows a freshly
     * loaded page rather than the point where playback stopped.
     */
    public void PauseVideo() {
        for (int i = 0; i < feedVideos.size(); i++) {
            feedVideos.get(i).onPause();
            feedVideos.get(i).reload();
        }
    }

    public void ResumeVideo() {
        for (int i = 0; i < feedVideos.size(); i++) {
            feedVideos.get(i).onResume();
        }
    }

    /**
     * Handles each feed on its own: a cached body is parsed during this call, while the others are
     * parsed when their response arrives. Rows from several feeds are therefore appended in the
     * order the feeds finish.
     */
    private void LoadData(final Context ctx,final View view) {

        // One dialog covers all feeds, but each parse or failed request dismisses it, so with
        // several feeds the first one to finish closes it.
        if(this.getArguments().getBoolean("showDialog")){
            dialog = ProgressDialog.show(ctx, "", "Cargando noticias!\nPor favor espere...", true);
        }

        String[] _urls = URL_NEWS.split(",");

        for(int i=0;i<_urls.length;i++){
            final String _URL_NEWS = _urls[i];

            // Pieces not starting with "http" are skipped; for example, a trailing comma leaves a
            // piece that holds only the stamp.
            if(_urls[i].startsWith("http")){

                Log.d("LOG", "_URL_NEWS: "+_URL_NEWS);
                Cache cache = AppController.getInstance().getRequestQueue().getCache();
                // The cache is keyed by the stamped URL. On a hit, the stored bytes are decoded as
                // UTF-8 and parsed with no network request and no check of the entry's age.
                Cache.Entry entry = cache.get(_URL_NEWS);

                if(entry != null){

                    try {
                        parseJsonFeed(ctx,view,new String(entry.data,"UTF-8"),_URL_NEWS);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }else{
                    // The null body makes this a plain GET. The success listener passes the JSON
                    // text to the parser, and the error listener only logs and closes the dialog.
                    JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                            _URL_NEWS, (JSONObject) null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {

                                String _data = response.toString();

                                try {
                                    _data = new String(response.toString().getBytes("UTF-8"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                parseJsonFeed(ctx,view,_data,_URL_NEWS);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();

                            if(getArguments().getBoolean("showDialog")){
                                dialog.dismiss();
                            }
                        }
                    });

                    // Volley delivers response and error callbacks on the main thread, so the
                    // parser can change views directly. None is delivered once this fragment is
                    // destroyed.
                    jsonReq.setTag(this);
                    AppController.getInstance().addToRequestQueue(jsonReq);
                }
            }
        }

    }

    /**
     * Expects data holding cestas.pos_2.contenido, an array whose elements each have a contenido
     * object and a post_id. A missing key or a wrong type throws JSONException, which ends the
     * loop but keeps the rows already added; the finally block still dismisses the dialog.
     */
    private void parseJsonFeed(final Context ctx,View mainview, String data, String _url) {

        try {

            JSONObject obj = new JSONObject(data);
            JSONObject jsonCestas = obj.getJSONObject("cestas");

            final LayoutInflater inflater = LayoutInflater.from(ctx);
            // Rows go into R.id.list of the view passed in, which must be the layout inflated in
            // onCreateView.
            final LinearLayout linear = (LinearLayout) mainview.findViewById(R.id.list);
            linear.setFocusable(false);

            mainview.findViewById(R.id.scrollzz).setFocusable(false);

            JSONObject jsonPost = jsonCestas.getJSONObject("pos_2");
            System.out.println(jsonPost);
            JSONArray contenidoArray = jsonPost.getJSONArray("contenido");

            // Captured once for Glide and for the click handlers, which finish and start
            // activities through it.
            final Activity act = this.getActivity();

            for (int i = 0; i < contenidoArray.length(); i++) {

                final JSONObject feedObj = (JSONObject)contenidoArray.get(i);
                final JSONObject contenidoItem = feedObj.getJSONObject("contenido");

                // Keeps entries whose post_type is "post" in any letter case and whose post_format
                // is not exactly "quote". Other entries add no row but still advance i.
                if(contenidoItem.getString("post_type").equalsIgnoreCase("post") && !"quote".equals(contenidoItem.getString("post_format"))){
                    // Inflated with no parent, so the root's layout attributes are dropped and
                    // addView gives the row the list's default params.
                    final LinearLayout convertView = (LinearLayout) inflater.inflate(R.layout.item_news, null, false);

                    TextView name = (TextView)convertView.findViewById(R.id.title);
                    name.setTypeface(EasyFonts.robotoBold(ctx));

                    TextView description = (TextView)convertView.findViewById(R.id.description);
                    description.setTypeface(EasyFonts.robotoRegular(ctx));

                    ImageView feedImageView = (ImageView)convertView.findViewById(R.id.feedImage1);
                    feedImageView.setVisibility(View.VISIBLE);
                    String _media = contenidoItem.getString("imagen_thumbnail");

                    Glide.with(act).load(_media).into(feedImageView);

                    // Titles and bajada are HTML, which Html.fromHtml turns into styled text with
                    // tags and entities resolved.
                    name.setText(Html.fromHtml(contenidoItem.getString("titulo")));

                    // An empty bajada hides the description and frees its space in the row.
                    if(!TextUtils.isEmpty(contenidoItem.getString("bajada"))){
                        description.setText(Html.fromHtml(contenidoItem.getString("bajada")));
                        description.setVisibility(View.VISIBLE);
                    }else{
                        description.setVisibility(View.GONE);
                    }

                    // Every fourth item carries an ad with a randomly chosen unit id
                    if(i%4 ==0 &&i>0){

                        LinearLayout publisherAdViewCanvas = (LinearLayout)convertView.findViewById(R.id.publisherAdView);
                        publisherAdViewCanvas.setVisibility(View.VISIBLE);


                        PublisherAdView mPublisherAdView = new PublisherAdView(ctx);

                        String[] array = ctx.getResources().getStringArray(R.array.adsidarray);
                        Random rand = new Random();
                        // Picks any entry of adsidarray with equal chance, drawn again for each ad
                        // row.
                        String randomStr = array[rand.nextInt(array.length)];

                        mPublisherAdView.setAdUnitId(randomStr);
                        mPublisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);

                        float density = ctx.getResources().getDisplayMetrics().density;
                        // Converts the ad height from dp to pixels. A medium rectangle is 250 dp
                        // high, so at density 2.0 the ad is 500 px and its canvas 600 px.
                        int height = Math.round(mPublisherAdView.getAdSize().getHeight() * density);

                        // lparams only carries the height used for canvasParams; the ad view
                        // itself gets aparams.
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,height);

                        // The canvas is 1.2 times the ad height.
                        LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) Math.round(lparams.height*1.2));

                        publisherAdViewCanvas.setLayoutParams(canvasParams);
                        publisherAdViewCanvas.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams aparams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,height);

                        mPublisherAdView.setLayoutParams(aparams);
                        mPublisherAdView.setVisibility(View.VISIBLE);

                        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                        mPublisherAdView.loadAd(adRequest);

                        // The ad is attached to its canvas after its load has started.
                        publisherAdViewCanvas.addView(mPublisherAdView);
                    }

                    final String imgFinal = _media;

                    convertView.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {

                            Log.d("Media",imgFinal);

                            // Extras are added in order. If one JSON lookup throws, the later
                            // extras are missing, but the article still starts.
                            Intent i = new Intent(ctx, NewsArticleView.class);

                            try {

                                i.putExtra("id", feedObj.getInt("post_id"));
                                i.putExtra("title", contenidoItem.getString("titulo"));
                                i.putExtra("img", imgFinal);
                                i.putExtra("category", getArguments().getString("slug"));
                                i.putExtra("currentCategory", getArguments().getString("title"));
                                i.putExtra("related",contenidoItem.getString("permalink"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The host activity finishes before the article starts, so going back
                            // from the article does not return to this list.
                            act.finish();
                            act.startActivity(i);
                            act.overridePendingTransition (R.anim.transition1, R.anim.transition2);
                        }
                    });

                    linear.addView(convertView);

                    // Scrolling to the top after each row keeps the list at its start while rows
                    // are added.
                    mainview.findViewById(R.id.scrollzz).setScrollY(0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if(this.getArguments().getBoolean("showDialog")){
                dialog.dismiss();
            }
        }
    }

    /**
     * Fetches one fixed feed with the same cache-or-request steps as LoadData but without a stamp,
     * so a cached entry keeps being used for as long as it exists. The body goes to
     * parseDeportivo.
     */
    public void callURLDeportivo(final Context ctx,final View mainview) {

        Log.i("Deportivo","Parseando JSON");

        String urlElDeportivo = "http://sports.news.example/wp-content/json/portadas/portada_home.json";

        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(urlElDeportivo);
        if(entry != null){
            try {
                parseDeportivo(ctx, mainview, new String(entry.data, "UTF-8"));
                System.out.println(entry.data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else{
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    urlElDeportivo, (JSONObject) null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        String _data = response.toString();
                        
                        try {
                            // Re-reads the text's ISO-8859-1 bytes as UTF-8, where LoadData
                            // round-trips through UTF-8 instead. On an encoding exception, _data
                            // keeps the text as received.
                            _data = new String (response.toString().getBytes("ISO-8859-1"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        System.out.println(_data);

                        parseDeportivo(ctx, mainview, _data);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                    // As in LoadData, a failed request only logs and closes the dialog; no rows
                    // are added.
                    if(getArguments().getBoolean("showDialog")){
                        dialog.dismiss();
                    }
                }
            });
            jsonReq.setTag(this);
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Builds rows exactly as parseJsonFeed does, with the same cestas.pos_2.contenido path,
     * filter, ad spacing, click handling and dialog dismissal. A change to the row format needs
     * the same change in both methods.
     */
    public void parseDeportivo(final Context ctx,View mainview, String data) {

        try {

            JSONObject obj = new JSONObject(data);
            JSONObject jsonCestas = obj.getJSONObject("cestas");

            final LayoutInflater inflater = LayoutInflater.from(ctx);
            final LinearLayout linear = (LinearLayout) mainview.findViewById(R.id.list);
            linear.setFocusable(false);

            mainview.findViewById(R.id.scrollzz).setFocusable(false);

            JSONObject jsonPost = jsonCestas.getJSONObject("pos_2");
            System.out.println(jsonPost);
            JSONArray contenidoArray = jsonPost.getJSONArray("contenido");

            final Activity act = this.getActivity();

            for (int i = 0; i < contenidoArray.length(); i++) {

                final JSONObject feedObj = (JSONObject)contenidoArray.get(i);
                final JSONObject contenidoItem = feedObj.getJSONObject("contenido");

                if(contenidoItem.getString("post_type").equalsIgnoreCase("post") && !"quote".equals(contenidoItem.getString("post_format"))){
                    final LinearLayout convertView = (LinearLayout) inflater.inflate(R.layout.item_news, null, false);

                    TextView name = (TextView)convertView.findViewById(R.id.title);
                    name.setTypeface(EasyFonts.robotoBold(ctx));

                    TextView description = (TextView)convertView.findViewById(R.id.description);
                    description.setTypeface(EasyFonts.robotoRegular(ctx));

                    ImageView feedImageView = (ImageView)convertView.findViewById(R.id.feedImage1);
                    feedImageView.setVisibility(View.VISIBLE);
                    String _media = contenidoItem.getString("imagen_thumbnail");

                    Glide.with(act).load(_media).into(feedImageView);

                    name.setText(Html.fromHtml(contenidoItem.getString("titulo")));

                    if(!TextUtils.isEmpty(contenidoItem.getString("bajada"))){
                        description.setText(Html.fromHtml(contenidoItem.getString("bajada")));
                        description.setVisibility(View.VISIBLE);
                    }else{
                        description.setVisibility(View.GONE);
                    }

                    // Every fourth item carries an ad with a randomly chosen unit id
                    if(i%4 ==0 &&i>0){

                        LinearLayout publisherAdViewCanvas = (LinearLayout)convertView.findViewById(R.id.publisherAdView);
                        publisherAdViewCanvas.setVisibility(View.VISIBLE);


                        PublisherAdView mPublisherAdView = new PublisherAdView(ctx);

                        String[] array = ctx.getResources().getStringArray(R.array.adsidarray);
                        Random rand = new Random();
                        String randomStr = array[rand.nextInt(array.length)];

                        mPublisherAdView.setAdUnitId(randomStr);
                        mPublisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);

                        float density = ctx.getResources().getDisplayMetrics().density;
                        // Pixel height is the 250 dp ad height times the screen density, as in
                        // parseJsonFeed.
                        int height = Math.round(mPublisherAdView.getAdSize().getHeight() * density);

                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,height);

                        LinearLayout.LayoutParams canvasParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                (int) Math.round(lparams.height*1.2));

                        publisherAdViewCanvas.setLayoutParams(canvasParams);
                        publisherAdViewCanvas.setVisibility(View.VISIBLE);

                        ViewGroup.LayoutParams aparams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,height);

                        mPublisherAdView.setLayoutParams(aparams);
                        mPublisherAdView.setVisibility(View.VISIBLE);

                        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                        mPublisherAdView.loadAd(adRequest);

                        publisherAdViewCanvas.addView(mPublisherAdView);
                    }

                    final String imgFinal = _media;

                    convertView.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {

                            Log.d("Media",imgFinal);

                            Intent i = new Intent(ctx, NewsArticleView.class);

                            try {

                                i.putExtra("id", feedObj.getInt("post_id"));
                                i.putExtra("title", contenidoItem.getString("titulo"));
                                i.putExtra("img", imgFinal);
                                i.putExtra("category", getArguments().getString("slug"));
                                i.putExtra("currentCategory", getArguments().getString("title"));
                                i.putExtra("related",contenidoItem.getString("permalink"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Finishes the host activity before starting the article, as
                            // parseJsonFeed does.
                            act.finish();
                            act.startActivity(i);
                            act.overridePendingTransition (R.anim.transition1, R.anim.transition2);
                        }
                    });

                    linear.addView(convertView);

                    mainview.findViewById(R.id.scrollzz).setScrollY(0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs after both success and a JSON error, so the dialog closes either way.
            if(this.getArguments().getBoolean("showDialog")){
                dialog.dismiss();
            }
        }
    }
}
