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
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }

    /**
     * The engine has no x86 build.
     */
    public static boolean isSupported(Context context) {
        return !getPreferredABI(context).contains("x86");
    }

    public static void setSpeed(float speed) {
        SpeedEngine.setSpeed(speed);
    }

    public static float getSpeed() {
        return SpeedEngine.getSpeed();
    }
}
