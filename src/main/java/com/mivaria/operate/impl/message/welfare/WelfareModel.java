package com.mivaria.operate.impl.message.welfare;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The welfare message: a title, the gifts it lists, and the button with its action. The title and
 * the list are required; the rest may be missing.
 */
class WelfareModel {

    public static class Item {
        public final String title;
        public final String desc;

        public Item(JSONObject json) {
            title = json.optString("title");
            desc = json.optString("desc");
        }
    }

    public String title;
    public String buttonText;
    public JSONObject enter;
    public final ArrayList<Item> items = new ArrayList<>();

    public static WelfareModel parse(JSONObject json) throws JSONException {
        WelfareModel model = new WelfareModel();
        model.title = json.getString("title");
        JSONArray list = json.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            model.items.add(new Item(list.getJSONObject(i)));
        }
        model.buttonText = json.optString("btn_txt");
        model.enter = json.optJSONObject("enter");
        return model;
    }
}
