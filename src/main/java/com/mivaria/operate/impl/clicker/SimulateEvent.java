package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * 模拟触摸：把 MotionEvent 分发进游戏窗口（经窗口回调，录制图层可见，随后到达游戏的视图）
 */
public class SimulateEvent {
    /**
     * 模拟事件的 meta state，录制图层据此区分真实触摸
     */
    public static final int simulatedMetaState = 0x40000000;
    /**
     * 正在回放模拟事件
     */
    public static volatile boolean simulatedFlag;

    public static long downTime;

    public static void dispatch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // 一次按下到抬起共用按下的时间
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
