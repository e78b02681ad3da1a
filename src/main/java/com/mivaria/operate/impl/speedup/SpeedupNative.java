package com.mivaria.operate.impl.speedup;

import android.content.Context;
import android.os.Build;

import stubs.SpeedEngine;

/**
 * The calls into the speed engine (its stand-in is stubs/engine/SpeedEngine.java).
 */
public class SpeedupNative {

    /**
     * The ABI the app runs under, e.g. "arm64-v8a" or "x86_64".
     */
    public static String getPreferredABI(Context context) {
        return Build.SUPPORTED_ABIS[0];
    }

    public static void setSpeed(float speed) {
        SpeedEngine.setSpeed(speed);
    }
}
