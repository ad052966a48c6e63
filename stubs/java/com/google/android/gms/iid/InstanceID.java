// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID: issues a token per sender and
// scope on this device, keeps it in the app's preferences until deleteToken drops it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid";
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    private String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    /** Blocking; like the real one it refuses the main thread. */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        prefs.edit().remove("token|" + authorizedEntity + "|" + scope).commit();
    }
}
