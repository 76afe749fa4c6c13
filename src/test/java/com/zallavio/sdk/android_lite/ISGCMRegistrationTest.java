/*
 * Tests the push registration path. ISUtility.saveGameUid stores the game uid and triggers a GCM
 * registration, whose id is cached in the ISGCMRegistration preferences file and posted with
 * HttpReqTask. setUp resets ISUtility's singleton and makes AsyncTask work run inline, so
 * background steps finish before the test continues. Idling the main looper then delivers what
 * those tasks posted back. A local HTTP server checks the exact form that HttpReqTask sends.
 */
package com.zallavio.sdk.android_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ISGCMRegistrationTest {
	private Activity activity;
	private SharedPreferences gcmPrefs;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(ISUtility.class, "instance", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ISUtility.getIntance(activity);
		gcmPrefs = activity.getSharedPreferences("ISGCMRegistration", Context.MODE_PRIVATE);
		// The background work runs at once, on the test's thread.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@Test
	public void saveGameUidRegistersOnceAndPostsTheId() throws Exception {
		ISUtility.getIntance(activity).saveGameUid("g9");
		// Lets the main looper run what the registration posted back, including the start of the
		// HttpReqTask post.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("g9", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("game_uid", ""));
		String id = gcmPrefs.getString("IS_Registration_ID", "");
		// The GoogleCloudMessaging stub returns sender:uuid, so the prefix shows which sender id
		// was used.
		assertTrue(id.startsWith("YOUR_GCM_SENDER_ID:"));
		assertEquals(1, gcmPrefs.getInt("IS_AppVersion", 0));
		// The id is url-encoded in the body, so the colon in sender:uuid becomes %3A.
		assertEquals("POST https://oauth.gamesdk.example/deviceinfo_PushRegister.html platform=Android&push_id="
				+ URLEncoder.encode(id, "UTF-8") + "&phone_number=",
				ShadowLog.getLogsForTag("HttpReqTask").get(0).msg);
		// The count lets the second call be shown to post nothing more.
		int logged = ShadowLog.getLogsForTag("HttpReqTask").size();

		ISUtility.getIntance(activity).saveGameUid("g10");
		shadowOf(Looper.getMainLooper()).idle();
		// A second uid keeps the cached id and sends no new post, because an id is already stored
		// for this app version.
		assertEquals(id, gcmPrefs.getString("IS_Registration_ID", ""));
		assertEquals(logged, ShadowLog.getLogsForTag("HttpReqTask").size());
	}

	@Test
	public void registrationIdIsCachedForTheAppVersion() {
		ISGCMRegistration registration = new ISGCMRegistration(activity);
		// An empty sender id stores nothing, so getRegistrationId stays empty.
		registration.Registar("");
		assertEquals("", registration.getRegistrationId(activity));

		registration.Registar("sender1");
		String id = registration.getRegistrationId(activity);
		assertTrue(id.startsWith("sender1:"));
		assertEquals(id, registration.returnRegistrationResult());

		// Once the stored version no longer matches, getRegistrationId returns empty, so a new app
		// version registers again.
		gcmPrefs.edit().putInt("IS_AppVersion", 2).commit();
		assertEquals("", registration.getRegistrationId(activity));
	}

	@Test
	public void httpReqTaskPostsAForm() throws Exception {
		final String[] seen = new String[2];
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/push", exchange -> {
			seen[0] = exchange.getRequestHeaders().getFirst("Content-Type");
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			seen[1] = body.toString("UTF-8");
			// The length 2 matches the two bytes of "ok".
			exchange.sendResponseHeaders(200, 2);
			OutputStream out = exchange.getResponseBody();
			out.write("ok".getBytes("UTF-8"));
			out.close();
		});
		server.start();
		try {
			// doInBackground runs inline through the overridden executor, so the server has
			// answered before stop is called.
			new HttpReqTask(activity)
					.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/push")
					.addPostData("platform", "Android")
					.addPostData("phone_number", null)
					.addPostData("note", "a b&c")
					.execute();
		} finally {
			server.stop(0);
		}
		assertEquals("application/x-www-form-urlencoded", seen[0]);
		// null goes out as empty, the space as + and the & inside the value as %26, so only the
		// real pair separators stay literal.
		assertEquals("platform=Android&phone_number=&note=a+b%26c", seen[1]);
		// Entry 0 is the POST line; entry 1 is the response, logged after the body is read.
		assertEquals("Response 200: ok", ShadowLog.getLogsForTag("HttpReqTask").get(1).msg);
	}
}
