// Stand-in for Google Play services, which a device carries: it answers as a device that has them.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// As the real call, a null context throws.
		context.getPackageManager();
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Always false, unlike Play services for fixable codes.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}
}
