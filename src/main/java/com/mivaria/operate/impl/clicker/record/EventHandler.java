package com.mivaria.operate.impl.clicker.record;

import android.view.MotionEvent;

/**
 * Receives the touch events that the window dispatches (real or simulated), see WindowCallbackProxy
 */
public interface EventHandler {

    void handleTouch(MotionEvent event);
}
