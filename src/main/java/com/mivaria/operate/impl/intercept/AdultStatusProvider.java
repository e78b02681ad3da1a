/*
 * Queries the server for the user's adult status and caches it in a static flag, which the
 * intercept request later reads through isAdult; the flag starts false.
 */
package com.mivaria.operate.impl.intercept;

import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.provider.ImplUserModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import java.util.Map;

/**
 * 是否实名认证的获取
 */
class AdultStatusProvider {
    public static boolean adult;

    public static void queryAdultStatus(final AlListener<Boolean> listener){
        Map<String, String> params = (Map<String, String>) ImplOpeProvider.getInstance().getCommonParams().toMap();
        ImplUserModel userModel = ImplOpeProvider.getInstance().getUserModel();
        // Posts the common params with the user's mToken in the MTOKEN header; a successful
        // response sets adult when its code is 0, a failed one keeps the cached value, and the
        // listener gets OK either way.
        Request.post().api(ImplApiProvider.getApi("oauth-isAdult")).body(params).header("MTOKEN", userModel.mToken).execute(JSONModel.class, result -> {
            if(result.success()){
                adult =  result.code() == 0;
            }
            listener.onFinished(new AlResult<Boolean>(AlResult.OK,adult));
        });
    }

    public static boolean isAdult() {
        return adult;
    }
}
