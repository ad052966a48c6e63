package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition on a place or beacon state, evaluated each time its source changes.
 */
public abstract class BaseTrigger {

    public abstract String getCaption();

    public abstract boolean evaluateWithTime(Date date);

    public abstract TriggerSource getSource();

    /**
     * Builds a trigger from its JSON definition; "type" names the trigger class.
     */
    public static BaseTrigger fromJson(JSONObject json, Resolver resolver) throws JSONException {
        String type = json.getString("type");
        switch (type) {
            case "ExitPlaceTrigger":
                return new ExitPlaceTrigger(json, resolver);
            case "EnterBeaconRangeTrigger":
                return new EnterBeaconRangeTrigger(json, resolver);
            default:
                throw new JSONException("Unknown trigger type " + type);
        }
    }
}
