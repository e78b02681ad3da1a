package com.mivaria.operate.impl.provider;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * The platform code the server issues for this game and user. It is written into the downloaded
 * store app (BlockWriter), which reads it after the install.
 */
public class ImplPlatformCodeProvider {

    /**
     * The listener gets the server's code and message, with the platform code as data; the data
     * is null when the server gave none.
     */
    public static void requestPlatformCode(AlListener<String> listener) {
        Map<String, String> params = ImplOpeProvider.getInstance().getCommonParams().toMap();
        params.put("token", ImplOpeProvider.getInstance().getUserModel().token);
        Request.post().api(ImplApiProvider.getApi("vending-platformCode")).body(params).execute(JSONModel.class, result -> {
            String code = result.success() && result.code() == 0
                    ? result.data().json().optString("platform_code", null) : null;
            listener.onFinished(new AlResult<>(result.code(), code != null, result.message(), code));
        });
    }
}
