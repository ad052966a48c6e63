package com.dortaro.moca.utils;

import android.app.Application;

import com.dortaro.moca.MOCA;

/**
 * Facts about the host application.
 */
public final class SystemInfo {
    private SystemInfo() {
    }

    /**
     * The application's label from its manifest.
     */
    public static String getAppName() {
        Application app = MOCA.getApplication();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }
}
