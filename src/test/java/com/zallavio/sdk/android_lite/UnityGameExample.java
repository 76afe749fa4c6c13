/*
 * Calls the SDK facade end to end, in the order a game's scripts would. ISUtility is initialised
 * with the Unity activity and filled with the player profile. Then AppsFlyer, Facebook and the
 * push registration are set up, and finally the three pages are opened. Results are printed rather
 * than asserted, and nothing resets the singletons, so the test relies on a fresh Robolectric
 * environment.
 */
package com.zallavio.sdk.android_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does a Unity game's part, in a game's order, and prints what comes back. Run it with
 * mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	@Test
	public void play() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The UnityPlayer stub only holds this field, so the test sets it as the engine would.
		UnityPlayer.currentActivity = activity;

		ISUtility utility = ISUtility.getIntance(UnityPlayer.currentActivity);
		utility.EnableDebug();
		utility.Init();
		utility.saveGameVersion("1.0");
		utility.saveGameBuild("10");
		utility.saveClientId("demo_client");
		utility.saveISGameUid("123");
		utility.saveLoginPlatform("guest");
		utility.saveLoginUid("guest_1");
		utility.saveNickname("Player");
		utility.saveAreaID("1");
		utility.saveAreaName("Asia");
		utility.saveServerID("7");
		utility.saveServerName("Dawn");
		utility.setLocale("en_US");

		ISAF af = ISAF.getInstance(UnityPlayer.currentActivity);
		af.initialAF();
		af.trackEvent("af_level_achieved", "{\"af_level\":3}");
		af.setUserEmails("player@example.com");
		System.out.println("Conversion data: " + af.getConversionData());

		ISFB.getInstance(UnityPlayer.currentActivity).initialFB();

		utility.saveGameUid("9");
		// the registration runs in the background, then hands on its post on the UI thread
		ISGCMRegistration registration = new ISGCMRegistration(activity);
		// No executor is overridden here, so the id is polled for up to about 5 s; the loop ends
		// early once the registration preferences hold an id.
		for (int i = 0; i < 50 && registration.getRegistrationId(activity).isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Idling after the id exists runs the posted callback that starts the HTTP post.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Registration id: " + registration.getRegistrationId(activity));

		utility.openActivityPage("");
		// getNextStartedActivity removes the intent it returns, so each read sees the page opened
		// just before it.
		System.out.println("Activity page: " + shadowOf(activity).getNextStartedActivity().getData());
		utility.openNewsPage("");
		System.out.println("News page: " + shadowOf(activity).getNextStartedActivity().getData());
		utility.openReportPage("", "lag in battle");
		System.out.println("Report page: " + shadowOf(activity).getNextStartedActivity().getData());
	}
}
