/*
 * The task is built through chained setters and then started with execute. addPostData builds
 * url-encoded name=value pairs on the calling thread. doInBackground sends them as one POST and
 * returns the whole answer body, or null on any exception.
 */
package com.zallavio.sdk.android_lite;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts its pairs as a form to the url in the background and logs the answer; a failure is
 * logged, not thrown.
 */
public class HttpReqTask extends AsyncTask<Void, Void, String> {
	private final static String TAG = HttpReqTask.class.getSimpleName();
	/**
	 * If setUrl is never called, new URL("") throws, and the task returns null.
	 */
	private String mUrl = "";
	private StringBuffer mPostData = new StringBuffer();

	/**
	 * The activity is ignored: the task keeps no reference to it.
	 */
	public HttpReqTask(Activity activity) {
	}

	public HttpReqTask setUrl(String url) {
		mUrl = url;
		return this;
	}

	public HttpReqTask addPostData(String name, String value) {
		try {
			// The & goes only between pairs, so adding platform/Android and then note/a b&c gives
			// platform=Android&note=a+b%26c.
			if (mPostData.length() > 0) {
				mPostData.append("&");
			}
			// getLine1Number may give null: it is sent as empty.
			mPostData.append(URLEncoder.encode(name, "UTF-8")).append("=")
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this throw is not expected to run.
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		return this;
	}

	@Override
	protected String doInBackground(Void... params) {
		Log.d(TAG, "POST " + mUrl + " " + mPostData);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl)
					.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(mPostData.toString().getBytes("UTF-8"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			StringBuffer response = new StringBuffer();
			String line;
			// readLine drops line separators, so a two-line answer comes back joined with nothing
			// between the lines.
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
			in.close();
			// The status is read after the body; a 4xx or 5xx status makes getInputStream throw
			// first, so such answers end in the catch instead.
			Log.d(TAG, "Response " + conn.getResponseCode() + ": " + response);
			return response.toString();
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			return null;
		}
	}
}
