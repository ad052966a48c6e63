/*
 * Owns the proximity data and reacts to geofence and beacon events. start creates the service and
 * a BeaconScanner, with the profile from the config properties, and begins a fetch. stop drops
 * both and keeps the data. Each fetch runs on a background thread and installs its result on the
 * main thread, where the events also arrive. Each event updates the state of its place or beacon,
 * tells the service's EventListener if there is one, and evaluates the triggers whose source is
 * that object. Before the first load _data is null, and events are ignored with a warning or
 * silently.
 */
package com.dortaro.moca.proximity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.drivers.profiles.BeaconProfileFactory;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.utils.MLog;
import com.norvevia.laterceracom.MOCAProximityService.EventListener;

import java.util.Date;

import org.json.JSONObject;

/**
 * Holds the proximity data fetched from the MOCA cloud, moves place and beacon states, evaluates
 * the triggers of the changed source and runs the actions of those that fire.
 */
public class ProximityManager {
    private final MOCA.LibContext _context;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private ProximityData _data;
    private MOCAProximityService _service;
    private BeaconScanner _scanner;

    /**
     * Each call makes a new manager with its own data and scanner.
     */
    public static ProximityManager getInstance(MOCA.LibContext context) {
        return new ProximityManager(context);
    }

    private ProximityManager(MOCA.LibContext context) {
        _context = context;
    }

