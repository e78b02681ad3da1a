/*
 * Each level method passes its message through one private formatter and writes under the tag
 * "operate"; the Throwable variant also hands the exception to Log so its stack trace is printed.
 */
package com.mivaria.operate.support;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log: formatted messages (String.format style) written to android.util.Log under one
 * tag.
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
        // With no arguments the text is returned as it is, so a literal '%' is never parsed; a
        // null format logs as "null".
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            // Locale.US keeps numbers the same on every device locale.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // A pattern that does not match its arguments logs the raw pattern instead of throwing
            // into the caller.
            return format;
        }
    }
}
