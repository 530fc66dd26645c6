package com.quanolor.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does: GApplication, then the activity that the
 * manifest's launcher filter names, through create, start, resume and window focus, and ends.
 * Run it with the README's start command; -Dstart.url gives the start intent a URL as its data.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = TestApp.launchIntent();
		String url = System.getProperty("start.url");
		if (url != null)
			intent.setData(Uri.parse(url));
		try {
			TestApp.build(intent).create().start().resume().visible().windowFocusChanged(true);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			TestApp.stopWatchDog();
		}
	}
}
