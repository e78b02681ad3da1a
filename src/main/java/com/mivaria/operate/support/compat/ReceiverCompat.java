package com.mivaria.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;

/**
 * In-app broadcasts: receivers are not exported (Android 13+ needs it declared), and sends are
 * limited to this app's package.
 */
public final class ReceiverCompat {
    private ReceiverCompat() {
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = AlContext.appContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * A receiver that is not registered, or no longer, is ignored
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            AlContext.appContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static void notifyReceiver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
