/*
 * Feeds the news list: getView binds each NewsItem into an item_news row, with the HTML title in
 * Roboto Bold and the description hidden when empty. Positions 4, 8, 12 and so on also get a
 * medium rectangle ad whose unit id is drawn from the adsidarray resource. The item type decides
 * the media area. tercera_tv loads the media URL into the row's WebView. voces gets an audio URL
 * from a lectios lookup, cached or fetched, and plays it in the WebView. portada shows the media
 * as an image through Glide and makes the row open NewsArticleView.
 */
package com.norvevia.laterceracom.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.norvevia.laterceracom.Activities.NewsArticleView;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.Items.NewsItem;
import com.norvevia.laterceracom.R;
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

public class NewsInitAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<NewsItem> newsItems;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    private List<WebView> feedVideos = new ArrayList<WebView>();

    public NewsInitAdapter(Activity activity, List<NewsItem> feedItems) {
        this.activity = activity;
        this.newsItems = feedItems;
    }
    @Override
    public int getCount() {
        return newsItems.size();
    }
    @Override
    public Object getItem(int location) {
        return newsItems.get(location);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Activity ctx = activity;
        if (inflater == null) {inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);}
        // Every row uses item_news, so a recycled row from any position can be rebound.
        if (convertView == null) {convertView = inflater.inflate(R.layout.item_news, null);}
        if (imageLoader == null) {imageLoader = AppController.getInstance().getImageLoader();}

        TextView name = (TextView) convertView.findViewById(R.id.title);
        name.setTypeface(EasyFonts.robotoBold(ctx));
        TextView description = (TextView) convertView.findViewById(R.id.description);
        description.setTypeface(EasyFonts.robotoRegular(ctx));

        final ImageView feedImageView = (ImageView) convertView.findViewById(R.id.feedImage1);

        final WebView feedVideo = (WebView) convertView.findViewById(R.id.feedVideo);
        feedVideos.add(feedVideo);

        final NewsItem item = newsItems.get(position);
        // A lookup answer is shown only while the row still shows its item.
        feedVideo.setTag(item);

        name.setText(Html.fromHtml(item.getTitle()));

        // An empty or null description hides the view instead of leaving a blank line.
        if (!TextUtils.isEmpty(item.getDescription())) {
            description.setText(Html.fromHtml(item.getDescription()));
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // Every fourth item (after the first) gets an ad banner; a recycled row loses the ad it
        // showed before.
        LinearLayout publisherAdViewCanvas = (LinearLayout) convertView.findViewById(R.id.publisherAdView);
        publisherAdViewCanvas.removeAllViews();
        publisherAdViewCanvas.setVisibility(View.GONE);

        // Position 0 is excluded, so ads appear at 4, 8, 12; position 6 gives 6 % 4 = 2 and gets
        // none.
        if (((position % 4) == 0) && (position > 0)) {

            publisherAdViewCanvas.setVisibility(View.VISIBLE);
            PublisherAdView mPublisherAdView;
            mPublisherAdView = new PublisherAdView(ctx);

            String[] array = ctx.getResources().getStringArray(R.array.adsidarray);

            // Seeding Random with the position makes the choice repeat for that position.
            // Rebinding row 8 requests the same ad unit each time, while different positions can
            // pick different units.
            String randomStr = array[new Random(position).nextInt(array.length)];

            Log.e("ID_Ad_Solicitado", randomStr);

            mPublisherAdView.setAdUnitId(randomStr);
            mPublisherAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);

            final float scale = ctx.getResources().getDisplayMetrics().density;

            // The ad size is in dp, so it is scaled by display density. MEDIUM_RECTANGLE is 250 dp
            // tall, which at density 2.0 gives round(250 * 2.0) = 500 pixels for both the canvas
            // and the ad view.
            int height = Math.round(mPublisherAdView.getAdSize().getHeight() * scale);

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            publisherAdViewCanvas.setLayoutParams(lparams);
            publisherAdViewCanvas.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams aparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            mPublisherAdView.setLayoutParams(aparams);
            mPublisherAdView.setVisibility(View.VISIBLE);
            // A fresh ad view and request are made on every bind of an ad position, since the
            // canvas was emptied above.
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

            mPublisherAdView.loadAd(adRequest);

            publisherAdViewCanvas.addView(mPublisherAdView);
        }

        if (item.getType().equals("tercera_tv")) {

            feedVideo.setVisibility(View.VISIBLE);
            feedImageView.setVisibility(View.GONE);
            // The WebView gets JavaScript, plugins, automatic windows, zoom controls and DOM
            // storage before loading the item's media URL.
            feedVideo.getSettings().setJavaScriptEnabled(true);
            feedVideo.getSettings().setPluginState(WebSettings.PluginState.ON);
            feedVideo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            feedVideo.getSettings().setSupportMultipleWindows(true);
            feedVideo.getSettings().setSupportZoom(true);
            feedVideo.getSettings().setBuiltInZoomControls(true);
            feedVideo.getSettings().setDomStorageEnabled(true);
            feedVideo.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            feedVideo.loadUrl(item.getMedia());
        }

        if (item.getType().equals("voces")) {
            final ProgressBar progressbar = (ProgressBar) convertView.findViewById(R.id.progressbar);
            progressbar.setVisibility(View.VISIBLE);
            feedVideo.setVisibility(View.VISIBLE);
            feedImageView.setVisibility(View.GONE);
            feedVideo.getSettings().setJavaScriptEnabled(true);
            feedVideo.getSettings().setPluginState(WebSettings.PluginState.ON);
            feedVideo.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            feedVideo.getSettings().setSupportMultipleWindows(true);
            feedVideo.getSettings().setSupportZoom(true);
            feedVideo.getSettings().setBuiltInZoomControls(true);
            feedVideo.getSettings().setDomStorageEnabled(true);
            feedVideo.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            final ViewGroup.LayoutParams params = feedVideo.getLayoutParams();
            // The height is set in raw pixels, 250, with no density scaling, unlike the ad height
            // above.
            params.height = 250;
            feedVideo.setLayoutParams(params);

            String lectiosUrl;

            // Uri.encode percent-encodes the media URL so it fits as a single query parameter
            // value.
            lectiosUrl="http://api.lectios.com/?a=url&idCode=YOUR_LECTIOS_ID_CODE&url="+Uri.encode(item.getMedia());
            final Cache cache = AppController.getInstance().getRequestQueue().getCache();
            // Volley stores a GET response under its URL, so a cached answer for this exact
            // request URL is read directly and no request is sent.
            final Cache.Entry entry = cache.get(lectiosUrl);
            Log.e("JSON LECTIOS" ,lectiosUrl);

            if (entry!=null){

                try {
                    Log.e("JSON LECTIOS Cache" ,new String(entry.data, "UTF-8"));
                    try {
                        // The answer is expected to be an array whose first object holds an
                        // articleData array, whose first object holds audioUrl. Any other shape
                        // throws JSONException, which is printed, and the progress bar stays
                        // visible.
                        JSONArray _data=  new JSONArray(new String(entry.data, "UTF-8"));
                        JSONObject _result = (JSONObject) _data.get(0);
                        JSONArray _articleData = _result.getJSONArray("articleData");
                        JSONObject _article = (JSONObject) _articleData.get(0);
                        String audioSource = _article.getString("audioUrl");
                        Log.e("AUDIOSOURCE" ,audioSource);
                        // The audio URL is HTML-escaped before it goes into the src attribute, so
                        // quotes or ampersands in it cannot break the markup.
                        feedVideo.loadData("<audio controls=\"\" autoplay=\"\" name=\"media\"><source src=\""+TextUtils.htmlEncode(audioSource)+"\" type=\"audio/mpeg\"></audio>", "text/html", null);

                        progressbar.setVisibility(View.GONE);
                    } catch (JSONException e) {e.printStackTrace();}
                } catch (UnsupportedEncodingException e) {e.printStackTrace();}
            }
            else {
                // On a cache miss the request is queued on the app's Volley queue, and the answer
                // arrives later on one of the listeners below.
                JsonArrayRequest jsonReq = new JsonArrayRequest(lectiosUrl,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // The tag is compared by identity, so only the very NewsItem
                                // object bound earlier counts as a match.
                                if (feedVideo.getTag() != item) {
                                    return;
                                }
                                try {
                                    // The ISO-8859-1 to UTF-8 re-decoding only shapes this log
                                    // line; the parsing below works on the array itself.
                                    Log.e("JSON LECTIOS" ,new String(response.toString().getBytes("ISO-8859-1"),"UTF-8"));
                                    try {
                                        JSONObject _result = (JSONObject) response.get(0);
                                        JSONArray _articleData = _result.getJSONArray("articleData");
                                        JSONObject _article = (JSONObject) _articleData.get(0);
                                        String audioSource = _article.getString("audioUrl");
                                        Log.e("AUDIOSOURCE" ,audioSource);
                                        feedVideo.loadData("<audio controls=\"\" autoplay=\"\" name=\"media\"><source src=\""+TextUtils.htmlEncode(audioSource)+"\" type=\"audio/mpeg\"></audio>", "text/html", null);
                                        progressbar.setVisibility(View.GONE);
                                    } catch (JSONException e) {e.printStackTrace();}
                                } catch (UnsupportedEncodingException e) {e.printStackTrace();}
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure hides the spinner only for a row that still shows this item,
                        // and no audio is loaded.
                        if (feedVideo.getTag() == item) {
                            progressbar.setVisibility(View.GONE);
                        }
                    }
                });
                AppController.getInstance().addToRequestQueue(jsonReq);
            }
        }

        if (item.getType().equals("portada")) {

            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(ctx, NewsArticleView.class);
                    i.putExtra("id", item.getId());
                    i.putExtra("title", item.getTitle());
                    i.putExtra("img", item.getMedia());
                    i.putExtra("category", item.getCatSlug());
                    i.putExtra("currentCategory", item.getCatTitle());
                    i.putExtra("related", item.getRelated());
                    // Finishing this activity before starting the article means back from the
                    // article does not return to this list.
                    ctx.finish();
                    ctx.startActivity(i);
                    ctx.overridePendingTransition(R.anim.transition1, R.anim.transition2);
                }
            });

            feedVideo.setVisibility(View.GONE);
            feedImageView.setVisibility(View.VISIBLE);
            // For this type the media field holds an image URL, which is also what the img extra
            // carries.
            Glide.with(activity).load(item.getMedia()).into(feedImageView);
        } else {
            // A recycled article row opens nothing for a video or audio item.
            convertView.setOnClickListener(null);
        }
        return convertView;
    }

    /**
     * Prepends a head with a device-width viewport that allows zoom, and appends closing body and
     * html tags to the given body.
     */
    public static String changedHeaderHtml(String body) {
        return "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head>" + body + "</body></html>";
    }

  private boolean useLectios () {
      return false;
  }
}
