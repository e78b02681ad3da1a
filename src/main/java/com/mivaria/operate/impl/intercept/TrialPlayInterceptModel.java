/*
 * Holds one response of the play-end popup request. parse fills the fields from snake_case keys
 * with org.json opt getters. A missing string key becomes an empty string, a missing time becomes
 * 0 and a missing btn_enter becomes null. The controller compares sdkPlayEndTime with time to
 * choose between showing a dialog now and scheduling one. The dialogs read the money strings for
 * display, progress and reporting.
 */
package com.mivaria.operate.impl.intercept;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class TrialPlayInterceptModel implements ResponseModel {
    /**
     * 状态 1=弹试玩点  2=弹购买小号  ""=不弹
     */
    public String type;
    /**
     * 头像
     */
    public String avatar;
    public String nick;
    public String serverName;
    /**
     * 账号剩余余额
     */
    public String accountMoney;
    /**
     * 已充值余额
     */
    public String rechargedMoney;
    public String status;
    /**
     * 购买账号余额
     */
    public String buyAccountMoney;
    /**
     * 高于多少购买小号
     */
    public String needBuyAccountMoney;
    /**
     * 累计回收优惠
     */
    public String recoveryText;
    /**
     * 提示消息
     */
    public String toast;


    /**
     * Action description for the dialog buttons; its action_args object may hold min_box_version,
     * which BuyDialog compares with the vending app version.
     */
    public JSONObject btnEnter;

    /**
     * Server time paired with sdkPlayEndTime; their difference is the remaining time checked
     * against the controller's threshold.
     */
    public long time;
    public long sdkPlayEndTime;

    public String getAvatar() {
        return avatar;
    }

    public String getBuyAccountMoney() {
        return buyAccountMoney;
    }

    public long getSdkPlayEndTime() {
        return sdkPlayEndTime;
    }

    public JSONObject getBtnEnter() {
        return btnEnter;
    }

    public String getAccountMoney() {
        return accountMoney;
    }

    public String getNeedBuyAccountMoney() {
        return needBuyAccountMoney;
    }

    public String getNick() {
        return nick;
    }

    public String getRechargedMoney() {
        return rechargedMoney;
    }

    public String getRecoveryText() {
        return recoveryText;
    }

    public String getServerName() {
        return serverName;
    }

    public long getTime() {
        return time;
    }

    public String getStatus() {
        return status;
    }

    public String getToast() {
        return toast;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean isSuccess(int code, JSONObject source) {
        return new JSONLint()
                .same(0,"code")
                .notEmpty("result")
                .on(source);
    }

    @Override
    public void parse(JSONObject json) {
        // type drives the controller's choice: "1", "2", or empty, which optString also yields
        // when the key is absent.
        type = json.optString("type");
        time = json.optLong("time");
        avatar = json.optString("avatar");
        nick = json.optString("nick");
        serverName = json.optString("server_name");
        accountMoney = json.optString("account_money");
        rechargedMoney = json.optString("recharged_money");
        status = json.optString("status");
        buyAccountMoney = json.optString("buy_account_money");
        needBuyAccountMoney = json.optString("need_buy_account_money");
        recoveryText = json.optString("recovery_text");
        toast = json.optString("toast");
        sdkPlayEndTime = json.optLong("sdk_play_end_time");
        btnEnter = json.optJSONObject("btn_enter");
    }
}
