package com.mivaria.operate.impl.support;

import com.mivaria.operate.support.ChainedJSON;

/**
 * impl 侧的 JSON 构建器，即 ChainedJSON。
 */
public class DLLJson extends ChainedJSON {
    public DLLJson() {
    }

    public DLLJson(String text) {
        super(text);
    }
}
