/*
 * Builds the proximity data from one cloud JSON object in a fixed order: places, zones, beacons,
 * then experiences. The order matters. Each beacon links to zones that are already parsed. Each
 * trigger resolves its place and beacon ids through this object, as its Resolver, while the
 * constructor is still running. A missing array leaves that list empty. A bad experience is
 * skipped, but a bad place, zone or beacon throws out of the constructor. All lookups are linear
 * scans that return the first match or null.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.proximity.trigger.BaseTrigger;
import com.dortaro.moca.utils.MLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The places, zones, beacons and experiences (a trigger with an action) fetched from the MOCA
 * cloud. Trigger definitions resolve their place and beacon ids against it.
 */
public class ProximityData implements Resolver {
    private final List<Place> _places = new ArrayList<>();
    private final List<Zone> _zones = new ArrayList<>();
    private final List<MOCABeacon> _beacons = new ArrayList<>();
    /**
     * Package-visible so ProximityManager can walk every experience when it evaluates triggers.
     */
    final List<Experience> experiences = new ArrayList<>();

    static final class Experience {
        final BaseTrigger trigger;
        final Action action;

        Experience(BaseTrigger trigger, Action action) {
            this.trigger = trigger;
            this.action = action;
        }
    }

    ProximityData(JSONObject json) throws JSONException {
        JSONArray places = json.optJSONArray("places");
        for (int i = 0; places != null && i < places.length(); i++) {
            _places.add(new Place(places.getJSONObject(i)));
        }
        JSONArray zones = json.optJSONArray("zones");
        for (int i = 0; zones != null && i < zones.length(); i++) {
            _zones.add(new Zone(zones.getJSONObject(i)));
        }
        JSONArray beacons = json.optJSONArray("beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            JSONObject b = beacons.getJSONObject(i);
            Beacon beacon = new Beacon(b);
            for (Zone z : _zones) {
                // A beacon whose zoneId matches no zone keeps zone null. If two zones share the
                // id, the beacon is added to each, and zone ends up as the last one.
                if (z.getId().equals(b.optString("zoneId"))) {
                    beacon.zone = z;
                    beacon.zone.beacons.add(beacon);
                }
            }
            _beacons.add(beacon);
        }
        JSONArray exps = json.optJSONArray("experiences");
        for (int i = 0; exps != null && i < exps.length(); i++) {
            JSONObject e = exps.getJSONObject(i);
            try {
                // Passing this lets the trigger resolve its ids to the same Place and Beacon
                // objects stored here. ProximityManager relies on that when it compares sources by
                // identity.
                experiences.add(new Experience(BaseTrigger.fromJson(e.getJSONObject("trigger"), this),
                        new Action(e.getJSONObject("action"))));
            } catch (JSONException ex) {
                // One bad definition leaves out that experience only.
                MLog.w("Skipping experience %s: %s", e.optString("id"), ex.getMessage());
            }
        }
    }

    public List<Place> getPlaces() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(_places);
    }

    public List<MOCABeacon> getBeacons() {
        return Collections.unmodifiableList(_beacons);
    }

    @Override
    public MOCABeacon getBeaconById(String id) {
        for (MOCABeacon b : _beacons) {
            if (b.getId().equals(id)) {
                return b;
            }
        }
        return null;
    }

    @Override
    public MOCAPlace getPlaceById(String id) {
        for (Place p : _places) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * A new fetch keeps the states the places and beacons had in the previous data.
     */
    void keepStatesOf(ProximityData previous) {
        for (Place p : _places) {
            // The cast holds because every MOCAPlace in the previous data is built as a Place.
            Place old = (Place) previous.getPlaceById(p.getId());
            if (old != null) {
                // Both setters are used instead of setCurrentState so the old previous and current
                // states come over unchanged, with no shift. Places and beacons that were not in
                // the previous data keep Unknown.
                p.setPreviousState(old.getPreviousState());
                p.setState(old.getCurrentState());
            }
        }
        for (MOCABeacon b : _beacons) {
            MOCABeacon old = previous.getBeaconById(b.getId());
            if (old != null) {
                ((Beacon) b).setProximities(old.getPreviousProximity(), old.getProximity());
            }
        }
    }

    /**
     * Returns the first beacon whose uuid, major and minor match. Null means the sighting is not
     * in the data.
     */
    Beacon findBeacon(String uuid, int major, int minor) {
        for (MOCABeacon b : _beacons) {
            if (((Beacon) b).matches(uuid, major, minor)) {
                return (Beacon) b;
            }
        }
        return null;
    }

    /**
     * Actions of experiences skipped during parsing cannot be found here.
     */
    Action getActionById(String id) {
        for (Experience e : experiences) {
            if (e.action.id.equals(id)) {
                return e.action;
            }
        }
        return null;
    }
}
