/*
 * Turns an event's JSON text into the value map that AppsFlyer's trackEvent takes, then sends it
 * through the shared AppsFlyerLib instance.
 */
package com.zallavio.sdk.android_lite;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AFUtils {
	/**
	 * eventValues is a JSON object whose fields become the event's values; other text throws
	 * JSONException.
	 */
	public static void trackAFEvent(Context context, String eventName,
			String eventValues) throws JSONException {
		JSONObject json = new JSONObject(eventValues);
		Map<String, Object> values = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// json.get keeps each value's JSON type, so {"af_level":3} passes a number rather than
			// the text "3".
			values.put(key, json.get(key));
		}
		AppsFlyerLib.getInstance().trackEvent(context, eventName, values);
	}
}
