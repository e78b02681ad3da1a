package com.mivaria.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;

/**
 * 应用内广播：接收器不导出（Android 13+ 需要声明），发送时限定本应用包名。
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
     * 未注册或已注销的接收器被忽略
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
