package com.mivaria.operate.impl.vending.download;

import org.json.JSONObject;

/**
 * The store app's download settings from the impl config (vending.app_download): where to get it,
 * the package it installs, and what the prompt, the download dialog and the download window show.
 * Missing keys read as "" (false for card_foldable).
 */
public class VendingAppDownloadModel {

    /**
     * The texts of one prompt dialog.
     */
    public static class Prompt {
        public final String title;
        public final String content;
        public final String confirmText;
        public final String cancelText;

        public Prompt(JSONObject json) {
            JSONObject prompt = json != null ? json : new JSONObject();
            title = prompt.optString("title");
            content = prompt.optString("content");
            confirmText = prompt.optString("confirm_text");
            cancelText = prompt.optString("cancel_text");
        }
    }

    /**
     * The download link; once its redirect is resolved, where it leads.
     */
    public String url;
    public final String pkgName;
    public final String appName;
    public final String logoUrl;
    /**
     * The card under the prompt's text: an image with its text, folded to two lines if foldable.
     */
    public final String cardImageUrl;
    public final String cardContent;
    public final boolean cardFoldable;
    /**
     * Shown when the store app is missing; the upgrade prompt when it is older than required.
     */
    public final Prompt downloadPrompt;
    public final Prompt upgradePrompt;
    /**
     * The download window's item id; empty when the config asks for no window.
     */
    public final String windowId;

    public VendingAppDownloadModel(JSONObject json) {
        url = json.optString("url");
        pkgName = json.optString("pkg_name");
        appName = json.optString("app_name");
        logoUrl = json.optString("logo_url");
        cardImageUrl = json.optString("card_image_url");
        cardContent = json.optString("card_content");
        cardFoldable = json.optBoolean("card_foldable");
        downloadPrompt = new Prompt(json.optJSONObject("download_prompt"));
        upgradePrompt = new Prompt(json.optJSONObject("upgrade_prompt"));
        windowId = json.optString("window_id");
    }
}
