/*
 * Holds the tool configuration read from a server response: clicker, floater and speed-up
 * settings, an assist icon and page settings. isSuccess hands the response check to a JSONLint
 * chain. parse then builds every section, using an empty JSON object for each missing one, so all
 * sub-configs and settings exist after it runs. toJson writes only the speed-up values back out.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.impl.clicker.ClickerConfig;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class GameToolConf implements ResponseModel {

    public ClickerConfig clicker;

    public FloaterConfig floater;

    public SpeedupConfig speedup;

    public String assistIcon;

    public Settings settings;

    /**
     * Page settings: recordUrl is the clicker's record page.
     */
    public static class Settings {
        public String recordUrl;
    }

    /**
     * Reads speedup fields, so parse must have run first; before that speedup is null.
     */
    public JSONObject toJson() {
        return new DLLJson()
                .put("SpeedupRate", speedup.rate)
                .put("MaxSpeedup", speedup.maxSpeedup)
                .put("Speedup", speedup.speedup)
                .put("SpeedDown", speedup.speedDown)
                .put("isSpeedUp", speedup.isSpeedUp)
                .toJSONObject();
    }

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject data) {
        // Read first because the floater config is given the engine right after it is built.
        // optString yields an empty string when the key is absent.
        String engine = data.optString("engine");

        JSONObject clickerConf = data.optJSONObject("clicker");
        // A missing section becomes an empty object, so every sub-config is still created and
        // parsed.
        if (clickerConf == null) {
            clickerConf = new JSONObject();
        }
        clicker = new ClickerConfig();
        clicker.parse(clickerConf);

        JSONObject floaterConf = data.optJSONObject("floater");
        if (floaterConf == null) {
            floaterConf = new JSONObject();
        }
        floater = new FloaterConfig(floaterConf);
        floater.setEngine(engine);

        JSONObject speedupConf = data.optJSONObject("speedup");
        if (speedupConf == null) {
            speedupConf = new JSONObject();
        }
        speedup = new SpeedupConfig(speedupConf);

        assistIcon = data.optString("assist_icon");

        JSONObject settingsConf = data.optJSONObject("settings");
        settings = new Settings();
        // recordUrl becomes an empty string when the settings object is absent.
        settings.recordUrl = settingsConf == null ? "" : settingsConf.optString("record_url");
    }
}
