package com.mivaria.operate.support;

import android.text.TextUtils;

public final class AlText {
    private AlText() {
    }

    /**
     * 所有文本都非空时返回 true
     */
    public static boolean nonEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }
}
