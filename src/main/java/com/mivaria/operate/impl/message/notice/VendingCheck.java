/*
 * Checks whether an installed app that answers a fixed routing intent action, with a package name
 * starting with a fixed prefix, is present, and whether its version is at least 2.0.4.
 * hasVendingPackage stores the first matching package's info in the static packageInfo field.
 * isVersionSupported reads that field directly, so hasVendingPackage must have returned true
 * before it is called.
 */
package com.mivaria.operate.impl.message.notice;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.App;

import java.util.List;

class VendingCheck {

    public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";

    public static final String PACKAGE_PREFIX = "com.ssbq.";

    /**
     * Set only when a match is found; a later call that finds nothing returns false but leaves the
     * earlier value in place.
     */
    public static PackageInfo packageInfo;

    /**
     * 查找是否存在平台安装
     */
    public static boolean hasVendingPackage() {
        // MATCH_DEFAULT_ONLY keeps only activities that declare the default category for this
        // action.
        List<ResolveInfo> packages = AlContext.appContext().getPackageManager()
            .queryIntentActivities(new Intent(ROUTE_ACTION), PackageManager.MATCH_DEFAULT_ONLY);

        // The first entry in the returned order whose package has the prefix wins, and the loop
        // stops there.
        for (ResolveInfo info : packages) {
            String packageName = info.activityInfo.packageName;
            if (packageName.startsWith(PACKAGE_PREFIX)) {
                packageInfo = App.packageInfo(packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * 查找平台版本是否满足需求 >= 2.0.4
     */
    public static boolean isVersionSupported() {
        String versionName = packageInfo.versionName;
        if (TextUtils.isEmpty(versionName)) return false;
        // The dot is escaped because split takes a regex; "2.1.0" gives [2, 1, 0], any fourth part
        // is ignored, and "2.0" has too few parts and returns false.
        String[] versionNumbers = versionName.split("\\.");
        if (versionNumbers.length < 3) return false;
        // A part that is not a plain integer, such as "4-beta", makes parseInt throw, which is
        // reported as unsupported.
        try {
            int major = Integer.parseInt(versionNumbers[0]);
            int minor = Integer.parseInt(versionNumbers[1]);
            int patch = Integer.parseInt(versionNumbers[2]);
            // Worked cases: 2.0.3 gives false, 2.0.4 true, 2.1.0 true, 3.0.0 true through major >
            // 2, and 1.9.9 false.
            if (major == 2) {
                if (minor == 0) {
                    return patch >= 4;
                } else {
                    return minor > 0;
                }
            }
            return major > 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
