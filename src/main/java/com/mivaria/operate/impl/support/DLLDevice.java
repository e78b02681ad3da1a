package com.mivaria.operate.impl.support;

import android.os.Build;

public final class DLLDevice {
    private DLLDevice() {
    }

    /**
     * 由系统构建信息判断是否模拟器，以及当前进程是否 64 位
     */
    public static EmulatorInfo getEmulatorInfo() {
        EmulatorInfo info = new EmulatorInfo();
        info.emulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox")
                || Build.PRODUCT.contains("sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MANUFACTURER.contains("Genymotion");
        info.arch64 = String.valueOf(System.getProperty("os.arch")).contains("64");
        info.brand = Build.BRAND;
        info.displayName = Build.MODEL;
        return info;
    }
}
