package com.mivaria.operate.support;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chainable JSONObject wrapper whose put throws no checked exception.
 */
public class ChainedJSON {
    private final JSONObject json;

    public ChainedJSON() {
        json = new JSONObject();
    }

    /**
     * Parses JSON text; empty or unparsable text starts from an empty object
     */
    public ChainedJSON(String text) {
        JSONObject parsed = new JSONObject();
        if (!TextUtils.isEmpty(text)) {
            try {
                parsed = new JSONObject(text);
            } catch (JSONException e) {
                AlLog.e(e, "json parse exception: %s", e.getMessage());
            }
        }
        json = parsed;
    }

    public ChainedJSON put(String key, Object value) {
        put(json, key, value);
        return this;
    }

    /**
     * Puts only when key and value are both non-null
     */
    public ChainedJSON putOpt(String key, Object value) {
        if (key != null && value != null) {
            put(json, key, value);
        }
        return this;
    }

    /**
     * Puts only a non-empty string value
     */
    public ChainedJSON putNonEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            put(json, key, value);
        }
        return this;
    }

    /**
     * An empty string when missing
     */
    public String getString(String key) {
        return json.optString(key);
    }

    public JSONObject toJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /**
     * Puts into the given JSONObject; nothing when target is null
     */
    public static void put(JSONObject target, String key, Object value) {
        if (target == null) {
            return;
        }
        try {
            target.put(key, value);
        } catch (JSONException e) {
            AlLog.e(e, "json put exception: %s", e.getMessage());
        }
    }
}
