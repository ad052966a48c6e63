/*
 * Holds one process-wide SDK context and exposes static helpers that delegate to it. initializeSDK
 * builds a LibContext under a lock and checks its key and secret. It then creates the storage,
 * tracking, instance, admin, push, geo and proximity components and the switchboard, and registers
 * an activity lifecycle handler. That handler counts started activities to detect when the app
 * enters or leaves the foreground, and opens or closes sessions, geo tracking and storage to
 * match. Static accessors that go through getLibContext throw IllegalStateException before
 * initializeSDK succeeds or after shutdown.
 */
package com.dortaro.moca;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dortaro.moca.admin.RemoteAdmin;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.switches.Switch;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.MLog;
import com.dortaro.moca.utils.Strings;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point and helper methods for the MOCA SDK library.
 * <p>You <strong>must call</strong> MOCA.initializeSDK from your Application class.</p>
 */
public final class MOCA {
    /**
     * The version written to the init log line and returned by getVersion.
     */
    private static final String MOCA_VERSION = "1.9.5";

    /**
     * Guards creation and teardown of libContext, so concurrent initializeSDK and shutdown calls
     * see one consistent value.
     */
    static final Object _lock = new Object();

    /**
     * Set by initializeSDK and cleared by shutdown or by a failed init; null means not
     * initialized.
     */
    private static MOCAContext libContext;

    /**
     * Holds the config and credentials, owns the components created in initialize, and tracks
     * foreground state through its lifecycle handler.
     */
    public static final class LibContext implements MOCAContext {

        /**
         * Each check runs right after its field is set, so a blank key throws before the secret is
         * read. The IllegalArgumentException reaches initializeSDK, which reports it as
         * InvalidConfiguration.
         */
        protected LibContext(Application application, MOCAConfig config) {
            _application = application;
            _appKey = config.getAppKey();
            _config = config;
            checkAppKey();
            _appSecret = config.getAppSecret();
            checkAppSecret();
            _appState = ApplicationState.Inactive;
            // The locale is fixed to US whatever the device locale is.
            _locale = Locale.US;
            _libState = LibState.Initializing;
        }

        private final Application _application;
        private final String _appKey;
        private final MOCAConfig _config;
        private final String _appSecret;
        private final Locale _locale;
        /**
         * Starts as Inactive and is switched to Active or Background only by the foreground and
         * background transitions below.
         */
        private ApplicationState _appState;

        private LifecycleHandler _lifecycleHandler;
        private StorageManager _storageManager;
        private ProximityManager _proximityManager;
        private PushManager _pushManager;
        private EventTracker _tracker;
        private ProfileTracker _profileTracker;
        private GeoManager _geoManager;
        private Instance _instance;
        private Switchboard _switchboard;

        /**
         * The activity currently resumed, or null between a pause and the next resume.
         */
        private Activity _topLevelActivity;
        private RemoteAdmin _admin;
        /**
         * Wall-clock start of the open foreground session. It is null when no session is open,
         * which makes endSessionAndUpload do nothing.
         */
        private Long _foregroundTimestamp;
        /**
         * Moves from Initializing to Ready in initialize, and from ShuttingDown to Finalized in
         * shutdown. It stays Initializing if initialize throws.
         */
        private LibState _libState;
        
        public LibState getState(){
            return _libState;
        }

        @Override
        public String getAppKey() {
            return _appKey;
        }

        private void checkAppKey() {
            // The key is trimmed before the check, so a whitespace-only key such as "  " is
            // rejected like an empty one.
            if (_appKey == null || _appKey.trim().isEmpty())
                throw new IllegalArgumentException(
                        "MOCA app key must not be null or empty");
        }

        @Override
        public String getAppSecret() {
            return _appSecret;
        }

        private void checkAppSecret() {
            if (_appSecret == null || _appSecret.trim().isEmpty())
                throw new IllegalArgumentException(
                        "MOCA app secret must not be null or empty");
        }

        @Override
        public MOCAConfig getConfig() {
            return _config;
        }

        public String getGcmSender() {
            return _config.getGcmSender();
        }

