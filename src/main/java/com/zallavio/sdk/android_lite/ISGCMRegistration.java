/*
 * Obtains a Google Cloud Messaging registration ID and reports it to a server. Registar first
 * checks that GCM and Play Services are available. It reuses an ID cached in a private preferences
 * file when that ID was saved under the current versionCode, and otherwise registers on a
 * background thread. A new ID is cached with the versionCode and then, on the main thread, posted
 * with the device's line-1 phone number through HttpReqTask. The Play Services check and the phone
 * lookup use ISUtility.curActivity, so ISUtility must already hold an activity.
 */
package com.zallavio.sdk.android_lite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class ISGCMRegistration {
	public String sUnityCallBackObjectName = "xxx";
	public String sFnOnFinishRegName = "yyy";
	private static final String PROPERTY_REG_ID = "IS_Registration_ID";
	private static final String PROPERTY_APP_VERSION = "IS_AppVersion";
	private final static String TAG = ISGCMRegistration.class.getSimpleName();
	private String m_sRegID="";

	private Activity context;
	private GoogleCloudMessaging gcm = null;

	/**
	 * Set false when GoogleCloudMessaging.getInstance throws; Registar then returns immediately
	 * and gcm stays null.
	 */
	private boolean bSystemAviable = false;

	public ISGCMRegistration(Activity act) {
		context = act;
		try {
			gcm = GoogleCloudMessaging.getInstance(context);      
			bSystemAviable = true;
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());	
			bSystemAviable = false;
		}
	}

	public void Registar(String sSenderID ) {
		if (bSystemAviable == false) return;
		
		if ( sUnityCallBackObjectName.length() <= 0
				&& sFnOnFinishRegName.length() <= 0) {
			Log.d(TAG, "Unity Object or CallBack Funtion does not assigned.");
			return;
		}
		Log.d(TAG, "Sender Id: " + sSenderID);
		if (sSenderID.length() <= 0) {
			Log.d(TAG, "Sender ID is Empty");
			return;
		}

		// With a valid cached ID, nothing is posted to the server; returnRegistrationResult is
		// called but its value is not used here.
		if (checkPlayServices()) {
			// 如果本機存有gcm registration id則不用再向GCM要求註冊(重新安裝不會有相同的registration_id)
			m_sRegID = getRegistrationId(context);
			if (m_sRegID.length() == 0) {
				Log.d(TAG, "save reg id is empty.");
				registerInBackground(sSenderID);
			} else {
				returnRegistrationResult();
			}
		} else {
			Log.d(TAG, "No vaild Google Play Services APK found.");
		}
	}

	private boolean checkPlayServices() {
		boolean bCode = false;
		// Any exception is logged with each stack frame and leaves bCode false.
		try {
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(ISUtility.curActivity);
			Log.d(TAG, "Result: " + resultCode);
			// Any code other than SUCCESS yields false; codes that are not user-recoverable also
			// log that the device is unsupported.
			if (resultCode != ConnectionResult.SUCCESS) {
				// user-recoverable errors are not handled
				if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					Log.d(TAG,
							"This Device is not supported with Google Play Services.");
				}
			} else {
				bCode = true;
			}
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			StackTraceElement[] st = ex.getStackTrace();
			for (StackTraceElement e : st) {
				Log.d(TAG, e.toString());
			}
		}
		return bCode;
	}

	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.d(TAG, "Registration is not found");
			return "";
		}

		// A missing version reads as Integer.MIN_VALUE, which differs from any positive
		// versionCode, so an ID stored without a version is discarded.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// After an app update the cached ID counts as absent; e.g. stored 3 and current 4 return
		// an empty string, which triggers a fresh registration.
		if (registeredVersion != currentVersion) {
			Log.d(TAG, "App version is changed.");
			return "";
		}
		return registrationId;
	}

	private void registerInBackground(String sSenderID) {
		Log.d(TAG,"Start Registration in Background");
		final String sFSenderID = sSenderID;
		if (gcm == null) {
			Log.d(TAG, "registerInBackground(): gcm is null");
		} else {
			try {
				// doInBackground runs register off the main thread and writes m_sRegID;
				// onPostExecute later reads that field on the main thread.
				new AsyncTask<Object, Object, Object>() {
					@Override
					protected String doInBackground(Object... params) {
						Log.d(TAG, " run start!");
						try {
							m_sRegID = gcm.register(sFSenderID);
							Log.d(TAG, " Registration is finished: " + m_sRegID);
							storeRegistrationId(context);
							returnRegistrationResult();
						} catch (Exception ex) {
							ex.printStackTrace();
							// After cancel(true), AsyncTask calls onCancelled instead of
							// onPostExecute, so a failed registration posts nothing.
							cancel(true);
						}
						// onPostExecute ignores this value; it reads m_sRegID instead.
						return sFSenderID;
					}

					@Override
					protected void onPostExecute(Object obj) {
						String phone_number = "";

						try {
							// getLine1Number needs phone-state permission; the SecurityException
							// is logged and an empty number is posted.
							TelephonyManager tMgr = (TelephonyManager) ISUtility.curActivity.getSystemService(Context.TELEPHONY_SERVICE);
							phone_number = tMgr.getLine1Number();
						} catch (SecurityException ex) {
							Log.d(TAG, ex.toString());
						}

						// 將deviceToken(tRegid)回傳給Server
						// 連線到指定網址

						new HttpReqTask(ISUtility.curActivity)
						.setUrl(
								"https://oauth.gamesdk.example/deviceinfo_PushRegister.html")
						.addPostData("platform", "Android")
						.addPostData("push_id", m_sRegID)
						.addPostData("phone_number", phone_number)
						.execute();
					}
				}.execute(null, null, null);
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
			}
		}
	}
	
	/**
	 * Caches the ID together with the current versionCode so that getRegistrationId can reject it
	 * after an update; apply() writes asynchronously.
	 */
	private void storeRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.d(TAG, "Saving regId on app version " + appVersion);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, m_sRegID);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

	/**
	 * Returns an empty string only when both callback names are empty; otherwise it returns the
	 * current m_sRegID, which is empty before any registration.
	 */
	public String returnRegistrationResult() {
		String sRet = "";
	
		if ((sUnityCallBackObjectName.length() <= 0)
				&& (sFnOnFinishRegName.length() <= 0)) {
			return sRet;
		}
		sRet = m_sRegID;
		
		return sRet;
	}

	/**
	 * Any package-info failure is rethrown unchecked, so getRegistrationId and storeRegistrationId
	 * propagate it to their callers.
	 */
	private int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	

	/**
	 * A private preference file named after this class, separate from the default preferences that
	 * the other classes use.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return context.getSharedPreferences(
				ISGCMRegistration.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
}
