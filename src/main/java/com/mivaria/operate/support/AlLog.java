package com.mivaria.operate.support;

import android.util.Log;

import java.util.Locale;

/**
 * SDK 日志：格式化消息（String.format 形式）写入 android.util.Log，统一 tag。
 */
public final class AlLog {
    public static final String TAG = "operate";

    private AlLog() {
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void e(Throwable throwable, String format, Object... args) {
        Log.e(TAG, format(format, args), throwable);
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }
}
