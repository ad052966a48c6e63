package com.norvevia.laterceracom;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the club tests (the news tests' backend, SDK and waits), with the club's readers. */
public abstract class ClubBaseTest extends NewsBase {

    static JSONObject json(String path) throws Exception {
        return new JSONObject(data(path));
    }

    static JSONArray jsonArray(String path) throws Exception {
        return new JSONArray(data(path));
    }

    static void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Clicks row i of the list as a user would: the adapters put their listener on the row view. */
    static void clickRow(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        row.performClick();
    }
}
