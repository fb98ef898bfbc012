// Stand-in for Google Analytics' Tracker (Play services, not served by any registry here): each
// hit is logged with the screen name it was sent for.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "hit " + params + " screen " + screenName);
    }
}
