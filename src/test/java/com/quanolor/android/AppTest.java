/*
 * Checks under Robolectric that starting the application sets the crash-report form URI and starts
 * the ANR watchdog thread. It also checks that initNative hands this same application instance to
 * the native crash-report code, logged as a save and then an initialize.
 */
package com.quanolor.android;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app process start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@After
	public void tearDown() {
		TestApp.stopWatchDog();
	}

	@Test
	public void appStartSetsUpCrashReportsAndWatchdogAndKeepsInstance() {
		GApplication app = (GApplication) RuntimeEnvironment.getApplication();
		assertEquals("http://www.quanolor.com/reports.php", ACRA.getConfig().formUri());
		assertTrue(app.anrWatchDog.isAlive());

		GApplication.initNative();
		// The expected list fixes the order, saving first and then initializing, each with this
		// app's toString.
		assertEquals(Arrays.asList("saving " + app, "initializing with " + app), TestApp.logged("AcraNativeTest"));
	}
}
