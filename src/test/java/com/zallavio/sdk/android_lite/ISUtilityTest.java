/*
 * Robolectric tests for ISUtility. The profile setters write into the default shared preferences.
 * The page openers start a browsable VIEW intent whose query carries the locale, the client id and
 * the page type. setUp clears the singleton so that each test binds a fresh activity. openedUri
 * takes the next started intent from the activity's shadow and checks it before returning its
 * data. md5 is shared with ISAFTest to compute expected hashes.
 */
package com.zallavio.sdk.android_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class ISUtilityTest {
	private Activity activity;
	private ISUtility util;

	@Before
	public void setUp() {
		// ISUtility keeps its first activity in static fields, which outlive a test.
		ReflectionHelpers.setStaticField(ISUtility.class, "instance", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		util = ISUtility.getIntance(activity);
	}

	/**
	 * BigInteger drops leading zeros, so %032x pads back to 32 digits; signum 1 keeps a hash whose
	 * top bit is set positive.
	 */
	static String md5(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, hash));
	}

	private Uri openedUri() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		return intent.getData();
	}

	@Test
	public void profileIsStoredInDefaultPreferences() {
		util.saveGameVersion("1.2");
		util.saveGameBuild("34");
		util.saveClientId("c1");
		util.saveISGameUid("u1");
		util.saveLoginPlatform("google");
		util.saveLoginUid("l1");
		util.saveNickname("Hero");
		util.saveAreaID("a1");
		util.saveAreaName("Asia");
		util.saveServerID("s1");
		util.saveServerName("Dawn");
		util.setLocale("zh_TW");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// A TreeMap sorts the keys, so the expected text does not depend on the preferences' map
		// order; locale is stored beside the profile keys.
		assertEquals("{area_id=a1, area_name=Asia, client_id=c1, game_build=34, game_version=1.2, "
				+ "is_game_uid=u1, locale=zh_TW, login_platform=google, login_uid=l1, nickname=Hero, "
				+ "server_id=s1, server_name=Dawn}",
				new java.util.TreeMap<String, Object>(sp.getAll()).toString());
	}

	@Test
	public void activityPageOpensDefaultRedirectWithSavedLocale() {
		util.saveClientId("c1");
		util.setLocale("zh_TW");
		// An empty url falls back to the SdkRedirect address, and the locale comes from setLocale.
		util.openActivityPage("");
		assertEquals("https://www.gamesdk.example/api-SdkRedirect.html"
				+ "?locale=zh_TW&client_id=c1&type=activity&global=1", openedUri().toString());
	}

	@Test
	public void newsPageOpensGivenUrlWithDeviceLocale() {
		// Without setLocale the device default en_US is used, and a client id that was never saved
		// gives an empty client_id=.
		util.openNewsPage("https://news.example/n");
		assertEquals("https://news.example/n?locale=en_US&client_id=&type=news&global=1",
				openedUri().toString());
	}

	@Test
	public void reportPageSignsItsQuery() throws Exception {
		util.saveClientId("c1");
		util.saveISGameUid("u1");
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("game_uid", "g1").commit();
		util.saveNickname("Tom & Jerry #1");
		// Seconds taken on both sides of the call, so the ts in the query can be checked without
		// fixing the clock.
		long before = System.currentTimeMillis() / 1000;
		util.openReportPage(null, "lag in battle");
		long after = System.currentTimeMillis() / 1000;
		Uri uri = openedUri();
		assertEquals("/mobile-servicereport.html", uri.getPath());
		String ts = uri.getQueryParameter("ts");
		assertTrue(Long.parseLong(ts) >= before && Long.parseLong(ts) <= after);
		// The hash is md5 over client id, IS game uid, game uid and ts joined with nothing between
		// them: c1, u1 and g1 followed by the ts.
		assertEquals(md5("c1u1g1" + ts), uri.getQueryParameter("hash"));
		assertEquals("lag in battle", uri.getQueryParameter("note"));
		// getQueryParameter decodes, so this shows the & and # in the nickname were encoded and
		// did not split the query.
		assertEquals("Tom & Jerry #1", uri.getQueryParameter("nickname"));
		assertEquals("g1", uri.getQueryParameter("game_uid"));
		assertEquals("en_US", uri.getQueryParameter("locale"));
	}

	@Test
	public void enableDebugLetsMessagesReachLogcat() {
		util.openNewsPage("");
		// Before EnableDebug, nothing reaches the log under the ISUtility tag.
		assertTrue(ShadowLog.getLogsForTag("ISUtility").isEmpty());
		util.EnableDebug();
		util.openNewsPage("");
		assertTrue(ShadowLog.getLogsForTag("ISUtility").get(0).msg.startsWith(
				"Intent URL: https://www.gamesdk.example/api-SdkRedirect.html?"));
	}

	@Test
	public void initLogsThatUnityActivityIsSet() {
		UnityPlayer.currentActivity = activity;
		util.EnableDebug();
		util.Init();
		// Index 1, so one ISUtility log line comes before this message.
		assertEquals("UnityPlayer.currentActivity is ok",
				ShadowLog.getLogsForTag("ISUtility").get(1).msg);
	}
}
