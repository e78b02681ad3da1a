package com.mivaria.operate.impl.clicker;

import com.mivaria.operate.impl.GameTool;

/**
 * The docked entry: shows the floating button again when it is hidden, the way back to the tool
 * page after a capture
 */
public class SDKDockedRedDotManager {

    public static void show() {
        GameTool.getInstance().getFloater().setShowing(true);
    }
}
