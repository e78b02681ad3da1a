package com.mivaria.operate.impl.speedup;

import android.app.Activity;
import android.content.Context;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.GameTool;
import com.mivaria.operate.impl.clicker.SchemeManage;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLJson;

import org.json.JSONObject;

/**
 * <h1>加速</h1>
 * Drives the speed engine from the tool config's speedup section. The JS methods answer through
 * the callback under the names the request's callbacks give for onSuccess and onFailure: the
 * tool config's speedup JSON on success, {"code":..,"message":..} on failure.
 */
public class Speedup {

    /**
     * Speedup can run on this device (the engine has no x86 build).
     */
    public boolean isAvailable(Context context) {
        return GameTool.getInstance().isSpeedupSupported();
    }

    /**
     * The speed control floats over the game, so speedup needs the alert window permission.
     */
    public boolean checkPermission(Activity activity) {
        return Floater.hasAlertPermission(activity);
    }

    /**
     * Runs the engine at the config's rate.
     */
    public void startUp(Activity activity) {
        SpeedupConfig config = config();
        if (config == null || !isAvailable(activity)) {
            return;
        }
        SpeedupNative.setSpeed(config.rate);
        config.running = true;
        ImplEventReport.reportAcceleratorExecute();
    }

    public void startSpeedup(Activity activity, JSONObject callbacks, JSONObject args, IOperate.Callback callback) {
        String error = check(activity);
        if (error == null && args != null && args.has("rate")) {
            error = applyRate((float) args.optDouble("rate"));
        }
        if (error != null) {
            answer(callbacks, callback, 1, error);
            return;
        }
        startUp(activity);
        answer(callbacks, callback, 0, null);
    }

    public void stopSpeedup(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        SpeedupConfig config = config();
        if (config == null) {
            answer(callbacks, callback, 1, "no speedup config");
            return;
        }
        SpeedupNative.setSpeed(1f);
        config.running = false;
        answer(callbacks, callback, 0, null);
    }

    /**
     * args {"rate": 2.0}: above 1 needs the config's speedup, below 1 its speedDown, and at most
     * maxSpeedup. A running engine changes speed at once.
     */
    public void setRate(Activity activity, JSONObject callbacks, JSONObject args, IOperate.Callback callback) {
        String error = check(activity);
        if (error == null) {
            error = applyRate(args != null ? (float) args.optDouble("rate", 0) : 0f);
        }
        if (error == null && config().running) {
            SpeedupNative.setSpeed(config().rate);
        }
        answer(callbacks, callback, error == null ? 0 : 1, error);
    }

    public void enterMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        setMinimalMode(activity, true, callbacks, callback);
    }

    public void exitMinimalMode(Activity activity, JSONObject callbacks, IOperate.Callback callback) {
        setMinimalMode(activity, false, callbacks, callback);
    }

    /**
     * The game's clock goes back to normal.
     */
    public void release(Activity activity) {
        SpeedupNative.setSpeed(1f);
        SpeedupConfig config = config();
        if (config != null) {
            config.running = false;
        }
    }

    private void setMinimalMode(Activity activity, boolean minimalMode, JSONObject callbacks, IOperate.Callback callback) {
        String error = check(activity);
        if (error == null) {
            config().minimalMode = minimalMode;
        }
        answer(callbacks, callback, error == null ? 0 : 1, error);
    }

    private static SpeedupConfig config() {
        GameToolConf conf = GameTool.getInstance().getProvider().getConf();
        return conf != null ? conf.speedup : null;
    }

    /**
     * Why speedup cannot run now, or null when it can.
     */
    private String check(Activity activity) {
        SpeedupConfig config = config();
        if (config == null || !config.enabled) {
            return "speedup not enabled";
        }
        if (!isAvailable(activity)) {
            return "speedup not available on " + SpeedupNative.getPreferredABI(activity);
        }
        if (!checkPermission(activity)) {
            return "no alert window permission";
        }
        return null;
    }

    private static String applyRate(float rate) {
        SpeedupConfig config = config();
        if (rate <= 0 || rate > config.maxSpeedup || (rate > 1 && !config.speedup) || (rate < 1 && !config.speedDown)) {
            return "rate not allowed: " + rate;
        }
        config.rate = rate;
        config.isSpeedUp = rate >= 1;
        return null;
    }

    private static void answer(JSONObject callbacks, IOperate.Callback callback, int code, String message) {
        if (callbacks == null || callback == null) {
            return;
        }
        if (code == 0) {
            SchemeManage.sendCallback(callback, callbacks.optString("onSuccess"),
                    GameTool.getInstance().getProvider().getConf().toJson().toString());
        } else {
            SchemeManage.sendCallback(callback, callbacks.optString("onFailure"),
                    new DLLJson().put("code", code).put("message", message).toString());
        }
    }
}
