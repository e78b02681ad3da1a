package com.mivaria.operate.impl.clicker;

/**
 * 连点器方案类型
 */
public class EventClickerProvider {
    /**
     * 点击方案：按顺序点击的点位
     */
    public static final int TYPE_CLICK = 1;
    /**
     * 录制方案：录下的触摸事件，按时间回放
     */
    public static final int TYPE_RECORD = 2;
}