        public MOCALogLevel getLogLevel() {
            return _config.getLogLevel();
        }

        @Override
        public Application getApplication() {
            return _application;
        }

        public ApplicationState getApplicationState() {
            return _appState;
        }

        @Override
        public PushManager getPushManager() {
            return _pushManager;
        }

        public RemoteAdmin getAdmin() {
            return _admin;
        }

        @Override
        public ProximityManager getProximityManager() {
            return _proximityManager;
        }

        public StorageManager getStorageManager() {
            return _storageManager;
        }

        @Override
        public Instance getInstance() {
            return _instance;
        }

        @Override
        public EventTracker getTracker() {
            return _tracker;
        }

        @Override
        public ProfileTracker getProfileTracker() {
            return _profileTracker;
        }

        @Override
        public GeoManager getGeoManager() {
            return _geoManager;
        }

        public Locale getLocale() {
            return _locale;
        }

        @Override
        public Switchboard switchboard() {
            return _switchboard;
        }

        public Activity getTopLevelActivity() {
            return _topLevelActivity;
        }

        public enum LibState {
            Initializing,
            Ready,
            ShuttingDown,
            Finalized
        }

        /**
         * Creates storage first, then the trackers, instance, admin, push, geo, proximity and the
         * switchboard, and then starts services and storage. The lifecycle handler is registered
         * last, so foreground callbacks cannot reach a half-built context. Ready is set only if
         * every step returns normally.
         */
        private void initialize() {
            _libState = LibState.Initializing;
            _storageManager = StorageManager.getOrCreateInstance(this);
            _tracker = EventTracker.getInstance(this);
            _profileTracker = ProfileTracker.getInstance(this);
            _instance = Instance.getOrCreateInstance(this);
            _admin = RemoteAdmin.getInstance(this);
            _pushManager = new PushManager(this);
            _geoManager = GeoManager.getInstance(this);
            _proximityManager = ProximityManager.getInstance(this);
            _switchboard = new Switchboard(this);
            switchboard().initServices();
            _storageManager.start();
            _lifecycleHandler = new LifecycleHandler();
            _application.registerActivityLifecycleCallbacks(_lifecycleHandler);
            _libState = LibState.Ready;
        }

        /**
         * Unregisters the lifecycle handler first, so no foreground or background transition runs
         * during teardown. It then stops the switchboard services and storage and drops those two
         * references; the other components stay referenced.
         */
        protected void shutdown() {
            _libState = LibState.ShuttingDown;
            if (_lifecycleHandler != null) {
                _application.unregisterActivityLifecycleCallbacks(_lifecycleHandler);
                _lifecycleHandler = null;
            }
            switchboard().shutdownServices();
            if (_storageManager != null) {
                _storageManager.shutdown();
                _storageManager = null;
            }
            _switchboard = null;
            _libState = LibState.Finalized;
        }

        void beginSessionAndUpload(boolean upload) {
            // Records the start time that endSessionAndUpload uses to work out the session length.
            _foregroundTimestamp = System.currentTimeMillis();
            _instance.beginSession();
            if (upload) {
                _instance.uploadAsync();
            }
        }

        void endSessionAndUpload(boolean upload) {
            if (_foregroundTimestamp != null) {
                // The length is in whole seconds, truncated: a session that began 90,700 ms
                // earlier is reported as 90. Clearing the timestamp afterwards means a second call
                // without a new begin does nothing.
                long foreTimeSecs = (System.currentTimeMillis() - _foregroundTimestamp) / 1000;
                _instance.endSessionWithLength(foreTimeSecs);
                _foregroundTimestamp = null;
                if (upload) {
                    _instance.uploadAsync();
                }
            }
        }

        /**
         * Runs on the first started activity. It makes sure geo tracking is running, marks the app
         * Active, opens a session and uploads it, and starts storage.
         */
        private void onEnterForeground() {
            Switch gs = _switchboard.geoTracking();
            if (!gs.isRunning()) {
                gs.start();
            }
            _appState = ApplicationState.Active;
            beginSessionAndUpload(true);
            _storageManager.start();
        }

