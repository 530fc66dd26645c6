/*
 * Static bridge between the game's native layer and Android. After the constructor stores the
 * Activity, static methods read device state (free storage, CPU count, the mock-location setting,
 * the data directory), request runtime permissions, change orientation and pass calls through to
 * Xigncode. Several values are polled rather than pushed: the push bundle and the purchase-updated
 * flag clear when read, and the permission flags are set by requestPermissions or
 * onRequestPermissionResult and then read through their getters. Battery values and the
 * hack-detected code are stored by setters and returned unchanged by getters. Methods that use the
 * Activity need the constructor to have run first.
 */
package com.quanolor.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.wellbia.xigncode.XigncodeClient;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MTCGUtility implements MTCGBroadcastReceiver.ReceiveBroadcastListener {

	/**
	 * Set by the constructor; getInstance hands it out typed as Object.
	 */
	private static MTCGUtility instance;
	private static Activity      activity;
	private static boolean       purchasesUpdatedFlag;

	private        static int xigncodeHackDetectedCode;
	private static int REQUESTCODE_PERMISSIONS = 100;
	private static boolean permissionGranted;
	private static boolean permissionDenied;
	private static int batteryPercentage;
	private static int batteryState;

	/**
	 * Each construction replaces the shared instance and Activity and resets the hack code and
	 * both permission flags, so earlier state is discarded.
	 */
	public MTCGUtility(Activity activity) {
		instance = this;
		this.activity = activity;
		xigncodeHackDetectedCode = 0;

		permissionGranted = false;
		permissionDenied = false;
	}

	/**
	 * The first call after MTCGActivity.pushBundle is set returns it; later calls return null
	 * until it is set again.
	 */
	public static String getPushBundle() {
		String ret = MTCGActivity.pushBundle;
		MTCGActivity.pushBundle = null;
		return ret;
	}

	/**
	 * One broadcast handled by receivedBroadcast yields exactly one true here, because the flag is
	 * cleared as it is read.
	 */
	public static boolean isPurchasesUpdated() {
		boolean ret = false;
		if (purchasesUpdatedFlag) {
			ret = true;
			purchasesUpdatedFlag = false;
		}

		return ret;
	}

	public static Object getInstance() {
		return instance;
	}

	public String TestFunc(boolean x1, byte x2, char x3, short x4, int x5, long x6, float x7, double x8, String x9)
	{
		Log.d("MTCG", String.format("TestFunc %b %d %c %d %d %d %f %f %s", x1,x2,x3,x4,x5,x6,x7,x8,x9));
		return "ok";
	}

	public static void dumpLogcat(String fileName) {
		try {
			// The file goes in the external storage root; createNewFile leaves an existing file in
			// place, and logcat -f then writes into it.
			File f = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
			f.createNewFile();
			// Pass arguments separately so the file name can't add extra logcat options
			String[] cmd = { "logcat", "-d", "-v", "time", "-f", f.getAbsolutePath() };
			// exec starts logcat without waiting for it, so the file may still be filling when
			// this method returns.
			Runtime.getRuntime().exec(cmd);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string if the package lookup throws.
	 */
	public static String getDataDir() {
		String ret = "";

		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			ret = packageInfo.applicationInfo.dataDir;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static void setXigncodeUserInfo(String userInfo) {
		XigncodeClient.getInstance().setUserInfo(userInfo);
	}

	public static String getXigncodeCookie() {
		return XigncodeClient.getInstance().getCookie();
	}

	public static String getXigncodeCookie2(String seed) {
		return XigncodeClient.getInstance().getCookie2(seed);
	}

	public static void setXigncodeHackDetectedCode(int code) {
		xigncodeHackDetectedCode = code;
	}

	public static int getXigncodeHackDetectedCode() {
		return xigncodeHackDetectedCode;
	}

	public static long getAvailableBytes() {
		StatFs storagePath = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// Before API 18 StatFs only gives int block counts; casting to long before multiplying
		// keeps 1,000,000 blocks of 4096 bytes from overflowing int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return (long) storagePath.getAvailableBlocks() * storagePath.getBlockSize();
		return storagePath.getAvailableBytes();
	}

	public static boolean isAllowMockLocation() {
		boolean ret = false;

		try {
			// Any nonzero value counts as allowed; if the setting is missing the result stays
			// false.
			if (Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) != 0)
				ret = true;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public void receivedBroadcast(String action) {
		// Only this billing action sets the flag; other actions are ignored.
		if ("com.android.vending.billing.PURCHASES_UPDATED".equals(action)) {
			purchasesUpdatedFlag = true;
		}
	}

	public static int getBatteryPercents() {
		return batteryPercentage;
	}

	public static void setBatteryPercentage(int value) {
		batteryPercentage = value;
	}

	public static int getBatteryState() {
		return batteryState;
	}

	public static void setBatteryState(int value) {
		batteryState = value;
	}

	// Returns true whenever the current orientation is portrait or landscape
	public static boolean rotateDeviceOrientation(String orientation) {
		boolean ret = false;
		// If the state is neither portrait nor landscape, nothing is requested and false is
		// returned.
		int state = activity.getResources().getConfiguration().orientation;

		// Only "landscapeLeft" while in portrait, or "portrait" while in landscape, requests a
		// change; other strings leave the orientation alone but still return true.
		if (Configuration.ORIENTATION_PORTRAIT == state) {
			if (orientation.equals("landscapeLeft")) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			ret = true;
		}
		else if (Configuration.ORIENTATION_LANDSCAPE == state) {
			if (orientation.equals("portrait")) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			ret = true;
		}

		return ret;
	}

	public static String getStartUrlScheme() {
		return MTCGActivity.getStartUrlScheme();
	}

	public static boolean isPermissionGranted() {
		return permissionGranted;
	}

	public static boolean isPermissionDenied() {
		return permissionDenied;
	}

	/**
	 * Adds only permissions not yet granted, so the request asks for just the missing ones.
	 */
	private static void addPermission(List<String> permissionsList, String permission) {
		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
		}
	}

	/**
	 * Returns true and sets permissionGranted when all four permissions are already held;
	 * otherwise it asks for the missing ones and returns false, leaving the outcome to
	 * onRequestPermissionResult.
	 */
	public static boolean requestPermissions() {
		boolean ret = true;

		List<String> permissionsList = new ArrayList<String>();

		addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS);
		addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION);
		addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
		addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionsList.size() > 0) {
			ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
					REQUESTCODE_PERMISSIONS);
			ret = false;
		}
		else {
			permissionGranted = true;
		}

		return ret;
	}

	/**
	 * Returns false for other request codes without touching the flags. For this code, the first
	 * refused entry sets permissionDenied and returns true; permissionGranted is set only if every
	 * entry passes, which includes empty arrays.
	 */
	public static boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean ret = true;

		if (requestCode == REQUESTCODE_PERMISSIONS) {
			for (int i=0; i<permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					permissionDenied = true;
					return ret;
				}
			}

			permissionGranted = true;
		}
		else
			return false;

		return ret;
	}

	public static int getAvailableProcessorCount() {
		int ret = 0;

		// From API 17 the runtime count is used. Earlier versions count the cpuN directories and
		// fall back to the runtime count if listing throws, which includes a null listFiles
		// result.
		if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
			ret = Runtime.getRuntime().availableProcessors();
		}
		else {
			try {
				File dir = new File("/sys/devices/system/cpu/");
				File[] files = dir.listFiles(new CpuFilter());
				ret = files.length;
			}catch (Exception e) {
				ret = Runtime.getRuntime().availableProcessors();
			}
		}

		return ret;
	}

	/**
	 * Matches names such as cpu0 or cpu12 but not cpufreq or cpuidle, so only the per-core
	 * directories are counted.
	 */
	private static class CpuFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			return Pattern.matches("cpu[0-9]+", pathname.getName());
		}
	}
};
