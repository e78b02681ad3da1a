package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * 连点器结束上报：启动时取得上报设置（是否上报、事件名），方案执行结束时按设置上报
 */
public class ClickerFinishReport {

    public static final ClickerFinishReport instance = new ClickerFinishReport();

    public static ClickerFinishReport getInstance() {
        return instance;
    }

    public JSONObject info;

    public void load() {
        Request.post()
                .api(ImplApiProvider.getApi("tool-clickerFinishReport"))
                .body(ImplOpeProvider.getInstance().getCommonParams().toMap())
                .execute(JSONModel.class, result -> {
                    if (result.success()) {
                        info = result.data().json();
                    }
                });
    }

    /**
     * duration 为秒，cycles 为已完成的轮数
     */
    public void report(Scheme scheme, long duration, int cycles) {
        if (info == null || !info.optBoolean("enabled") || scheme == null) {
            return;
        }
        DLLImplApk.singleton().getProvider().reportEvent(info.optString("event", "linker_finish_report"), new DLLJson()
                .put("item_id", scheme.id)
                .put("item_name", (Object) scheme.displayName)
                .put("element_content", scheme.type)
                .put("run_duration", duration)
                .put("cycle_count", cycles)
                .toString());
    }
}
