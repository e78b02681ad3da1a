package com.mivaria.operate.account.userinfo;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The user a sign-in returned: nick, account key (whose accounts the selector lists), uid, account,
 * token and mtoken.
 */
public class PlatformUserInfoEntity implements ResponseModel {

    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject data) {
        json = data;
    }

    public String getNick() {
        return json.optString("nick");
    }

    public String getAccountKey() {
        return json.optString("account_key");
    }

    /**
     * The user as the sign-in returned it, as TheeOperate keeps it.
     */
    public JSONObject toJSONObject() {
        return json;
    }
}
