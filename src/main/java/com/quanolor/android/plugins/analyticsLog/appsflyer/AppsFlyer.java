/*
 * Keeps the Activity from onCreate as a weak reference and, on connect, sets the AppsFlyer key and
 * sends tracking for that Activity; init and cleanup only store and reset a number.
 */
package com.quanolor.android.plugins.analyticsLog.appsflyer;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

import java.lang.ref.WeakReference;

public class AppsFlyer {
	private static AppsFlyer instance;
    private static WeakReference<Activity> sActivity;
    private static long sData;

	public AppsFlyer() {
		instance = this;
	}
	
	public static void onCreate(Activity activity) {
    	sActivity = new WeakReference<Activity>(activity);
    }
    
    public static void onStart(){
    }
    
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    public static void init(long data) {
        sData = data;
    }
    
    public static void cleanup() {
        sData = 0;
    }
	
	public static Object getInstance() {
		return instance;
	}
	
	/**
	 * onCreate must run first, otherwise sActivity is null here.
	 */
	public static void connect(String key) {
		AppsFlyerLib.setAppsFlyerKey(key);
		AppsFlyerLib.sendTracking(sActivity.get());
	}
}
