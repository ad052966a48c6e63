/*
 * Runs the scan cycle as two runnables on a main-looper Handler. _scanStart starts an LE scan and
 * schedules _scanEnd after the scan duration. _scanEnd stops the scan, reports, and schedules
 * _scanStart after the time between scans. Foreground or background timing is chosen each time a
 * step is scheduled, so a change of app state takes effect at the next step. The scan callback
 * fills _seen, and _lastSeen holds the previous scan's set so disappearances can be found.
 * _running gates the cycle: start sets it and stop clears it and drops any pending step.
 */
package com.dortaro.moca.proximity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.drivers.profiles.BeaconScanningProfile;
import com.dortaro.moca.utils.MLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Ranges iBeacons with Bluetooth LE scans, timed by the scanning profile (foreground or background
 * timings). At the end of each scan every beacon heard is reported to
 * ProximityManager.onBeaconRanged, and beacons heard last time but not now are reported Unknown.
 */
class BeaconScanner {
    /**
     * The company identifier whose manufacturer-specific data carries the iBeacon frame parsed in
     * onSighting.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;

    private final MOCA.LibContext _context;
    private final ProximityManager _manager;
    private final BeaconScanningProfile _profile;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Beacons heard in the previous scan, keyed "uuid:major:minor". It is replaced by a copy of
     * _seen at each scan end.
     */
    private Map<String, Sighting> _lastSeen = new HashMap<>();
    /**
     * Keyed like _lastSeen, so a beacon heard many times in one scan appears once, with the
     * proximity of its last result.
     */
    private final Map<String, Sighting> _seen = new HashMap<>();
    /**
     * Non-null only while a scan that started without an exception is active. stopScan uses it to
     * decide whether there is anything to stop.
     */
    private Object _callback;
    private boolean _running;

    private static final class Sighting {
        final String uuid;
        final int major;
        final int minor;
        final MOCAProximity proximity;

        Sighting(String uuid, int major, int minor, MOCAProximity proximity) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.proximity = proximity;
        }
    }

    BeaconScanner(MOCA.LibContext context, ProximityManager manager, BeaconScanningProfile profile) {
        _context = context;
        _manager = manager;
        _profile = profile;
    }

    void start() {
        // Below Lollipop, _running stays false and nothing is posted, so a later stop is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MLog.w("Beacon ranging needs Android 5.0");
            return;
        }
        MLog.d("Beacon ranging with profile %s", _profile);
        _running = true;
        // The first scan starts from the handler on the main looper, not on the caller's thread.
        _handler.post(_scanStart);
    }

    void stop() {
        _running = false;
        // Passing null removes every pending _scanStart and _scanEnd.
        _handler.removeCallbacksAndMessages(null);
        stopScan();
    }

    private boolean isForeground() {
        return _context.getApplicationState() == ApplicationState.Active;
    }

    private final Runnable _scanStart = new Runnable() {
        @Override
        public void run() {
            // A _scanStart that runs after stop does nothing and schedules nothing.
            if (!_running) {
                return;
            }
            // If Bluetooth is off, no scan starts, but _scanEnd is still scheduled. The cycle goes
            // on, and beacons heard in the previous scan are then reported Unknown.
            startScan();
            _handler.postDelayed(_scanEnd, isForeground()
                    ? _profile.getForegroundScanDuration() : _profile.getBackgroundScanDuration());
        }
    };

    private final Runnable _scanEnd = new Runnable() {
        @Override
        public void run() {
            // Stopping first ends this scan before its results are reported and _seen is reset.
            stopScan();
            for (Sighting s : _seen.values()) {
                _manager.onBeaconRanged(s.uuid, s.major, s.minor, s.proximity);
            }
            // A beacon is reported Unknown once only. After one silent scan it is no longer in
            // _lastSeen, so a second silent scan does not report it again.
            for (Map.Entry<String, Sighting> e : _lastSeen.entrySet()) {
                if (!_seen.containsKey(e.getKey())) {
                    Sighting s = e.getValue();
                    _manager.onBeaconRanged(s.uuid, s.major, s.minor, MOCAProximity.Unknown);
                }
            }
            // The copy is needed because the next line clears _seen.
            _lastSeen = new HashMap<>(_seen);
            _seen.clear();
            // Checked again so that a stop called during a scan does not start a new cycle.
            if (_running) {
                _handler.postDelayed(_scanStart, isForeground()
                        ? _profile.getForegroundTimeBetweenScans() : _profile.getBackgroundTimeBetweenScans());
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private BluetoothLeScanner getScanner() {
        BluetoothManager bm = (BluetoothManager) _context.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        // Null when there is no Bluetooth service, no adapter, or the adapter is disabled.
        // startScan and stopScan both treat null as Bluetooth off.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            MLog.d("Bluetooth is off, no beacon scan");
            return;
        }
        // A new callback for each scan. It is kept only if startScan does not throw, so stopScan
        // never stops a scan that never started.
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onSighting(result);
            }
        };
        try {
            scanner.startScan(callback);
            _callback = callback;
        } catch (SecurityException e) {
            MLog.e("No Bluetooth permission for beacon scans", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan() {
        if (_callback != null) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                // If Bluetooth went off mid-scan, no scanner is available and the callback is
                // simply dropped.
                scanner.stopScan((ScanCallback) _callback);
            }
            _callback = null;
        }
    }

    /**
     * iBeacon advertisement: Apple manufacturer data 0x02 0x15, UUID (16), major (2), minor (2),
     * measured power at 1 m (1, signed).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onSighting(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] d = record != null ? record.getManufacturerSpecificData(APPLE_COMPANY_ID) : null;
        // 23 bytes are needed: a 2-byte prefix, 16 bytes of UUID, 2 of major, 2 of minor and 1 of
        // power, at indices 0 to 22.
        if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        // Bytes 2 to 17 become lowercase hex, with dashes after bytes 5, 7, 9 and 11. That gives
        // 4, 2, 2, 2 and 6 bytes, the 8-4-4-4-12 layout.
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02x", d[i]));
            if (i == 5 || i == 7 || i == 9 || i == 11) {
                hex.append('-');
            }
        }
        // Masking with 0xff undoes byte sign extension. d[18]=0x01 and d[19]=0xF4 give 256 + 244 =
        // 500.
        int major = ((d[18] & 0xff) << 8) | (d[19] & 0xff);
        int minor = ((d[20] & 0xff) << 8) | (d[21] & 0xff);
        // Distance estimate in meters from the path loss against the 1 m power.
        double distance = Math.pow(10, (d[22] - result.getRssi()) / 20.0);
        // For example, power -59 and RSSI -65 give 10^(6/20) ≈ 2.0 m, which is Near. Under 0.5 m
        // needs an RSSI more than about 6 dB above the 1 m power.
        MOCAProximity proximity = distance < 0.5 ? MOCAProximity.Immediate
                : distance < 4 ? MOCAProximity.Near : MOCAProximity.Far;
        // The hex UUID plus major and minor identify one physical beacon in _seen and _lastSeen.
        String key = hex + ":" + major + ":" + minor;
        _seen.put(key, new Sighting(hex.toString(), major, minor, proximity));
    }
}
