/*
 * Parses the response to a recall banner request. Success is decided from the JSON body only,
 * through the lint chain on "code" and "result"; the HTTP status argument is not read. parse
 * always reads next_time from the top level, and reads the remaining fields only when a "data"
 * object is present.
 */
package com.mivaria.operate.impl.message.recall;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

public class RecallBannerModel implements ResponseModel {

    /**
     * When false, the data fields keep whatever values they held before, so read them only when
     * this is true.
     */
    public boolean hasData;
    public long nextTime;
    public long endTime;
    public long curTime;
    public String nextRechargeMoney;
    public String rebate;
    public int type;
    public int notGetNum;

    @Override
    public boolean isSuccess(int status, JSONObject result) {
        return new JSONLint().same(0, "code").notEmpty("result").on(result);
    }

    @Override
    public void parse(JSONObject result) {
        // Read whether or not data is present; a missing key gives 0.
        this.nextTime = result.optLong("next_time");
        JSONObject data = result.optJSONObject("data");
        if (data != null) {
            hasData = true;
            this.endTime = data.optLong("endTime");
            this.curTime = data.optLong("curTime");
            this.nextRechargeMoney = data.optString("next_recharge_money");
            this.rebate = data.optString("rebate");
            this.type = data.optInt("type");
            this.notGetNum = data.optInt("not_get_num");

        } else {
            hasData = false;
        }
    }
}
