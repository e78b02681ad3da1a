package com.mivaria.operate.impl.speedup;

import org.json.JSONObject;

/**
 * The speedup section of the tool config; running, minimalMode, rate and isSpeedUp follow what
 * the user does after the config arrives.
 */
public class SpeedupConfig {

    public final boolean enabled;

    public boolean running;

    public boolean minimalMode;

    public final boolean showToast;

    public final String toast;

    public float rate;

    public final float maxSpeedup;

    /**
     * Whether rates above 1 (speed up) and below 1 (slow down) may be set.
     */
    public final boolean speedup;

    public final boolean speedDown;

    public boolean isSpeedUp;

    public SpeedupConfig(JSONObject json) {
        enabled = json.optBoolean("enabled");
        running = json.optBoolean("running");
        minimalMode = json.optBoolean("minimal_mode");
        showToast = json.optBoolean("show_toast");
        toast = json.optString("toast");
        rate = (float) json.optDouble("rate", 1);
        maxSpeedup = (float) json.optDouble("max_speedup", 1);
        speedup = json.optBoolean("speedup");
        speedDown = json.optBoolean("speed_down");
        isSpeedUp = json.optBoolean("is_speed_up", rate >= 1);
    }
}
