package com.mivaria.operate.impl.vending.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.compat.ReceiverCompat;

import java.io.File;

/**
 * Waits for the install of a downloaded APK (&lt;package name&gt;.apk): once that package is
 * added, the install is reported with the download's referrer and the APK is deleted. One install
 * is awaited at a time.
 */
class InstallReceiverHelper {

    public static BroadcastReceiver receiver;

    public static synchronized void register(String filepath) {
        unregister();
        final File apk = new File(filepath);
        final String pkgName = apk.getName().substring(0, apk.getName().length() - ".apk".length());
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri data = intent.getData();
                if (data != null && pkgName.equals(data.getSchemeSpecificPart())) {
                    AlLog.v("[DL] installed %s", pkgName);
                    ImplEventReport.commitInstallReferrer();
                    apk.delete();
                    unregister();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        ReceiverCompat.registerReceiver(receiver, filter);
    }

    public static synchronized void unregister() {
        ReceiverCompat.unregisterReceiver(receiver);
        receiver = null;
    }
}
