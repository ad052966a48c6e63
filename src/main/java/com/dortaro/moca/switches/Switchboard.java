/*
 * Builds the four SDK switches, each an anonymous Switch tying a preference name to a service's
 * permission check, running state and start or stop call. initServices starts each in turn, and
 * Switch.start acts only when the switch is enabled, permitted and not already running;
 * shutdownServices stops them in reverse order. Only remote push takes its default from the
 * configuration; the others default to enabled.
 */
package com.dortaro.moca.switches;

import android.Manifest;
import android.app.Application;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;

/**
 * The switches of the SDK's services: geo tracking, proximity, remote push and event tracking.
 */
public class Switchboard {
    private final Switch _eventTracking;
    private final Switch _geoTracking;
    private final Switch _proximity;
    private final Switch _remotePush;

    public Switchboard(final MOCA.LibContext context) {
        final Application app = context.getApplication();
        // The name given to each Switch is its key in the shared switch preferences, so renaming
        // one drops any setting the app saved under the old name.
        _eventTracking = new Switch(app, "eventTracking", true) {
            public boolean isPermitted() {
                return true;
            }

            public boolean isRunning() {
                return context.getTracker().isRunning();
            }

            protected void onStart() {
                context.getTracker().start();
            }

            protected void onStop() {
                context.getTracker().stop();
            }
        };
        // Geo tracking is permitted only while PermissionManager reports ACCESS_FINE_LOCATION as
        // permitted, so without it start() does nothing even when the switch is enabled.
        _geoTracking = new Switch(app, "geoTracking", true) {
            public boolean isPermitted() {
                return PermissionManager.isPermitted(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            public boolean isRunning() {
                return context.getGeoManager().isStarted();
            }

            protected void onStart() {
                context.getGeoManager().start();
            }

            protected void onStop() {
                context.getGeoManager().stop();
            }
        };
        _proximity = new Switch(app, "proximity", true) {
            public boolean isPermitted() {
                return ProximityManager.isProximityAvailable(app);
            }

            // Proximity counts as running while the ProximityManager holds a service object; a
            // null service means stopped.
            public boolean isRunning() {
                return context.getProximityManager().getService() != null;
            }

            protected void onStart() {
                context.getProximityManager().start();
            }

            protected void onStop() {
                context.getProximityManager().stop();
            }
        };
        // Unlike the others, push defaults to off unless the configuration enables automatic push
        // setup.
        _remotePush = new Switch(app, "remotePush", context.getConfig().isAutomaticPushSetupEnabled()) {
            public boolean isPermitted() {
                return PushManager.isGcmAvailable(app);
            }

            public boolean isRunning() {
                return context.getPushManager().isGcmRunning();
            }

            protected void onStart() {
                context.getPushManager().startGcm();
            }

            protected void onStop() {
                context.getPushManager().stopGcm();
            }
        };
    }

    public Switch eventTracking() {
        return _eventTracking;
    }

    public Switch geoTracking() {
        return _geoTracking;
    }

    public Switch proximity() {
        return _proximity;
    }

    public Switch remotePush() {
        return _remotePush;
    }

    /**
     * Starts every enabled and permitted service.
     */
    public void initServices() {
        _eventTracking.start();
        _geoTracking.start();
        _proximity.start();
        _remotePush.start();
    }

    public void shutdownServices() {
        // Stops in the reverse of the initServices order, so event tracking stops last.
        _remotePush.stop();
        _proximity.stop();
        _geoTracking.stop();
        _eventTracking.stop();
    }
}
