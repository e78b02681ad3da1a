package com.mivaria.operate.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;

public final class App {
    /**
     * The package name of the platform's app (the vending app)
     */
    static final String VENDING_PACKAGE = "com.ssbq.vending";

    private App() {
    }

    /**
     * The installed app's package info, null when it is not installed
     */
    public static PackageInfo packageInfo(String packageName) {
        try {
            return AlContext.appContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The platform's app versionCode, -1 when it is not installed
     */
    @SuppressWarnings("deprecation")
    public static int vendingAppVersionCode() {
        PackageInfo info = packageInfo(VENDING_PACKAGE);
        return info != null ? info.versionCode : -1;
    }

    /**
     * Installs the apk through the system installer; false when the installer could not start
     */
    public static boolean install(File apk) {
        if (!apk.exists()) {
            return false;
        }
        Context context = AlContext.appContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The apk is made world-readable (SdkFileIO.chmod) and handed over as a file:// uri, which
        // the VM policy of an app targeting N+ rejects; the game's policy is lifted for this start only.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            AlLog.e(e, "install %s failed: %s", apk, e.getMessage());
            return false;
        } finally {
            StrictMode.setVmPolicy(policy);
        }
    }
}
