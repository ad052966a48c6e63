package com.dortaro.moca.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.MLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the canonical ids of received pushes across restarts.
 */
public class PushStore {
    private static final String PREFS = "moca_push_store";
    private static final String KEY_CANONICAL_IDS = "canonical_ids";

    private SharedPreferences _prefs;
    private final Set<String> _canonicalIds = new HashSet<>();

    /**
     * Loads the stored ids; a failure is only logged.
     */
    public void loadSilent() {
        try {
            _prefs = MOCA.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            _canonicalIds.addAll(_prefs.getStringSet(KEY_CANONICAL_IDS, new HashSet<String>()));
        } catch (Exception e) {
            MLog.w("Push store not loaded: %s", e.getMessage());
        }
    }

    /**
     * @return true the first time an id is seen (it is remembered), false afterwards.
     */
    public synchronized boolean isUniqueCanonicalId(String canonicalId) {
        if (!_canonicalIds.add(canonicalId)) {
            return false;
        }
        if (_prefs != null) {
            _prefs.edit().putStringSet(KEY_CANONICAL_IDS, new HashSet<>(_canonicalIds)).apply();
        }
        return true;
    }
}
