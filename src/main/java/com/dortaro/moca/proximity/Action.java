package com.dortaro.moca.proximity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an experience does when its trigger fires: with an alert it shows a local push (whose click
 * runs the action from the push); without one its content goes straight to handleCustomTrigger.
 */
class Action {
    final String id;
    final String alert;
    final String content;

    Action(JSONObject json) throws JSONException {
        id = json.getString("id");
        alert = json.optString("alert", null);
        content = json.optString("content", null);
    }
}
