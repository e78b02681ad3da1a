package com.mivaria.operate.support;

import android.content.Context;

/**
 * 持有应用的 ApplicationContext，SDK 启动时通过 init 设置。
 */
public final class AlContext {
    private static Context appContext;

    private AlContext() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static Context appContext() {
        return appContext;
    }
}
