package com.mivaria.operate.api;

import android.app.Activity;

/**
 * The impl as the host SDK calls it: one entry, the method chosen by name.
 */
public interface IOperate {

    /**
     * Answers of the impl to the host: integer codes, result objects or JSON messages.
     */
    interface Callback {
        void onResult(Object result);
    }

    final class Args {
        private final String method;
        private final Activity activity;
        private final Callback callback;

        public Args(String method, Activity activity, Callback callback) {
            this.method = method;
            this.activity = activity;
            this.callback = callback;
        }

        public String method() {
            return method;
        }

        public Activity activity() {
            return activity;
        }

        public Callback callback() {
            return callback;
        }

        @Override
        public String toString() {
            return method;
        }
    }

    Object invoke(Args args);
}
