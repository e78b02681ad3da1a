package com.mivaria.operate.api;

/**
 * The JS bridge the impl hands the host: a page calls invoke with a JSON request and gets a JSON
 * answer; name is the name the bridge is added under.
 */
public interface IOperateNative {

    String invoke(String json);

    String name();
}
