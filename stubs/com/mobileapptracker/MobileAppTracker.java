/*
 * Stand-in for Tune's tracker (analytics service, not served): getInstance is null until init;
 * every call is written to android.util.Log, and nothing is sent.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static MobileAppTracker instance;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        Log.d(TAG, "init advertiser " + advertiserId + " key " + conversionKey);
        instance = new MobileAppTracker();
    }

    public static MobileAppTracker getInstance() {
        return instance;
    }

    public void setMATResponse(MATResponse response) {
        Log.d(TAG, "setMATResponse " + response.getClass().getName());
    }

    public String getPluginName() {
        return "stand-in";
    }

    /**
     * Gives a fixed value here, unlike Tune's tracker, which returns its SDK version.
     */
    public String getSDKVersion() {
        return "stand-in";
    }

    public void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    /**
     * Only logs here, while Tune's tracker sends the measured event to Tune.
     */
    public void measureEvent(MATEvent event) {
        Log.d(TAG, "measureEvent " + event);
    }

    public void measureEvent(String eventName) {
        Log.d(TAG, "measureEvent " + eventName);
    }

    public void setReferralSources(Activity activity) {
        Log.d(TAG, "setReferralSources " + activity.getClass().getName());
    }

    public void measureSession() {
        Log.d(TAG, "measureSession");
    }

    public void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public void setPackageName(String packageName) {
        Log.d(TAG, "setPackageName " + packageName);
    }
}
