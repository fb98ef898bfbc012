/*
 * Reports whether a Wi-Fi, mobile, Bluetooth or WiMAX network is currently connected, checking
 * each type in that order and returning true on the first connected one.
 */
package com.galdara.taxi.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils {

    public static boolean isNetworkConnected(Context pContext) {
        // The context must provide a connectivity service; getNetworkInfo returns null for a type
        // the device does not support.
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo bluetooth = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        NetworkInfo wiMax = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        // If no type is supported at all, or none of the supported ones is connected, the result
        // is false.
        if (wifi != null || mobile != null || bluetooth != null || wiMax != null) {
            if (wifi != null && wifi.isConnected()) {
                return true;
            } else if (mobile != null && mobile.isConnected()) {
                return true;
            } else if (bluetooth != null && bluetooth.isConnected()) {
                return true;
            } else if (wiMax != null && wiMax.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
