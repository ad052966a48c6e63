/*
 * Displays one news article described by the launching Intent's extras. It fetches the article
 * JSON by id, from the Volley cache when an entry exists and otherwise from the network, then
 * fills the title, excerpt and body. It also loads the header image with Glide, builds category
 * toggle buttons from a "headlines" JSON string in default SharedPreferences, shows four random
 * related articles from the "related" URL, and inserts a randomly chosen ad unit. articleTitle and
 * articleUrl are written by parseJsonFeed and read by ShareNews. The View-taking methods save or
 * remove the category and favorite through Utils, swap the paired add/remove icons, and step the
 * text sizes.
 */
package com.norvevia.laterceracom.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.LTCustoms.LTToggleButton;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires the extras id (int), img, title, category, currentCategory and related. onCreate calls
 * getBytes on title and equals on category, so both must be non-null or the screen fails to open.
 */
public class NewsArticleView extends LTActivity {

    private ActionBar actionBar;
    private Toolbar toolbar;

    /**
     * Current sizes in sp, moved together in steps of 2 by IncreaseTextSize and DecreaseTextSize.
     * They reach the views only on the first press; until then the layout's own sizes show. The
     * title stays 10 above the body, and the resume always equals the body.
     */
    public float initTextSizeTitle = 22;
    public float initTextSizeResume = 12;
    public float initTextSize = 12;
    /**
     * Stay empty until parseJsonFeed succeeds, so a share made before the article loads sends
     * empty subject and text.
     */
    public String articleTitle = "";
    public String articleUrl = "";

    TextView artitle;
    TextView arsubtitle;
    TextView arcontent;
    TextView category;

    ImageView addCategory;
    ImageView removeCategory;

    ImageView addFavorite;
    ImageView removeFavorite;

