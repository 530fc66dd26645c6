/*
 * Feeds push messages to GcmIntentService, as a GCM RECEIVE broadcast or through onLocalPush, and
 * checks the route the top task picks. With the game's launch activity on top the message goes to
 * the account SDK as JSON; otherwise a notification is posted whose tap opens MTCGActivity with
 * that JSON as its pushBundle extra.
 */
package com.quanolor.android.plugins.npa;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quanolor.android.MTCGActivity;
import com.quanolor.android.TestApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, from GCM and local, to the account SDK or a notification. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestApp.stopWatchDog();
	}

	/** Puts the activity of that class on top of the running task. */
	private void onTop(String className) {
		// The route depends on this top activity, so every test sets it before any message
		// arrives.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), className);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Broadcasts a GCM message as Google's service does, then runs the service it started. */
	private void receive(Intent message) {
		// Broadcasting with the app's package as category reaches its GCM receiver; idling the
		// main looper lets that receiver run before the started service is looked up.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work synchronously on the test thread, so results can be
		// checked right after.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Taps the notification: it opens MTCGActivity, whose "pushBundle" is returned. */
	private JSONObject tap(Notification notification) throws Exception {
		// Sending the PendingIntent records the activity start, which getNextStartedActivity then
		// returns.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MTCGActivity.class.getName(), opened.getComponent().getClassName());
		return new JSONObject(opened.getStringExtra("pushBundle"));
	}

	/** The JSON that the account SDK got. */
	private static JSONObject sentToSdk() throws Exception {
		List<String> log = TestApp.logged("NPAForGideros");
		assertEquals(1, log.size());
		// Exactly one SDK message is expected; stripping the stub's log prefix leaves the JSON
		// text.
		return new JSONObject(log.get(0).substring("sendMessageToGideros ".length()));
	}

	@Test
	public void gcmMessageInFrontGoesToAccountSdkAsJson() throws Exception {
		onTop(TestApp.launchIntent().getComponent().getClassName());
		receive(new Intent().putExtra("message", "hello").putExtra("msgType", "gift").putExtra("meta", "{\"gift\":3}")
				.putExtra("notificationID", 4).putExtra("repeat", true));

		JSONObject json = sentToSdk();
		assertEquals("hello", json.getString("message"));
		assertEquals("gift", json.getString("msgType"));
		// An absent extra comes out as an empty string and isLocalPush as false, while meta, sent
		// as JSON text, arrives as a nested object.
		assertEquals("", json.getString("senderNPSN"));
		assertEquals(4, json.getInt("notificationID"));
		assertTrue(json.getBoolean("repeat"));
		assertFalse(json.getBoolean("isLocalPush"));
		assertEquals(3, json.getJSONObject("meta").getInt("gift"));
		assertTrue(notifications().isEmpty());
		// The wake lock taken for the broadcast must be released once the message is handled.
		assertFalse("the receiver's wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void gcmMessageInBackgroundBecomesNotificationThatOpensGame() throws Exception {
		onTop("com.example.OtherApp");
		// A meta that is not JSON, such as abc, is kept as a plain string in pushBundle.
		receive(new Intent().putExtra("message", "come back").putExtra("meta", "abc"));

		assertTrue(TestApp.logged("NPAForGideros").isEmpty());
		Notification notification = notifications().get(0);
		assertEquals("come back", shadowOf(notification).getContentText());
		assertEquals(app.getString(com.callalin.npaccount.R.string.app_name), shadowOf(notification).getContentTitle());
		JSONObject json = tap(notification);
		assertEquals("come back", json.getString("message"));
		assertEquals("abc", json.getString("meta"));
	}

	@Test
	public void googleMessageIsOnlyLoggedAndNeedsBothCmdAndGoogleSender() throws Exception {
		onTop("com.example.OtherApp");
		// Only a message with both a CMD extra and from google.com/iid counts as from Google; each
		// check below drops one or both and gets false.
		receive(new Intent().putExtra("CMD", "RST_FULL").putExtra("from", "google.com/iid"));
		assertTrue(notifications().isEmpty());
		assertTrue(TestApp.logged(GcmIntentService.TAG).contains("Messsage from google"));

		assertFalse(GcmIntentService.isFromGoogle(new Intent().putExtra("from", "google.com/iid")));
		assertFalse(GcmIntentService.isFromGoogle(new Intent().putExtra("CMD", "x").putExtra("from", "1234")));
		assertFalse(GcmIntentService.isFromGoogle(new Intent()));

		// The GCM stub reports this message_type instead of gcm, so the service posts nothing for
		// it.
		receive(new Intent().putExtra("message", "deleted").putExtra("message_type", "deleted_messages"));
		assertTrue("only plain messages are handled", notifications().isEmpty());
	}

	@Test
	public void localPushRoutesTheSameWayWithCountingIdsAndOwnBundles() throws Exception {
		onTop("com.example.OtherApp");
		Bundle first = new Bundle();
		first.putString("message", "one");
		Bundle second = new Bundle();
		second.putString("message", "two");
		second.putBoolean("isLocalPush", true);
		GcmIntentService.onLocalPush(app, first);
		GcmIntentService.onLocalPush(app, second);

		StatusBarNotification[] posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getActiveNotifications();
		assertEquals(2, posted.length);
		// Sorting by id keeps the check independent of the order of active notifications; ids are
		// expected to count up by one per push, the first push lowest.
		Arrays.sort(posted, (a, b) -> a.getId() - b.getId());
		assertEquals(posted[0].getId() + 1, posted[1].getId());
		JSONObject one = tap(posted[0].getNotification());
		JSONObject two = tap(posted[1].getNotification());
		assertEquals("one", one.getString("message"));
		// A bundle without notificationID or meta gets 0 and an empty JSON object.
		assertEquals(0, one.getInt("notificationID"));
		assertEquals("{}", one.getJSONObject("meta").toString());
		assertEquals("two", two.getString("message"));
		assertTrue(two.getBoolean("isLocalPush"));

		onTop(TestApp.launchIntent().getComponent().getClassName());
		// With the game on top the same bundle goes to the SDK instead, and no third notification
		// appears.
		GcmIntentService.onLocalPush(app, first);
		assertEquals("one", sentToSdk().getString("message"));
		assertEquals(2, notifications().size());
	}
}
