package com.mivaria.operate.support.network.toolbox;

import com.mivaria.operate.support.network.ResponseModel;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The answer's "result" object as it is. Any answer with HTTP 200 counts as success, whatever its
 * "code", so callers read result.code() themselves.
 */
public class JSONModel implements ResponseModel {

    private JSONObject json;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        return status == HttpURLConnection.HTTP_OK;
    }

    @Override
    public void parse(JSONObject data) {
        json = data;
    }

    public JSONObject json() {
        return json;
    }
}
