/*
 * Launches MTCGActivity through TestApp, calls the Facebook, Tune and AppsFlyer plugins' static
 * methods, and compares the lines each SDK stub logged under its tag, in order, with the calls the
 * plugin should make.
 */
package com.quanolor.android.plugins.analyticsLog;

import com.quanolor.android.MTCGActivity;
import com.quanolor.android.TestApp;
import com.quanolor.android.plugins.analyticsLog.appsflyer.AppsFlyer;
import com.quanolor.android.plugins.analyticsLog.facebookAnalytics.FacebookAnalytics;
import com.quanolor.android.plugins.analyticsLog.tune.Tune;
import com.quanolor.android.plugins.analyticsLog.tune.TuneResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The analytics plugins as the engine uses them, after MTCGActivity started it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPluginsTest {

	@Before
	public void setUp() {
		TestApp.stopWatchDog();
	}

	private static MTCGActivity start() throws Exception {
		return TestApp.<MTCGActivity>build(TestApp.launchIntent()).setup().get();
	}

	@Test
	public void facebookLogsPurchasesEventsAndSessions() throws Exception {
		String app = start().getPackageName();
		FacebookAnalytics.setUserID(null);
		FacebookAnalytics.trackPurchase("gem", "USD", 1.99, "o1");
		FacebookAnalytics.setUserID("u1");
		// With a user id set, purchases and events carry a Bundle holding userId; without one, as
		// just above, they carry none.
		FacebookAnalytics.trackPurchase("gem", "KRW", 1200, "o2");
		FacebookAnalytics.trackEvent("level_up");
		FacebookAnalytics.startSession();
		FacebookAnalytics.endSession();

		// A single newLogger line means one logger serves the whole test; session start and end
		// map to activateApp and deactivateApp with the package name.
		assertEquals(Arrays.asList("newLogger " + app, "logPurchase 1.99 USD", "logPurchase 1200.0 KRW Bundle[{userId=u1}]",
				"logEvent level_up Bundle[{userId=u1}]", "activateApp " + app, "deactivateApp " + app),
				TestApp.logged("AppEventsLogger"));
	}

	@Test
	public void facebookRules() throws Exception {
		String app = start().getPackageName();
		// A user id of only spaces counts as none, so the event is expected with no Bundle.
		FacebookAnalytics.setUserID("  ");
		FacebookAnalytics.trackEvent("blank user");
		try {
			FacebookAnalytics.trackPurchase("gem", "US$", 1, "o1");
			fail("a currency that is not ISO 4217 throws");
		} catch (IllegalArgumentException expected) {
		}

		// With the private static logger cleared by reflection, the same bad currency no longer
		// throws and nothing is logged, so the missing logger is checked before the currency.
		Field logger = FacebookAnalytics.class.getDeclaredField("logger");
		logger.setAccessible(true);
		logger.set(null, null);
		FacebookAnalytics.trackPurchase("gem", "US$", 1, "o1");
		FacebookAnalytics.trackEvent("no logger");

		assertEquals(Arrays.asList("newLogger " + app, "logEvent blank user"),
				TestApp.logged("AppEventsLogger"));
	}

	@Test
	public void tuneMeasuresThroughTrackerWithResponseListener() throws Exception {
		start();
		Tune.connect("adv", "conv");
		Tune.trackPurchase("gem", "USD", 1.99, "o1");
		Tune.trackEvent("level_up");
		Tune.startSession();
		Tune.setUserID("u1");
		Tune.setPackageName("com.example.game");

		// startSession is expected to register the activity as referral source before
		// measureSession; a purchase becomes a MATEvent, while a plain event is measured by its
		// name alone.
		assertEquals(Arrays.asList("init advertiser adv key conv", "setMATResponse " + TuneResponse.class.getName(),
				"measureEvent purchase contentId=gem currency=USD revenue=1.99", "measureEvent level_up",
				"setReferralSources " + MTCGActivity.class.getName(), "measureSession", "setUserId u1",
				"setPackageName com.example.game"), TestApp.logged("MobileAppTracker"));
	}

	@Test
	public void appsFlyerSendsTrackingForTheActivity() throws Exception {
		AppsFlyer.onCreate(start());
		AppsFlyer.connect("af-key");

		// The key given to connect is the one sendTracking uses, together with the activity handed
		// to onCreate.
		assertEquals(Arrays.asList("setAppsFlyerKey af-key", "sendTracking key af-key for " + MTCGActivity.class.getName()),
				TestApp.logged("AppsFlyerLib"));
	}
}
