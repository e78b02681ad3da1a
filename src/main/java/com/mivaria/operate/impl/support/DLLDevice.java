/*
 * Builds an EmulatorInfo from Build fields and the os.arch system property.
 */
package com.mivaria.operate.impl.support;

import android.os.Build;

public final class DLLDevice {
    private DLLDevice() {
    }

    /**
     * Whether the build information tells of an emulator, and whether this process is 64-bit
     */
    public static EmulatorInfo getEmulatorInfo() {
        EmulatorInfo info = new EmulatorInfo();
        // A single matching substring marks an emulator. This is a guess from build strings, so a
        // real device with such names also counts as one.
        info.emulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.contains("vbox")
                || Build.PRODUCT.contains("sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MANUFACTURER.contains("Genymotion");
        // String.valueOf turns a missing property into "null", so the check yields false instead
        // of throwing.
        info.arch64 = String.valueOf(System.getProperty("os.arch")).contains("64");
        info.brand = Build.BRAND;
        info.displayName = Build.MODEL;
        return info;
    }
}
