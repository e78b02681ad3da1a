package com.mivaria.operate.impl.provider;

import com.mivaria.operate.dll.DLLImplApk;

/**
 * Turns an API name into its URL on the configured API base.
 */
public class ImplApiProvider {

    /**
     * "tool-conf" gives &lt;API base&gt;/api/tool-conf.
     */
    public static String getApi(String name) {
        return DLLImplApk.singleton().getProvider().apiStk() + name;
    }
}
