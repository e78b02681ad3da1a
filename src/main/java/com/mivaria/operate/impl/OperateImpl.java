/*
 * Host entry point that dispatches calls by method name. initImpl initialises the provider
 * asynchronously, then brings up the game toolbox, the download window, the trial status and the
 * message controller. destroyImpl undoes this work. Each init attempt sends a report, whether it
 * succeeds or fails, and installs the tracker committer used for later events. Calls that produce
 * no value return the string "{}".
 */
package com.mivaria.operate.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.intercept.TrialPlayInterceptController;
import com.mivaria.operate.impl.message.MessageController;
import com.mivaria.operate.impl.message.review.DownloadGameWindow;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplConfigModel;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.track.TrackEvent;
import com.mivaria.operate.support.track.Tracker;

import java.util.Map;

@SuppressWarnings("RedundantThrows,unused")
public class OperateImpl implements IOperate {

    /**
     * One controller per instance, reset after each successful init and discarded on destroy.
     */
    private final MessageController messageController = new MessageController();

    private void initImpl(Args args) {
        ImplOpeProvider provider = ImplOpeProvider.getInstance();
        // The lambda runs when provider init finishes, so everything below happens after invoke
        // has already returned.
        provider.init(result -> {

            AlLog.v("[DLL-%s] After DLLImplProvider init: %s, %s, %s"
                    , DLLImplApk.singleton().getVersionSymbol()
                    , provider.getStatus(), provider.getConfig(), provider.getReport());

            if (result.success()) {
                // The provider's init task runs before the toolbox so the tools start on an
                // initialised provider.
                provider.getInitTask().run();
                GameTool.getInstance().initTools(args.activity(), args.callback());
                DownloadGameWindow.init();
                TrialPlayInterceptController.refreshAdultStatus();
                messageController.reset();
            } else {
                // On failure the callback receives the provider's result object itself. On success
                // it later receives 0 or 3 from initTools.
                args.callback().onResult(result);
            }
            // Runs after both outcomes, so failed loads are reported too.
            reportImpl();

        });
    }

    /**
     * Posts the provider's report parameters once, then routes every later Tracker event through a
     * committer that sends them as a GET request.
     */
    private void reportImpl() {
        Map<String, String> defaultEvent = ImplOpeProvider.getInstance().getReport().getParams();
        Request.post()
                .api(ImplApiProvider.getApi("conf-dllReport"))
                .body(defaultEvent)
                .commit();

        // Tracker dynamic Kernel commit
        Tracker.setCommitter(new TrackEvent.Committer() {
            // Used when the config has no event address.
            public static final String DEFAULT_API = "https://sdk-event.example/c.jpg";

            @Override
            public void commit(Map<String, String> params) {
                Map<String, String> defaultParams = ImplOpeProvider.getInstance().getReport().getParams();
                // putAll lets event params overwrite report params that share a key.
                defaultParams.putAll(params);
                String api;
                ImplConfigModel confModel = ImplOpeProvider.getInstance().getConfig();
                // 未配置上报地址时使用默认地址
                if (confModel == null || TextUtils.isEmpty(confModel.event.url)) {
                    api = DEFAULT_API;
                } else {
                    api = confModel.event.url;
                }
                Request.get()
                        .api(api)
                        .params(defaultParams)
                        .commit();
            }
        });

        // report dll meta
        Tracker.make("dynamic_loading_success").commit();
    }

    /**
     * Stops the tools, discards messages, destroys the download window, releases the loader and
     * stops the trial timer, in that order.
     */
    private void destroyImpl(Args args) {
        GameTool.getInstance().shutdown(args.activity());
        messageController.discard();

        // Any Throwable from the window is swallowed so that the loader release and timer stop
        // still run.
        try {
            DownloadGameWindow.destroy();
        } catch (Throwable e) {

        }

        ImplOpeProvider.getInstance().getLoader().release();

        // 停止定时器
        TrialPlayInterceptController.stopTimeObserver();
    }

    @Override
    public Object invoke(Args args) {
        String dllVersion = DLLImplApk.singleton().getVersionSymbol();
        Activity gameActivity = DLLImplApk.singleton().getProvider().gameActivity();
        AlLog.v("[DLLImpl %s] invoke method: %s, game activity: %s", dllVersion, args, gameActivity);
        // newImplNative returns a bridge object and getSpeedupState returns a JSONObject. Every
        // other known name returns "{}". Unknown names are logged and also return "{}".
        switch (args.method()) {
            case "destroyImpl":
                destroyImpl(args);
                break;
            case "initImpl":
                initImpl(args);
                break;
            case "newImplNative":
                return GameTool.getInstance().createNative(args);
            case "destroyClicker":
                GameTool.getInstance().stopClicker();
                break;
            case "forceShowHideFloatWindow":
                // 强制显示/隐藏浮动窗口
                if (GameTool.getInstance().getFloater() != null) {
                    // Toggles the floater against the host's activity rather than the provider's
                    // game activity.
                    GameTool.getInstance().getFloater().forceShowHide(args.activity());
                }

                break;
            case "getSpeedupState":
                return GameTool.getInstance().getSpeedupState();
            default:
                AlLog.v("[DLLImpl] method '%s' not support", args.method());
                break;
        }
        return "{}";
    }

}
