package com.mivaria.operate.impl.support;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;

public final class DLLChecker {
    private DLLChecker() {
    }

    /**
     * 是否有已安装的应用能打开该 scheme（"weixin" 或 "weixin://..."）
     */
    public static boolean isSchemeSupported(String scheme) {
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        String url = scheme.contains(":") ? scheme : scheme + "://";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return !AlContext.appContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
