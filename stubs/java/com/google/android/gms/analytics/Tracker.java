// Stand-in for Google Play services analytics' Tracker: records the screen name set and every hit sent
// (each hit with the screen name current when it was sent, under "&cd"), so they can be read back.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) hit.put("&cd", screenName);
        hits.add(hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}
