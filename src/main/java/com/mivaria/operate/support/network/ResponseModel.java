package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * What a {@link Request} fills from the server's answer {"code": .., "message": .., "result": ..}.
 * isSuccess judges the HTTP status and the whole body; parse then gets the "result" object
 * (an empty object when there is none).
 */
public interface ResponseModel {

    boolean isSuccess(int status, JSONObject body);

    void parse(JSONObject data);
}
