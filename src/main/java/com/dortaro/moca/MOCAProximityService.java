package com.dortaro.moca;

import com.norvevia.laterceracom.MOCAProximityService.EventListener;

/**
 * Returned by MOCA.getProximityService() while proximity is running. Proximity events (places,
 * zones, beacons, custom triggers, loaded beacons) are handed to its EventListener.
 */
public class MOCAProximityService {
    private EventListener _eventListener;

    public EventListener getEventListener() {
        return _eventListener;
    }

    public void setEventListener(EventListener listener) {
        _eventListener = listener;
    }
}
