/*
 * Receives AppsFlyer's attribution callbacks on behalf of one activity. Only the install
 * conversion callback has a lasting effect: it writes to that activity's default shared
 * preferences, and a later conversion overwrites an earlier one. The other three callbacks only
 * log at debug level under the class's simple name.
 */
package com.zallavio.sdk.android_lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stores the install conversion data as JSON under af_conversiondata, where
 * ISAF.getConversionData reads them.
 */
public class AFConversionListener implements AppsFlyerConversionListener {
	private final static String TAG = AFConversionListener.class.getSimpleName();
	/**
	 * Used only as the Context for reaching the default preferences.
	 */
	private Activity curActivity;

	public AFConversionListener(Activity activity) {
		curActivity = activity;
	}

	@Override
	public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
		// new JSONObject(map) turns each entry into a string field, so {media_source=ads} becomes
		// {"media_source":"ads"}, as ISAFTest checks.
		String data = new JSONObject(conversionData).toString();
		Log.d(TAG, "onInstallConversionDataLoaded: " + data);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(curActivity);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("af_conversiondata", data);
		// commit writes before it returns, and its boolean result is ignored.
		editor.commit();
	}

	@Override
	public void onInstallConversionFailure(String errorMessage) {
		Log.d(TAG, "onInstallConversionFailure: " + errorMessage);
	}

	@Override
	public void onAppOpenAttribution(Map<String, String> attributionData) {
		Log.d(TAG, "onAppOpenAttribution: " + attributionData);
	}

	@Override
	public void onAttributionFailure(String errorMessage) {
		Log.d(TAG, "onAttributionFailure: " + errorMessage);
	}
}
