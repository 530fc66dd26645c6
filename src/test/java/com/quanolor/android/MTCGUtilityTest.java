/*
 * Checks MTCGUtility's static state and queries while an MTCGActivity runs under Robolectric.
 * Covered are the permission request under code 100 and the anti-cheat start that follows it,
 * battery and purchase broadcasts, device and storage queries, orientation changes, and the CPU
 * directory filter. All tests except the CPU filter one start the launcher activity first. Here
 * every anti-cheat start ends in LICENSE_REFUSED, so a start shows up as the invalid-access dialog
 * carrying that code.
 */
package com.quanolor.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.callalin.devcat.mabinogiduel.global.R;
import com.wellbia.xigncode.XigncodeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MTCGUtility as the engine and MTCGActivity use it. */
@RunWith(RobolectricTestRunner.class)
public class MTCGUtilityTest {
	/**
	 * Listed in the order the activity requests them, as StartTest checks; the result arrays below
	 * line up with this order index by index.
	 */
	private static final String[] PERMISSIONS = {android.Manifest.permission.GET_ACCOUNTS,
			android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	private static final int DENIED = PackageManager.PERMISSION_DENIED;

	@Before
	public void setUp() {
		TestApp.stopWatchDog();
	}

	private static MTCGActivity start() throws Exception {
		return TestApp.<MTCGActivity>build(TestApp.launchIntent()).setup().get();
	}

	/**
	 * The latest dialog must be showing, with its text being invalid_access_msg filled in with the
	 * code, and getXigncodeHackDetectedCode must return that same code.
	 */
	private static void assertInvalidAccessDialog(MTCGActivity activity, int code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(String.format(activity.getString(R.string.invalid_access_msg), code),
				shadowOf(dialog).getMessage().toString());
		assertEquals(code, MTCGUtility.getXigncodeHackDetectedCode());
	}

	@Test
	public void allPermissionsGrantedStartsAntiCheatWhichRefusesWithDialog() throws Exception {
		MTCGActivity activity = start();
		assertNull("nothing starts while the permissions are asked", ShadowAlertDialog.getLatestAlertDialog());

		// Request code 100 with all four granted sets the granted flag and starts the client,
		// which here stops at once with LICENSE_REFUSED.
		activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{GRANTED, GRANTED, GRANTED, GRANTED});
		assertTrue(MTCGUtility.isPermissionGranted());
		assertInvalidAccessDialog(activity, XigncodeClient.LICENSE_REFUSED);
	}

	@Test
	public void deniedPermissionSetsDeniedFlagAndOtherRequestCodesGoToAccountSdk() throws Exception {
		MTCGActivity activity = start();
		// One denial among the four sets the denied flag and starts nothing, so the client logs
		// nothing.
		activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{GRANTED, DENIED, GRANTED, GRANTED});
		assertTrue(MTCGUtility.isPermissionDenied());
		assertFalse(MTCGUtility.isPermissionGranted());
		assertTrue(TestApp.logged("XigncodeClient").isEmpty());

