package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击：距上次生效的点击不足 1 秒的点击被忽略，每个监听器各自计时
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
