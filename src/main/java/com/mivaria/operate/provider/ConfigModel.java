/*
 * Parses the SDK config response. isSuccess judges the body by a JSONLint rule built on the "code"
 * key and 0, and parse fills the fields from the data object. Missing strings read as "" and
 * missing booleans as false through the opt getters. A missing maintain object leaves maintain
 * null, and a missing action becomes an empty object, so a protocol parse never meets null.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK config: the maintenance section (null when the game is not under maintenance) and the
 * account guide switch.
 */
public class ConfigModel implements ResponseModel {

    public static class Maintain {

        public static class Recommend {
            public String id;
            public String name;
            public String iconText;
            public String discount;
            public String tag;
            public String logoUrl;
            /**
             * The protocol the card runs; never null.
             */
            public JSONObject action;
        }

        public boolean closable;
        public String title;
        public String description;
        public String recommendTitle;
        public String logoUrl;
        public String buttonText;
        /**
         * The protocol the button runs; never null.
         */
        public JSONObject buttonAction;
        /**
         * Created with its Maintain, so it is never null; it stays empty when the config lists no
         * recommends.
         */
        public final List<Recommend> recommends = new ArrayList<>();
    }

    public Maintain maintain;

    /**
     * False when the key is missing.
     */
    public boolean accountTipOff;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return new JSONLint().same(0, "code").on(body);
    }

    @Override
    public void parse(JSONObject data) {
        accountTipOff = data.optBoolean("account_tip_off");
        JSONObject json = data.optJSONObject("maintain");
        // Returning here keeps maintain null, which Initializer reads as no maintenance, so no
        // dialog is shown.
        if (json == null) {
            return;
        }
        maintain = new Maintain();
        maintain.closable = json.optBoolean("closable");
        maintain.title = json.optString("title");
        maintain.description = json.optString("description");
        maintain.recommendTitle = json.optString("recommend_title");
        maintain.logoUrl = json.optString("logo_url");
        maintain.buttonText = json.optString("button_text");
        maintain.buttonAction = action(json.optJSONObject("button_action"));
        JSONArray recommends = json.optJSONArray("recommends");
        // The null check sits in the loop condition, so a missing array just leaves the list
        // empty.
        for (int i = 0; recommends != null && i < recommends.length(); i++) {
            JSONObject item = recommends.optJSONObject(i);
            Maintain.Recommend recommend = new Maintain.Recommend();
            recommend.id = item.optString("id");
            recommend.name = item.optString("name");
            recommend.iconText = item.optString("icon_text");
            recommend.discount = item.optString("discount");
            recommend.tag = item.optString("tag");
            recommend.logoUrl = item.optString("logo_url");
            recommend.action = action(item.optJSONObject("action"));
            maintain.recommends.add(recommend);
        }
    }

    /**
     * An empty object parses to actionType "" and no url, so OperateActionImpl.execute takes its
     * default branch and opens nothing.
     */
    private static JSONObject action(JSONObject json) {
        return json != null ? json : new JSONObject();
    }
}
