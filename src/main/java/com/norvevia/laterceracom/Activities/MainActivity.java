/*
 * Runs the entry screen: it asks for location access, prepares stored preferences and the GSAPI
 * sign-in SDK, and then shows the first account question. onCreate binds the layout views, asks
 * for fine and coarse location on Android M and later, copies the "initsection" preference into
 * "lastNewsCategory", and picks a sign-in path based on whether a "user_email" preference is
 * stored. Cached headlines are dropped at most once an hour. When the location request succeeds,
 * onRequestPermissionsResult turns on MOCA proximity and geo tracking. The methods that take a
 * View either change which button groups are visible or leave for NewsView or the Gigya screens in
 * Utils.
 */
package com.norvevia.laterceracom.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.MOCAProximityService.ProximityEventListener;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.gigya.socialize.android.GSAPI;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dortaro.moca.MOCA;

import java.util.Map;

/**
 * Holds the entry screen's view references and sets isLoged to true only when a non-empty stored
 * email is found in onCreate.
 */
public class MainActivity extends LTActivity {

    private GoogleApiClient client;
    private Boolean isLoged = false;
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code go to the
     * default branch, which only logs.
     */
    final int REQUEST_PERMISSION_GEO = 101;
    /**
     * Requests fine and coarse location one at a time, each only when it is not granted and no
     * rationale is due, under request code 1, so the result arrives at the default branch of
     * onRequestPermissionsResult.
     */
    public void requestMocaPermissions() {
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)&&
                !(ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_FINE_LOCATION))) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions,
                    1);
        }
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)&&
                !(ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_COARSE_LOCATION))) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions,
                    1);
        }

    }

    /**
     * Called only when the SDK is M or higher, where the Activity permission methods exist; if a
     * rationale is due, the request is made only after the user taps OK on the dialog.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void createPermissions() {
        int permStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permCoarStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // If either location permission is missing, both are requested together.
        if(permStatus != PackageManager.PERMISSION_GRANTED || permCoarStatus != PackageManager.PERMISSION_GRANTED ) { // request permission
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                //EXPLAIN WHY WE NEED PERMISSIONS
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("La Tercera necesita acceder a permisos especiales para usar todas sus funcionalidades.")
                        .setTitle("La Tercera")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_GEO);
                            }
                        }).show();
            }else{
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_GEO);
            }
        }
    }

    /**
     * Looks only at the first result entry, which is fine location because createPermissions lists
     * it first; the coarse result is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_GEO: {
                // If request is cancelled, the result arrays are empty.
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If MOCA is not initialized yet, a granted permission changes nothing here
                    // and nothing is logged.
                    if (MOCA.initialized()) {
                        MOCA.setProximityEnabled(true);
                        ProximityEventListener.listen(this);
                        MOCA.setGeoTrackingEnabled(true);
                    }
                }else {
                    Log.e("MOCA", "Location permission denied by the user.");
                }
                break;
            }
            default: {
                Log.e("MOCA", "Location permission denied by the user.");
            }
        }
    }

    /**
     * View fields stay null until onCreate assigns them after setContentView.
     */
    TextView continueWithoutRegisterBtn;

    Button hasAccount_no;
    Button hasAccount_yes;
    LinearLayout hasAccountBtns;
    TextView hasAccountText;
    LinearLayout registerBtns;
    RelativeLayout whyRegister;

    private static final String GIGYA_API_KEY = "YOUR_GIGYA_API_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        continueWithoutRegisterBtn = (TextView) findViewById(R.id.continueWithoutRegister);
        hasAccount_no = (Button) findViewById(R.id.hasAccountBtn_no);
        hasAccount_yes = (Button) findViewById(R.id.hasAccountBtn_yes);
        hasAccountBtns = (LinearLayout) findViewById(R.id.layout_hasAccountBtns);
        hasAccountText = (TextView) findViewById(R.id.hasAccountText);
        registerBtns = (LinearLayout)findViewById(R.id.layout_registerBtns);
        whyRegister = (RelativeLayout)findViewById(R.id.layout_whyRegister);

        // Every preference read and written below goes to this one default store.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The permission prompt is asynchronous, so onCreate continues without waiting for the
        // answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createPermissions();
        }

        Map<String,?> allPreferences = preferences.getAll();
        for (Map.Entry<String,?> _pref : allPreferences.entrySet()) {
            Log.d("PREFERENCE -- ", _pref.getKey() + " :: " + _pref.getValue().toString());
        }

        SharedPreferences.Editor initsectioneditor = preferences.edit();
        // Runs on each launch and overwrites any earlier "lastNewsCategory"; when "initsection" is
        // missing, an empty string is stored.
        initsectioneditor.putString("lastNewsCategory", preferences.getString("initsection", ""));
        initsectioneditor.apply();
        // Initialization happens before either sign-in branch below runs.
        GSAPI.getInstance().initialize(this, GIGYA_API_KEY);

        String email = preferences.getString("user_email", "");
        preferences.getString("user_name", "");
        // Any non-empty stored email counts as signed in; an empty or missing one leads to
        // Utils.InitGigya instead.
        if (!(email.equalsIgnoreCase(""))) {
            isLoged = true;
            Utils.FetchTarjetaVirtual(this, email);
        }else{
            Utils.InitGigya(this);
        }
        // toMillis gives epoch milliseconds, so the zone does not change the comparison below;
        // 3600000 ms is one hour.
        Time tt = new Time("America/Santiago");
        tt.setToNow();
        Log.e("HeadlineTimes", "Last:" + tt.toMillis(true) + " -- Next:" + (tt.toMillis(true) + 3600000));
        // A missing key reads as 0, so the first launch always clears. Example: clearing at now =
        // 1000 stores 3601000; a launch at 3000000 keeps the headlines, and one at 3601001 clears
        // them again.
        if (preferences.getLong("lastSavedHeadline", 0) < tt.toMillis(true)) {
            SharedPreferences.Editor editor1 = preferences.edit();
            editor1.putLong("lastSavedHeadline", tt.toMillis(true) + 3600000); //Saved headlines expire in one hour
            editor1.remove("headlines");
            editor1.apply();

        }

        // Only the account question is made visible; the register and why-register groups keep the
        // visibility the layout gives them.
        ShowInitButtons();
    }

    public void ShowInitButtons() {
        hasAccountBtns.setVisibility(View.VISIBLE);
        hasAccountText.setVisibility(View.VISIBLE);
    }

    /**
     * The parent handles the back action first, and then the exit animation replaces the default
     * one.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition3, R.anim.transition4);
    }

    /**
     * INVISIBLE keeps the space of the yes/no buttons, while GONE takes the question text out of
     * the layout.
     */
    public void ShowRegisterButton(View v) {
        hasAccountBtns.setVisibility(View.INVISIBLE);
        hasAccountText.setVisibility(View.GONE);
        registerBtns.setVisibility(View.VISIBLE);
    }

    /**
     * finish removes this screen, so going back from NewsView does not return here.
     */
    public void ContinueWithoutRegister(View v) {
        Intent i = new Intent(MainActivity.this, NewsView.class);
        startActivity(i);
        overridePendingTransition(R.anim.transition1, R.anim.transition2);
        finish();
    }

    /**
     * Nothing in this class hides this layout again.
     */
    public void ShowWhyRegisterLayout(View v) {
        whyRegister.setVisibility(View.VISIBLE);
    }

    /**
     * Passes this activity to Utils, which opens the login flow.
     */
    public void OpenGigyaLogin(View v) {
        Utils.OpenGigyaLogin(this);
    }

    public void OpenGigyaRegister(View v) {
        Utils.OpenGigyaRegister(this);
    }
}
