package com.dortaro.moca.switches;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * An SDK service the app can switch on and off. The setting is kept across restarts; the service
 * runs only while it is enabled and permitted.
 */
public abstract class Switch {
    private static final String PREFS_NAME = "moca_switches";

    private final SharedPreferences _prefs;
    private final String _name;
    private final boolean _defaultEnabled;

    protected Switch(Context context, String name, boolean defaultEnabled) {
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _name = name;
        _defaultEnabled = defaultEnabled;
    }

    public boolean isEnabled() {
        return _prefs.getBoolean(_name, _defaultEnabled);
    }

    public void setEnabled(boolean enabled) {
        _prefs.edit().putBoolean(_name, enabled).apply();
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Starts the service when it is enabled, permitted and not yet running.
     */
    public void start() {
        if (isEnabled() && !isRunning() && isPermitted()) {
            onStart();
        }
    }

    public void stop() {
        if (isRunning()) {
            onStop();
        }
    }

    public abstract boolean isPermitted();

    public abstract boolean isRunning();

    protected abstract void onStart();

    protected abstract void onStop();
}
