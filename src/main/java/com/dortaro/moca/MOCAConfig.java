package com.dortaro.moca;

import android.app.Application;

import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration of the MOCA library, read from the app's assets file MOCA.properties or built
 * from an app key and secret.
 */
public class MOCAConfig {
    private static final String CONFIG_FILE = "MOCA.properties";
    private static final String DEFAULT_CLOUD_URL = "http://cloud.moca.example/v1";

    private final Properties _props;

    private MOCAConfig(Properties props) {
        _props = props;
    }

    /**
     * Reads MOCA.properties from the application's assets.
     */
    public static MOCAConfig getDefault(Application application) {
        Properties props = new Properties();
        try {
            InputStream in = application.getAssets().open(CONFIG_FILE);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                    "Cannot read " + CONFIG_FILE + " from the application assets", e);
        }
        return new MOCAConfig(props);
    }

    /**
     * A configuration holding only the given key and secret; every other setting has its default.
     */
    public static MOCAConfig getDefault(String appKey, String appSecret) {
        Properties props = new Properties();
        if (appKey != null) {
            props.setProperty("appKey", appKey);
        }
        if (appSecret != null) {
            props.setProperty("appSecret", appSecret);
        }
        return new MOCAConfig(props);
    }

    public String getAppKey() {
        return _props.getProperty("appKey");
    }

    public String getAppSecret() {
        return _props.getProperty("appSecret");
    }

    public String getGcmSender() {
        return _props.getProperty("gcmSender");
    }

    /**
     * An unknown or missing level gives Info.
     */
    public MOCALogLevel getLogLevel() {
        try {
            return MOCALogLevel.valueOf(_props.getProperty("logLevel", "Info").trim());
        } catch (IllegalArgumentException e) {
            return MOCALogLevel.Info;
        }
    }

    public boolean isBackgroundLocationEnabled() {
        return getBoolean("backgroundLocationEnabled", false);
    }

    public boolean isAutomaticPushSetupEnabled() {
        return getBoolean("automaticPushSetupEnabled", false);
    }

    public boolean isPushVibrateEnabled() {
        return getBoolean("pushVibrateEnabled", true);
    }

    public boolean isPushSoundEnabled() {
        return getBoolean("pushSoundEnabled", true);
    }

    public String getCustomProperty(String name) {
        return _props.getProperty(name);
    }

    /**
     * Base URL of the MOCA cloud; the SDK's own cloud when the configuration names none.
     */
    public String getCloudUrl() {
        return _props.getProperty("moca.cloud.url", DEFAULT_CLOUD_URL);
    }

    public String getBeaconProfile() {
        return _props.getProperty("beaconProfile");
    }

    public Properties getProperties() {
        return _props;
    }

    private boolean getBoolean(String name, boolean defValue) {
        String value = _props.getProperty(name);
        return value == null ? defValue : Boolean.parseBoolean(value.trim());
    }
}
