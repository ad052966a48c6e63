/*
 * Declares the accessors through which library parts reach the configuration, the host Application
 * and the managers built at initialization, so a component needs only one reference; it holds no
 * logic, and what each accessor returns depends on the implementing class.
 */
package com.dortaro.moca.core;

import android.app.Application;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;

/**
 * The library context: configuration and the managers built by initializeSDK.
 */
public interface MOCAContext {
    String getAppKey();

    String getAppSecret();

    MOCAConfig getConfig();

    Application getApplication();

    PushManager getPushManager();

    ProximityManager getProximityManager();

    MOCAInstance getInstance();

    EventTracker getTracker();

    ProfileTracker getProfileTracker();

    GeoManager getGeoManager();

    Switchboard switchboard();
}
