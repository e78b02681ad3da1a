package com.mivaria.operate.support;

import android.content.Context;

/**
 * Holds the app's ApplicationContext, set by init when the SDK starts.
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
