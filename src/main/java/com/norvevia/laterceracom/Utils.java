/*
 * Static helpers shared by the app's screens. Drawer navigation and every Open* helper start
 * activities through OpenNewActivity, which casts the Context to Activity, so callers must pass an
 * Activity. Saved categories and favorites are default SharedPreferences entries with keys
 * prefixed "category_" and "favorite_". Login state lives under "user_"-prefixed keys. Login runs
 * from the accounts listener set in InitGigya into GetLoginData, which POSTs the profile, copies
 * the reply into preferences, opens the welcome slider and then calls FetchTarjetaVirtual;
 * GetTarjetaVirtual later decodes the stored card image.
 */
package com.norvevia.laterceracom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvevia.laterceracom.Activities.BenefitsListView;
import com.norvevia.laterceracom.Activities.BenefitsMapView;
import com.norvevia.laterceracom.Activities.BenefitsView;
import com.norvevia.laterceracom.Activities.CalendarContestsListView;
import com.norvevia.laterceracom.Activities.CalendarEventListView;
import com.norvevia.laterceracom.Activities.DigitalPaperView;
import com.norvevia.laterceracom.Activities.NewsView;
import com.norvevia.laterceracom.Activities.PreferencesView;
import com.norvevia.laterceracom.Activities.ProfileView;
import com.norvevia.laterceracom.Activities.SliderView;
import com.norvevia.laterceracom.Activities.TVView;
import com.norvevia.laterceracom.Activities.Voces;
import com.gigya.socialize.GSKeyNotFoundException;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.event.GSAccountsEventListener;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Root that every feed URL below is built from. The concatenations run once, when the class is
     * initialized, so assigning a new value to mBaseURL or mBodyURL later leaves the already-built
     * mURL* strings unchanged.
     */
    public static String mBaseURL = "http://www.newsportal.example/";
    public static String mBodyURL = "wp-content/plugins/posicionador-newsportal/admin/previews/";
    /**
     * Each section feed is the base URL, then the shared body path, then a per-section JSON file
     * name.
     */
    public static String mURLHOME = mBaseURL + mBodyURL + "portada_home_contenido.json";
    public static String mURLPOLITICA = mBaseURL + mBodyURL + "portada_politica_contenido.json";
    public static String mURLNACIONAL = mBaseURL + mBodyURL + "portada_nacional_contenido.json";
    public static String mURLMUNDO = mBaseURL + mBodyURL + "portada_mundo_contenido.json";
    public static String mURLNEGOCIOS = mBaseURL + mBodyURL + "portada_negocios_contenido.json";
    public static String mURLOPINION = mBaseURL + mBodyURL + "portada_opinion_contenido.json";
    public static String mURLTENDENCIAS = mBaseURL + mBodyURL + "portada_tendencias_contenido.json";
    public static String mURLCULTURA = mBaseURL + mBodyURL + "portada_cultura_contenido.json";
    public static String mURLENTRETENCION = mBaseURL + mBodyURL + "portada_entretencion_contenido.json";
    public static String mURLREPORTAJES = mBaseURL + mBodyURL + "portada_reportajes_contenido.json";
    public static String mURLDEPORTIVO = mBaseURL + mBodyURL + "portada_el-deportivo_contenido.json";
    public static String mURLTERCERATV = mBaseURL + mBodyURL + "portada_newsportal-tv_contenido.json";

    /**
     * Ends with a slash, so any text appended to it forms the next path segment.
     */
    public static String mURLBodyDetailNews = mBaseURL + "wp-json/wp/v2/posts/";

    /**
     * Returns true only when an active network exists and reports both connected and available.
     * When there is no active network, getActiveNetworkInfo gives null and the method returns
     * false.
     */
    public static boolean hasInternet(Context ctx){
        ConnectivityManager conMgr =  (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Maps a drawer item id to a screen. Most cases compare the simple class name of ctx with the
     * target activity's name, so choosing the screen already shown does not stack a second copy.
     * Sales and tour have no such check and always open. An id not listed does nothing. Because
     * the check compares strings, renaming an activity class requires updating its string here.
     */
    public static void onNavigationItemSelected(Context ctx, int idNav) {
            switch (idNav){
                case R.id.nav_ben:
                    if (!ctx.getClass().getSimpleName().equals("BenefitsView"))
                        OpenBenefits(ctx);
                    break;
                case R.id.nav_sells:
                    OpenSales(ctx);
                    break;
                case R.id.nav_events:
                    if (!ctx.getClass().getSimpleName().equals("CalendarEventListView"))
                        OpenCalendarEvents(ctx);
                    break;
                case R.id.nav_contests:
                    if (!ctx.getClass().getSimpleName().equals("CalendarContestsListView"))
                        OpenCalendarContests(ctx);
                    break;
                case R.id.nav_tour:
                    OpenTour(ctx);
                    break;
               case R.id.nav_lt:
                    if (!ctx.getClass().getSimpleName().equals("NewsView"))
                        OpenLTView(ctx);
                    break;
                case R.id.nav_lttv:
                    if (!ctx.getClass().getSimpleName().equals("TVView"))
                        OpenLTTV(ctx);
                    break;
                case R.id.nav_papeldigital:
                    if (!ctx.getClass().getSimpleName().equals("DigitalPaperView"))
                        OpenPaper(ctx);
                    break;
                case R.id.nav_voces:
                    if (!ctx.getClass().getSimpleName().equals("Voces"))
                        OpenVoces(ctx);
                    break;
            }
    }

    private static void OpenTour(Context ctx) {
        Intent activityTour = new Intent(ctx, SliderView.class);
        OpenNewActivity(ctx, activityTour);
    }

    private static void OpenVoces(Context ctx) {
        Intent activityVoces = new Intent(ctx, Voces.class);
        OpenNewActivity(ctx, activityVoces);
    }

    /**
     * Tries to launch one specific browser component with the URL. If startActivity throws
     * ActivityNotFoundException, it falls back to a generic ACTION_VIEW intent so any handler can
     * open the page. If nothing handles ACTION_VIEW either, that second exception is not caught
     * here and reaches the caller.
     */
    public static void OpenURL(Context ctx, String URL) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // unflattenFromString splits the "package/class" text at the slash into the package
            // name and the class name.
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(URL));
            OpenNewActivity(ctx, i);
        } catch (ActivityNotFoundException e) {
            // Chrome is probably not installed
            OpenNewActivity(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        }
    }


    /**
     * Sales and tickets open as external web pages through OpenURL rather than as in-app
     * activities.
     */
    public static void OpenSales(Context ctx) {
        OpenURL(ctx,"http://www.benefitsclub.example/categoria/ventas-especiales/");
    }

    public static void OpenTickets(Context ctx) {
        OpenURL(ctx,"http://tienda.benefitsclub.example/tickets/");
    }
    /**
     * Each in-app screen helper below builds an explicit Intent for one activity class and hands
     * it to OpenNewActivity.
     */
    public static void OpenLTTV(Context ctx) {
        Intent activityTV = new Intent(ctx, TVView.class);
        OpenNewActivity(ctx, activityTV);
    }

    public static void OpenCalendarEvents(Context ctx) {

        Intent activityCalendarEvents = new Intent(ctx, CalendarEventListView.class);
        OpenNewActivity(ctx, activityCalendarEvents);
    }

    public static void OpenCalendarContests(Context ctx) {

        Intent activityCalendarContests = new Intent(ctx, CalendarContestsListView.class);
        OpenNewActivity(ctx, activityCalendarContests);
    }

    public static void OpenLTView(Context ctx) {
        Intent activityNews = new Intent(ctx, NewsView.class);
        OpenNewActivity(ctx, activityNews);
    }

    public static void OpenPaper(Context ctx) {
        Intent activityPaper = new Intent(ctx, DigitalPaperView.class);
        OpenNewActivity(ctx, activityPaper);
    }

    public static void OpenProfile(Context ctx) {
        OpenNewActivity(ctx, new Intent(ctx, ProfileView.class));
    }
    public static void OpenPreferences(Context ctx) {OpenNewActivity(ctx, new Intent(ctx, PreferencesView.class)); }

    public static void OpenBenefits(Context ctx) {OpenNewActivity(ctx, new Intent(ctx, BenefitsView.class)); }
    /**
     * Passes the target address to the list screen under the "URL" extra; the receiving activity
     * must read that same key.
     */
    public static void OpenBenefitsList(Context ctx, String toURL) {
        Intent i =  new Intent(ctx, BenefitsListView.class);
        i.putExtra("URL",toURL);
        OpenNewActivity(ctx, i);
    }
    /**
     * Debug dump with no return value: logs at warn level every preference whose key starts with
     * "category_", pairing each key with its value's toString().
     */
    public static void GetSavedCategories(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> keys = preferences.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            if(entry.getKey().startsWith("category_"))
            Log.w("Category", entry.getKey() + " - " + entry.getValue().toString());
        }
    }
    /**
     * Same dump for keys starting with "favorite_", logged under the "Favorite" tag.
     */
    public static void GetSavedFav(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> keys = preferences.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            if(entry.getKey().startsWith("favorite_"))
                Log.w("Favorite", entry.getKey() + " - " + entry.getValue().toString());
        }
    }
    /**
     * Builds the prefixed key, so slug "mundo" becomes "category_mundo", then scans all preference
     * entries for an exact key match. The stored value and its type are not checked, so any entry
     * under that key counts as saved.
     */
    public static boolean isCategorySaved(Context ctx, String slug) {
        boolean result = false;
        String baseSlug = "category_";
        slug = baseSlug+slug;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> keys = preferences.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            if(entry.getKey().equals(slug)) result = true;
        }
        return result;
    }
    /**
     * Same lookup as isCategorySaved but with the "favorite_" prefix, so a category and a favorite
     * with the same slug never share a key.
     */
    public static boolean isFavSaved(Context ctx, String slug) {
        boolean result = false;
        String baseSlug = "favorite_";
        slug = baseSlug+slug;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> keys = preferences.getAll();
        for(Map.Entry<String, ?> entry : keys.entrySet()){
            if(entry.getKey().equals(slug)) result = true;
        }
        return result;
    }
    /**
     * Central launcher used by the Open* helpers. overridePendingTransition applies the app's two
     * animations to the transition just started, so it has to follow startActivity. The cast means
     * ctx must be an Activity.
     */
    public static void OpenNewActivity(Context ctx, Intent intent) {
        ctx.startActivity(intent);
        ((Activity)ctx).overridePendingTransition(R.anim.transition1, R.anim.transition2);
    }
    /**
     * Stores the url as a String under "category_" plus slug. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so a later isCategorySaved in the
     * same process already sees the change. Saving the same slug again overwrites the earlier url.
     */
    public static void AddCategoryToSaved(Context ctx, String slug, String url) {
        String baseSlug = "category_";
        String newslug = baseSlug+slug;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(newslug, url);
        editor.apply();
    }
    /**
     * Removing a key that was never saved changes nothing; afterwards isCategorySaved returns
     * false for that slug.
     */
    public static void RemoveCategoryFromSaved(Context ctx, String slug) {
        String baseSlug = "category_";
        String newslug = baseSlug+slug;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(newslug);
        editor.apply();
    }
    /**
     * Favorites mirror categories but use the "favorite_" prefix; RemoveFavFromSaved below undoes
     * this.
     */
    public static void AddFavToSaved(Context ctx, String slug, String url) {
        String baseSlug = "favorite_";
        String newslug = baseSlug+slug;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(newslug, url);
        editor.apply();
    }
    public static void RemoveFavFromSaved(Context ctx, String slug) {
        String baseSlug = "favorite_";
        String newslug = baseSlug+slug;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(newslug);
        editor.apply();
    }
    /**
     * The nearby-benefits map needs the network, so this checks hasInternet first. When offline it
     * shows an alert instead and does not open the map screen.
     */
    public static void OpenNearBenefits(Context ctx) {
        if(!Utils.hasInternet(ctx)){

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("Dispositivo sin Internet")
                    .setMessage("Para disfrutar de los Beneficios Club Portal necesitas conexion a internet.")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        // Empty handler: pressing the neutral button only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int id) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            OpenNewActivity(ctx, new Intent(ctx, BenefitsMapView.class));
        }
    }

    /* LOGIN */

    public static boolean isLogged(Context ctx) {

        // OBTENGO LAS PREFERENCES
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // SI ES QUE NO ESTOY LOGUEADO RETORNO FALSE
        return !preferences.getString("user_email", "").equalsIgnoreCase("");
    }

    /**
     * isLogged treats the user as logged in only while "user_email" is non-empty, so removing that
     * single key logs the user out. The other "user_" keys written by GetLoginData, including the
     * stored card image, stay in preferences.
     */
    public static void LogOut(Context ctx) {
        // BORRO EL EMAIL GUARDADO DEL USUARIO
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("user_email");
        editor.apply();
    }

    /**
     * True only when "user_subscriber" equals "true", ignoring case. GetLoginData writes that key
     * when the login reply has a "subscriber" field. When the key is absent the default "" makes
     * the result false.
     */
    public static boolean isSubscriptor(Context ctx) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String myAuthToket = preferences.getString("user_subscriber", "");
        return  myAuthToket.equalsIgnoreCase("true");
    }

    /* GIGYA */

    /*
    * Se inicializa el modulo de gigya escuchando los eventos de login y logout de cuentas
    */

    public static void InitGigya(final Activity ctx) {

        // The listener captures ctx, so login events run GetLoginData against the Activity given
        // here. That Activity must still be alive when the event arrives, because a progress
        // dialog is shown on it.
        GSAPI.getInstance().setAccountsEventListener(new GSAccountsEventListener() {
            @Override
            public void onLogin(final GSObject user, Object context) {
                try {
                    // A key missing from the user object is only printed as a stack trace; the
                    // user sees no error.
                    GetLoginData(user,ctx);
                } catch (GSKeyNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLogout(Object context) {
                // LOGOUT IN THIS CASE WILL BE MANUAL
                FragmentActivity activity = ((FragmentActivity) ctx);
                // Looks up the fragment tagged "SessionInfo"; the cast requires ctx to be a
                // FragmentActivity. The branch for a visible fragment is empty, so a logout event
                // changes nothing on screen here.
                final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("SessionInfo");
                if(fragment != null && fragment.isVisible()) {

                }
            }
        });
    }

    /**
     * Shared by all login requests. Each successful login reply resets it to 0, and each error
     * increments it only while it is below 4, so it never exceeds 4.
     */
    private static int loginRetry = 0;
    /**
     * POSTs the email as a form field to the card endpoint on the app-wide Volley queue. When the
     * reply has "exito" true, it stores the "imagen_tarjeta" string as "user_tarjetavirtual".
     * Unparseable bodies, missing keys and network errors are only printed, and any card stored
     * earlier stays in place.
     */
    public static void FetchTarjetaVirtual(Context ctx,final String email) {
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        Log.e("TARJETA.VIRTUAL","REQUEST");
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                "https://rest.devstudio.example/club/benefitCard/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject resp = null;
                        try {
                            // A parse failure returns early, so resp is never null past this
                            // block.
                            resp = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        try {
                            // getBoolean throws JSONException when "exito" is absent or not a
                            // boolean; the catch below prints it and nothing is stored.
                            if(resp != null && resp.getBoolean("exito")){

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("user_tarjetavirtual",resp.getString("imagen_tarjeta"));
                                editor.apply();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();

                    }}) {
            // Volley calls getParams to form-encode the POST body; only the email is sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };
        queue.add(jsonReq);
    }
    /**
     * Returns "" when no card has been stored yet.
     */
    public static String GetTarjetaVirtualCode(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getString("user_tarjetavirtual","");
    }
    /**
     * BitmapFactory returns null when the bytes are not a decodable image, so callers must handle
     * a null Bitmap.
     */
    public static Bitmap GetTarjetaVirtual(Context ctx) {

        return  decodeBase64(GetTarjetaVirtualCode(ctx));
    }

    /**
     * Accepts either plain base64 or a data-URI style string. It splits on commas and decodes only
     * the last piece, so "data:image/png;base64,AAA" decodes "AAA", while a string without commas
     * is decoded whole.
     */
    public static Bitmap decodeBase64(String input)
    {
        String[] parts = input.split(",");
        byte[] decodedBytes = Base64.decode(parts[parts.length-1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Shows an indeterminate wait dialog and POSTs profile fields taken from the SDK user to the
     * login endpoint. It then copies the reply into preferences: first every top-level key as
     * "user_" plus the key, then every key of the nested "perfil" object the same way, so a
     * profile key overwrites a top-level key with the same name. Finally it opens the welcome
     * slider, which finishes ctx, and requests the card for the profile email.
     */
    public static void GetLoginData(final GSObject gigyaUser,final Activity ctx) throws GSKeyNotFoundException {

        Log.w("Gigya-Android-Demoz", gigyaUser.toJsonString());

        // DIALOG DE ESPERA
        final ProgressDialog dialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.user_login_pleasewait), true);

        final String mNewURL = "https://rest.devstudio.example/profiles/login/";

        final RequestQueue queue = AppController.getInstance().getRequestQueue();

        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST, mNewURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any reply resets the shared counter and closes the dialog before parsing
                        // starts, so the dialog closes even when parsing fails.
                        loginRetry = 0;
                        dialog.dismiss();
                        Log.e("USER LOGIN", response);
                        JSONObject resp = null;
                        try {
                            resp = new JSONObject(response);
                            Iterator<String> iter = resp.keys();
                            Log.e("USERWHILE","while user_"+resp.toString());
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {

                                    Object value = null;
                                    value = resp.get(key);
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // Each value is stored as its toString(). Nested objects and
                                    // arrays become JSON text, and numbers or booleans become
                                    // strings such as "true", which is the form isSubscriptor
                                    // compares against.
                                    editor.putString("user_" + key , value.toString());
                                    editor.apply();
                                    Log.e("USER DATA " + key  , value.toString());
                                } catch (JSONException e) {
                                    // Something went wrong!
                                    e.printStackTrace();
                                }
                            }

                            // A missing "perfil" throws here and is caught by the broad catch
                            // below, so the flow still reaches the slider and the card request.
                            try {
                                JSONObject profile = resp.getJSONObject("perfil");
                                Iterator<String> iterProfile = profile.keys();
                                Log.e("USERWHILE","while user_"+resp.toString());
                                while (iterProfile.hasNext()) {
                                    String key = iterProfile.next();
                                    try {

                                        Object value = null;
                                        value = profile.get(key);
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // For "email" and "telefono" the value is read as an array
                                        // and only its first element is kept; ["first","second"]
                                        // stores "first". This is where "user_email", which
                                        // isLogged reads, can be set. If the value is not an array
                                        // or is empty, the exception is logged and that key is
                                        // skipped.
                                        if(!key.equals("email") && !key.equals("telefono") ){
                                            editor.putString("user_" + key , value.toString());
                                        } else {
                                            editor.putString("user_" + key , profile.getJSONArray(key).get(0).toString());
                                        }

                                        editor.apply();
                                        Log.e("USER DATA " + key  , value.toString());
                                    } catch (JSONException e) {
                                        // Something went wrong!
                                        Log.e("iterProfile","Exception");
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e){
                                Log.e("PROFILEITER","Exception");
                                e.printStackTrace();
                            }

                            // OpenWelcomeSlider finishes ctx. The card request below still runs,
                            // because its callback only uses ctx to reach preferences.
                            Utils.OpenWelcomeSlider(ctx);

                            try {
                                // The email comes from the SDK's profile object, not from the
                                // server reply.
                                Utils.FetchTarjetaVirtual(ctx,gigyaUser.getObject("profile").getString("email") );
                            } catch (GSKeyNotFoundException e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The counter only gates this logging. Every error, whatever the count, shows the
                // invalid-user toast and closes the dialog.
                if(loginRetry < 4) {
                    loginRetry++;
                    Log.e("USER LOGIN:ERR", "+"+error.getMessage());
                    error.printStackTrace();
                }
                // The toast uses the application context, so it can outlive the login activity.
                Toast.makeText(ctx.getApplicationContext(), "Usuario Invalido, intentelo nuevamente.", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<>();
                // Gender falls back to "x" when the profile lacks it.
                String gender = "x";
                try {
                    gender = gigyaUser.getObject("profile").getString("gender");
                } catch (GSKeyNotFoundException e) {
                    e.printStackTrace();
                }
                String birthdate = "";
                try {
                    birthdate = gigyaUser.getObject("profile").getString("birthdate");
                } catch (GSKeyNotFoundException e) {
                    e.printStackTrace();
                }
                // SI BIRTHDATE NO VIENE SEPARADO POR BARRAS
                if (birthdate.split("/").length != 3){
                    // LO ARMO CON DIA-MES-ANO DEL PERFIL
                    try {
                        // Reached whenever the raw value does not split into three parts on "/".
                        // The value is then rebuilt as day-month-year from the separate profile
                        // fields. If any field is missing, the exception leaves birthdate as it
                        // was.
                        birthdate = gigyaUser.getObject("profile").getString("birthDay") + "-" +
                                gigyaUser.getObject("profile").getString("birthMonth") + "-" +
                                gigyaUser.getObject("profile").getString("birthYear");
                    } catch (GSKeyNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // SI NO QUEDO SEPARADO POR GUIONES, LO VUELVO A ARMAR
                if (birthdate.split("-").length != 3) {
                    try {
                        // A slash-separated value passes the check above but fails this one, so it
                        // is also rebuilt from the separate fields. Together, the two checks keep
                        // the raw string only when the field lookups throw.
                        birthdate = gigyaUser.getObject("profile").getString("birthDay") + "-" +
                                gigyaUser.getObject("profile").getString("birthMonth") + "-" +
                                gigyaUser.getObject("profile").getString("birthYear");
                    } catch (GSKeyNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                // FECHA POR DEFECTO
                if (birthdate.split("-").length != 3) {
                    // Last resort when neither the raw value nor the rebuilt one has three
                    // dash-separated parts. A fixed default is sent so the server always receives
                    // a birthDate.
                    birthdate = "01-01-1980";
                }
                String email = "";
                try {
                    email = gigyaUser.getObject("profile").getString("email");
                } catch (GSKeyNotFoundException e) {
                    e.printStackTrace();
                }
                String firstName = "";
                try {
                    firstName = gigyaUser.getObject("profile").getString("firstName");
                } catch (GSKeyNotFoundException e) {
                    e.printStackTrace();
                }
                String lastName = "";
                try {
                    lastName = gigyaUser.getObject("profile").getString("lastName");
                } catch (GSKeyNotFoundException e) {
                    e.printStackTrace();
                }
                // The same UID is sent as gigya_id, uid and device_id.
                String UID = "";
                try {
                    UID = gigyaUser.getString("UID");
                } catch (GSKeyNotFoundException e) {
                    e.printStackTrace();
                }
                params.put("email",email);
                params.put("firstName",firstName);
                params.put("lastName",lastName);
                params.put("gender",gender);
                params.put("birthDate",birthdate);
                params.put("os","ANDROID");
                params.put("gigya_id",UID);
                params.put("uid",UID);
                params.put("device_id",UID);

                Log.e("PARAMS",params.toString());

                return params;
            }
        };
        // Enqueued on the app-wide queue. Volley delivers callbacks on the main thread, where the
        // dialog and toast calls are made.
        queue.add(jsonObjRequest);
    }

    /**
     * Finishing after starting the slider removes the current screen from the back stack, so
     * pressing back in the slider does not return to it.
     */
    public static void OpenWelcomeSlider(Context ctx) {
        OpenNewActivity(ctx, new Intent(ctx, SliderView.class));
        ((Activity)ctx).finish();
    }

    /**
     * Opens the SDK's accounts screen-set dialog with two social providers and a Spanish locale.
     * Every plugin and dismiss callback is empty, so the login result reaches the app only through
     * the listener registered in InitGigya. Nothing happens when the SDK instance is null, and ctx
     * is not used.
     */
    public static void OpenGigyaLogin(Context ctx) {
        // CARGO GIGYA PARA INGRESAR
        GSObject params = new GSObject();
        params.put("enabledProviders", "facebook,twitter");
        params.put("screenSet", "Mobile-login");
        params.put("lang","es-mx");

        if (GSAPI.getInstance() != null) {

            GSAPI.getInstance().showPluginDialog("accounts.screenSet", params, new GSPluginListener() {

                @Override
                public void onLoad(GSPluginFragment gsPluginFragment, GSObject gsObject) {
                }

                @Override
                public void onError(GSPluginFragment gsPluginFragment, GSObject error) {

                }

                @Override
                public void onEvent(GSPluginFragment gsPluginFragment, GSObject gsObject) {
                }

            }, new GSDialogListener() {

                @Override
                public void onDismiss(boolean b, GSObject gsObject) {

                }

            });

        }
    }

    /**
     * Identical to OpenGigyaLogin except for startScreen, which opens the same screen set on its
     * registration screen.
     */
    public static void OpenGigyaRegister(Context ctx) {
        // CARGO GIGYA PARA REGISTRARSE
        GSObject params = new GSObject();
        params.put("enabledProviders", "facebook,twitter");
        params.put("screenSet", "Mobile-login");
        params.put("lang","es-mx");
        params.put("startScreen", "gigya-register-screen");

        if (GSAPI.getInstance() != null) {

            GSAPI.getInstance().showPluginDialog("accounts.screenSet", params, new GSPluginListener() {

                @Override
                public void onLoad(GSPluginFragment gsPluginFragment, GSObject gsObject) {
                }

                @Override
                public void onError(GSPluginFragment gsPluginFragment, GSObject error) {

                }

                @Override
                public void onEvent(GSPluginFragment gsPluginFragment, GSObject gsObject) {
                }

            }, new GSDialogListener() {

                @Override
                public void onDismiss(boolean b, GSObject gsObject) {

                }

            });
        }
    }


}
