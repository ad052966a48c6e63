/*
 * Fires when a place's region state changes from Inside to Outside, reading the place's previous
 * and current states on each evaluation. After firing it writes Outside into the previous state,
 * so later evaluations stay false until the place is entered and left again.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitPlaceTrigger extends BaseTrigger {
    private final MOCAPlace _place;

    protected ExitPlaceTrigger(MOCAPlace place) {
        _place = place;
    }

    /**
     * A missing "placeId" key or an unresolved id both raise JSONException.
     */
    protected ExitPlaceTrigger(JSONObject json, Resolver resolver) throws JSONException {
        String placeId = json.getString("placeId");
        _place = resolver.getPlaceById(placeId);
        if (_place == null) {
            throw new JSONException("Missing place");
        }
    }

    @Override
    public String getCaption() {
        return String.format("when a user exists %s place", _place.getName());
    }

    @Override
    public boolean evaluateWithTime(Date date) {
        MOCARegionState prevState = _place.getPreviousState();
        MOCARegionState curState = _place.getCurrentState();

        // The cast requires the resolved MOCAPlace to be a Place; resetting the previous state
        // keeps this exit from firing twice.
        if (curState == MOCARegionState.Outside && prevState == MOCARegionState.Inside) {
            Place mocaPlace = (Place)_place;
            mocaPlace.setPreviousState(MOCARegionState.Outside);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public TriggerSource getSource() {
        return new TriggerSource(_place);
    }
}
