/*
 * Starts the launcher activity and checks what the game screen sets up. The content view's first
 * child is a GiderosGLSurfaceView whose touches reach the engine, the purchase and battery
 * receivers are registered, and four permissions are requested under code 100. The engine also
 * loads its three plugins, and the analytics plugin creates a logger for the package.
 */
package com.quanolor.android;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game screen starts from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		TestApp.stopWatchDog();
	}

	@Test
	public void launcherIntentStartsGameScreenWithEngineAndPlugins() throws Exception {
		MTCGActivity activity = TestApp.<MTCGActivity>build(TestApp.launchIntent()).setup().get();

		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof GiderosGLSurfaceView);
		long now = SystemClock.uptimeMillis();
		// A one-pointer DOWN at (10,20), dispatched to the view itself, ends in the same engine
		// log line that a direct onTouch call produces.
		content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		assertTrue(TestApp.logged("GiderosApplication")
				.contains("onTouchesBegin count=1 id=[0] x=[10] y=[20] actionIndex=0"));

		assertTrue(TestApp.receiverActions().containsAll(Arrays.asList(
				"com.android.vending.billing.PURCHASES_UPDATED", Intent.ACTION_BATTERY_CHANGED)));

		// The most recent permission request; it would be null if nothing had been asked, as when
		// the permissions are already held.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

		assertTrue(TestApp.logged("GiderosApplication").containsAll(Arrays.asList(
				"loaded kr.co.callalin.npaccount.NPAForGideros",
				"loaded com.quanolor.android.plugins.analyticsLog.tune.Tune",
				"loaded com.quanolor.android.plugins.analyticsLog.facebookAnalytics.FacebookAnalytics")));
		// FacebookAnalytics.onCreate, called by the engine, makes its logger.
		assertTrue(TestApp.logged("AppEventsLogger").contains("newLogger " + activity.getPackageName()));
	}
}
