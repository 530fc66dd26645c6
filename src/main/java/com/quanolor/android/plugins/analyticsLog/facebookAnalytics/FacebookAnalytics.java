/*
 * Wraps Facebook app-event logging. onCreate keeps the Activity as a weak reference and builds an
 * AppEventsLogger, either at once if the SDK is ready or from the SDK init callback. Purchases and
 * events go through that logger, with the user id attached as a "userId" parameter when one is
 * set, and they are dropped while the logger is still null. Sessions map to activateApp and
 * deactivateApp on the application context.
 */
package com.quanolor.android.plugins.analyticsLog.facebookAnalytics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAnalytics {
    private static WeakReference<Activity> sActivity;
    private static long sData;
    private static AppEventsLogger logger;
    private static String userId;

    /**
     * True for null, empty or whitespace-only strings such as "  ".
     */
    static boolean isNullOrBlank(String s) {
        return (s == null || s.trim().length() == 0);
    }

    public static void createLogger() {
        logger = AppEventsLogger.newLogger(sActivity.get().getApplicationContext());
    }

    public static void onCreate(Activity activity) {
        sActivity = new WeakReference<Activity>(activity);

        // Until the callback fires, logger stays null and the track calls do nothing.
        if (FacebookSdk.isInitialized()) {
            createLogger();
        } else {
            FacebookSdk.sdkInitialize(activity.getApplicationContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    createLogger();
                }
            });
        }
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

    public static void connect() {
    }

    public static String getLibraryName() {
        return "FacebookSDK";
    }

    public static String getVersion() {
        return FacebookSdk.getSdkVersion();
    }

    public static void setDebugEnabled(boolean b) {

    }

    /**
     * Only price, currency and the user id reach the logger; Currency.getInstance throws for an
     * unknown code such as "XX".
     */
    public static void trackPurchase(String productString, String currencyCode, double price, String orderId) {
        if (logger != null) {

            Currency currency = Currency.getInstance(currencyCode);

            if(!isNullOrBlank(userId)) {
                Bundle params = new Bundle();
                params.putString("userId", userId);

                // BigDecimal.valueOf goes through the double's string form, so 0.99 stays 0.99
                // rather than a long binary expansion.
                logger.logPurchase(BigDecimal.valueOf(price), currency, params);
            } else {
                logger.logPurchase(BigDecimal.valueOf(price), currency);
            }
        }
    }

    public static void trackEvent(String eventString) {
        if (logger != null) {
            if (!isNullOrBlank(userId)) {
                Bundle params = new Bundle();
                params.putString("userId", userId);
                logger.logEvent(eventString, params);
            } else {
                logger.logEvent(eventString);
            }
        }
    }

    /**
     * onCreate must have run; both session calls use the application context of the stored
     * Activity.
     */
    public static void startSession() {
        AppEventsLogger.activateApp(sActivity.get().getApplicationContext());
    }

    public static void endSession() {
        AppEventsLogger.deactivateApp(sActivity.get().getApplicationContext());
    }

    public static void setUserID(String id) {
        userId = id;
    }
}
