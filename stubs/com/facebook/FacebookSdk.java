/*
 * Stand-in for Facebook's SDK (analytics service, not rebuilt; it needs Facebook's servers and an
 * app id): sdkInitialize marks it initialised and calls the callback.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";
    private static volatile boolean initialized = false;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        Log.d(TAG, "sdkInitialize " + context.getPackageName());
        initialized = true;
        if (callback != null)
            callback.onInitialized();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
