/*
 * Reads the network state from the system ConnectivityManager of AlContext's context, so
 * AlContext.init must have run first.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Device {
    private Device() {
    }

    /**
     * No network is available now
     */
    @SuppressWarnings("deprecation")
    public static boolean noAvailableNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A missing manager, no active network, or an active but unconnected one all count as no
        // network.
        return info == null || !info.isConnected();
    }
}
