/*
 * Callbacks an app implements to receive proximity events: entering and leaving places, zones and
 * beacon range, a beacon's proximity changing, custom trigger content to handle, and the beacon
 * list once it has loaded.
 */
package com.norvevia.laterceracom.MOCAProximityService;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAZone;

import java.util.List;

public interface EventListener {
    void didEnterPlace(MOCAPlace place);

    void didEnterZone(MOCAZone zone);

    void didEnterRange(MOCABeacon beacon, MOCAProximity proximity);

    void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity proximityBefore, MOCAProximity proximityAfter);

    void didExitRange(MOCABeacon beacon);

    void didExitZone(MOCAZone zone);

    void didExitPlace(MOCAPlace place);

    boolean handleCustomTrigger(String content);

    void didLoadedBeaconsData(List<MOCABeacon> beaconList);
}
