/*
 * Wraps the single beacon or place a trigger watches: each constructor fills one field and leaves
 * the other null, so callers test which getter returns non-null.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;

/**
 * The beacon or the place whose changes a trigger watches.
 */
public class TriggerSource {
    private final MOCABeacon _beacon;
    private final MOCAPlace _place;

    public TriggerSource(MOCABeacon beacon) {
        _beacon = beacon;
        _place = null;
    }

    public TriggerSource(MOCAPlace place) {
        _beacon = null;
        _place = place;
    }

    public MOCABeacon getBeacon() {
        return _beacon;
    }

    public MOCAPlace getPlace() {
        return _place;
    }
}
