/*
 * Stand-in for AppsFlyer's SDK (analytics service, not served): keeps the key and logs the
 * tracking it would send.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static String appsFlyerKey;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
        Log.d(TAG, "setAppsFlyerKey " + key);
    }

    public static void sendTracking(Context context) {
        Log.d(TAG, "sendTracking key " + appsFlyerKey + " for " + context.getClass().getName());
    }
}
