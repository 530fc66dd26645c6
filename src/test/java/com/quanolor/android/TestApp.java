package com.quanolor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the launcher share: the launcher intent, the start, and the log. */
public final class TestApp {
	private TestApp() {
	}

	/** The launcher intent of the app, as the home screen would send it. */
	public static Intent launchIntent() {
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Builds the activity that the intent names, as Android resolves it from the manifest. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> build(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** The messages logged under the tag, oldest first. */
	public static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** The first action of each registered receiver's filter, the manifest's among them. */
	public static List<String> receiverActions() {
		List<String> actions = new ArrayList<String>();
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			actions.add(wrapper.getIntentFilter().getAction(0));
		return actions;
	}

	/**
	 * Stops GApplication's ANR watchdog. Under Robolectric the main looper runs only when a test
	 * idles it, so a running watchdog reports ANRs, and ACRA then loops on crash reports.
	 */
	public static void stopWatchDog() {
		((GApplication) RuntimeEnvironment.getApplication()).anrWatchDog.interrupt();
	}
}
