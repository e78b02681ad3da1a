/*
 * Shows short toasts from any thread using the app context, and forwards calls made off the main
 * thread to the main looper.
 */
package com.mivaria.operate.impl.support;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

public final class DLLToast {
    private DLLToast() {
    }

    public static void show(int stringId) {
        show(Res.getString(stringId));
    }

    /**
     * Shows a short Toast on the main thread
     */
    public static void show(final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            // Reposts the same call to the main thread, where the first branch shows it. This call
            // returns before the toast appears.
            new Handler(Looper.getMainLooper()).post(() -> show(text));
        }
    }
}
