package com.mivaria.operate.impl.support;

import com.mivaria.operate.support.Res;

/**
 * impl 侧的资源访问，即 Res。
 */
public class DLLRes extends Res {
    private DLLRes() {
    }
}
