package com.mivaria.operate.support;

public final class AlChecker {
    private AlChecker() {
    }

    /**
     * 平台应用（vending app）是否已安装
     */
    public static boolean isVendingAppInstalled() {
        return App.packageInfo(App.VENDING_PACKAGE) != null;
    }
}
