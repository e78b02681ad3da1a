package com.mivaria.operate.support;

public final class AlChecker {
    private AlChecker() {
    }

    /**
     * Whether the platform's app (the vending app) is installed
     */
    public static boolean isVendingAppInstalled() {
        return App.packageInfo(App.VENDING_PACKAGE) != null;
    }
}
