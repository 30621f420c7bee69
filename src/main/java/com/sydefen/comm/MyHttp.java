/*
 * Each MyHttp object sends one request on its own thread and hands the body text, or null on any
 * failure, to its callback on the main looper. The static helpers build and read flat JSON objects
 * of strings, wrap text in RC4 and Base64 both ways, with the class key or a given one, and check
 * user input, returning 0 when good and a negative code for each kind of bad input. Callers chain
 * them: JSON, then encryption, then a POST; on the answer, decryption, then parseJSON.
 */
package com.sydefen.comm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.video.h264.Base64;

import common.util.RC4Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHttp {
	private static final String TAG = "MyHttp";
	private static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";
	private static final int TIME_OUT = 10000;

	public interface MyHttpCallBack {
		void onGetHttpResult(String result);
	}

	private final MyHttpCallBack mCallBack;
	private final String mUrl;
	private final String mBody;

	public MyHttp(MyHttpCallBack callBack, String host, String path, String body) {
		this(callBack, "http://" + host + path, body);
	}

	public MyHttp(MyHttpCallBack callBack, String url, String body) {
		mCallBack = callBack;
		mUrl = url;
		mBody = body;
	}

	public void startPost() {
		start("POST");
	}

	public void startGet() {
		start("GET");
	}

	/**
	 * A new thread per call, so startPost or startGet can run again on the same object.
	 */
	private void start(final String method) {
		new Thread("MyHttp " + method) {
			@Override
			public void run() {
				final String result = request(method);
				// Posting to the main looper lets the callback touch views directly.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						mCallBack.onGetHttpResult(result);
					}
				});
			}
		}.start();
	}

	private String request(String method) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setRequestMethod(method);
			// Only POST writes mBody; GET sends no body, so its mBody can be empty.
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(mBody.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// A status of 400 or above makes getInputStream throw, so such requests end as null.
			InputStream in = conn.getInputStream();
			String result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return result;
		} catch (Exception e) {
			Log.e(TAG, method + " " + mUrl + " failed", e);
			return null;
		} finally {
			// disconnect runs on every path, success or failure.
			if (conn != null)
				conn.disconnect();
		}
	}

	public static String gen_json_string(String[] keys, String[] values) {
		JSONObject json = new JSONObject();
		try {
			// values must be at least as long as keys; extra values are ignored.
			for (int i = 0; i < keys.length; i++)
				json.put(keys[i], values[i]);
		} catch (JSONException e) {
			Log.e(TAG, "gen_json_string", e);
		}
		return json.toString();
	}

	// Values of keys in json; "" for an absent key and for every key when json cannot be parsed.
	public static String[] parseJSON(String json, String[] keys) {
		String[] values = new String[keys.length];
		JSONObject object = null;
		try {
			object = new JSONObject(json);
		} catch (Exception e) {
			Log.e(TAG, "parseJSON " + json);
		}
		for (int i = 0; i < keys.length; i++)
			values[i] = object == null ? "" : object.optString(keys[i]);
		return values;
	}

	public static String encryption(String text) {
		return encryptionByRC4(RC4_KEY, text);
	}

	public static String decryptionByRC4Base64(String text) {
		return decryptionByRC4(RC4_KEY, text);
	}

	public static String encryptionByRC4(String key, String text) {
		// decryptionByRC4 undoes this by Base64-decoding first, then calling the same RC4Test.RC4
		// with the same key.
		byte[] data = RC4Test.RC4(text.getBytes(StandardCharsets.UTF_8), key);
		// Base64 output is plain ASCII, so US_ASCII turns it into a string exactly.
		return new String(Base64.encode(data), StandardCharsets.US_ASCII);
	}

	// null for null, and for an answer that is not Base64, as for a failed request
	public static String decryptionByRC4(String key, String text) {
		if (text == null)
			return null;
		byte[] data;
		try {
			data = Base64.decode(text.getBytes(StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "not Base64: " + text);
			return null;
		}
		return new String(RC4Test.RC4(data, key), StandardCharsets.UTF_8);
	}

	// 0 good, -1 empty or containing whitespace, -2 length outside lenRange
	public static int spaceVerification(String s, int[] lenRange) {
		// \S+ needs at least one character and no whitespace anywhere; e.g. "a b" gives -1.
		if (!s.matches("\\S+"))
			return -1;
		// lenRange holds inclusive bounds {min, max}; e.g. with {6, 16}, "abc" gives -2.
		if (s.length() < lenRange[0] || s.length() > lenRange[1])
			return -2;
		return 0;
	}

	// 0 good, -1 empty, -2 not name@domain.tld
	public static int mailBoxVerification(String s) {
		if (s.length() == 0)
			return -1;
		if (!s.matches("[\\w.+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+"))
			return -2;
		return 0;
	}
}
