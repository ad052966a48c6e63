/*
 * Base activity that reports a screen view to Google Analytics each time an activity is created.
 * It uses the default tracker from the AppController application and names the screen after the
 * activity's class name.
 */
package com.norvevia.laterceracom.LTCustoms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvevia.laterceracom.AppController;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LTActivity extends AppCompatActivity {

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Throws ClassCastException unless the application object is an AppController.
        AppController application = (AppController) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName(getLocalClassName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        super.onCreate(savedInstanceState);
    }

}
