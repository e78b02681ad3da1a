package com.mivaria.operate.impl.provider;

import org.json.JSONObject;

/**
 * The signed-in user as the SDK hands it; every field is "" when nobody is signed in.
 */
public class ImplUserModel {

    public final String uid;

    public final String account;

    public final String token;

    public final String mToken;

    public ImplUserModel(JSONObject user) {
        JSONObject json = user != null ? user : new JSONObject();
        uid = json.optString("uid");
        account = json.optString("account");
        token = json.optString("token");
        mToken = json.optString("mtoken");
    }
}
