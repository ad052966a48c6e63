// Stand-in for the Gigya SDK's GSObject: an ordered key/value object (values: strings, numbers,
// booleans or nested GSObjects) with typed getters and a JSON form.
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSObject {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) throws GSKeyNotFoundException {
        return String.valueOf(get(key));
    }

    public GSObject getObject(String key) throws GSKeyNotFoundException {
        Object value = get(key);
        if (!(value instanceof GSObject)) throw new GSKeyNotFoundException("Key " + key + " is not an object");
        return (GSObject) value;
    }

    private Object get(String key) throws GSKeyNotFoundException {
        if (!values.containsKey(key)) throw new GSKeyNotFoundException("Key " + key + " not found");
        return values.get(key);
    }

    public String toJsonString() {
        return toJson().toString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                json.put(entry.getKey(), value instanceof GSObject ? ((GSObject) value).toJson() : value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
