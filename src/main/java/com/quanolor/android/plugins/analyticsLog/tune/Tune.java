/*
 * Sends game analytics to MobileAppTracker. onCreate keeps the Activity as a weak reference,
 * connect initialises the tracker with it and attaches a TuneResponse, and the other calls go to
 * the tracker's shared instance. Purchases become a "purchase" event carrying content id, currency
 * and revenue; sessions record referral sources before they are measured.
 */
package com.quanolor.android.plugins.analyticsLog.tune;

import android.app.Activity;
import android.content.Intent;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;

import java.lang.ref.WeakReference;

public class Tune {
    private static WeakReference<Activity> sActivity;
    private static long sData;

    static boolean isNullOrBlank(String s) {
        return (s == null || s.trim().length() == 0);
    }

    public static void onCreate(Activity activity) {
        sActivity = new WeakReference<Activity>(activity);
    }

    public static void onDestroy() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void init(long data) {
        sData = data;
    }

    public static void cleanup() {
        sData = 0;
    }

    /**
     * Must follow onCreate, since init receives the stored Activity through the weak reference.
     */
    public static void connect(String advertiserId, String conversionKey) {
        MobileAppTracker.init(sActivity.get(), advertiserId, conversionKey);
        MATResponse response = new TuneResponse();
        MobileAppTracker.getInstance().setMATResponse(response);
    }

    public static String getLibraryName() {
        return MobileAppTracker.getInstance().getPluginName();
    }

    public static String getVersion() {
        return MobileAppTracker.getInstance().getSDKVersion();
    }

    public static void setDebugEnabled(boolean b) {
        MobileAppTracker.getInstance().setDebugMode(false);
    }

    /**
     * Revenue is the price as given, for example 4.99 with "USD"; the order id is not attached to
     * the event.
     */
    public static void trackPurchase(String productString, String currencyCode, double price, String orderId) {
        MATEvent event = new MATEvent("purchase")
                .withContentId(productString)
                .withCurrencyCode(currencyCode)
                .withRevenue(price);
        MobileAppTracker.getInstance().measureEvent(event);
    }

    public static void trackEvent(String eventString) {
        MobileAppTracker.getInstance().measureEvent(eventString);
    }

    /**
     * Referral sources are read from the Activity before measureSession, so the session carries
     * them.
     */
    public static void startSession() {
        MobileAppTracker.getInstance().setReferralSources(sActivity.get());
        MobileAppTracker.getInstance().measureSession();
    }

    public static void setUserID(String id) {
        MobileAppTracker.getInstance().setUserId(id);
    }

    public static void setPackageName(String packageName) {
        MobileAppTracker.getInstance().setPackageName(packageName);
    }
}
