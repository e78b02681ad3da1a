/*
 * Plain result holder filled by DLLDevice.getEmulatorInfo.
 */
package com.mivaria.operate.impl.support;

public class EmulatorInfo {
    public boolean emulator;
    public boolean arch64;
    public String brand;
    public String displayName;
}
