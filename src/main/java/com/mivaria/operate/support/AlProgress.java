package com.mivaria.operate.support;

/**
 * Listener of a long job: onStart once, onProgress with (done, total), then onFinished.
 */
public interface AlProgress<T> extends AlListener<T> {

    default void onStart() {
    }

    void onProgress(long... steps);
}
