/*
 * Sends one analytics event per finished clicker run, gated by server settings. load posts the
 * common params to the finish-report API and keeps the returned JSON in info, and report reads its
 * "enabled" and "event" fields. Until a load succeeds, info stays null and report sends nothing.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

/**
 * The clicker's finish report: its settings (whether to report, the event name) are fetched at
 * start, and each finished run is reported as they say
 */
public class ClickerFinishReport {

    public static final ClickerFinishReport instance = new ClickerFinishReport();

    public static ClickerFinishReport getInstance() {
        return instance;
    }

    /**
     * Holds the settings from the last successful load; a failed request leaves the previous value
     * in place.
     */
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
     * duration in seconds, cycles the rounds completed
     */
    public void report(Scheme scheme, long duration, int cycles) {
        // Nothing is sent while info is null, when "enabled" is absent or false, or when there is
        // no scheme.
        if (info == null || !info.optBoolean("enabled") || scheme == null) {
            return;
        }
        // A missing "event" falls back to linker_finish_report, and element_content carries the
        // scheme type (1 tap, 2 record).
        DLLImplApk.singleton().getProvider().reportEvent(info.optString("event", "linker_finish_report"), new DLLJson()
                .put("item_id", scheme.id)
                .put("item_name", scheme.displayName)
                .put("element_content", scheme.type)
                .put("run_duration", duration)
                .put("cycle_count", cycles)
                .toString());
    }
}
