/*
 * Robolectric tests for ISAF's AppsFlyer wiring: setup, event tracking, conversion data and hashed
 * emails. setUp clears ISAF's static instance so that each test gets an object bound to its own
 * fresh activity. The tests read results back from the AppsFlyerProperties singleton, from the
 * request cache files AppsFlyer writes under the app's files directory, from the log shadow and
 * from the default shared preferences.
 */
package com.zallavio.sdk.android_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ISAFTest {
	private Activity activity;
	private ISAF af;

	@Before
	public void setUp() {
		// Clearing the static field lets getInstance build a new object for this test's activity.
		ReflectionHelpers.setStaticField(ISAF.class, "instance", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		af = ISAF.getInstance(activity);
	}

	@Test
	public void initialAFSetsUserIdCurrencyAndDevKey() {
		// These two values are the parts of the expected app user id: 123 and 9 give 123_9.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("is_game_uid", "123").putString("game_uid", "9").commit();
		// AppsFlyer's properties outlive a test.
		AppsFlyerProperties props = AppsFlyerProperties.getInstance();
		props.remove(AppsFlyerProperties.CURRENCY_CODE);
		props.remove(AppsFlyerProperties.AF_KEY);
		af.initialAF();
		assertEquals("123_9", props.getString(AppsFlyerProperties.APP_USER_ID));
		assertEquals("USD", props.getString(AppsFlyerProperties.CURRENCY_CODE));
		assertEquals("YOUR_APPSFLYER_DEV_KEY", props.getString(AppsFlyerProperties.AF_KEY));
	}

	@Test
	public void trackEventSendsTheJsonFieldsAndLogsBadJson() throws Exception {
		af.initialAF();
		af.trackEvent("purchase", "{\"price\":5,\"item\":\"sword\"}");
		// With no network, AppsFlyer keeps the unsent request in its cache.
		File cache = new File(activity.getFilesDir(), "AFRequestCache");
		// Polls every 100 ms for up to about 10 s and stops once the cache directory exists and
		// holds a file; list() is null while the directory is missing.
		for (int i = 0; i < 100 && (cache.list() == null || cache.list().length == 0); i++) {
			Thread.sleep(100);
		}
		String request = "";
		for (File file : cache.listFiles()) {
			request += new String(Files.readAllBytes(file.toPath()), "UTF-8");
		}
		assertTrue(request.contains("\"eventName\":\"purchase\""));
		// The event values travel as a JSON string nested in the request, so their quotes are
		// escaped; the keys appear as item then price, not in the order they were sent.
		assertTrue(request.contains("\"eventValue\":\"{\\\"item\\\":\\\"sword\\\",\\\"price\\\":5}\""));

		af.trackEvent("purchase", "price=5");
		// Text that is not a JSON object is not thrown to the caller; instead, the first ISAF log
		// entry carries this message.
		assertEquals("eventValues format invalidate!!", ShadowLog.getLogsForTag("ISAF").get(0).msg);
	}

	@Test
	public void conversionDataComesFromTheRegisteredListener() throws Throwable {
		// Before any conversion is stored, the result is an empty JSON object.
		assertEquals("{}", af.getConversionData());
		af.initialAF();
		// AppsFlyer 4.8.13 keeps the registered listener in the static field "\u02cf\u0971".
		AppsFlyerConversionListener listener = (AppsFlyerConversionListener) MethodHandles
				.privateLookupIn(AppsFlyerLib.class, MethodHandles.lookup())
				.findStaticGetter(AppsFlyerLib.class, "\u02cf\u0971", AppsFlyerConversionListener.class)
				.invoke();
		// Calls the listener that AppsFlyer holds directly, as the SDK does when install
		// attribution arrives, so no network is needed.
		listener.onInstallConversionDataLoaded(Collections.singletonMap("media_source", "ads"));
		assertEquals("{\"media_source\":\"ads\"}", af.getConversionData());
	}

	@Test
	public void userEmailsAreHandedOnHashed() throws Exception {
		af.setUserEmails("player@example.com");
		AppsFlyerProperties props = AppsFlyerProperties.getInstance();
		// The crypt type is read with -1 as the default, so a type that was never set fails the
		// check instead of matching.
		assertEquals(AppsFlyerProperties.EmailsCryptType.MD5.getValue(),
				props.getInt(AppsFlyerProperties.EMAIL_CRYPT_TYPE, -1));
		// contains rather than equals, because only the lowercase 32-digit hash has to appear in
		// the stored text.
		assertTrue(props.getString(AppsFlyerProperties.USER_EMAILS)
				.contains(ISUtilityTest.md5("player@example.com")));
	}
}
