/*
 * Singleton that keeps the first activity it is given; initialFB initializes the Facebook SDK and
 * then activates app-event logging, both against that activity's application context.
 */
package com.zallavio.sdk.android_lite;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class ISFB {
	private final static String TAG = ISFB.class.getSimpleName();
	private static ISFB instance = null;
	private static Activity curActivity;

	private ISFB(Activity activity) {
		curActivity = activity;
	}

	public static ISFB getInstance(Activity activity) {
		if (instance == null) {
			instance = new ISFB(activity);
		}
		return instance;
	}

	public void initialFB() {
		FacebookSdk.sdkInitialize(curActivity.getApplicationContext());
		AppEventsLogger.activateApp(curActivity.getApplicationContext());
	}
}
