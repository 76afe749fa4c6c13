/*
 * Connects the app to the AppsFlyer SDK through a single host activity. initialAF sets the
 * customer ID from two values held in the default preferences. It then applies a currency code and
 * a device-tracking flag read from manifest meta-data, starts tracking with the manifest dev key
 * and registers a conversion listener. trackEvent rebuilds the same customer ID before passing the
 * event to AFUtils. getConversionData reads a JSON string back from the default preferences.
 * ISUtility.saveISGameUid and saveGameUid write the ID parts, so they should run first for the ID
 * to be complete.
 */
package com.zallavio.sdk.android_lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;

public class ISAF {
	private final static String TAG = ISAF.class.getSimpleName();
	/**
	 * Static and set only in the constructor, so the first activity passed to getInstance stays in
	 * use; activities passed on later calls are ignored.
	 */
	private static ISAF instance = null;
	private static Activity curActivity;


	private ISAF(Activity activity) {
		curActivity = activity;
	}

	
	public static ISAF getInstance(Activity activity) {
		if (instance == null) {
			instance = new ISAF(activity);
		}
		return instance;
	}


	public void initialAF() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		String uid = sp.getString("is_game_uid", "");
		String game_uid = sp.getString("game_uid", "");
		// The customer ID is "<is_game_uid>_<game_uid>", e.g. "42" and "7" give "42_7".
		AppsFlyerLib.getInstance().setCustomerUserId(uid + "_" + game_uid);
		// If the package lookup fails, getMetaData returns the literal "empty" and that string is
		// set as the currency code.
		String code = getMetaData("CurrencyCode");
		AppsFlyerLib.getInstance().setCurrencyCode(code);
		if (getMetaDataBool("AFDeviceTrackingDisabled")) {
			AppsFlyerLib.getInstance().setDeviceTrackingDisabled(true);
		}
		// 初始化
		String devKey = getMetaData("AppsFlyerDevKey");
		// The customer ID, currency and tracking flag are all set before startTracking is called.
		AppsFlyerLib.getInstance().startTracking(curActivity.getApplication(),
				devKey);
		AppsFlyerLib.getInstance().registerConversionListener(curActivity,
				new AFConversionListener(curActivity));
	}

	/**
	 * Get value from manifest
	 */
	private String getMetaData(String name) {
		// Returned unchanged when getApplicationInfo throws NameNotFoundException, so callers get
		// this literal instead of a manifest value.
		String metaData = "empty";
		try {
			ApplicationInfo appInfo = curActivity.getPackageManager()
					.getApplicationInfo(curActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			metaData = appInfo.metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return metaData;
	}

	private Boolean getMetaDataBool(String name) {
		// Stays false when the package lookup fails, and Bundle.getBoolean also yields false for
		// an absent key, so tracking is disabled only by an explicit true.
		Boolean metaData = false;
		try {
			ApplicationInfo appInfo = curActivity.getPackageManager()
					.getApplicationInfo(curActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			metaData = appInfo.metaData.getBoolean(name);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return metaData;
	}

	public void trackEvent(String eventName, String eventValues) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		String uid = sp.getString("is_game_uid", "");
		String game_uid = sp.getString("game_uid", "");
		// The ID is rebuilt on every event, so IDs saved after initialAF are picked up here.
		AppsFlyerLib.getInstance().setCustomerUserId(uid + "_" + game_uid);
		try {
			// A JSONException from eventValues is only logged; no exception reaches the caller.
			AFUtils.trackAFEvent(curActivity, eventName, eventValues);
		} catch (JSONException e) {
			Log.e(TAG, "eventValues format invalidate!!");
		}
	}

	public String getConversionData() {
		// Returns "{}" whenever the af_conversiondata key has not been stored.
		return PreferenceManager.getDefaultSharedPreferences(curActivity)
				.getString("af_conversiondata", "{}");
	}

	public void setUserEmails(String... userEmails) {
		// Emails are registered with the MD5 crypt type.
		AppsFlyerLib
				.getInstance()
				.setUserEmails(
						com.appsflyer.AppsFlyerProperties.EmailsCryptType.MD5,
						userEmails);
	}
}
