/*
 * Holds the config response. isSuccess accepts a body whose code is 0 and whose result is not
 * empty. parse then fills the event URL and the store app's settings. A missing section falls back
 * to empty values rather than null, so after any parse event.url, vending.skipCheck and
 * vending.appDownload are all set.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.impl.vending.download.VendingAppDownloadModel;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The impl's config, fetched at init: where events go and the store app's download settings.
 */
public class ImplConfigModel implements ResponseModel {

    public static class Event {
        public String url;
    }

    public static class Vending {
        public VendingAppDownloadModel appDownload;

        /**
         * Actions launch directly, without checking the store app's presence or version.
         */
        public boolean skipCheck;
    }

    /**
     * These are final and created up front, so parse fills them in place and callers may keep the
     * references.
     */
    public final Event event = new Event();

    public final Vending vending = new Vending();

    public boolean skipVendingCheck() {
        return vending.skipCheck;
    }

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject data) {
        JSONObject eventConf = data.optJSONObject("event");
        // Without an event section the URL is the empty string, not null.
        event.url = eventConf != null ? eventConf.optString("url") : "";

        JSONObject vendingConf = data.optJSONObject("vending");
        if (vendingConf == null) {
            // An empty object takes its place, so skipCheck reads false and app_download is
            // absent.
            vendingConf = new JSONObject();
        }
        vending.skipCheck = vendingConf.optBoolean("skip_check");
        JSONObject appDownload = vendingConf.optJSONObject("app_download");
        vending.appDownload = new VendingAppDownloadModel(appDownload != null ? appDownload : new JSONObject());
    }
}
