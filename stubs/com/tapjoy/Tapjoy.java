/*
 * Stand-in for the Tapjoy ad service's SDK (ad services are not rebuilt): logs the calls.
 */
package com.tapjoy;

import android.app.Activity;
import android.util.Log;

public class Tapjoy {
	private static final String TAG = "Tapjoy";

	public static void loadSharedLibrary() {
		Log.d(TAG, "loadSharedLibrary");
	}

	public static void onActivityStart(Activity activity) {
		Log.d(TAG, "onActivityStart " + activity.getClass().getName());
	}

	public static void onActivityStop(Activity activity) {
		Log.d(TAG, "onActivityStop " + activity.getClass().getName());
	}
}
