package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Simulated touches: MotionEvents dispatched into the game's window (through the window callback,
 * so the record layer sees them, then on to the game's views)
 */
public class SimulateEvent {
    /**
     * The meta state of simulated events, by which the record layer tells them from real touches
     */
    public static final int simulatedMetaState = 0x40000000;
    /**
     * 正在回放模拟事件
     */
    public static volatile boolean simulating;

    public static long downTime;

    public static void dispatch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A press and its release share the press's down time
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, simulatedMetaState);
        try {
            activity.getWindow().getCallback().dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }
}
