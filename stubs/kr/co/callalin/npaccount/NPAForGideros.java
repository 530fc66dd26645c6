/*
 * Stand-in for the maker's account and sign-in SDK (not rebuilt): logs what the game hands it.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class NPAForGideros {
	private static final String TAG = "NPAForGideros";

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
				+ " " + Arrays.toString(grantResults));
	}

	public static void sendMessageToGideros(String msg) {
		Log.d(TAG, "sendMessageToGideros " + msg);
	}
}