		// Request codes other than 100 go to the account SDK, which logs the arrays via
		// Arrays.toString; 0 is PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(5, new String[]{"p"}, new int[]{GRANTED});
		assertEquals(Arrays.asList("onRequestPermissionsResult 5 [p] [0]"), TestApp.logged("NPAForGideros"));
	}

	@Test
	public void permissionResultRules() throws Exception {
		start();
		// Request 101 is refused and changes nothing. With code 100 an empty result counts as
		// granted, and a later denial sets denied while granted stays true, so the two flags move
		// independently.
		assertFalse("another request code is not handled",
				MTCGUtility.onRequestPermissionResult(101, PERMISSIONS, new int[]{GRANTED, GRANTED, GRANTED, GRANTED}));
		assertFalse(MTCGUtility.isPermissionGranted());

		assertTrue(MTCGUtility.onRequestPermissionResult(100, new String[0], new int[0]));
		assertTrue("an empty array counts as granted", MTCGUtility.isPermissionGranted());
		MTCGUtility.onRequestPermissionResult(100, PERMISSIONS, new int[]{DENIED, GRANTED, GRANTED, GRANTED});
		assertTrue(MTCGUtility.isPermissionDenied());
		assertTrue("a denial leaves granted alone", MTCGUtility.isPermissionGranted());
	}

	@Test
	public void heldPermissionsStartAntiCheatThroughTheLifecycleAndDetectionShowsDialog() throws Exception {
		// With the permissions already held, no request is made and the client starts during
		// setup, which shows as the refused-license dialog.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		ActivityController<MTCGActivity> controller = TestApp.build(TestApp.launchIntent());
		MTCGActivity activity = controller.setup().get();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertInvalidAccessDialog(activity, XigncodeClient.LICENSE_REFUSED);

		// A hack callback replaces both the dialog and the stored code with the reported one, here
		// 77.
		activity.OnHackDetected(77, "speed hack");
		assertInvalidAccessDialog(activity, 77);

		MTCGUtility.setXigncodeUserInfo("user-1");
		// The cookie getters return empty strings in this run, with or without a seed.
		assertEquals("", MTCGUtility.getXigncodeCookie());
		assertEquals("", MTCGUtility.getXigncodeCookie2("seed"));
		// Pause, resume and destroy reach the client as onPause, onResume and cleanup; containsAll
		// ignores order and repeats.
		controller.pause().resume().pause().stop().destroy();
		assertTrue(TestApp.logged("XigncodeClient").containsAll(Arrays.asList(
				"setUserInfo user-1", "onPause", "onResume", "cleanup")));
	}

	/**
	 * Sends a battery broadcast holding only level, scale and status, then idles the main looper,
	 * which is where Robolectric delivers it to registered receivers.
	 */
	private static void battery(int level, int scale, int status) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("level", level).putExtra("scale", scale).putExtra(BatteryManager.EXTRA_STATUS, status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryBroadcastGivesPercentageAndState() throws Exception {
		start();
		// 45 of 100 reads as 45, 1 of 3 as 33, and 200 of 200 as 100. Charging reads as state 1,
		// discharging as 0, and full as 2.
		battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals(45, MTCGUtility.getBatteryPercents());
		assertEquals(1, MTCGUtility.getBatteryState());

		battery(1, 3, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(33, MTCGUtility.getBatteryPercents());
		assertEquals(0, MTCGUtility.getBatteryState());

		battery(200, 200, BatteryManager.BATTERY_STATUS_FULL);
		assertEquals(100, MTCGUtility.getBatteryPercents());
		assertEquals(2, MTCGUtility.getBatteryState());
	}

	@Test
	public void purchasesUpdatedReadsTrueOnceForSeveralBroadcasts() throws Exception {
		start();
		assertFalse(MTCGUtility.isPurchasesUpdated());
		Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
		// Two broadcasts before any read still give only one true, because the flag is set rather
		// than counted and the first read clears it.
		RuntimeEnvironment.getApplication().sendBroadcast(updated);
		RuntimeEnvironment.getApplication().sendBroadcast(updated);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(MTCGUtility.isPurchasesUpdated());
		assertFalse(MTCGUtility.isPurchasesUpdated());
	}

	@Test
	public void deviceQueries() throws Exception {
		MTCGActivity activity = start();
		assertTrue(MTCGUtility.getInstance() instanceof MTCGUtility);
		assertEquals(activity.getApplicationInfo().dataDir, MTCGUtility.getDataDir());

		// Registers 100 blocks in total, 20 free and 10 available, so the expected size uses the
		// available count rather than the free one.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, MTCGUtility.getAvailableBytes());

		assertFalse("a missing setting gives false", MTCGUtility.isAllowMockLocation());
		// A nonzero value such as 2 reads as allowed, while 0 reads as not allowed.
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 2);
		assertTrue(MTCGUtility.isAllowMockLocation());
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0);
		assertFalse(MTCGUtility.isAllowMockLocation());

		assertEquals(Runtime.getRuntime().availableProcessors(), MTCGUtility.getAvailableProcessorCount());

		// Writes the log dump to the named file under external storage; only its existence is
		// checked.
		MTCGUtility.dumpLogcat("dump.txt");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dump.txt").exists());

		// TestFunc takes one value of each primitive type plus a String, returns "ok", and logs
		// them under the MTCG tag in the format shown.
		assertEquals("ok", ((MTCGUtility) MTCGUtility.getInstance())
				.TestFunc(true, (byte) 1, 'c', (short) 2, 3, 4L, 0.5f, 0.25, "s"));
		assertEquals(Arrays.asList(String.format("TestFunc %b %d %c %d %d %d %f %f %s",
				true, 1, 'c', 2, 3, 4L, 0.5f, 0.25, "s")), TestApp.logged("MTCG"));
	}

	@Test
	public void rotateTurnsOnlyPortraitToLandscapeLeftAndLandscapeToPortrait() throws Exception {
		MTCGActivity activity = start();
		Configuration configuration = activity.getResources().getConfiguration();
		// Robolectric's initial requested orientation. It is restored before the landscape half so
		// that the no-change cases compare against it.
		int unset = activity.getRequestedOrientation();

		configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
		// In portrait, asking for portrait changes nothing yet returns true, and landscapeLeft
		// requests 0, SCREEN_ORIENTATION_LANDSCAPE.
		assertTrue(MTCGUtility.rotateDeviceOrientation("portrait"));
		assertEquals(unset, activity.getRequestedOrientation());
		assertTrue(MTCGUtility.rotateDeviceOrientation("landscapeLeft"));
		assertEquals(0, activity.getRequestedOrientation());

		// In landscape, landscapeRight is a no-op that returns true, and portrait requests 1,
		// SCREEN_ORIENTATION_PORTRAIT; an undefined orientation returns false.
		configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.setRequestedOrientation(unset);
		assertTrue(MTCGUtility.rotateDeviceOrientation("landscapeRight"));
		assertEquals(unset, activity.getRequestedOrientation());
		assertTrue(MTCGUtility.rotateDeviceOrientation("portrait"));
		assertEquals(1, activity.getRequestedOrientation());

		configuration.orientation = Configuration.ORIENTATION_UNDEFINED;
		assertFalse(MTCGUtility.rotateDeviceOrientation("portrait"));
	}

	@Test
	public void cpuFilterTakesOnlyNumberedCpus() throws Exception {
		// CpuFilter cannot be reached directly from here, so it is built by reflection through its
		// no-argument constructor; the files passed in need not exist.
		Constructor<?> constructor = Class.forName("com.quanolor.android.MTCGUtility$CpuFilter").getDeclaredConstructor();
		constructor.setAccessible(true);
		FileFilter filter = (FileFilter) constructor.newInstance();

		// Only "cpu" followed by one or more digits passes: cpu0 and cpu12 are accepted, while
		// cpufreq, cpuidle and a bare cpu are not.
		assertTrue(filter.accept(new File("cpu0")));
		assertTrue(filter.accept(new File("cpu12")));
		assertFalse(filter.accept(new File("cpufreq")));
		assertFalse(filter.accept(new File("cpuidle")));
		assertFalse(filter.accept(new File("cpu")));
	}
}
