/*
 * Builds the page view, then adds the impl's JS bridge to its web view under the bridge's own
 * name. Each message the bridge sends back becomes a script that calls the named page function
 * with the message's args.
 */
package com.mivaria.operate.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivaria.operate.api.IOperateNative;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * Full-screen page with the impl's JS bridge: the page calls window.gameToolNativeApi.invoke(json)
 * and the bridge's callbacks {"methodName":..,"args":[..]} run as window[methodName](args...).
 */
public class HtmlJsFullScreenFragment extends HtmlFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        IOperateNative bridge = (IOperateNative) TheeOperate.invoke("newImplNative", getActivity(), result -> {
            JSONObject message = (JSONObject) result;
            // Example: {"methodName":"onPay","args":[1,"a"]} gives window['onPay'] &&
            // window['onPay'].apply(null, [1,"a"]), and the guard skips a page that lacks the
            // function.
            String script = "window['" + message.optString("methodName") + "'] && window['"
                    + message.optString("methodName") + "'].apply(null, " + message.optJSONArray("args") + ")";
            webView.post(() -> webView.evaluateJavascript(script, null));
        });
        webView.addJavascriptInterface(bridge, bridge.name());
        return view;
    }
}
