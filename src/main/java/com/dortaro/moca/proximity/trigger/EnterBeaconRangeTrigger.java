/*
 * Fires once a beacon's proximity crosses into a chosen range: the trigger holds one beacon and
 * one threshold proximity, and each evaluation compares the beacon's previous and current readings
 * against that threshold. It is built either directly or from JSON through a Resolver that turns
 * the beacon id into a beacon.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterBeaconRangeTrigger extends BaseTrigger {
    private MOCABeacon _beacon;
    private MOCAProximity _proximity;

    /**
     * Rejects a null beacon and an Unknown threshold; proximity itself must be non-null because
     * equals is called on it.
     */
    protected EnterBeaconRangeTrigger(MOCABeacon beacon, MOCAProximity proximity) {
        if (beacon == null) {
            throw new IllegalArgumentException("beacon must not be null");
        }
        if (proximity.equals(MOCAProximity.Unknown)) {
            throw new IllegalArgumentException("Proximitycannot be \"Unknown\"");
        }

        _beacon = beacon;
        _proximity = proximity;
    }

    /**
     * A missing "beaconId" key or an id the resolver cannot find both surface as JSONException;
     * "proximity" is optional.
     */
    protected EnterBeaconRangeTrigger(JSONObject json, Resolver resolver) throws JSONException {
        String id = json.getString("beaconId");
        _beacon = resolver.getBeaconById(id);
        if (_beacon == null) {
            throw new JSONException("Missing beacon");
        }
        _proximity = MOCAProximity.fromString(json.optString("proximity", null));
    }

    @Override
    public String getCaption() {
        return String.format("when a user approaches '%s' beacon (%s)", _beacon.getName(), _proximity.name());
    }

    @Override
    public boolean evaluateWithTime(Date date) {
        MOCAProximity prevState = _beacon.getPreviousProximity();
        MOCAProximity curState = _beacon.getProximity();

        // Only the crossing edge counts: with threshold value 2, previous 3 and current 2 it
        // fires, while previous 2 and current 1 does not.
        return curState.getValue() <= _proximity.getValue() && prevState.getValue() > _proximity.getValue();
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_beacon);
    }
}