        /**
         * Runs when the last started activity stops. Geo tracking keeps running only if background
         * location is enabled in the config. The session is closed without its own upload, and
         * storage is asked to upload before it is stopped.
         */
        private void onLeaveForeground() {
            Switch gs = _switchboard.geoTracking();
            if (gs.isRunning() && !_config.isBackgroundLocationEnabled()) {
                gs.stop();
            }
            _appState = ApplicationState.Background;
            endSessionAndUpload(false);
            _storageManager.uploadAsync();
            _storageManager.stop();
        }

        private void setTopLevelActivity(Activity activity) {
            _topLevelActivity = activity;
        }
        /**
         * Determines if there is an active Internet connection.
         */
        public boolean hasInternetConnection() {
            ConnectivityManager cm =
                    (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when no network is active, and that counts as not
            // connected.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isConnected();
        }

        /**
         * Detects foreground and background transitions by counting activities between onStart and
         * onStop, without tracking which activities they are.
         */
        private class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
            protected LifecycleHandler(){
            }

            /**
             * The number of started activities not yet stopped. When one activity launches
             * another, the new one starts before the old one stops, so the count goes 1 -> 2 -> 1
             * and no background transition fires.
             */
            private final AtomicInteger _startsCounter = new AtomicInteger(0);

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                MLog.v("onActivityCreated: " + Strings.toString(savedInstanceState));
            }

            @Override
            public void onActivityStarted(Activity activity) {
                MLog.v("onActivityStarted: " + activity.getLocalClassName());
                // getAndIncrement returns the old value, so only the start that lifts the count
                // from zero enters the foreground.
                if (_startsCounter.getAndIncrement() == 0) {
                    // will be 0 --> 1
                    onEnterForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MLog.v("onActivityResumed: " + activity.getLocalClassName());
                setTopLevelActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                MLog.v("onActivityPaused: " + activity.getLocalClassName());
                // Cleared on pause, so getTopLevelActivity does not return an activity that has
                // left the front.
                setTopLevelActivity(null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                MLog.v("onActivityStopped: " + activity.getLocalClassName());
                // decrementAndGet returns the new value, so only the stop that brings the count to
                // zero leaves the foreground.
                if (_startsCounter.decrementAndGet() == 0) {
                    // will be 1 --> 0
                    onLeaveForeground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                MLog.v("onActivitySaveInstanceState: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                MLog.v("onActivityDestroyed: " + activity.getLocalClassName());
            }
        }
    }

    private MOCA() {
        // Throws even when invoked through reflection, so the class is never instantiated.
        throw new AssertionError();
    }

    public static void initializeSDK(Application application) {
        // A null config makes the full overload use the application's default configuration.
        initializeSDK(application, null);
    }

    /**
     * Initialize the MOCA SDK.  You should call this method from your Application's
     * onCreate() method.
     * @param config    Optional initialization parameters. If null, the default
     *                  configuration for the application is used.
     */
    public static void initializeSDK(Application application, MOCAConfig config) {
        // Once a context exists, later calls do nothing, even with a different config; call
        // shutdown first to initialize again.
        synchronized (_lock) {
            if (libContext == null) {
                // Below API 14 only an error is logged. libContext stays null, so later accessors
                // throw IllegalStateException.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    MLog.e("MOCA SDK is not supported prior to Android API 14.");
                    return;
                }
                if (application == null) {
                    throw new IllegalArgumentException("Application object must not be null");
                }
                if (config == null) {
                    config = MOCAConfig.getDefault(application);
                }
                // The log level is applied before anything else, so the init line and any logging
                // during initialize use the configured level.
                MLog.setLogLevel(config.getLogLevel());
                MLog.i("Init MOCA SDK, version %s", getVersion());
                try {
                    // libContext is assigned before initialize runs, so both catch blocks reset it
                    // to null, leaving the SDK uninitialized after a failure. Key or secret
                    // problems become InvalidConfiguration; anything else becomes InitException
                    // with the cause attached.
                    libContext = new LibContext(application, config);
                    ((LibContext)libContext).initialize();
                } catch (IllegalArgumentException e) {
                    libContext = null;
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                            e.getMessage());
                } catch (Exception e) {
                    libContext = null;
                    throw new MOCAException(MOCAException.ErrorCode.InitException,
                            "Init SDK failed", e);
                }
            }
        }
    }

