package com.galdara.taxi.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils {

    public static boolean isNetworkConnected(Context pContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) pContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mBluetooth = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
        NetworkInfo mWiMAX = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

        // Any of these may be null if the device lacks that network type; with all null, there is
        // no connection.
        if (mWifi != null || mMobile != null || mBluetooth != null || mWiMAX != null) {
            // Returns true once any one network type is connected, checked in order wifi, mobile,
            // bluetooth, WiMAX.
            if (mWifi != null && mWifi.isConnected()) {
                return true;
            } else if (mMobile != null && mMobile.isConnected()) {
                return true;
            } else if (mBluetooth != null && mBluetooth.isConnected()) {
                return true;
            } else if (mWiMAX != null && mWiMAX.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
