/*
 * Holds one card entry read from JSON: text fields read with optString, two action objects read
 * with optJSONObject, and plain getters for each.
 */
package com.mivaria.operate.impl.message.notice;

import org.json.JSONObject;

/**
 * The fields are public and mutable; the dialogs and GuideHelper read them through the getters.
 */
class MaintainBaseEntity {
    /** ID */
    public String itemId;
    /** 标题 */
    public String title;
    /** 图标 */
    public String icon;
    /** 副标题/描述 */
    public String slogan;
    /** 角标 */
    public String corner;
    /** 按钮文本 */
    public String buttonText;
    /** 游戏在玩人数 */
    public String playNum;
    /** 游戏名称 */
    public String name;
    /** 游戏 logo 网页地址 */
    public String logo;
    /** 按钮动作信息 */
    public JSONObject buttonAction;
    /** 进入动作信息 */
    public JSONObject enterAction;

    /**
     * A null object reads as an empty one: missing keys give empty strings.
     */
    public MaintainBaseEntity(JSONObject jsonObject) {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        // Some JSON keys differ from the field names: id, btn_txt and play_num fill itemId,
        // buttonText and playNum.
        itemId = jsonObject.optString("id");
        title = jsonObject.optString("title");
        icon = jsonObject.optString("icon");
        slogan = jsonObject.optString("slogan");
        corner = jsonObject.optString("corner");
        buttonText = jsonObject.optString("btn_txt");
        playNum = jsonObject.optString("play_num");
        name = jsonObject.optString("name");
        logo = jsonObject.optString("logo");

        // Unlike the strings, the two action objects stay null when the key is missing or not an
        // object, so getButtonAction and getEnterAction can return null.
        buttonAction = jsonObject.optJSONObject("btn_enter");
        enterAction = jsonObject.optJSONObject("enter");
    }

    public JSONObject getButtonAction() {
        return buttonAction;
    }
    public String getButtonText() {
        return buttonText;
    }
    public String getCorner() {
        return corner;
    }
    public JSONObject getEnterAction() {
        return enterAction;
    }
    public String getIcon() {
        return icon;
    }
    public String getItemId() {
        return itemId;
    }
    public String getLogo() {
        return logo;
    }
    public String getName() {
        return name;
    }
    public String getPlayNum() {
        return playNum;
    }
    public String getSlogan() {
        return slogan;
    }
    public String getTitle() {
        return title;
    }
}
