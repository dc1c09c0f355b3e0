/*
 * Reports whether the device has a connected mobile or Wi-Fi network and background data is
 * allowed.
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network Utils
 */
public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager;
        // Any exception while fetching the service, such as one from a null context, counts as no
        // network.
        try {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or background data turned off, means unavailable; other network types
        // such as Ethernet also end as false below.
        if (networkInfo == null || !connectivityManager.getBackgroundDataSetting())
            return false;
        boolean isConnected = false;
        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            if (networkInfo.isConnected())
                isConnected = true;
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            if (networkInfo.isConnected())
                isConnected = true;
        }
        return isConnected;
    }
}
