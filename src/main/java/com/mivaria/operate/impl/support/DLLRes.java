package com.mivaria.operate.impl.support;

import com.mivaria.operate.support.Res;

/**
 * The impl side's resource access, that is Res.
 */
public class DLLRes extends Res {
    private DLLRes() {
    }
}
