/*
 * A place from the proximity data with an optional geofence, built only when a "geofence" object
 * is present. Its current and previous region state both start Unknown. setCurrentState moves
 * states forward on a transition. setPreviousState and setState each write a single field, which
 * lets ProximityData copy both states over from an earlier fetch.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place from the proximity data. Two places are equal when their ids are.
 */
public class Place implements MOCAPlace {
    private final String _id;
    private final String _name;
    private final MOCAGeoFence _geoFence;
    private MOCARegionState _currentState = MOCARegionState.Unknown;
    private MOCARegionState _previousState = MOCARegionState.Unknown;

    Place(JSONObject json) throws JSONException {
        _id = json.getString("id");
        // The name falls back to the id when "name" is missing.
        _name = json.optString("name", _id);
        JSONObject fence = json.optJSONObject("geofence");
        // A "geofence" object must hold latitude, longitude and radius. A missing one throws
        // JSONException, and ProximityData does not catch that for places, so the whole parse
        // fails.
        _geoFence = fence == null ? null : new MOCAGeoFence(fence.getDouble("latitude"),
                fence.getDouble("longitude"), fence.getDouble("radius"));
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
    public MOCAGeoFence getGeoFence() {
        return _geoFence;
    }

    @Override
    public MOCARegionState getCurrentState() {
        return _currentState;
    }

    @Override
    public MOCARegionState getPreviousState() {
        return _previousState;
    }

    /**
     * Writes only the previous state. Together with setState, keepStatesOf uses it to restore both
     * states with no shift.
     */
    public void setPreviousState(MOCARegionState state) {
        _previousState = state;
    }

    /**
     * The current state becomes the previous one.
     */
    void setCurrentState(MOCARegionState state) {
        _previousState = _currentState;
        _currentState = state;
    }

    /**
     * Writes only the current state and leaves the previous one as it is.
     */
    void setState(MOCARegionState state) {
        _currentState = state;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Place && _id.equals(((Place) o)._id);
    }

    @Override
    public int hashCode() {
        // Hashes the id only, which keeps it consistent with equals.
        return _id.hashCode();
    }
}
