/*
 * Answers whether the floating button is shown by asking whether GameTool's floater is running.
 */
package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.impl.GameTool;

/**
 * 悬浮按钮状态
 */
public class BtnFloatWindowManager {

    public static boolean isShowFloat() {
        return GameTool.getInstance().getFloater().isRunning();
    }
}
