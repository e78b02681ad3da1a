package com.mivaria.operate.impl.clicker;

/**
 * 连点器方案类型
 */
public class EventClickerProvider {
    /**
     * Tap scheme: points tapped in order
     */
    public static final int TYPE_CLICK = 1;
    /**
     * Record scheme: recorded touch events, replayed on their times
     */
    public static final int TYPE_RECORD = 2;
}
