/*
 * Checks NPCommonPrefCtl against Robolectric's real SharedPreferences: getInstance keeps the
 * instance of its first call, whose client id names the file NPACommon.<id>, every setter reads
 * back through its getter under a known key, and removeAll empties the file. An instance built
 * with a null client id uses the file NPACommon and returns defaults.
 */
package kr.co.callalin.npaccount.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.quanolor.android.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The account preferences, through the real SharedPreferences. */
@RunWith(RobolectricTestRunner.class)
public class NPCommonPrefCtlTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestApp.stopWatchDog();
	}

	/** The sixteen plain string values, in the order of their setters below. */
	private static List<String> strings(NPCommonPrefCtl pref) {
		// The order must match the setters' values 1 to 16 in the first test.
		return Arrays.asList(pref.getServiceID(), pref.getCustomerService(), pref.getCountry(), pref.getLanguage(),
				pref.getLocale(), pref.getClientID(), pref.getSaveTerms(), pref.getUUID(), pref.getServiceTitle(),
				pref.getLoginUIType(), pref.getNxkATL(), pref.getServiceClientId(), pref.getUseMemberships(),
				pref.getEndingBanner(), pref.getAdditionalTermsAgree(), pref.getUserCountry());
	}

	@Test
	public void firstClientIdFixesTheStoreAndEveryValueReadsBack() {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		NPCommonPrefCtl pref = NPCommonPrefCtl.getInstance(context, "abc");
		// A later client id is ignored: the first instance, with its file, stays.
		assertSame(pref, NPCommonPrefCtl.getInstance(context, "other"));
		assertSame(pref, NPCommonPrefCtl.getInstance());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		// The Android id is expected to keep the value from before the change, so it is not read
		// anew on each call.
		assertEquals("device-1", pref.getAndroidID());

		pref.setServiceID("1");
		pref.setCustomerService("2");
		pref.setCountry("3");
		pref.setLanguage("4");
		pref.setLocale("5");
		pref.setClientID("6");
		pref.setSaveTerms("7");
		pref.setUUID("8");
		pref.setServiceTitle("9");
		pref.setLoginUIType("10");
		pref.setNxkATL("11");
		pref.setServiceClientId("12");
		pref.setUseMemberships("13");
		pref.setEndingBanner("14");
		pref.setAdditionalTermsAgree("15");
		pref.setUserCountry("16");
		pref.setNotShowDateForBanner(7, "20261217");
		pref.setBasePlate("ko_KR", "plate");
		pref.setPushAgree(2);
		pref.setIsTermsOfAgree(true);
		pref.setPhoneNumberSaveTime(99L);

		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"), strings(pref));
		assertEquals("20261217", pref.getNotShowDateForBanner(7));
		// An id or locale with no stored value reads as an empty string.
		assertEquals("", pref.getNotShowDateForBanner(8));
		assertEquals("plate", pref.getBasePlate("ko_KR"));
		assertEquals("", pref.getBasePlate("en_US"));
		assertEquals(2, pref.getPushAgree());
		assertTrue(pref.getIsTermsOfAgree());
		assertEquals(99L, pref.getPhoneNumberSaveTime());

		Map<String, Object> stored = new HashMap<String, Object>(
				context.getSharedPreferences("NPACommon.abc", Context.MODE_PRIVATE).getAll());
		assertEquals("20261217", stored.get("banner_7"));
		assertEquals("plate", stored.get("basePlate_ko_KR"));
		assertEquals("6", stored.get("client_id"));
		// 21 entries are the 16 strings, banner_7, basePlate_ko_KR and the push, terms and
		// phone-time values, so nothing else, the Android id included, is written to this file.
		assertEquals(21, stored.size());

		pref.removeAll();
		assertTrue(context.getSharedPreferences("NPACommon.abc", Context.MODE_PRIVATE).getAll().isEmpty());
		// After removeAll the getters fall back to their empty defaults.
		assertEquals("", pref.getServiceID());
	}

	@Test
	public void nullClientIdUsesPlainFileAndUnsetValuesGiveDefaults() {
		// The public constructor builds an instance apart from the singleton.
		NPCommonPrefCtl pref = new NPCommonPrefCtl(context, null);
		// Unset values default to an empty string, 0, false and 0L.
		assertEquals(Collections.nCopies(16, ""), strings(pref));
		assertEquals(0, pref.getPushAgree());
		assertFalse(pref.getIsTermsOfAgree());
		assertEquals(0L, pref.getPhoneNumberSaveTime());

		pref.setCountry("KR");
		SharedPreferences file = context.getSharedPreferences("NPACommon", Context.MODE_PRIVATE);
		assertEquals("KR", file.getString("country", null));
	}
}
