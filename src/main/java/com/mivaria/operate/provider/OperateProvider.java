package com.mivaria.operate.provider;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;

import java.util.Collections;

/**
 * The SDK's own state: its config, fetched at start.
 */
public class OperateProvider {

    private static final OperateProvider instance = new OperateProvider();

    public static OperateProvider getInstance() {
        return instance;
    }

    /**
     * "account-login" gives &lt;API base&gt;/api/account-login, the scheme the impl uses too.
     */
    public static String getApi(String name) {
        return TheeOperate.getOptions().getApiBase() + "/api/" + name;
    }

    private volatile ConfigModel config;

    /**
     * Fetches the SDK config; the listener gets the request's result either way, and the previous
     * config stays on failure.
     */
    public void init(AlListener<ConfigModel> listener) {
        Request.post()
                .api(getApi("conf-sdk"))
                .body(Collections.singletonMap("game_id", TheeOperate.getOptions().getGameId()))
                .execute(ConfigModel.class, result -> {
                    if (result.success()) {
                        config = result.data();
                    }
                    listener.onFinished(result);
                });
    }

    public ConfigModel getConfig() {
        return config;
    }

    /**
     * Whether the config turns the account guide bubbles off (false before it is fetched).
     */
    public boolean isAccountTipOff() {
        ConfigModel conf = config;
        return conf != null && conf.accountTipOff;
    }
}
