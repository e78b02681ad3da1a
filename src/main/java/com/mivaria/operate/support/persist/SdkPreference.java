/*
 * Gives the SDK one private SharedPreferences file, named by NAME, with typed getters and setters
 * that each look the file up again through the application context from AlContext. Setters write
 * with apply(), so later reads in the process see the new value at once while the disk write
 * happens afterwards. There is an int setter but no int getter.
 */
package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * SDK 私有的 SharedPreferences
 */
public final class SdkPreference {
    private static final String NAME = "thee_ope_sdk_preference";

    private SdkPreference() {
    }

    public static SharedPreferences instance() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return instance().getString(key, defaultValue);
    }

    public static boolean get(String key, boolean defaultValue) {
        return instance().getBoolean(key, defaultValue);
    }

    public static void set(String key, String value) {
        instance().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        instance().edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        instance().edit().putInt(key, value).apply();
    }
}
