/*
 * Text checks: nonEmpty returns false at the first null or empty argument, and true when given no
 * arguments at all.
 */
package com.mivaria.operate.support;

import android.text.TextUtils;

public final class AlText {
    private AlText() {
    }

    /**
     * True when every text is non-empty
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
