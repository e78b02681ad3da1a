/*
 * Checks whether any installed activity handles a URL scheme, by asking the package manager about
 * a VIEW intent for it.
 */
package com.mivaria.operate.impl.support;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;

public final class DLLChecker {
    private DLLChecker() {
    }

    /**
     * Whether an installed app opens the scheme ("weixin" or "weixin://...")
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
