/*
 * Shows one club benefit and lets a signed-in subscriber redeem it at a store. onCreate fills the
 * title, price tag and image from the launching intent, then loads the benefit JSON from the
 * Volley cache or the network. parseJsonFeed fills the texts and, when a related store exists,
 * starts a chain of calls. GetStoreData, parseJsonRelated, GetCommerceData and parseJsonCommerce
 * run in that order, setting the map coordinates and the comma-separated list of accepted store
 * codes in codComercio. The redeem menu item goes through useBenefit to overlay sections, and
 * ConfirmBenefit posts the redemption only if the typed code is in codComercio, while
 * isShowingStuff lets back close an open overlay first.
 */
package com.norvevia.laterceracom.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.norvevia.laterceracom.AppController;
import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.vstechlab.easyfonts.EasyFonts;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BenefitsDetailsView extends LTActivity {

    public ImageView articleMainImg;
    public TextView articleTitle;
    public TextView articleDescription;
    public TextView articlePercentaje;
    public TextView articleConditions;
    public LinearLayout nearStoreContent;
    public TextView nearStoreTitle;
    public TextView nearStoreAddress;
    public TextView summaryText;
    /**
     * Base endpoint; onCreate appends the benefit id and a nocache timestamp, and the full result
     * is also the key used for the Volley cache lookup.
     */
    public String URL = "http://ltrest.api.example/club/benefits/";

    /**
     * Store coordinates as strings from the store JSON; they stay null until parseJsonRelated
     * runs, which GoToMapStore checks before opening a map.
     */
    public String lat;
    public String lng;
    public String storeid;
    public ImageView imgTarjetaVirtual;
    public TextInputEditText inputCodigoLocal;
    public TextInputEditText inputValor;
    /**
     * True while any redeem overlay section is on screen; onBackPressed uses it to close the
     * overlay instead of leaving the activity.
     */
    public Boolean isShowingStuff = false;
    /**
     * Read from default shared preferences under user_email; empty if nothing was saved, and sent
     * as-is in the redemption POST.
     */
    public String userEmail = "";
    public String idBeneficio = "";
    /**
     * Comma-separated store codes accepted for this benefit, built by parseJsonCommerce; it stays
     * empty until that chain finishes, so ConfirmBenefit rejects every code before then.
     */
    public String codComercio = "";
    public String monto = "";
    /**
     * Filled by parseJsonFeed; shareBenefit sends empty strings if the feed has not been parsed
     * yet.
     */
    public String benefitTitle = "";
    public String benefitUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benefits_details);

        // setNavigationBarColor exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        articleMainImg = (ImageView) findViewById(R.id.articleMainImg);
        articlePercentaje = (TextView) findViewById(R.id.articlePercentaje);
        articlePercentaje.setTypeface(EasyFonts.robotoRegular(this));
        articleTitle = (TextView) findViewById(R.id.articleTitle);
        articleTitle.setTypeface(EasyFonts.robotoBold(this));
        articleDescription = (TextView) findViewById(R.id.articleDescription);
        articleDescription.setTypeface(EasyFonts.robotoRegular(this));
        articleConditions = (TextView) findViewById(R.id.articleConditions);
        articleConditions.setTypeface(EasyFonts.robotoRegular(this));
        nearStoreAddress = (TextView) findViewById(R.id.nearStoreAddress);
        nearStoreAddress.setTypeface(EasyFonts.robotoRegular(this));
        nearStoreTitle = (TextView) findViewById(R.id.nearStoreTitle);
        nearStoreTitle.setTypeface(EasyFonts.robotoRegular(this));
        summaryText = (TextView) findViewById(R.id.summaryText);
        summaryText.setTypeface(EasyFonts.robotoRegular(this));

        nearStoreContent = (LinearLayout) findViewById(R.id.nearStoreContent);
        // Hidden until parseJsonRelated has store data, so a benefit without a related store never
        // shows an empty store block.
        nearStoreContent.setVisibility(View.GONE);

        // Example: id 42 gives the base URL plus "42/?nocache=" and a 14-digit yyyyMMddHHmmss
        // stamp; because the stamp is part of the cache key, the lookup below finds only an entry
        // stored under that exact URL.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateandTime = sdf.format(new Date());
        URL = URL + getIntent().getExtras().getString("id") + "/?nocache=" + currentDateandTime;
        idBeneficio = getIntent().getExtras().getString("id");

        inputValor = (TextInputEditText) findViewById(R.id.inputValor);
        inputCodigoLocal = (TextInputEditText) findViewById(R.id.inputCodigoLocal);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        userEmail = prefs.getString("user_email", "");

        // getExtras() must be non-null and carry id, title and pricetag; Html.fromHtml turns their
        // markup into styled text, and title is read again by GoToMapStore.
        articleTitle.setText(Html.fromHtml(getIntent().getExtras().getString("title")));
        articlePercentaje.setText(Html.fromHtml(getIntent().getExtras().getString("pricetag")));
        imgTarjetaVirtual = (ImageView) findViewById(R.id.imgTarjetaVirtual);

        LinearLayout gotoMapBtn = (LinearLayout) findViewById(R.id.gotoMapBtn);
        // Does nothing useful until the store coordinates have loaded; GoToMapStore only logs
        // before then.
        gotoMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToMapStore();
            }
        });

        // Gigya is set up at start only when Utils reports a logged-in user.
        if (Utils.isLogged(this)) {
            Utils.InitGigya(this);
        }

        // A non-empty stored card code means a card bitmap is available; it is rotated 90 degrees,
        // so a 400x250 image becomes 250x400, before being set as the card view's background.
        if (!Utils.GetTarjetaVirtualCode(this).equals("")) {
            Bitmap _imb = Utils.GetTarjetaVirtual(this);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            Bitmap resizedBitmap = Bitmap.createBitmap(
                    _imb, 0, 0, _imb.getWidth(), _imb.getHeight(), matrix, true);

            BitmapDrawable bmd = new BitmapDrawable(getResources(), resizedBitmap);
            imgTarjetaVirtual.setBackground(bmd);
        } else {
            Log.e("BEN:DATA", "NO HAY TARJETA");
        }

        // Any exception while decoding the Base64 image extra is logged, and the header image is
        // left as laid out.
        try {
            Bitmap _imb = Utils.decodeBase64(getIntent().getExtras().getString("image"));
            articleMainImg.setBackground(new BitmapDrawable(getResources(), _imb));
        } catch (Exception e) {
            Log.e("EXTRA:BENDETAILS", e.getMessage() + " Title: " + getIntent().getExtras().getString("title") + " id: " + getIntent().getExtras().getString("url"));
            e.printStackTrace();
        }

        // fetching the data from web service
        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(URL);

        // A cached entry is parsed synchronously from its raw bytes as UTF-8; otherwise the
        // request runs asynchronously and parseJsonFeed is called from the response listener.
        if (entry != null) {
            //load data from cache
            String data = null;
            try {
                data = new String(entry.data, "UTF-8");
                parseJsonFeed(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // making fresh volley request and getting json
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    URL, (JSONObject) null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        String _data = response.toString();
                        try {
                            // Reads each character back as one ISO-8859-1 byte and decodes those
                            // bytes as UTF-8; if that throws, _data keeps the plain toString
                            // value.
                            _data = new String(response.toString().getBytes("ISO-8859-1"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        parseJsonFeed(_data);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only printed; the screen keeps the title, price tag and image
                    // taken from the intent.
                    error.printStackTrace();
                }
            });

            // Adding request to volley request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detalle_beneficio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both handled items return true below; any other id falls through to the superclass.
        if (id == R.id.action_share) {
            shareBenefit();
        } else if (id == R.id.action_usar_beneficio) {
            // The decor root view only fills the View parameter; useBenefit and the Show methods
            // ignore it.
            useBenefit(getWindow().getDecorView().getRootView());
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void shareBenefit() {
        Intent shareIntent;
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the chosen share target from this task when
        // the task is reset from the launcher.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, benefitTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, benefitUrl);
        startActivity(Intent.createChooser(shareIntent, "Compartir"));
    }

    public void GoToMapStore() {
        // store coordinates are only set once the store data has loaded
        if (lat != null && lng != null && !lat.isEmpty() && !lng.isEmpty()) {
            // Example: lat -33.4, lng -70.6 and title T give geo:0,0?q=-33.4,-70.6 (T), a query
            // that places a labeled pin at those coordinates.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + lat + "," + lng + " (" + getIntent().getExtras().getString("title") + ")"));
            startActivity(intent);
        } else {
            Log.e("NO STORE DATA", "NO LAT OR LNG : " + lat + ";" + lng);
        }
    }

    /**
     * Runs on the main thread for both the cache and network paths. getString throws on any
     * missing field, so the fields set after it keep their old values; the store fetch starts
     * before them and is not affected.
     */
    private void parseJsonFeed(String data) {
        JSONObject response = null;
        try {
            response = new JSONObject(data);

            // A benefit with no related store still shows its texts
            JSONArray stores = response.optJSONArray("related_store");
            if (stores != null && stores.length() > 0) {
                // Only the first related store is loaded; its JSON value is used verbatim as the
                // path segment of the store URL.
                GetStoreData(stores.get(0).toString());
            }

            articleDescription.setText(Html.fromHtml(response.getString("content")));

            summaryText.setText(Html.fromHtml(response.getString("summary")));

            // split("T")[0] keeps the date part of an ISO-style timestamp and drops the time.
            articleConditions.setText(Html.fromHtml(response.getString("description") + "<br /><br />Válido desde " + response.getString("start_date").split("T")[0] + " hasta " + response.getString("end_date").split("T")[0]));

            benefitUrl = response.getString("benefit_url");
            benefitTitle = response.getString("title");

        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cache-then-network pattern as onCreate, for the store endpoint; both paths end in
     * parseJsonRelated, which in turn starts GetCommerceData.
     */
    public void GetStoreData(String store) {
        String StoreURL = "http://ltrest.api.example/club/store/" + store + "/";

        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(StoreURL);

        if (entry != null) {
            //load data from cache
            String data = null;
            try {
                data = new String(entry.data, "UTF-8");
                parseJsonRelated(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // making fresh volley request and getting json
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    StoreURL, (JSONObject) null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Same Latin-1 to UTF-8 reinterpretation as the benefit response before
                        // parsing.
                        parseJsonRelated(new String(response.toString().getBytes("ISO-8859-1"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // On failure the store block stays hidden and codComercio stays empty, so
                    // ConfirmBenefit rejects every code entered.
                    Log.w("ERROR", "" + error.getMessage());
                }
            });

            // Adding request to volley request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Loads the commerce record for the store's related_commerce id, by the same
     * cache-then-network pattern; parseJsonCommerce stores the result in codComercio.
     */
    public void GetCommerceData(String commerce) {
        String StoreURL = "http://ltrest.api.example/club/commerce/" + commerce + "/";

        Cache cache = AppController.getInstance().getRequestQueue().getCache();
        Cache.Entry entry = cache.get(StoreURL);

        if (entry != null) {
            //load data from cache
            String data = null;
            try {
                data = new String(entry.data, "UTF-8");
                parseJsonCommerce(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // making fresh volley request and getting json
            JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                    StoreURL, (JSONObject) null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        parseJsonCommerce(new String(response.toString().getBytes("ISO-8859-1"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    Log.w("ERROR", "" + error.getMessage());
                }
            });

            // Adding request to volley request queue
            AppController.getInstance().addToRequestQueue(jsonReq);
        }
    }

    /**
     * Builds codComercio from original_id and each store's remote_id. Example: original_id 12 with
     * stores 5 and 7 gives C12S5,C12S7. A missing field leaves codComercio unchanged; an empty
     * stores array sets it to an empty string.
     */
    public void parseJsonCommerce(String data) {
        JSONObject _response = null;
        try {
            _response = new JSONObject(data);
            String original_id = _response.getString("original_id");
            List<String> _remote_ids = new ArrayList<>();
            JSONArray _stores = _response.getJSONArray("stores");
            for (int i = 0; i < _stores.length(); i++) {
                JSONObject _job = _stores.getJSONObject(i);
                _remote_ids.add("C" + original_id + "S" + _job.getString("remote_id"));
            }
            codComercio = TextUtils.join(",", _remote_ids.toArray());

            Log.e("COD COMERCIO", codComercio);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects geocoords as [lat, lng]; a missing field stops the parse before the block is shown,
     * though lat and lng may already be set if the failure comes later.
     */
    public void parseJsonRelated(String data) {
        JSONObject _response = null;
        try {
            _response = new JSONObject(data);
            //lat,lng
            JSONArray geoCoords = _response.getJSONArray("geocoords");
            lat = geoCoords.get(0).toString();
            lng = geoCoords.get(1).toString();

            nearStoreTitle.setText(Html.fromHtml(_response.getString("title")));
            nearStoreAddress.setText(Html.fromHtml(_response.getString("address")));

            // The commerce fetch starts before the block is made visible, so a missing
            // related_commerce also keeps the store block hidden.
            GetCommerceData(String.valueOf(_response.getInt("related_commerce")));

            nearStoreContent.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes any open overlay; only a press with nothing shown leaves, using the
        // custom exit animation.
        if (isShowingStuff) {
            HideAllShit(null);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.transition3, R.anim.transition4);
        }
    }

    /**
     * Clears any overlay, then picks one by state: a user who is not logged in gets the login
     * prompt, a subscriber gets the confirm form, anyone else the subscription prompt. The last
     * condition is the negation of the one before it, so one branch always runs.
     */
    public void useBenefit(View v) {
        HideAllShit(v);

        if (!Utils.isLogged(this)) {// NO ESTA LOGUEADO
            Log.e("BEN:DATA", "is_logged_true");
            ShowNeedLogin(v);

        } else if (Utils.isSubscriptor(this)) {
            Log.e("BEN:DATA", "is_subscriptor");
            // ESTA LOGUEADO Y ES SUSCRIPTOR
            // Confirma beneficio
            ShowConfirmBenefit(v);
        } else if (!Utils.isSubscriptor(this)) {
            Log.e("BEN:DATA", "is_no_subscriptor");
            //no subscriptor
            ShowNeedSuscription(v);
        }

    }

    /**
     * The View argument only fits the click-handler form and is unused. The redemption is sent
     * only when the typed store code, uppercased, is one of the codes in codComercio and has at
     * least three characters.
     */
    public void ConfirmBenefit(View v) {

        Log.e("id_beneficio", idBeneficio);
        Log.e("cod_comercio", codComercio);
        Log.e("email", userEmail);
        Log.e("monto", inputValor.getText().toString());
        Log.e("inputCodigoLocal", inputCodigoLocal.getText().toString());

        // Example: codComercio C12S5,C12S7 and input c12s7 uppercase to C12S7 and match; with
        // codComercio empty, split yields one empty element, and the non-empty check stops an
        // empty input from matching it.
        if (Arrays.asList(codComercio.toUpperCase().split(",")).contains(inputCodigoLocal.getText().toString().toUpperCase()) && !inputCodigoLocal.getText().toString().equals("") && inputCodigoLocal.getText().toString().length() >= 3) {
            RequestQueue queue = AppController.getInstance().getRequestQueue();
            // The indeterminate progress dialog is dismissed in both the success and the error
            // listener.
            final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.requesting_benefit), true);

            StringRequest jsonObjRequest = new StringRequest(Request.Method.POST, "https://ltrest.api.example/club/useBenefit/",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String _data = response;
                            Log.e("DATARESP", _data);
                            try {
                                // Same Latin-1 to UTF-8 reinterpretation as the GET responses.
                                _data = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();

                            // getCurrentFocus can be null when nothing has focus; the resulting
                            // exception is swallowed and the keyboard is left as is.
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                //Grab the window token from the currently focused view.
                                imm.hideSoftInputFromWindow(BenefitsDetailsView.this.getCurrentFocus().getWindowToken(), 0);
                            } catch (Exception e) {

                            }

                            try {
                                JSONObject _resp = new JSONObject(_data);
                                // Only exito true shows the success message; false, an unparsable
                                // body and network errors all fall back to the show-card message.
                                if (_resp.getBoolean("exito")) {
                                    ShowValidCodeMsg(null);
                                } else {
                                    ShowNeedShowCard(null);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                ShowNeedShowCard(null);
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    dialog.dismiss();
                    ShowNeedShowCard(null);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id_beneficio", idBeneficio);
                    params.put("cod_comercio", inputCodigoLocal.getText().toString().toUpperCase());
                    params.put("email", userEmail);
                    params.put("monto", inputValor.getText().toString().toUpperCase());
                    return params;
                }
            };

            queue.add(jsonObjRequest);
        } else {
            // Only informs; the OK button just closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Código Inválido")
                    .setMessage("El código ingresado no corresponde al de este beneficio.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Initializes Gigya before each login or register call, since onCreate does so only for
     * logged-in users.
     */
    public void OpenLogin(View v) {
        Utils.InitGigya(this);
        Utils.OpenGigyaLogin(this);
    }

    public void OpenRegister(View v) {
        Utils.InitGigya(this);
        Utils.OpenGigyaRegister(this);
    }

    public void OpenSubscribe(View v) {

        Utils.OpenURL(this, "http://subscriptions.news.example/");

    }

    /**
     * The two section methods show a parent container and set isShowingStuff; the Show methods
     * below pair one of them with a specific child message.
     */
    public void ShowYouNeedToRegisterOrSubs(View v) {
        findViewById(R.id.section_YouNeedToRegisterOrSuscriptor).setVisibility(View.VISIBLE);
        isShowingStuff = true;
    }

    public void ShowYouNeedToConfirmOrShowCard(View v) {
        findViewById(R.id.section_YouNeedToConfirmOrShowCard).setVisibility(View.VISIBLE);
        isShowingStuff = true;
    }

    public void DontUseBenefit(View v) {
        HideAllShit(v);
    }

    /**
     * Hides every overlay view this screen uses and clears isShowingStuff; the Show methods call
     * it first so only one message is visible at a time. Accepts null because the View is ignored.
     */
    public void HideAllShit(View v) {
        findViewById(R.id.displayCard).setVisibility(View.GONE);
        findViewById(R.id.section_YouNeedToRegisterOrSuscriptor).setVisibility(View.GONE);
        findViewById(R.id.section_YouNeedToConfirmOrShowCard).setVisibility(View.GONE);
        findViewById(R.id.needLogin).setVisibility(View.GONE);
        findViewById(R.id.needConfirm).setVisibility(View.GONE);
        findViewById(R.id.validBenefitMsg).setVisibility(View.GONE);
        findViewById(R.id.needShowCard).setVisibility(View.GONE);
        findViewById(R.id.needSubscription).setVisibility(View.GONE);

        isShowingStuff = false;
    }

    public void ShowNeedLogin(View v) {
        HideAllShit(v);
        ShowYouNeedToRegisterOrSubs(v);
        findViewById(R.id.needLogin).setVisibility(View.VISIBLE);
        isShowingStuff = true;
    }

    public void ShowVirtualCard(View v) {
        HideAllShit(v);
        ShowYouNeedToConfirmOrShowCard(v);

        // Hides the keyboard left open from the code and amount fields; a null focus is swallowed.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            //Grab the window token from the currently focused view.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }

        // Without a stored card code only a toast appears, while the confirm-or-card section
        // opened above stays visible.
        if (!Utils.GetTarjetaVirtualCode(this).equals("")) {
            findViewById(R.id.displayCard).setVisibility(View.VISIBLE);
            isShowingStuff = true;
        } else {
            Toast.makeText(this, "Ocurrió un error al descargar su tarjeta virtual, intentelo en otro momento.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * isShowingStuff is set through ShowYouNeedToRegisterOrSubs, not directly here.
     */
    public void ShowNeedSuscription(View v) {
        HideAllShit(v);
        ShowYouNeedToRegisterOrSubs(v);
        findViewById(R.id.needSubscription).setVisibility(View.VISIBLE);
    }

    public void ShowConfirmBenefit(View v) {
        HideAllShit(v);
        ShowYouNeedToConfirmOrShowCard(v);
        findViewById(R.id.needConfirm).setVisibility(View.VISIBLE);
        isShowingStuff = true;
    }

    public void ShowValidCodeMsg(View v) {
        Log.e("SHOW VALID CO", "DE MSG");
        HideAllShit(v);
        ShowYouNeedToConfirmOrShowCard(v);
        findViewById(R.id.validBenefitMsg).setVisibility(View.VISIBLE);
        isShowingStuff = true;
    }

    /**
     * Reached from ConfirmBenefit on a false exito, an unparsable response or a network error.
     */
    public void ShowNeedShowCard(View v) {
        Log.e("SHOW NEED CARD", "CARD");
        HideAllShit(v);
        ShowYouNeedToConfirmOrShowCard(v);
        findViewById(R.id.needShowCard).setVisibility(View.VISIBLE);
        isShowingStuff = true;
    }


}
