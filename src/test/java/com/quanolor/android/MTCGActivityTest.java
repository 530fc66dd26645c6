/*
 * Drives MTCGActivity through Robolectric's ActivityController and checks what reaches the engine
 * and plugins, as read back from the log tags they write under. Start and new intents are checked
 * through MTCGUtility's start URL and push bundle, the intent.txt file in the app's files
 * directory, and the native event shadow's list. Lifecycle, touch, key and activity-result calls
 * are checked by filtering the GiderosApplication log.
 */
package com.quanolor.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quanolor.android.plugins.nativeEventBridge.NativeEventBridgeTest.ShadowNativeEventBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** MTCGActivity's intents, lifecycle, input and results as Android hands them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeEventBridge.class)
public class MTCGActivityTest {

	@Before
	public void setUp() {
		TestApp.stopWatchDog();
		// The shadow's event list is static, so events left from an earlier test would otherwise
		// be counted here.
		ShadowNativeEventBridge.events.clear();
	}

	/**
	 * Reads all of intent.txt in the app's files directory as UTF-8; Files.readAllBytes throws if
	 * the activity never wrote it.
	 */
	private static String intentFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "intent.txt");
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> engine() {
		return TestApp.logged("GiderosApplication");
	}

	@Test
	public void startIntentWithUrlAndPushBundleKeepsBoth() throws Exception {
		Intent intent = TestApp.launchIntent().setData(Uri.parse("cardgame://open/deck?id=7"))
				.putExtra("pushBundle", "{\"message\":\"hi\"}");
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		TestApp.build(intent).create();

		assertEquals("cardgame://open/deck?id=7", MTCGUtility.getStartUrlScheme());
		assertEquals("cardgame://open/deck?id=7", intentFile());
		assertEquals("{\"message\":\"hi\"}", MTCGUtility.getPushBundle());
		// getPushBundle hands the bundle out once, so the second read gets null.
		assertNull(MTCGUtility.getPushBundle());
	}

	@Test
	public void newIntentWithUrlGoesToEngineAndWithoutUrlBecomesTheIntent() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		ActivityController<MTCGActivity> controller = TestApp.<MTCGActivity>build(TestApp.launchIntent()).setup();
		Intent first = controller.get().getIntent();

		Intent withUrl = TestApp.launchIntent().setData(Uri.parse("cardgame://gift/9")).putExtra("pushBundle", "a");
		controller.newIntent(withUrl);
		// A new intent that carries a URL posts one native event whose record ends in that URL and
		// rewrites intent.txt, but getIntent still returns the first intent.
		assertEquals(Arrays.asList("1000001 cardgame://gift/9"), ShadowNativeEventBridge.events);
		assertEquals("cardgame://gift/9", intentFile());
		assertEquals("a", MTCGUtility.getPushBundle());
		assertSame(first, controller.get().getIntent());

		// Without a URL no event is posted and the count stays 1. The activity's intent becomes
		// the new one, and its push bundle is still taken.
		Intent plain = TestApp.launchIntent().putExtra("pushBundle", "b");
		controller.newIntent(plain);
		assertEquals(1, ShadowNativeEventBridge.events.size());
		assertSame(plain, controller.get().getIntent());
		assertEquals("b", MTCGUtility.getPushBundle());
	}

	@Test
	public void lifecycleReachesEngineTapjoyAndFlags() throws Exception {
		ActivityController<MTCGActivity> controller = TestApp.build(TestApp.launchIntent());
		controller.setup();
		controller.windowFocusChanged(true);
		assertTrue(MTCGActivity.isActivityRunning());
		assertTrue(MTCGActivity.isActivityVisible());

		// Called directly between resume and pause, so onLowMemory appears at that spot in the
		// engine log.
		controller.get().onLowMemory();
		controller.pause();
		assertFalse(MTCGActivity.isActivityVisible());
		// Runs a second start and resume after restart, then a full teardown; after destroy the
		// running flag reads false.
		controller.stop().restart().resume().pause().stop().destroy();
		assertFalse(MTCGActivity.isActivityRunning());

		// The engine sees every step, onRestart included, while the Tapjoy tag's log holds only
		// one start and one stop per start/stop cycle.
		assertEquals(Arrays.asList("onStart", "onResume", "onLowMemory", "onPause", "onStop", "onRestart",
				"onStart", "onResume", "onPause", "onStop", "onDestroy"), lifecycle(engine()));
		assertEquals(Arrays.asList("onActivityStart", "onActivityStop", "onActivityStart", "onActivityStop"),
				lifecycle(TestApp.logged("Tapjoy")));
		// After destroy only the manifest's push receiver is left; the purchase and battery
		// receivers that StartTest finds after setup are no longer registered.
		assertEquals(Arrays.asList("com.google.android.c2dm.intent.RECEIVE"), TestApp.receiverActions());
		assertTrue("anti-cheat not initialised without the permissions", TestApp.logged("XigncodeClient").isEmpty());
	}

	/** The first word of each logged lifecycle call, without the ones that carry data. */
	private static List<String> lifecycle(List<String> log) {
		// Touch and key lines are dropped by prefix. Every other line keeps only the text before
		// its first space, so "onActivityResult 7 -1 ..." becomes "onActivityResult".
		List<String> calls = new ArrayList<String>();
		for (String line : log)
			if (line.startsWith("on") && !line.startsWith("onTouches") && !line.startsWith("onKey"))
				calls.add(line.split(" ")[0]);
		return calls;
	}

	/**
	 * Builds one pointer per x,y pair, with ids 0, 1, and so on in order; an odd trailing value is
	 * ignored because count is xy.length / 2. For example, touch(ACTION_MOVE, 11, 21, 31, 41)
	 * gives id 0 at (11,21) and id 1 at (31,41). Down and event time are both now, precision is 1,
	 * and meta state, buttons, device, edge flags, source and flags are 0.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachEngineWithPointersAndActionIndex() throws Exception {
		MTCGActivity activity = TestApp.<MTCGActivity>build(TestApp.launchIntent()).setup().get();
		// The pointer index lives in the action's upper bits: 1 shifted by
		// ACTION_POINTER_INDEX_SHIFT and or-ed with POINTER_DOWN or POINTER_UP marks the second
		// pointer, index 1, as the one changing.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

		// onTouch consumes the event by returning true; null is passed for the view.
		assertTrue(activity.onTouch(null, touch(MotionEvent.ACTION_DOWN, 10, 20)));
		activity.onTouch(null, touch(secondDown, 10, 20, 30.7f, 40));
		activity.onTouch(null, touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		activity.onTouch(null, touch(secondUp, 11, 21, 31, 41));
		activity.onTouch(null, touch(MotionEvent.ACTION_UP, 12, 22));
		activity.onTouch(null, touch(MotionEvent.ACTION_CANCEL, 5, 6));

		// Here 30.7 is logged as 30, so coordinates reach the engine as truncated integers. Begin
		// and end lines carry the action index while move and cancel lines do not. A second
		// pointer lifting is an end with index 1 that still lists both pointers.
		assertEquals(Arrays.asList(
				"onTouchesBegin count=1 id=[0] x=[10] y=[20] actionIndex=0",
				"onTouchesBegin count=2 id=[0, 1] x=[10, 30] y=[20, 40] actionIndex=1",
				"onTouchesMove count=2 id=[0, 1] x=[11, 31] y=[21, 41]",
				"onTouchesEnd count=2 id=[0, 1] x=[11, 31] y=[21, 41] actionIndex=1",
				"onTouchesEnd count=1 id=[0] x=[12] y=[22] actionIndex=0",
				"onTouchesCancel count=1 id=[0] x=[5] y=[6]"), touches(engine()));
	}

	private static List<String> touches(List<String> log) {
		List<String> calls = new ArrayList<String>();
		for (String line : log)
			if (line.startsWith("onTouches"))
				calls.add(line);
		return calls;
	}

	@Test
	public void keysTheEngineDoesNotTakeGoToActivity() throws Exception {
		MTCGActivity activity = TestApp.<MTCGActivity>build(TestApp.launchIntent()).setup().get();
		// Back is consumed on key down. The up event is built with FLAG_TRACKING because
		// Activity's own back handling on key up runs only for a tracked, uncancelled event, and
		// that handling is what finishes the activity.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, down));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0,
				KeyEvent.FLAG_TRACKING));

		// Both keys reach the engine as their key code, and KEYCODE_BACK is 4.
		assertTrue(engine().containsAll(Arrays.asList("onKeyDown 4", "onKeyUp 4")));
		assertTrue("the Activity's back handling finishes it", activity.isFinishing());
	}

	@Test
	public void activityResultReachesEngineAndAccountSdk() throws Exception {
		MTCGActivity activity = TestApp.<MTCGActivity>build(TestApp.launchIntent()).setup().get();
		Intent data = new Intent("result");
		// -1 is Activity.RESULT_OK. The same request code, result code and intent must reach both
		// the engine log and the account SDK log.
		activity.onActivityResult(7, -1, data);

		assertTrue(engine().contains("onActivityResult 7 -1 " + data));
		assertTrue(TestApp.logged("NPAForGideros").contains("onActivityResult 7 -1 " + data));
	}
}
