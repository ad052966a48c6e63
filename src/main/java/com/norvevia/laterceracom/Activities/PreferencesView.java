/*
 * Shows the reader's notification preferences and the section the app opens on. Notification
 * choices are MOCA tags valued 1 or 0. SetupSwitches loads them into eight switches, and any
 * toggle makes StorePreferences write all eight tags back. The start section comes from a spinner
 * filled from the "headlines" JSON in default shared preferences, and the choice is saved under
 * "initsection". While the schedule sub-panel is open, Back closes only that panel; otherwise it
 * leaves the screen.
 */
package com.norvevia.laterceracom.Activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.norvevia.laterceracom.LTCustoms.LTActivity;
import com.norvevia.laterceracom.R;
import com.norvevia.laterceracom.Utils;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAUser;
import com.vstechlab.easyfonts.EasyFonts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesView extends LTActivity {

    private List<Switch> switches = new ArrayList<Switch>();
    /**
     * Two general notification switches plus six schedule switches, each tied to one MOCA tag;
     * they are assigned in SetupSwitches, so they stay null until it has run.
     */
    private Switch wantsNewsNotifications, wantsClubNotifications, schedule01, schedule02, schedule03, schedule04, schedule05, schedule06;
    private String user_email = "";
    private String headlines = "";
    private Spinner initSection;
    /**
     * Holds the MOCA user returned by logging in with the stored email; stays null when no email
     * is saved.
     */
    private MOCAUser mocaUser;
    private Toolbar toolbar;
    private ActionBar actionBar;

    /**
     * True while the schedule panel replaces the main panel; onBackPressed reads it to decide
     * whether Back closes the panel or the activity.
     */
    private boolean isSchedulePreferencesShown = false;

    private List<Map<String, Boolean>> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // The navigation bar color can only be set from Lollipop on, so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is routed through onBackPressed so it follows the same panel-closing rule
        // as the hardware Back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);

        int i;
        // Only direct children of the root layout get the Roboto Regular typeface; views nested
        // deeper keep their own.
        for(i=0; i<rootView.getChildCount(); i++){
            if(rootView.getChildAt(i) instanceof TextView) {
                ((TextView)rootView.getChildAt(i)).setTypeface(EasyFonts.robotoRegular(this));
            }
            if(rootView.getChildAt(i) instanceof Button) {
                ((Button)rootView.getChildAt(i)).setTypeface(EasyFonts.robotoRegular(this));
            }
        }

        for(i=0; i<switches.size(); i++) {
            switches.get(i).setTypeface(EasyFonts.robotoRegular(this));
            ((LinearLayout)switches.get(i).getParent()).setVisibility(View.GONE);
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        user_email = preferences.getString("user_email", "");
        // An empty stored email means no sign-in is known, so the MOCA login is skipped and
        // mocaUser stays null.
        if (!user_email.equalsIgnoreCase("")) {
            mocaUser = MOCA.getInstance().login(user_email);
        }

        LinearLayout terms = (LinearLayout) findViewById(R.id.termsbutton);
        final PreferencesView activity = this;
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.OpenURL(activity, "http://www.news.example/terminos-y-condicciones/");
            }
        });

        LinearLayout notificationschedules = (LinearLayout) findViewById(R.id.notifications_schedule);
        notificationschedules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the main panel for the schedule panel and re-reads the schedule tags. It
                // only turns switches on: a tag that is not 1 leaves its switch as it is.
                // Listeners are attached by now, so a switch that changes here triggers
                // StorePreferences.
                findViewById(R.id.schedulePreferences).setVisibility(View.VISIBLE);
                findViewById(R.id.mainPreferences).setVisibility(View.GONE);

                if (MOCA.getInstance().getTagValue("preference_notification_schedules_01") == 1) {
                    schedule01.setChecked(true);
                }
                if (MOCA.getInstance().getTagValue("preference_notification_schedules_02") == 1) {
                    schedule02.setChecked(true);
                }
                if (MOCA.getInstance().getTagValue("preference_notification_schedules_03") == 1) {
                    schedule03.setChecked(true);
                }
                if (MOCA.getInstance().getTagValue("preference_notification_schedules_04") == 1) {
                    schedule04.setChecked(true);
                }
                if (MOCA.getInstance().getTagValue("preference_notification_schedules_05") == 1) {
                    schedule05.setChecked(true);
                }
                if (MOCA.getInstance().getTagValue("preference_notification_schedules_06") == 1) {
                    schedule06.setChecked(true);
                }
                isSchedulePreferencesShown = true;
            }
        });

        // SetupSwitches declares a broad throws clause; a failure is only logged, so the spinner
        // setup below still runs.
        try {
            SetupSwitches();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SetupSpinner(preferences);
    }

    public void SetupSwitches() throws Exception {
        wantsNewsNotifications = (Switch)findViewById(R.id.switch_wantsnewsnotifications);
        wantsClubNotifications = (Switch)findViewById(R.id.switch_wantsclubnotifications);

        schedule01 = (Switch)findViewById(R.id.switch_schedule_01);
        schedule02 = (Switch)findViewById(R.id.switch_schedule_02);
        schedule03 = (Switch)findViewById(R.id.switch_schedule_03);
        schedule04 = (Switch)findViewById(R.id.switch_schedule_04);
        schedule05 = (Switch)findViewById(R.id.switch_schedule_05);
        schedule06 = (Switch)findViewById(R.id.switch_schedule_06);

        // wants_notifications
        boolean wnn = false;
        // A tag counts as on only when its value is exactly 1; any other value, including a
        // missing tag, leaves the switch off.
        if (MOCA.getInstance().getTagValue("preference_wants_news_notifications") == 1) {
            wnn = true;
        }
        boolean wcn = false;
        if (MOCA.getInstance().getTagValue("preference_wants_club_notifications") == 1) {
            wcn = true;
        }
        wantsNewsNotifications.setChecked(wnn);
        wantsClubNotifications.setChecked(wcn);

        // Schedule switches are only turned on here; when the tag is not 1 the switch keeps its
        // layout default.
        if (MOCA.getInstance().getTagValue("preference_notification_schedules_01") == 1) {
            schedule01.setChecked(true);
        }
        if (MOCA.getInstance().getTagValue("preference_notification_schedules_02") == 1) {
            schedule02.setChecked(true);
        }
        if (MOCA.getInstance().getTagValue("preference_notification_schedules_03") == 1) {
            schedule03.setChecked(true);
        }
        if (MOCA.getInstance().getTagValue("preference_notification_schedules_04") == 1) {
            schedule04.setChecked(true);
        }
        if (MOCA.getInstance().getTagValue("preference_notification_schedules_05") == 1) {
            schedule05.setChecked(true);
        }
        if (MOCA.getInstance().getTagValue("preference_notification_schedules_06") == 1) {
            schedule06.setChecked(true);
        }

        // Listeners are attached only after the initial states are set, so loading the stored
        // values does not write them straight back. Each of the eight listeners calls
        // StorePreferences whichever switch changed.
        wantsNewsNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });

        wantsClubNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });

        schedule01.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });

        schedule02.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });

        schedule03.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });

        schedule04.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });

        schedule05.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });

        schedule06.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StorePreferences();
            }
        });
    }

    /**
     * Writes all eight tags from the current switch states, not just the one that changed,
     * encoding on as "=1" and off as "=0". For example, turning off schedule 03 while the rest are
     * on sends "=0" for _03 and "=1" for the others. The switch fields must already be set by
     * SetupSwitches.
     */
    public void StorePreferences() {
        MOCA.getInstance().addTag("preference_wants_news_notifications", wantsNewsNotifications.isChecked() ? "=1" : "=0");
        MOCA.getInstance().addTag("preference_wants_club_notifications", wantsClubNotifications.isChecked() ? "=1" : "=0");

        MOCA.getInstance().addTag("preference_notification_schedules_01", schedule01.isChecked() ? "=1" : "=0");
        MOCA.getInstance().addTag("preference_notification_schedules_02", schedule02.isChecked() ? "=1" : "=0");
        MOCA.getInstance().addTag("preference_notification_schedules_03", schedule03.isChecked() ? "=1" : "=0");
        MOCA.getInstance().addTag("preference_notification_schedules_04", schedule04.isChecked() ? "=1" : "=0");
        MOCA.getInstance().addTag("preference_notification_schedules_05", schedule05.isChecked() ? "=1" : "=0");
        MOCA.getInstance().addTag("preference_notification_schedules_06", schedule06.isChecked() ? "=1" : "=0");
    }

    /**
     * Keeps the headline entries whose head_type is "portada" and whose slug neither contains
     * "prueba" or "teleton" nor starts with "portada". Titles and slugs go into two parallel
     * lists, so a spinner position maps to its slug by index.
     */
    public void SetupSpinner(final SharedPreferences preferences) {
        initSection = (Spinner)findViewById(R.id.spinner_initsection);

        // When no headlines are stored, the empty string fails to parse; the JSONException is
        // logged and the spinner gets no entries.
        String headlines = preferences.getString("headlines", "");

        final List<String> _headlinesList = new ArrayList<String>();
        final List<String> _headlinesSlugsList = new ArrayList<String>();

        String initSectionSlug = preferences.getString("initsection", "");
        int defaultInitSection = 0;

        try {
            JSONArray feedArray = new JSONArray(headlines);
            // Walks the array from last to first, so the spinner shows entries in reverse JSON
            // order. For example, kept slugs a, b, c in the JSON appear as c, b, a, and a saved
            // slug "a" gives a default index of 2.
            for (int i = feedArray.length() - 1; i >= 0; i--) {
                JSONObject feedObj = (JSONObject) feedArray.get(i);
                if (!feedObj.getString("slug").contains("prueba") && !feedObj.getString("slug").startsWith("portada") && feedObj.getString("head_type").equals("portada") && !feedObj.getString("slug").contains("teleton")) {
                    _headlinesList.add(feedObj.getString("title"));
                    _headlinesSlugsList.add(feedObj.getString("slug"));

                    if (feedObj.getString("slug").equals(initSectionSlug)) {
                        // The index is taken right after the add, so it is the matching slug's
                        // position in the reversed list; it stays 0 when the saved slug is not
                        // among the kept entries.
                        defaultInitSection = _headlinesSlugsList.size() - 1;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String[] headlineItems = _headlinesList.toArray(new String[_headlinesList.size()]);
        final List<String> headlineSlugs = _headlinesSlugsList;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, headlineItems);
        initSection.setAdapter(adapter);
        // The saved section is preselected before the listener is attached.
        initSection.setSelection(defaultInitSection);
        initSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected position indexes headlineSlugs, which runs parallel to the titles
                // shown in the adapter.
                Log.e("SELECTED", headlineSlugs.get(adapterView.getSelectedItemPosition()));

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("initsection", headlineSlugs.get(adapterView.getSelectedItemPosition()));
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Falls back to the first entry when nothing is selected.
                adapterView.setSelection(0);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only on create, so the register prompt reflects the login
        // state after returning from another screen.
        if (!Utils.isLogged(this)) {
            findViewById(R.id.section_YouNeedToRegisterOrLogin).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.section_YouNeedToRegisterOrLogin).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // With the schedule panel open, Back only restores the main panel and keeps the screen;
        // the next Back leaves with the exit transition.
        if (isSchedulePreferencesShown) {
            findViewById(R.id.schedulePreferences).setVisibility(View.GONE);
            findViewById(R.id.mainPreferences).setVisibility(View.VISIBLE);
            isSchedulePreferencesShown = false;
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.transition3,R.anim.transition4);
        }
    }

    public void openLoginAndRegister(View v) {
        Utils.InitGigya(this);
        Utils.OpenGigyaLogin(this);
    }

    public void LogOut(View v) {
    }

    public void OpenHistory(View v) {
    }

    public void OpenFavs(View v) {
    }
}