    /**
     * Comma-joined record of id, title, img, category, currentCategory and related, built once in
     * onCreate. AddToFavs stores it under the article id. Example for id 42: "42,<encoded
     * title>,<img>,<category>,<currentCategory>,<related>".
     */
    public String favString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_main_view);

        // setNavigationBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty title keeps the toolbar from showing the app label; the article title appears
        // in the body instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The up arrow is routed to onBackPressed, so it runs the same save-and-reopen path as the
        // system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView image = (ImageView) findViewById(R.id.articleMainImg);
        String img = getIntent().getExtras().getString("img");

        // Detail URL is the base plus the numeric id, e.g. id 42 gives base + "42". The same
        // string is the Volley cache key checked below.
        String url = Utils.mURLBodyDetailNews+String.valueOf(getIntent().getExtras().getInt("id"));

        String articleID = String.valueOf(getIntent().getExtras().getInt("id"));
        // The Base64 form of the extra title, only used in favString.
        String encodedTitle = Base64.encodeToString(getIntent().getExtras().getString("title").getBytes(),Base64.DEFAULT);
        String articleImage = getIntent().getExtras().getString("img");
        String articleCategory = getIntent().getExtras().getString("category");
        String currentCat = getIntent().getExtras().getString("currentCategory");
        String rel = getIntent().getExtras().getString("related");

        favString = articleID + "," + encodedTitle + "," + articleImage + "," + articleCategory + "," + currentCat + "," + rel;

        artitle = (TextView) findViewById(R.id.articleTitle);
        artitle.setTypeface(EasyFonts.robotoBold(this));

        arsubtitle = (TextView) findViewById(R.id.articleSubtitle);
        arsubtitle.setTypeface(EasyFonts.robotoRegular(this));

        arcontent = (TextView) findViewById(R.id.articleContent);
        arcontent.setTypeface(EasyFonts.robotoRegular(this));

        category = (TextView) findViewById(R.id.category);
        category.setTypeface(EasyFonts.robotoBold(this));

        addCategory = (ImageView) findViewById(R.id.addCategory);
        removeCategory = (ImageView) findViewById(R.id.removeCategory);

        addFavorite = (ImageView) findViewById(R.id.addFav);
        removeFavorite = (ImageView) findViewById(R.id.remFav);

        // The "miseleccion" category hides the label and both category icons. For any other
        // category, exactly one of the add/remove pair is visible, chosen by whether Utils reports
        // it as saved.
        if ((getIntent().getExtras().getString("category")).equals("miseleccion")) {
            removeCategory.setVisibility(View.GONE);
            addCategory.setVisibility(View.GONE);
            category.setVisibility(View.GONE);
        }
        else {
            if (Utils.isCategorySaved(this, getIntent().getExtras().getString("category"))) {
                removeCategory.setVisibility(View.VISIBLE);
                addCategory.setVisibility(View.GONE);
            } else {
                removeCategory.setVisibility(View.GONE);
                addCategory.setVisibility(View.VISIBLE);
            }
        }


        // The label shows currentCategory, while saving and the toolbar match use category; these
        // are two separate extras.
        category.setText(getIntent().getExtras().getString("currentCategory"));

        // Favorites are keyed by the id as a string. AddToFavs and RemoveFromFavs use the same
        // key, so the icon state here matches what they change.
        if (Utils.isFavSaved(this,String.valueOf(getIntent().getExtras().getInt("id")))) {
            removeFavorite.setVisibility(View.VISIBLE);
            addFavorite.setVisibility(View.GONE);
        } else {
            removeFavorite.setVisibility(View.GONE);
            addFavorite.setVisibility(View.VISIBLE);
        }

        // findViewById returns null when the current layout lacks the button, and the check skips
        // styling in that case.
        if(findViewById(R.id.increaseTextSize) != null) {
            Button button = (Button) findViewById(R.id.increaseTextSize);
            button.setTypeface(EasyFonts.robotoBold(this));
        }
        if(findViewById(R.id.decreaseTextSize) != null) {
            Button button = (Button) findViewById(R.id.decreaseTextSize);
            button.setTypeface(EasyFonts.robotoBold(this));
        }

        // Any cache entry found for the URL is parsed synchronously, and no request is sent in
        // that case. Only when nothing is cached does a GET go out.
        Cache cache =  AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(url);
        if(entry != null){
            try {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run.
                String data = new String(entry.data, "UTF-8");
                parseJsonFeed(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else{
            // Volley delivers the listener on the main thread, which lets parseJsonFeed set the
            // TextViews directly. On error the trace is only printed, and the text views keep
            // their layout contents.
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                String data = response.toString();
                                try {
                                    // If re-encoding throws, data still holds the plain toString
                                    // value assigned just above, so parsing proceeds either way.
                                    data = new String(response.toString().getBytes("UTF-8"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                parseJsonFeed(data);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {error.printStackTrace();
                }
            });
            // The response arrives after onCreate has returned, so the header image, toolbar,
            // related list and ad are set up before the article text appears.
            AppController.getInstance().addToRequestQueue(jsonReq);
        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // Records the category as soon as the article opens. onBackPressed writes the same key
        // again; apply writes asynchronously.
        editor.putString("lastNewsCategory",getIntent().getExtras().getString("category"));
        editor.apply();

        // The header image uses Glide's memory cache (true), unlike the related thumbnails.
        GetAndSetImgWithGlide(this,img,image,true);
        GenerateToolbar();
        SetRelatedNews(this);
        GetAd(this);
    }

    /**
     * Uses the same cache-then-network order as the article, keyed by the "related" extra URL. The
     * response must be a JSON object holding an "articles" array for parseRelatedJsonFeed to fill
     * anything.
     */
    public void SetRelatedNews(final Activity ctx) {
        Cache cache =  AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(getIntent().getExtras().getString("related"));
        if(entry != null){
            try {
                String data = new String(entry.data, "UTF-8");
                parseRelatedJsonFeed(data, ctx);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }else{
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,getIntent().getExtras().getString("related") , (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                // Logs the full related payload at warn level before parsing.
                                Log.w("RSP", response.toString());
                                String data = response.toString();
                                try {
                                    data = new String(response.toString().getBytes("UTF-8"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                parseRelatedJsonFeed(data, ctx);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {error.printStackTrace();
                }
            });
            AppController.getInstance().addToRequestQueue(jsonReq);
        }

    }

    /**
     * R.array.adsidarray must be non-empty: Random.nextInt(0) throws IllegalArgumentException.
     * Each call appends one new ad view, and onCreate calls it once.
     */
    public void GetAd(final Activity ctx) {
        LinearLayout publisherAdViewCanvas = (LinearLayout)findViewById(R.id.publisherAdView);
        publisherAdViewCanvas.setVisibility(View.VISIBLE);
        PublisherAdView mPublisherAdView = new PublisherAdView(ctx);
        String[] dfplist = ctx.getResources().getStringArray(R.array.adsidarray);
        String randomStr = dfplist[new Random().nextInt(dfplist.length)];
        Log.e("ID_Ad_Solicitado",randomStr);
        mPublisherAdView.setAdUnitId(randomStr);
        mPublisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);

        // Converts dp to pixels. The medium rectangle is 250 dp tall, so at density 3.0 the height
        // is round(250 × 3.0) = 750 px.
        final float scale = ctx.getResources().getDisplayMetrics().density;

        final int height = Math.round(mPublisherAdView.getAdSize().getHeight() * scale);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,height);

        // The container's layout params are replaced with full width and the ad height. The ad
        // view gets the same height, so the slot is sized before the ad loads.
        publisherAdViewCanvas.setLayoutParams(lparams);
        publisherAdViewCanvas.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams aparams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,height);
        mPublisherAdView.setLayoutParams(aparams);
        mPublisherAdView.setVisibility(View.VISIBLE);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mPublisherAdView.loadAd(adRequest);
        mPublisherAdView.setVisibility(View.VISIBLE);
        publisherAdViewCanvas.addView(mPublisherAdView);
    }
    /**
     * Builds one LTToggleButton per qualifying headline entry. With no "headlines" preference, the
     * default "" makes the JSONArray constructor throw, which is caught, so no buttons appear. A
     * JSONException partway through keeps the buttons already added and skips the rest.
     */
    public void GenerateToolbar() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String headlines = sharedPref.getString("headlines", "");
        JSONArray feedArray = null;
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.catsgroup);

        try {
            feedArray = new JSONArray(headlines);
            for (int i =0;i<feedArray.length();i++) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);
                // An entry qualifies only when its slug has no "prueba", does not start with
                // "portada", and its head_type equals "portada". Example: slug "deportes" with
                // head_type "portada" is kept; slug "portada-inicio" is skipped.
                if (!(feedObj.getString("slug").contains("prueba"))
                        && !(feedObj.getString("slug").startsWith("portada"))
                        && (feedObj.getString("head_type").equals("portada"))) {

                    LTToggleButton toggleButton = new LTToggleButton(this);
                    toggleButton.setText(Html.fromHtml(feedObj.getString("title")));
                    toggleButton.setTextOff(Html.fromHtml(feedObj.getString("title")));
                    toggleButton.setTextOn(Html.fromHtml(feedObj.getString("title")));

                    // If the layout has no catsgroup, the buttons are still created but never
                    // attached.
                    if (radioGroup != null) {
                        radioGroup.addView(toggleButton);
                    }

                    // Only the entry whose slug equals the category extra starts checked.
                    if (feedObj.getString("slug").equals(getIntent().getExtras().getString("category"))) {
                        toggleButton.setChecked(true);
                    } else {
                        toggleButton.setChecked(false);
                    }

                    // The click listener only logs the clicked view.
                    toggleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("ClickedTB", v.toString());
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends articleUrl as plain text through a chooser titled "Compartir". articleTitle holds the
     * raw rendered field, not passed through Html.fromHtml, so any markup or entities in it reach
     * the subject unchanged.
     */
    public void ShareNews(View v) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.articleTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, this.articleUrl);
        startActivity(Intent.createChooser(shareIntent, "Compartir"));
    }

    /**
     * Saves the category together with its related-feed URL, swaps to the remove icon, then shows
     * the validCatSave confirmation, which HideValidCatSave closes.
     */
    public void AddCategory(View v) {
        Utils.AddCategoryToSaved(this,getIntent().getExtras().getString("category"),getIntent().getExtras().getString("related"));
        removeCategory.setVisibility(View.VISIBLE);
        addCategory.setVisibility(View.GONE);

        Utils.GetSavedCategories(this);
        findViewById(R.id.validCatSave).setVisibility(View.VISIBLE);
    }

    /**
     * Unlike AddCategory, removal shows no confirmation.
     */
    public void RemoveCategory(View v) {
        Utils.RemoveCategoryFromSaved(this,getIntent().getExtras().getString("category"));
        removeCategory.setVisibility(View.GONE);
        addCategory.setVisibility(View.VISIBLE);
        Utils.GetSavedCategories(this);
    }

    /**
     * Stores favString under the article id and shows the validFavSave confirmation, which
     * HideValidFavSave closes.
     */
    public void AddToFavs(View v) {
        Utils.AddFavToSaved(this,String.valueOf(getIntent().getExtras().getInt("id")),favString);
        removeFavorite.setVisibility(View.VISIBLE);
        addFavorite.setVisibility(View.GONE);

        Utils.GetSavedFav(this);
        findViewById(R.id.validFavSave).setVisibility(View.VISIBLE);
    }

    public void RemoveFromFavs(View v) {
        Utils.RemoveFavFromSaved(this,String.valueOf(getIntent().getExtras().getInt("id")));
        removeFavorite.setVisibility(View.GONE);
        addFavorite.setVisibility(View.VISIBLE);
        Utils.GetSavedFav(this);
    }

    /**
     * A step is allowed while the body size is 36 or less, so the largest body size is 38 (title
     * 48). Example from the defaults: three presses give body 18, resume 18, title 28.
     */
    public void IncreaseTextSize(View v) {
        if (!(initTextSize > 36)) {
            initTextSize += 2;
            initTextSizeResume += 2;
            initTextSizeTitle += 2;
            arcontent.setTextSize(initTextSize);
            artitle.setTextSize(initTextSizeTitle);
            arsubtitle.setTextSize(initTextSizeResume);
        }
    }

    public void HideValidFavSave(View v) {
        findViewById(R.id.validFavSave).setVisibility(View.GONE);
    }

    public void HideValidCatSave(View v) {
        findViewById(R.id.validCatSave).setVisibility(View.GONE);
    }

    /**
     * A step is allowed while the body size is 10 or more, so from 12 the sizes go to 10, then 8,
     * and stop there (title 18).
     */
    public void DecreaseTextSize(View v) {
        if (!(initTextSize < 10)) {
            initTextSize -=2;
            initTextSizeResume -= 2;
            initTextSizeTitle -= 2;
            arcontent.setTextSize(initTextSize);
            artitle.setTextSize(initTextSizeTitle);
            arsubtitle.setTextSize(initTextSizeResume);
        }
    }

    /**
     * Does not call super. Instead it stores the category, finishes this screen and then calls
     * Utils.OpenLTView with this activity.
     */
    @Override
    public void onBackPressed() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastNewsCategory",getIntent().getExtras().getString("category"));
        editor.apply();

        finish();
        Utils.OpenLTView(this);
        Log.e("OPEN","LTVIEW");
    }

    /**
     * Expects title.rendered, excerpt.rendered, content.rendered and link. A missing key throws
     * JSONException, which is caught, and fields set before it stay. For example, without "link"
     * the text and articleTitle are filled but articleUrl stays "".
     */
    private void parseJsonFeed(String data) {
        try {
            JSONObject feedObj = new JSONObject(data);

            artitle.setText(Html.fromHtml(feedObj.getJSONObject("title").getString("rendered")));
            arsubtitle.setText(Html.fromHtml(feedObj.getJSONObject("excerpt").getString("rendered")));

            arcontent.setText(Html.fromHtml(feedObj.getJSONObject("content").getString("rendered")));

            this.articleTitle = feedObj.getJSONObject("title").getString("rendered");
            this.articleUrl = feedObj.getString("link");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the four related slots with titles, thumbnails and click targets. The selected entries
     * live in the final list related, which the click listeners read later.
     */
    private void parseRelatedJsonFeed(String data, final Activity ctx) {
        Log.e("DATA:",data);
        try {
            JSONObject dataObj = new JSONObject(data);
            JSONArray feedArray = dataObj.getJSONArray("articles");
            final List<JSONObject> related = new ArrayList<JSONObject>();
            boolean doContinue;
            List<Integer> alreadyrelated = new ArrayList<Integer> ();
            // The four fixed slots are filled only when the feed holds four articles other than
            // the one being shown; otherwise they stay empty.
            int others = 0;
            // The count also guarantees the random loop below ends. That loop stops only after
            // four distinct non-current indices are found, which would never happen with fewer
            // candidates.
            for (int k = 0; k < feedArray.length(); k++) {
                if (feedArray.getJSONObject(k).getInt("id") != getIntent().getExtras().getInt("id")) others++;
            }
            if (others < 4) {
                return;
            }
            // Pick four distinct random articles, skipping the one being shown
            while (related.size() < 4) {
                // Rejection sampling: each draw is discarded if already taken or if it is the
                // shown article. Example: 5 entries with one current yields all four others, in
                // random order.
                int randomNum = new Random().nextInt((feedArray.length()));
                doContinue = false;
                // Distinctness is by array index, so two entries with the same id can both be
                // picked.
                for (Integer value : alreadyrelated) {
                    if (value == randomNum) { doContinue = true; }
                }
                if (((JSONObject) feedArray.get(randomNum)).getInt("id") == getIntent().getExtras().getInt("id")) {
                    doContinue = true;
                }
                if (doContinue == false) {
                    alreadyrelated.add(randomNum);
                    related.add((JSONObject) feedArray.get(randomNum));
                }
            }

            TextView relatedTitle1 = (TextView) findViewById(R.id.relatedTitle01);
            relatedTitle1.setTypeface(EasyFonts.robotoBold(ctx));

            TextView relatedTitle2 = (TextView) findViewById(R.id.relatedTitle02);
            relatedTitle2.setTypeface(EasyFonts.robotoBold(ctx));

            TextView relatedTitle3 = (TextView) findViewById(R.id.relatedTitle03);
            relatedTitle3.setTypeface(EasyFonts.robotoBold(ctx));

            TextView relatedTitle4 = (TextView) findViewById(R.id.relatedTitle04);
            relatedTitle4.setTypeface(EasyFonts.robotoBold(ctx));

            TextView relatedDesc1 = (TextView) findViewById(R.id.relatedDescription01);
            relatedDesc1.setTypeface(EasyFonts.robotoBold(ctx));

            TextView relatedDesc2 = (TextView) findViewById(R.id.relatedDescription02);
            relatedDesc2.setTypeface(EasyFonts.robotoBold(ctx));

            TextView relatedDesc3 = (TextView) findViewById(R.id.relatedDescription03);
            relatedDesc3.setTypeface(EasyFonts.robotoBold(ctx));

            TextView relatedDesc4 = (TextView) findViewById(R.id.relatedDescription04);
            relatedDesc4.setTypeface(EasyFonts.robotoBold(ctx));

            ImageView relatedImage1 = (ImageView) findViewById(R.id.relatedImg01);
            ImageView relatedImage2 = (ImageView) findViewById(R.id.relatedImg02);
            ImageView relatedImage3 = (ImageView) findViewById(R.id.relatedImg03);
            ImageView relatedImage4 = (ImageView) findViewById(R.id.relatedImg04);

            // Titles may contain HTML, hence Html.fromHtml.
            relatedTitle1.setText(Html.fromHtml(related.get(0).getString("title")));

            relatedTitle2.setText(Html.fromHtml(related.get(1).getString("title")));

            relatedTitle3.setText(Html.fromHtml(related.get(2).getString("title")));

            relatedTitle4.setText(Html.fromHtml(related.get(3).getString("title")));


            // Thumbnails come from thumb_url and skip Glide's memory cache. A null URL leaves the
            // ImageView unchanged.
            GetAndSetImgWithGlide(ctx, related.get(0).getString("thumb_url"),relatedImage1,false);
            GetAndSetImgWithGlide(ctx, related.get(1).getString("thumb_url"),relatedImage2,false);
            GetAndSetImgWithGlide(ctx, related.get(2).getString("thumb_url"),relatedImage3,false);
            GetAndSetImgWithGlide(ctx, related.get(3).getString("thumb_url"),relatedImage4,false);

            RelativeLayout relatedView01 = (RelativeLayout) findViewById(R.id.relatedItem01);
            RelativeLayout relatedView02 = (RelativeLayout) findViewById(R.id.relatedItem02);
            RelativeLayout relatedView03 = (RelativeLayout) findViewById(R.id.relatedItem03);
            RelativeLayout relatedView04 = (RelativeLayout) findViewById(R.id.relatedItem04);

            // Opens the picked article in a new NewsArticleView with its id, image_url and title.
            // The category, currentCategory and related extras carry over, so the next screen
            // reuses the same related feed.
            relatedView01.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ctx, NewsArticleView.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    try {
                        i.putExtra("id",related.get(0).getInt("id"));
                        i.putExtra("img",related.get(0).getString("image_url"));
                        i.putExtra("title",related.get(0).getString("title"));
                        i.putExtra("category",getIntent().getExtras().getString("category"));
                        i.putExtra("currentCategory",getIntent().getExtras().getString("currentCategory"));
                        i.putExtra("related",getIntent().getExtras().getString("related"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Finishing first and then starting the new screen replaces this article
                    // rather than stacking a new one on it; the custom transition animations then
                    // apply.
                    ctx.finish();
                    ctx.startActivity(i);
                    ctx.overridePendingTransition(R.anim.transition1, R.anim.transition2);
                }
            });

            // Same as the first slot, using related.get(1).
            relatedView02.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ctx, NewsArticleView.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    try {
                        i.putExtra("id",related.get(1).getInt("id"));
                        i.putExtra("img",related.get(1).getString("image_url"));
                        i.putExtra("title",related.get(1).getString("title"));
                        i.putExtra("category",getIntent().getExtras().getString("category"));
                        i.putExtra("currentCategory",getIntent().getExtras().getString("currentCategory"));
                        i.putExtra("related",getIntent().getExtras().getString("related"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ctx.finish();
                    ctx.startActivity(i);
                    ctx.overridePendingTransition(R.anim.transition1, R.anim.transition2);
                }
            });

            // Same as the first slot, using related.get(2).
            relatedView03.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ctx, NewsArticleView.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    try {
                        i.putExtra("id",related.get(2).getInt("id"));
                        i.putExtra("img",related.get(2).getString("image_url"));
                        i.putExtra("title",related.get(2).getString("title"));
                        i.putExtra("category",getIntent().getExtras().getString("category"));
                        i.putExtra("currentCategory",getIntent().getExtras().getString("currentCategory"));
                        i.putExtra("related",getIntent().getExtras().getString("related"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ctx.finish();
                    ctx.startActivity(i);
                    ctx.overridePendingTransition(R.anim.transition1, R.anim.transition2);
                }
            });

            // Same as the first slot, using related.get(3).
            relatedView04.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ctx, NewsArticleView.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    try {
                        i.putExtra("id",related.get(3).getInt("id"));
                        i.putExtra("img",related.get(3).getString("image_url"));
                        i.putExtra("title",related.get(3).getString("title"));
                        i.putExtra("category",getIntent().getExtras().getString("category"));
                        i.putExtra("currentCategory",getIntent().getExtras().getString("currentCategory"));
                        i.putExtra("related",getIntent().getExtras().getString("related"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ctx.finish();
                    ctx.startActivity(i);
                    ctx.overridePendingTransition(R.anim.transition1, R.anim.transition2);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two branches are exclusive on useCache. False loads with skipMemoryCache(true), and true
     * uses Glide's defaults. A null imgUrl loads nothing in either case. useCache is a boxed
     * Boolean, so it is unboxed here; the callers shown pass literals.
     */
    private void GetAndSetImgWithGlide(Activity ctx, String imgUrl, ImageView image, Boolean useCache) {
        if (!(useCache)) {
            if ((imgUrl != null)) {
                Glide
                        .with(ctx)
                        .load(imgUrl)
                        .skipMemoryCache(true)
                        .into(image);
            }
        }

        if ((useCache) && (imgUrl != null)) {
            Glide.with(ctx).load(imgUrl).into(image);
        }
    }
}
