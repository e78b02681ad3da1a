package com.mivaria.operate.component;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.impl.OperateShadow;

/**
 * What a tapped &lt;a&gt; label in the SDK's texts does: its href opens in the SDK's full-screen
 * page.
 */
public class ALabelSupport {

    public static void handleClick(Activity activity, String href) {
        if (!TextUtils.isEmpty(href)) {
            OperateShadow.openFullScreenHtml(activity, href);
        }
    }
}
