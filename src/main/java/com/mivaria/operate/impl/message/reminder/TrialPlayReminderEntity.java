/*
 * Holds the reminder's settings, read once from JSON in the constructor and never changed
 * afterwards. Missing keys give an empty string, 0, false or a null enter object. The dialog
 * subtracts time from sdkPlayEndTime to get the remaining time it shows.
 */
package com.mivaria.operate.impl.message.reminder;

import org.json.JSONObject;

class TrialPlayReminderEntity {

    public final long time;
    public final long sdkPlayEndTime;
    public final String slogan;
    public final String buyAccountText;
    public final JSONObject enter;
    public final boolean red;

    public TrialPlayReminderEntity(JSONObject param) {
        slogan = param.optString("slogan");
        time = param.optLong("time");
        // Null when the key is missing or does not hold a JSON object.
        enter = param.optJSONObject("enter");
        buyAccountText = param.optString("buy_account_text");
        red = param.optBoolean("is_red");
        // Read as an int and widened to long, so it is limited to int range, unlike time, which is
        // read as a long.
        sdkPlayEndTime = param.optInt("sdk_play_end_time");
    }

    public JSONObject getEnter() {
        return enter;
    }

    public long getSdkPlayEndTime() {
        return sdkPlayEndTime;
    }

    public long getTime() {
        return time;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getBuyAccountText() {
        return buyAccountText;
    }

    public boolean isRed() {
        return red;
    }
}
