/*
 * Keeps one shared game toolbox that holds a config provider, a clicker controller, a speed-up
 * engine and a floating button. initTools fetches the config asynchronously. When the config
 * arrives it starts the floater, applies the speed-up settings and reports 0 to the caller, or 3
 * if no config came back. The state queries read the provider's config and answer an empty JSON
 * object until that config exists. shutdown tears everything down: speed-up first, then the
 * clicker, then the floater.
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.WebClient.WebEngineConf;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.clicker.ClickerFinishReport;
import com.mivaria.operate.impl.floater.Floater;
import com.mivaria.operate.impl.floater.FloaterConfig;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.provider.GameToolProvider;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.impl.speedup.SpeedupNative;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;

import java.util.Objects;

/**
 * <h1>游戏工具箱</h1>
 * 游戏按钮功能管理，提供游戏悬浮按钮、加速的集成功能
 * 管理提供悬浮窗，JS Bridge 等
 */

public class GameTool {

    /**
     * Created eagerly when the class loads; getInstance and this public field both hand out this
     * one object.
     */
    public static final GameTool instance = new GameTool();

    public static GameTool getInstance() {
        return instance;
    }

    /**
     * Holds the fetched config that the switch, state and speed-up methods read; the queries here
     * check it for null before use.
     */
    public final GameToolProvider provider = new GameToolProvider();

    public final ClickerController clicker = new ClickerController();

    public final Speedup speedup = new Speedup();

    public final Floater floater = new Floater();


    /**
     * Stays null until createNative runs, and each later createNative call replaces it.
     */
    public OperateImplNative nativeApi;

    public Floater getFloater() {
        return floater;
    }

    /**
     * The speed-up flag is true only when the config enables it and the device ABI is supported.
     * For example, enabled = true on an x86 device gives "SpeedupSwitch": false.
     */
    public JSONObject getSwitchState() {
        GameToolConf gameToolConf = provider.getConf();
        if (gameToolConf != null) {
            return new DLLJson()
                    .put("SpeedupSwitch", gameToolConf.speedup.enabled && isSpeedupSupported())
                    .put("ClickerSwitch", gameToolConf.clicker.enabled)
                    .put("FloatSwitch", gameToolConf.floater.enabled)
                    .toJSONObject();
        }
        return new JSONObject();
    }

    /**
     * Unlike getSwitchState, availability here comes from speedup.isAvailable, not from the ABI
     * check.
     */
    public JSONObject getSpeedupState() {
        Context context = AlContext.appContext();
        GameToolConf gameToolConf = provider.getConf();
        if (gameToolConf != null) {
            return new DLLJson()
                    .put("speedup_enabled", (gameToolConf.speedup.enabled && speedup.isAvailable(context)))
                    .put("speedup_badge_icon", gameToolConf.assistIcon)
                    .toJSONObject();
        }
        return new JSONObject();
    }

    public OperateImplNative getNativeApi() {
        return nativeApi;
    }

    /**
     * The substring test matches both "x86" and "x86_64". requireNonNull throws
     * NullPointerException if no preferred ABI is returned.
     */
    public final boolean isSpeedupSupported() {
        String preferredABI = SpeedupNative.getPreferredABI(AlContext.appContext());
        // x86 架构不提供加速
        return !Objects.requireNonNull(preferredABI).contains("x86");
    }

    public GameToolProvider getProvider() {
        return provider;
    }

    public Speedup getSpeedup() {
        return speedup;
    }

    /**
     * Floater errors are only logged through the listener and never reach the caller.
     */
    public final void startFloater(Activity activity, FloaterConfig floaterConfig) {
        // 绑定 Activity 状态，启动悬浮窗
        floater.start(activity, floaterConfig);
        floater.setOnErrorListener(e -> {
            AlLog.e(e, "[GT] floater exception: %s", e.getMessage());
        });

    }

    /**
     * Reads the config from the provider again rather than taking it as a parameter. The toast is
     * shown whether or not speed-up is enabled. A failed permission check returns early and skips
     * both start-up and minimal mode.
     */
    public final void applySpeedupConfig(Activity activity) {
        GameToolConf gameToolConf = GameTool.getInstance().getProvider().getConf();

        SpeedupConfig speedupConfig = gameToolConf.speedup;

        // 显示设置
        if (speedupConfig.showToast && !TextUtils.isEmpty(speedupConfig.toast)) {
            DLLToast.show(speedupConfig.toast);
        }

        if (speedupConfig.enabled) {

            if (!speedup.checkPermission(activity)) {
                return;
            }

            // 启动加速
            if (speedupConfig.running) {
                // start up
                ImplEventId.EventAttribute.speedupReferrer = DLLRes.getString(Res.string("thee_ope_event_str_start_up"));
                speedup.startUp(activity);
            }

            // Independent of running: when both flags are set, speed-up starts first and then
            // minimal mode is entered.
            if (speedupConfig.minimalMode) {
                // start mini mode
                speedup.enterMinimalMode(activity, null, null);
            }

        } else {
            // A disabled speed-up config also turns off the web engine's speed-up flag.
            WebEngineConf.getInstance().setIsWebSpeedUp(false);
        }

    }

    /**
     * Returns before the config arrives. The callback later receives 0 once the floater and
     * speed-up are set up, or 3 when the fetched config is null.
     */
    public void initTools(Activity activity, IOperate.Callback callback) {

        this.provider.fetchConfig(new GameToolProvider.Callback() {
            @Override
            public void onResult(GameToolConf conf) {

                if (conf != null) {

                    // 悬浮窗
                    bindFloater(GameTool.this, activity, conf.floater);

                    // 加速
                    applySpeedup(GameTool.this, activity);

                    // Reached only after the floater has started and the speed-up config has been
                    // applied.
                    callback.onResult(0);

                } else {

                    callback.onResult(3);
                }

            }
        });

        // 获取连点器结束上报信息
        ClickerFinishReport.getInstance().load();
    }

    /**
     * Called from the host's destroy path. Its steps do not depend on the config having been
     * fetched.
     */
    public void shutdown(Activity activity) {

        // 加速
        speedup.release(activity);

        // 连点器
        clicker.exit(true, true, 0);

        // 悬浮窗 (the clicker's exit shows it again)
        floater.setShowing(false);
        // dismiss follows setShowing(false), so the button stays hidden rather than only being
        // detached.
        floater.dismiss();
    }

    /**
     * Binds the host callback into a fresh bridge and keeps it so getNativeApi returns the latest
     * one.
     */
    public OperateImplNative createNative(IOperate.Args args) {
        nativeApi = new OperateImplNative(args.callback());
        return nativeApi;
    }

    public ClickerController getClicker() {
        return clicker;
    }

    /**
     * Static helper that the config callback uses to start the floater.
     */
    public static void bindFloater(GameTool gameTool, Activity activity, FloaterConfig floaterConfig) {
        gameTool.startFloater(activity, floaterConfig);
    }

    /**
     * Static helper that the config callback uses to apply the speed-up settings.
     */
    public static void applySpeedup(GameTool gameTool, Activity activity) {
        gameTool.applySpeedupConfig(activity);
    }

    /**
     * Uses the same exit arguments as shutdown, but leaves the floater's visibility alone.
     */
    public void stopClicker() {

        clicker.exit(true, true, 0);
    }
}
