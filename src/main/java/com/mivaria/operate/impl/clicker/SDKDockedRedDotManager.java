package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.impl.GameTool;

/**
 * 贴边入口：悬浮按钮未显示时重新显示它，截屏后可由它回到工具页
 */
public class SDKDockedRedDotManager {

    public static void show() {
        GameTool.getInstance().getFloater().setShowing(true);
    }
}
