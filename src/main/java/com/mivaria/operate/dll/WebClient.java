package com.mivaria.operate.dll;

/**
 * Settings of the SDK's web pages.
 */
public class WebClient {

    public static class WebEngineConf {

        private static final WebEngineConf instance = new WebEngineConf();

        public static WebEngineConf getInstance() {
            return instance;
        }

        /**
         * Whether the speed-up also applies to web games; turned off when speed-up is disabled.
         */
        public volatile boolean webSpeedUp = true;

        public void setIsWebSpeedUp(boolean webSpeedUp) {
            this.webSpeedUp = webSpeedUp;
        }
    }
}
