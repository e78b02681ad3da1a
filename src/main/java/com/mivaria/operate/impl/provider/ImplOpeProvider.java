package com.mivaria.operate.impl.provider;

import android.app.Activity;
import android.os.Build;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * The impl's state: its config (fetched by init), the signed-in user, the request params shared
 * by every API call, the time machine and the report sent when the impl is loaded.
 */
public class ImplOpeProvider {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_FAILED = 3;

    private static final ImplOpeProvider instance = new ImplOpeProvider();

    public static ImplOpeProvider getInstance() {
        return instance;
    }

    /**
     * Params as a fresh map on each toMap(), so callers may add their own.
     */
    public static class Params {
        private final Map<String, String> params;

        Params(Map<String, String> params) {
            this.params = params;
        }

        public Map<String, String> toMap() {
            return new HashMap<>(params);
        }
    }

    /**
     * The dll report: the common params and the loaded impl's version. Every tracked event
     * starts from these params.
     */
    public static class Report {
        public Map<String, String> getParams() {
            Map<String, String> params = getInstance().getCommonParams().toMap();
            params.put("dll_version", DLLImplApk.singleton().getVersionSymbol());
            return params;
        }
    }

    private volatile int status = STATUS_IDLE;

    private volatile ImplConfigModel config;

    private final Report report = new Report();

    private final ImplTimeMachine timeMachine = new ImplTimeMachine(1L);

    /**
     * Fetches the impl's config; the listener gets the request's result either way, and the
     * previous config stays on failure.
     */
    public void init(AlListener<ImplConfigModel> listener) {
        status = STATUS_LOADING;
        Request.post()
                .api(ImplApiProvider.getApi("conf-dll"))
                .body(getCommonParams().toMap())
                .execute(ImplConfigModel.class, result -> {
                    if (result.success()) {
                        config = result.data();
                        status = STATUS_READY;
                    } else {
                        status = STATUS_FAILED;
                    }
                    listener.onFinished(result);
                });
    }

    public int getStatus() {
        return status;
    }

    public ImplConfigModel getConfig() {
        return config;
    }

    public Report getReport() {
        return report;
    }

    /**
     * Runs after a successful init, before the tools start: the time machine starts counting.
     */
    public Runnable getInitTask() {
        return timeMachine::start;
    }

    public DLLImplApk getLoader() {
        return DLLImplApk.singleton();
    }

    public ImplUserModel getUserModel() {
        return new ImplUserModel(DLLImplApk.singleton().getProvider().getUser());
    }

    public ImplTimeMachine getTimeMachine() {
        return timeMachine;
    }

    public Activity getActivity() {
        return DLLImplApk.singleton().getProvider().gameActivity();
    }

    public Params getCommonParams() {
        Map<String, String> params = new HashMap<>();
        Activity activity = getActivity();
        params.put("game_id", TheeOperate.getOptions().getGameId());
        params.put("uid", getUserModel().uid);
        params.put("pkg", activity != null ? activity.getPackageName() : "");
        params.put("platform", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
        return new Params(params);
    }
}
