package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is available and whether it is Wi-Fi. Holds the application context,
 * set once by {@link MivorioApplication}.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(final Context context) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // held by this static field.
        appContext = context.getApplicationContext();
    }

    static boolean isAvailable() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // Only works after init; before it appContext is null and this throws
        // NullPointerException.
        final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
