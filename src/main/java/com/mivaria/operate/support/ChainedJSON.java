package com.mivaria.operate.support;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可链式调用的 JSONObject 包装，put 不抛出受检异常。
 */
public class ChainedJSON {
    private final JSONObject json;

    public ChainedJSON() {
        json = new JSONObject();
    }

    /**
     * 解析 JSON 文本；为空或无法解析时从空对象开始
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
     * key 与 value 都不为 null 时才写入
     */
    public ChainedJSON putOpt(String key, Object value) {
        if (key != null && value != null) {
            put(json, key, value);
        }
        return this;
    }

    /**
     * value 非空字符串时才写入
     */
    public ChainedJSON putNonEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            put(json, key, value);
        }
        return this;
    }

    /**
     * 缺少时返回空字符串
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
     * 写入给定的 JSONObject，target 为 null 时不做任何事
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
