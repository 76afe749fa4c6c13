/*
 * Stores game and player data and opens SDK web pages. Each save method commits one string to the
 * default SharedPreferences, under keys that ISAF also reads for the AppsFlyer customer ID.
 * saveGameUid also starts push registration when no valid cached ID exists. The open*Page methods
 * add query parameters to a URL and open it with a browsable VIEW intent: locale and client for
 * activity and news, and the full saved profile with a timestamp and MD5 hash for reports. All of
 * this uses the static curActivity, which the first getIntance call sets and ISGCMRegistration
 * also reads.
 */
package com.zallavio.sdk.android_lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ISUtility {
	private final static String TAG = ISUtility.class.getSimpleName();
	private final static String SDKVERSION = "1.0.5";

	private static ISUtility instance = null;
	/**
	 * Controls the Log helper and stays false until EnableDebug is called, so debug messages are
	 * silent by default.
	 */
	boolean mEnableDebug = false;

	public static Activity curActivity;

	private ISUtility(Activity activity) {
		curActivity = activity;
	}

	/**
	 * Only the first call constructs the instance; later activities are ignored, so curActivity
	 * keeps the first one.
	 */
	public static ISUtility getIntance(Activity activity) {
		if (instance == null) {
			instance = new ISUtility(activity);
		}
		return instance;
	}

	void Log(String msg) {
		if(mEnableDebug){
			Log.d(TAG, msg);
		}
	}
	
	
	public void EnableDebug(){
		mEnableDebug = true;
	}

	/**
	 * Logs through the debug-gated helper whether Unity's current activity exists, and returns
	 * early when it does not.
	 */
	void Init() {
		Log("Init");
		if (UnityPlayer.currentActivity == null) {
			Log("UnityPlayer.currentActivity is null");
			return;
		} else {
			Log("UnityPlayer.currentActivity is ok");
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});
	}

	// --------------- Activities -----------------
	public void openActivityPage(String url) {
		// build url
		if (url == null || url.length() == 0) {
			// A null or empty url falls back to a fixed redirect page; e.g. locale en_US and
			// client abc append "?locale=en_US&client_id=abc&type=activity&global=1".
			url = new String("https://www.gamesdk.example/api-SdkRedirect.html");
		}
		// append params
		url += "?" + buildLocalParam() + "&" + buildParams("activity");

		// route
		showPage(url);
	}

	// --------------- News -----------------
	public void openNewsPage(String url) {
		// build url
		if (url == null || url.length() == 0) {
			// Same construction as the activity page, except type=news.
			url = new String("https://www.gamesdk.example/api-SdkRedirect.html");
		}
		// append param
		url += "?" + buildLocalParam() + "&" + buildParams("news");

		// route
		showPage(url);
	}

	/**
	 * A saved locale takes precedence; otherwise the configuration locale's toString, such as
	 * en_US, is used. The value is URI-encoded either way.
	 */
	private String buildLocalParam() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		Locale current = curActivity.getResources().getConfiguration().locale;

		StringBuffer param = new StringBuffer("locale=");
		param.append(Uri.encode(sp.getString("locale", current.toString())));

		return param.toString();
	}

	/**
	 * client_id is URI-encoded, but type is appended raw; callers here pass only activity or news.
	 */
	private String buildParams(String type) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);

		StringBuffer param = new StringBuffer("client_id=");
		param.append(Uri.encode(sp.getString("client_id", "")));
		param.append("&type=").append(type);
		param.append("&global=1");

		return param.toString();
	}

	// --------------- Report -----------------
	public void openReportPage(String url, String options) {
		// build url
		if (url == null || url.length() == 0) {
			// Report pages take the full parameter set from buildReportParams instead of the
			// locale/client pair.
			url = new String("https://www.gamesdk.example/mobile-servicereport.html");
		}
		// append param
		url += "?" + buildReportParams(options);

		// route
		showPage(url);
	}

	/**
	 * ACTION_VIEW with CATEGORY_BROWSABLE hands the URL to a browser-capable activity;
	 * startActivity throws ActivityNotFoundException if none matches.
	 */
	private void showPage(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		Uri uri = Uri.parse(url);
		Log("Intent URL: " + uri.toString());
		intent.setData(uri);
		curActivity.startActivity(intent);
	}

	private String buildReportParams(String options) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		String client_id = sp.getString("client_id", "");
		String uid = sp.getString("is_game_uid", "");
		String game_uid = sp.getString("game_uid", "");
		// Whole seconds since the epoch, e.g. 12345678 ms becomes "12345"; this one string feeds
		// both the hash and the ts parameter, so they always match.
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		// The hash input is the raw, unencoded values joined with no separator, e.g. "abc", "42",
		// "7" and "12345" hash "abc42712345".
		String hash = md5(client_id + uid + game_uid + ts);
		Locale current = curActivity.getResources().getConfiguration().locale;

		// Parameters are appended in a fixed order; stored values and options are URI-encoded,
		// while sdk_version, system_version, ts and hash are appended raw.
		StringBuffer param = new StringBuffer("sdk=1");
		param.append("&sdk_version=").append(SDKVERSION);
		param.append("&game_version=")
				.append(Uri.encode(sp.getString("game_version", "")));
		param.append("&game_build=").append(Uri.encode(sp.getString("game_build", "")));
		param.append("&client_id=").append(Uri.encode(client_id));
		param.append("&uid=").append(Uri.encode(uid));
		param.append("&login_platform=").append(
				Uri.encode(sp.getString("login_platform", "")));
		param.append("&login_uid=").append(Uri.encode(sp.getString("login_uid", "")));
		param.append("&game_uid=").append(Uri.encode(game_uid));
		param.append("&nickname=").append(Uri.encode(sp.getString("nickname", "")));
		param.append("&area_id=").append(Uri.encode(sp.getString("area_id", "")));
		param.append("&area_name=").append(Uri.encode(sp.getString("area_name", "")));
		param.append("&server_id=").append(Uri.encode(sp.getString("server_id", "")));
		param.append("&server_name=").append(Uri.encode(sp.getString("server_name", "")));
		param.append("&locale=").append(Uri.encode(sp.getString("locale", current.toString())));
		param.append("&device=").append(Uri.encode(getDevice()));
		param.append("&platform=Android");
		param.append("&system_version=").append(Build.VERSION.RELEASE);
		param.append("&ts=").append(ts);
		param.append("&hash=").append(hash);
		param.append("&note=").append(Uri.encode(options));

		return param.toString();
	}

	private String getDevice() {
		// Gives "Android,<MODEL>,<PRODUCT>,<RELEASE>,<SDK_INT>", encoded whole in the report query.
		StringBuffer device = new StringBuffer("Android,");
		device.append(Build.MODEL);
		device.append(",").append(Build.PRODUCT);
		device.append(",").append(Build.VERSION.RELEASE);
		device.append(",").append(Build.VERSION.SDK_INT);
		return device.toString();
	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long; both checked
	 * exceptions are wrapped unchecked, since every Java platform must provide MD5 and UTF-8.
	 */
	private String md5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"); values below
			// 0x10 get a leading zero, so 0x0a becomes "0a" and not "a".
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Every save method uses commit, which writes synchronously, so the value is stored by the
	 * time the method returns.
	 */
	public void saveGameVersion(String version) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("game_version", version);
		editor.commit();
	}

	public void saveGameBuild(String build) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("game_build", build);
		editor.commit();
	}

	public void saveClientId(String clientId) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("client_id", clientId);
		editor.commit();
	}

	/**
	 * Together with game_uid, this value forms the AppsFlyer customer ID and part of the report
	 * hash input.
	 */
	public void saveISGameUid(String uid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("is_game_uid", uid);
		editor.commit();
	}

	public void saveLoginPlatform(String platform) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("login_platform", platform);
		editor.commit();
	}

	public void saveLoginUid(String uid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("login_uid", uid);
		editor.commit();
	}

	public void saveGameUid(String uid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("game_uid", uid);
		editor.commit();
		// push notification
        String senderId = "YOUR_GCM_SENDER_ID";
		// Registration runs only when no ID is cached for the current versionCode; Registar also
		// repeats its own cache check.
		ISGCMRegistration register = new ISGCMRegistration(curActivity);
		String mRegId = register.getRegistrationId(curActivity);
		if ("".equals(mRegId)) {
			register.Registar(senderId);
		}

	}

	public void saveNickname(String nickname) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("nickname", nickname);
		editor.commit();
	}

	public void saveAreaID(String aid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("area_id", aid);
		editor.commit();
	}

	public void saveAreaName(String aname) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("area_name", aname);
		editor.commit();
	}

	public void saveServerID(String sid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("server_id", sid);
		editor.commit();
	}

	public void saveServerName(String name) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("server_name", name);
		editor.commit();
	}

	/**
	 * A stored locale overrides the device locale in both page and report URLs.
	 */
	public void setLocale(String locale) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("locale", locale);
		editor.commit();
	}

}
