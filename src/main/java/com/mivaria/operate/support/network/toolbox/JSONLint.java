package com.mivaria.operate.support.network.toolbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules a JSON object must all pass: new JSONLint().same(0, "code").notEmpty("result").on(json).
 */
public class JSONLint {

    private interface Rule {
        boolean pass(JSONObject json);
    }

    private final List<Rule> rules = new ArrayList<>();

    /**
     * The value at key equals expected, compared as text (so 0 matches "0").
     */
    public JSONLint same(Object expected, String key) {
        rules.add(json -> json.has(key) && String.valueOf(expected).equals(json.optString(key)));
        return this;
    }

    /**
     * The value at key is there and is not null, "", {} or [].
     */
    public JSONLint notEmpty(String key) {
        rules.add(json -> {
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                return false;
            } else if (value instanceof JSONObject) {
                return ((JSONObject) value).length() > 0;
            } else if (value instanceof JSONArray) {
                return ((JSONArray) value).length() > 0;
            }
            return !String.valueOf(value).isEmpty();
        });
        return this;
    }

    public boolean on(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Rule rule : rules) {
            if (!rule.pass(json)) {
                return false;
            }
        }
        return true;
    }
}
