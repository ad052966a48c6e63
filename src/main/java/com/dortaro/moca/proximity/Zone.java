/*
 * Holds a zone's id, read from the "id" key of its JSON, and the beacons listed in it; the zone
 * counts as in range while any of those beacons reports a proximity other than Unknown, so an
 * empty list is never in range.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAZone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Zone implements MOCAZone {
    private final String _id;
    final List<Beacon> beacons = new ArrayList<>();

    Zone(JSONObject json) throws JSONException {
        _id = json.getString("id");
    }

    @Override
    public String getId() {
        return _id;
    }

    boolean isInRange() {
        for (Beacon b : beacons) {
            if (b.getProximity() != MOCAProximity.Unknown) {
                return true;
            }
        }
        return false;
    }
}
