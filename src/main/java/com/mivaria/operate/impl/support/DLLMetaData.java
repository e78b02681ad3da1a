/*
 * Reads one meta-data entry from the app's own manifest through the package manager.
 */
package com.mivaria.operate.impl.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class DLLMetaData {
    private DLLMetaData() {
    }

    /**
     * The value of the manifest's meta-data "thee_pkg_type", null without one
     */
    public static String pkgType(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data at all. A non-string value, such
            // as a number, is returned as its text.
            Object value = info.metaData != null ? info.metaData.get("thee_pkg_type") : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package manager cannot find this app's own package.
            return null;
        }
    }
}
