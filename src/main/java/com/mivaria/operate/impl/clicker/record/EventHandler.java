package com.mivaria.operate.impl.clicker.record;

import android.view.MotionEvent;

/**
 * 接收窗口分发的触摸事件（真实或模拟），见 WindowCallbackProxy
 */
public interface EventHandler {

    void handleTouch(MotionEvent event);
}