    public static void initializeSDK(Application application, String appKey, String appSecret) {
        // A blank key or secret surfaces as a MOCAException with InvalidConfiguration, through the
        // full overload.
        initializeSDK(application, MOCAConfig.getDefault(appKey, appSecret));
    }

    /**
     * Calling this method from an Activity will throw a MOCAException.
     * You must pass an Application instance to {@see initializeSDK}.
     */
    @Deprecated
    public static void initializeSDK(Activity activity) {
        // Always throws, whatever the activity.
        throw new MOCAException(MOCAException.ErrorCode.InitException,
                "Do not initialize MOCA SDK from an Activity");
    }

    public static MOCAContext getLibContext() {
        // Throws IllegalStateException rather than returning null when the SDK is not initialized.
        checkInitialized();
        return libContext;
    }

    @Deprecated
    public static MOCAContext shared() {
        return getLibContext();
    }

    public static boolean initialized() {
        // Unlike getLibContext this never throws. It reports whether libContext is set.
        return libContext != null;
    }

    public static void shutdown() {
        synchronized (_lock) {
            // Throws IllegalStateException if the SDK is not initialized. After this,
            // initializeSDK can build a fresh context.
            LibContext context = (LibContext) getLibContext();
            context.shutdown();
            libContext = null;
        }
    }

    public static String getVersion() {
        return MOCA_VERSION;
    }

    public static String getAppKey() {
        return getLibContext().getAppKey();
    }

    public static String getAppSecret() {
        return getLibContext().getAppSecret();
    }

    public static MOCALogLevel getLogLevel() {
        // Reads the level from the logger, so it works before initialization and reflects the
        // level set by the last initializeSDK call that reached that point.
        return MLog.getLogLevel();
    }

    public static MOCAInstance getInstance() {
        return getLibContext().getInstance();
    }

    public static Application getApplication() {
        return getLibContext().getApplication();
    }

