/*
 * Parsed form of a maintain card: header icon and title, card_type, and the entities that card
 * type uses. parseCard fills only the entities listed for the given type and leaves the others
 * null. A type 4 model therefore has gameCards, recovery and welfare set, and transferGame null.
 * parseFirstCard applies the same parsing to the first element of a list array.
 */
package com.mivaria.operate.impl.message.notice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaintainModel {
    /** 渠道图标 */
    public String icon;
    /** 标题 */
    public String title;
    /** 卡片类型 */
    public String cardType;
    /** 转游信息 */
    public MaintainBaseEntity transferGame;
    /** 游戏卡片列表，轮播展示 */
    public final ArrayList<MaintainBaseEntity> gameCards = new ArrayList<>();
    /** 账号回收信息 */
    public MaintainBaseEntity recovery;
    /** 福利信息 */
    public MaintainBaseEntity welfare;


    /**
     * A missing list leaves the model unchanged. An empty list or a non-object first entry makes
     * optJSONObject return null, which parseCard also ignores.
     */
    public void parseFirstCard(JSONObject json) {
        JSONArray list = json.optJSONArray("list");
        if (list == null) {
            return;
        }

        JSONObject cardInfo = list.optJSONObject(0);
        parseCard(cardInfo);
    }

    /**
     * This appends to gameCards rather than replacing it, so parsing twice doubles the list.
     * Entries that are not objects are skipped, and the remaining cards shift down to fill their
     * indices.
     */
    public final void parseGameCards(JSONObject cardInfo) {
        JSONArray gameCard = cardInfo.optJSONArray("gameCard");
        if (gameCard == null) {
            return;
        }

        for (int i = 0; i < gameCard.length(); i++) {
            JSONObject jsonObject = gameCard.optJSONObject(i);
            if (jsonObject != null) {
                gameCards.add(new MaintainBaseEntity(jsonObject));
            }
        }
    }


    /**
     * Null input is ignored. Entities are built even when their key is missing, which gives empty
     * entities rather than null, so the dialogs' null checks pass for every listed type.
     */
    public void parseCard(JSONObject cardInfo) {
        if (cardInfo == null) {
            return;
        }

        // card_type is read as a string, so an integer 4 in the JSON becomes "4" and still matches
        // below.
        cardType = cardInfo.optString("card_type");
        icon = cardInfo.optString("icon");
        title = cardInfo.optString("title");

        // An unknown type, including an empty one, sets no entities; MaintainMessage then rejects
        // it.
        switch (cardType) {
            case "1":
                // 微信 vip
                welfare = new MaintainBaseEntity(cardInfo.optJSONObject("welfare"));
                break;
            case "2":
                // 账号回收
                welfare = new MaintainBaseEntity(cardInfo.optJSONObject("welfare"));
                recovery = new MaintainBaseEntity(cardInfo.optJSONObject("recovery"));
                break;
            case "3":
                // 下载引导
                parseGameCards(cardInfo);
                welfare = new MaintainBaseEntity(cardInfo.optJSONObject("welfare"));
                break;
            case "4":
                // 下载引导 + 回收
                parseGameCards(cardInfo);
                recovery = new MaintainBaseEntity(cardInfo.optJSONObject("recovery"));
                welfare = new MaintainBaseEntity(cardInfo.optJSONObject("welfare"));
                break;
            case "5":
                // 特权卡
                transferGame = new MaintainBaseEntity(cardInfo.optJSONObject("transferGame"));
                welfare = new MaintainBaseEntity(cardInfo.optJSONObject("welfare"));
                break;
            case "6":
                // 特权卡 + 回收
                transferGame = new MaintainBaseEntity(cardInfo.optJSONObject("transferGame"));
                recovery = new MaintainBaseEntity(cardInfo.optJSONObject("recovery"));
                welfare = new MaintainBaseEntity(cardInfo.optJSONObject("welfare"));
                break;
        }
    }

    public MaintainBaseEntity getRecovery() {
        return recovery;
    }
    public MaintainBaseEntity getTransferGame() {
        return transferGame;
    }
    public MaintainBaseEntity getWelfare() {
        return welfare;
    }
    public String getTitle() {
        return title;
    }
    public String getCardType() {
        return cardType;
    }
    public String getIcon() {
        return icon;
    }
    public ArrayList<MaintainBaseEntity> getGameCards() {
        return gameCards;
    }
}
