/*
 * Initialises the Facebook SDK through the ISFB singleton on a fresh activity. Checks that the SDK
 * then reports itself initialised with the app id YOUR_FACEBOOK_APP_ID.
 */
package com.zallavio.sdk.android_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISFBTest {
	@Test
	public void initialFBInitialisesTheSdkWithTheManifestAppId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ISFB.getInstance(activity).initialFB();
		assertTrue(FacebookSdk.isInitialized());
		assertEquals("YOUR_FACEBOOK_APP_ID", FacebookSdk.getApplicationId());
	}
}