    /**
     * @see android.app.Application#getApplicationContext()
     */
    public static Context getApplicationContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * Returns the name of your package, as reported by
     * {@link android.content.Context#getPackageName()}.
     */
    public static String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * Returns the MOCA metadata permission name. The permission should be
     * protectedLevel="signature" to ensure that MOCA metadata cannot be aggregated by
     * other apps.
     */
    public static String getMOCAPermission() {
        // For package com.example.app this returns com.example.app.permission.MOCA_DATA.
        return getApplicationContext().getPackageName() + ".permission." + "MOCA_DATA";
    }

    /**
     * @see android.content.pm.PackageManager
     * @return PackageManager
     */
    public static PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    /**
     * Returns the MOCAProximityService instance if it is currently
     * started, otherwise returns null.
     *
     * <p>Use the MOCAProximityService API to configure location
     * and proximity tracking for your application. You should not
     * cache the return value unless you are certain of the
     * service lifecycle.<p/>
     */
    public static MOCAProximityService getProximityService() {
        ProximityManager proximityManager = getLibContext().getProximityManager();
        // Returns null both when there is no proximity manager and when the manager's service is
        // not started.
        return proximityManager != null ? proximityManager.getService() : null;
    }

    public static boolean isProximityAvailable() {
        return ProximityManager.isProximityAvailable(getLibContext().getApplication());
    }

    public static boolean proximityEnabled() {
        // The switch getters and setters reach the switchboard through getLibContext, so they
        // throw IllegalStateException before initialization.
        return switchboard().proximity().isEnabled();
    }

    public static void setProximityEnabled(boolean enabled) {
        switchboard().proximity().setEnabled(enabled);
    }

    public static boolean hasLocationPermissions() {
        return switchboard().geoTracking().isPermitted();
    }

    public static boolean isRemotePushAvailable() {
        return PushManager.isGcmAvailable(getLibContext().getApplication());
    }

    public static boolean remotePushEnabled() {
        return switchboard().remotePush().isEnabled();
    }

    public static void setRemotePushEnabled(boolean enabled) {
        switchboard().remotePush().setEnabled(enabled);
    }

    /**
     * This method has been deprecated. Do not call it.
     * @see #initializeSDK(Application, MOCAConfig)
     */
    @Deprecated
    public static void setAutoInitOnPush(Context context, boolean enable) {
        MLog.w("setAutoInitOnPush is deprecated. Please remove this method call.");
    }

    /**
     * This method has been deprecated. Do not call it.
     * @see #initializeSDK(Application, MOCAConfig)
     */
    @Deprecated
    public static boolean getAutoInitOnPush(Context context) {
        MLog.w("getAutoInitOnPush is deprecated. Please remove this method call.");
        return false;
    }

    /**
     * @deprecated Please use {@link #initializeSDK(Application, MOCAConfig)} instead.
     */
    @Deprecated
    public static void handleNotification(Intent intent) {
        MLog.w("MOCA.handleNotification is deprecated. Please remove this method call.");
    }

    public static boolean isGeoTrackingAvailable() {
        return GeoManager.isGoogleLocationServicesAvailable(getLibContext().getApplication());
    }

    public static boolean geoTrackingEnabled() {
        return switchboard().geoTracking().isEnabled();
    }

    public static void setGeoTrackingEnabled(boolean enabled) {
        switchboard().geoTracking().setEnabled(enabled);
    }

    public static boolean eventTrackingEnabled() {
        return switchboard().eventTracking().isEnabled();
    }

    public static void setEventTrackingEnabled(boolean enabled) {
        switchboard().eventTracking().setEnabled(enabled);
    }

    public static boolean track(String verb) {
        // Each track overload forwards its arguments to the event tracker and returns the
        // tracker's result unchanged.
        return getLibContext().getTracker().trackCustom(verb);
    }

    public static boolean track(String verb, long value) {
        return getLibContext().getTracker().trackCustom(verb, value);
    }

    public static boolean track(String verb, String item) {
        return getLibContext().getTracker().trackCustom(verb, item);
    }

    public static boolean track(String verb, String item, long value) {
        return getLibContext().getTracker().trackCustom(verb, item, value);
    }

    public static boolean track(String verb, String category, String item) {
        return getLibContext().getTracker().trackCustom(verb, category, item);
    }

    public static boolean track(String verb, String category, String item, long value) {
        return getLibContext().getTracker().trackCustom(verb, category, item, value);
    }

    public static boolean track(String verb, Map<String, Object> attrs) {
        return getLibContext().getTracker().trackCustom(verb, attrs);
    }

    /**
     * Perform a data fetch operation using the proximity manager and
     * deliver the fetch result to the callback.
     *
     * @param callback The callback implementation where the fetch
     *                 result will be delivered.
     * @return true if the request is enqueued, false if the proximity
     * service is not available or the request failed.
     */
    public static boolean performFetchWithCallback(MOCACallback<ProximityData> callback) {
        boolean queued = false;
        // Any exception is logged and turns into false rather than propagating, including the
        // IllegalStateException thrown when the SDK is not initialized.
        try {
            ProximityManager manager = getLibContext().getProximityManager();
            if (manager != null) {
                manager.fetchAsync(callback);
                queued = true;
            }
        } catch (Exception ex) {
            MLog.e("performFetchWithCallback failed", ex);
        }
        return queued;
    }

    private static void checkInitialized() {
        if (libContext == null) {
            throw new IllegalStateException(
                    "MOCA SDK has not been initialized. "
                            + "You must call MOCA.initializeSDK(application, config) "
                            + "before using the MOCA library.");
        }
    }

    private static Switchboard switchboard() {
        // Shared by the proximity, geo, push and event switch methods above.
        return getLibContext().switchboard();
    }

    public static MOCAConfig getConfig() {
        return getLibContext().getConfig();
    }

    @Nullable
    public static Location getLastKnownLocation() {
        // The cast holds because libContext is only ever assigned a LibContext. The location comes
        // from the Instance component and may be null.
        return ((LibContext)getLibContext()).getInstance().getLastLocation();
    }
}
