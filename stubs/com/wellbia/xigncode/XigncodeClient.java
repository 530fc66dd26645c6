/*
 * Stand-in for the licensed anti-cheat SDK's client. Its licence check stays in force: this
 * stand-in can verify no licence, so initialize always refuses with LICENSE_REFUSED. The cookies
 * are empty. Every call is logged.
 */
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

public class XigncodeClient {
	private static final String TAG = "XigncodeClient";
	/** The code initialize gives for a licence it refuses. */
	public static final int LICENSE_REFUSED = 0x1001;

	private static final XigncodeClient instance = new XigncodeClient();

	public static XigncodeClient getInstance() {
		return instance;
	}

	public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
		Log.d(TAG, "initialize licence \"" + license + "\" param \"" + param + "\": refused, code " + LICENSE_REFUSED);
		return LICENSE_REFUSED;
	}

	public void cleanup() {
		Log.d(TAG, "cleanup");
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void setUserInfo(String userInfo) {
		Log.d(TAG, "setUserInfo " + userInfo);
	}

	public String getCookie() {
		return "";
	}

	public String getCookie2(String seed) {
		Log.d(TAG, "getCookie2 seed " + seed);
		return "";
	}
}
