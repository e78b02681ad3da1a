package com.mivaria.operate.impl.support;

import com.mivaria.operate.support.ChainedJSON;

/**
 * The impl side's JSON builder, that is ChainedJSON.
 */
public class DLLJson extends ChainedJSON {
    public DLLJson() {
    }

    public DLLJson(String text) {
        super(text);
    }
}
