package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

/**
 * Prevents repeated clicks: a click less than a second after the last one that took effect is
 * ignored; each listener times its own
 */
public abstract class OnPreventMultipleClickListener implements View.OnClickListener {

    public static final long MIN_CLICK_INTERVAL = 1000L;

    /**
     * Starts one interval back, so the first click always passes.
     */
    public long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        OnPreventMultipleClick(v);
    }

    public abstract void OnPreventMultipleClick(View v);
}
