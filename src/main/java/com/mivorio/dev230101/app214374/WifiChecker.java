package com.mivorio.dev230101.app214374;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device is on a connected Wi-Fi network. */
final class WifiChecker {
    private static volatile ConnectivityManager connectivityManager;

    /** The components that ask hand it their context where they start. */
    static void init(Context context) {
        // The application context is kept so that this static field holds no activity or service.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isWifiConnected() {
        // Before init, or with no active network, this is false.
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    static boolean isOnWifi() {
        return isWifiConnected();
    }
}
