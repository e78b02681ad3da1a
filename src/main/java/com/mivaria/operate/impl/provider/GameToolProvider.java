package com.mivaria.operate.impl.provider;

import android.text.TextUtils;

import com.mivaria.operate.impl.support.DLLMetaData;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.network.Request;

import java.util.Map;

/**
 * Fetches the tool config and keeps the last successful result in conf.
 */
public class GameToolProvider {

    public interface Callback {
        void onResult(GameToolConf conf);
    }

    /**
     * Requests the tool config and passes the latest known config to the callback.
     *
     * @param callback called with the config once the request has finished
     */
    public void fetchConfig(Callback callback) {
        Map bodyMap = ImplOpeProvider.getInstance().getCommonParams().toMap();
        String thee_pkg_type = DLLMetaData.pkgType(AlContext.appContext());
        // The package type is sent only when one is available.
        if (!TextUtils.isEmpty(thee_pkg_type)) {
            bodyMap.put("thee_pkg_type", thee_pkg_type);
        }
        Request.post()
                .api(ImplApiProvider.getApi("tool-conf"))
                .body(bodyMap)
                .execute(GameToolConf.class, result -> {
                    // On failure conf keeps its previous value, which is null before any success,
                    // and the callback still receives it.
                    if (result.success()) {
                        conf = result.data();
                    }

                    callback.onResult(conf);
                });
    }

    public GameToolConf getConf() {
        return conf;
    }

    public GameToolConf conf;
}
