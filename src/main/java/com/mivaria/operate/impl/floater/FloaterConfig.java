package com.mivaria.operate.impl.floater;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The floater section of the tool config, with the game's engine from the config's top level.
 */
public class FloaterConfig {

    public enum EngineType {
        UNKNOWN, UNITY, COCOS, UNREAL, LAYA, EGRET
    }

    public final boolean enabled;

    /**
     * The tool page that a tap on the button opens.
     */
    public final String url;

    public String engine = "";

    public FloaterConfig(JSONObject json) {
        enabled = json.optBoolean("enabled");
        url = json.optString("url");
    }

    public void setEngine(String engine) {
        this.engine = engine;
    }

    /**
     * The engine name in any case ("unity", "Cocos"); UNKNOWN for an empty or unknown name.
     */
    public EngineType getEngineType() {
        try {
            return EngineType.valueOf(engine.toUpperCase(Locale.US));
        } catch (IllegalArgumentException | NullPointerException e) {
            return EngineType.UNKNOWN;
        }
    }
}