    /**
     * Beacons are ranged with Bluetooth LE, which needs API 18 and the hardware feature.
     */
    public static boolean isProximityAvailable(Context context) {
        // JELLY_BEAN_MR2 is API 18. Both the version and the BLUETOOTH_LE feature must hold.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @return the running service, null while proximity is stopped.
     */
    public MOCAProximityService getService() {
        return _service;
    }

    /**
     * _service also serves as the running flag, so a second start does nothing.
     */
    public void start() {
        if (_service == null) {
            _service = new MOCAProximityService();
            MOCAConfig config = _context.getConfig();
            _scanner = new BeaconScanner(_context, this,
                    BeaconProfileFactory.getBeaconScanningProfile(config.getProperties(), config.getBeaconProfile()));
            _scanner.start();
            // With no callback, a failed first fetch is only logged.
            fetchAsync(null);
        }
    }

    public void stop() {
        // _data stays, so a later start fetches again and keeps the states through keepStatesOf.
        if (_service != null) {
            _scanner.stop();
            _scanner = null;
            _service = null;
        }
    }

    /**
     * Loads the proximity data from the cloud off the main thread; the geofences are updated and the
     * callback (may be null) is called on the main thread.
     */
    public void fetchAsync(final MOCACallback<ProximityData> callback) {
        final String url = _context.getConfig().getCloudUrl() + "/proximity";
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProximityData data = null;
                // This message is kept when the body is null. A network or JSON exception replaces
                // it with the exception message.
                String error = "No proximity data from " + url;
                try {
                    String body = StorageManager.getJson(url);
                    if (body != null) {
                        data = new ProximityData(new JSONObject(body));
                    }
                } catch (Exception e) {
                    error = "Invalid proximity data: " + e.getMessage();
                }
                final ProximityData result = data;
                final String message = error;
                // Posting to the main looper means _data is only replaced on the main thread, the
                // same thread the scanner's runnables use.
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            onDataLoaded(result);
                            if (callback != null) {
                                callback.success(result);
                            }
                        } else {
                            MLog.e(message);
                            if (callback != null) {
                                callback.failure(new MOCAException(MOCAException.ErrorCode.NetworkError, message));
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private void onDataLoaded(ProximityData data) {
        if (_data != null) {
            // Runs before _data is replaced, so states carry over from the data being dropped.
            data.keepStatesOf(_data);
        }
        _data = data;
        // All places are passed on each load, with or without a geofence.
        _context.getGeoManager().updateGeofences(data.getPlaces());
        // After stop there is no service and so no listener. A load then updates the data and
        // geofences without notifying anyone.
        EventListener listener = getListener();
        if (listener != null) {
            listener.didLoadedBeaconsData(data.getBeacons());
        }
    }

    private EventListener getListener() {
        return _service != null ? _service.getEventListener() : null;
    }

    public void onEnterGeoPlace(String placeId) {
        Place place = _data != null ? (Place) _data.getPlaceById(placeId) : null;
        if (place == null) {
            MLog.w("Unknown place %s", placeId);
            return;
        }
        // Entering shifts the states. A second enter makes both previous and current Inside.
        place.setCurrentState(MOCARegionState.Inside);
        EventListener listener = getListener();
        if (listener != null) {
            listener.didEnterPlace(place);
        }
        // Triggers are evaluated even when no listener is set.
        evaluateTriggers(place);
    }

    public void onExitGeoPlace(String placeId) {
        Place place = _data != null ? (Place) _data.getPlaceById(placeId) : null;
        if (place == null) {
            MLog.w("Unknown place %s", placeId);
            return;
        }
        place.setCurrentState(MOCARegionState.Outside);
        EventListener listener = getListener();
        if (listener != null) {
            listener.didExitPlace(place);
        }
        evaluateTriggers(place);
    }

    /**
     * Where the beacon scan reports: the proximity a beacon was ranged at (Unknown when it was not
     * seen any more).
     */
    public void onBeaconRanged(String uuid, int major, int minor, MOCAProximity proximity) {
        // Beacons missing from the data, or arriving before the first load, are ignored.
        Beacon beacon = _data != null ? _data.findBeacon(uuid, major, minor) : null;
        if (beacon == null) {
            return;
        }
        MOCAProximity before = beacon.getProximity();
        // The zone is read before and after this beacon's update, so a zone change caused by it
        // can be reported.
        boolean zoneBefore = beacon.zone != null && beacon.zone.isInRange();
        beacon.setProximity(proximity);
        EventListener listener = getListener();
        if (listener != null) {
            // Unknown to Near raises enter range, Near to Unknown raises exit range, Near to Far
            // raises a proximity change, and Near to Near raises nothing.
            if (before == MOCAProximity.Unknown && proximity != MOCAProximity.Unknown) {
                listener.didEnterRange(beacon, proximity);
            } else if (before != MOCAProximity.Unknown && proximity == MOCAProximity.Unknown) {
                listener.didExitRange(beacon);
            } else if (before != proximity) {
                listener.didBeaconProximityChange(beacon, before, proximity);
            }
            boolean zoneAfter = beacon.zone != null && beacon.zone.isInRange();
            if (!zoneBefore && zoneAfter) {
                listener.didEnterZone(beacon.zone);
            } else if (zoneBefore && !zoneAfter) {
                listener.didExitZone(beacon.zone);
            }
        }
        // Runs for every report, including repeated ones, since the scanner reports each heard
        // beacon after every scan.
        evaluateTriggers(beacon);
    }

    /**
     * Callers return early while _data is null, so _data is set here. Sources are compared by
     * identity against objects from the same data.
     */
    private void evaluateTriggers(Object source) {
        Date now = new Date();
        for (ProximityData.Experience e : _data.experiences) {
            TriggerSource s = e.trigger.getSource();
            // evaluateWithTime runs only for triggers whose source is the changed object, and all
            // of those share one timestamp.
            if ((s.getPlace() == source || s.getBeacon() == source) && e.trigger.evaluateWithTime(now)) {
                MLog.i("Trigger fired: %s", e.trigger.getCaption());
                runAction(e.action);
            }
        }
    }

    private void runAction(Action action) {
        if (action.alert != null) {
            // The action id goes with the push so a click can run the action through
            // handleActionFromPush.
            _context.getPushManager().sendLocalPush(action.id, action.alert, true, null, null);
        } else {
            performAction(action);
        }
    }

    private boolean performAction(Action action) {
        EventListener listener = getListener();
        // False when there is no listener, the action has no content, or the listener does not
        // handle it.
        return listener != null && action.content != null && listener.handleCustomTrigger(action.content);
    }

    /**
     * Runs the action with this id (from a clicked local push or a custom-action push).
     *
     * @return whether the action was found and its content handled
     */
    public boolean handleActionFromPush(String actionId) {
        // Ids are looked up in the current data, so after a refetch an action missing from the new
        // data is reported unknown.
        Action action = _data != null ? _data.getActionById(actionId) : null;
        if (action == null) {
            MLog.w("Unknown action %s", actionId);
            return false;
        }
        return performAction(action);
    }

    public boolean acceptSegmentId(String segmentId) {
        // True only when the instance's segments contain this id.
        return _context.getInstance().getSegments().contains(segmentId);
    }
}
