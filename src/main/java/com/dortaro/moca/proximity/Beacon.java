/*
 * A beacon from the proximity data, matched to scan results by uuid, major and minor. It keeps its
 * current and previous proximity, both Unknown at first. ProximityData sets zone when the beacon's
 * zoneId names a parsed zone, and leaves it null otherwise.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;

import org.json.JSONException;
import org.json.JSONObject;

class Beacon implements MOCABeacon {
    private final String _id;
    private final String _name;
    final String uuid;
    final int major;
    final int minor;
    Zone zone;
    private MOCAProximity _proximity = MOCAProximity.Unknown;
    private MOCAProximity _previousProximity = MOCAProximity.Unknown;

    Beacon(JSONObject json) throws JSONException {
        _id = json.getString("id");
        // The name falls back to the id when "name" is missing.
        _name = json.optString("name", _id);
        uuid = json.getString("uuid");
        major = json.getInt("major");
        minor = json.getInt("minor");
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public MOCAProximity getProximity() {
        return _proximity;
    }

    @Override
    public MOCAProximity getPreviousProximity() {
        return _previousProximity;
    }

    /**
     * The current proximity becomes the previous one.
     */
    void setProximity(MOCAProximity proximity) {
        _previousProximity = _proximity;
        _proximity = proximity;
    }

    /**
     * Sets both values with no shift, so ProximityData.keepStatesOf can copy a beacon's state from
     * the previous data unchanged.
     */
    void setProximities(MOCAProximity previous, MOCAProximity current) {
        _previousProximity = previous;
        _proximity = current;
    }

    boolean matches(String uuid, int major, int minor) {
        // The UUID compare ignores case. The scanner builds lowercase, dashed 8-4-4-4-12 strings,
        // so data UUIDs must use that dashed layout to match.
        return this.uuid.equalsIgnoreCase(uuid) && this.major == major && this.minor == minor;
    }
}
