package com.galvalia.screenshare.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.nortetia.screensharesuite.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Requests to the app server, one GET each at the URLs that CommonUtilities.init builds:
 * SERVER_URL (command=Register) with regId=<id> registers the device's registration id, and with
 * regId=<id>&unregister=true takes it off; SERVER_URL_FOR_RESP (command=Response) with
 * regId=<id>&msgId=<id>&answer=<ok|cancel> gives the user's answer to a message. HTTP 200 is
 * success.
 */
final class ServerUtilities {

	private static final String TAG = "ServerUtilities";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * On success the id is marked as registered on the server (GCMRegistrar.isRegisteredOnServer).
	 * Each attempt, and whether the server took it, is a line of the registration log
	 * (PREFERENCE_GCM_REGLOG), which the push console shows.
	 */
	static boolean register(Context context, String regId) {
		boolean registered = get(CommonUtilities.SERVER_URL + "regId=" + encode(regId));
		if (registered) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
		log(context, "register", regId, registered);
		return registered;
	}

	static void unregister(Context context, String regId) {
		boolean unregistered = get(CommonUtilities.SERVER_URL + "regId=" + encode(regId) + "&unregister=true");
		if (unregistered) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
		log(context, "unregister", regId, unregistered);
	}

	private static void log(Context context, String request, String regId, boolean taken) {
		CommonUtilities.writeGcmInfo(context, true, CommonUtilities.PREFERENCE_GCM_REGLOG,
				"\n" + request + ", regId:" + regId + (taken ? ", ok" : ", failed"));
	}

	static void userResponse(Context context, String regId, String msgId, String answer) {
		get(CommonUtilities.SERVER_URL_FOR_RESP + "regId=" + encode(regId) + "&msgId=" + encode(msgId)
				+ "&answer=" + encode(answer));
	}

	/**
	 * False when the server can't be reached or answers other than HTTP 200.
	 */
	private static boolean get(String url) {
		Log.i(TAG, "get, " + url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				int code = conn.getResponseCode();
				Log.i(TAG, "get, HTTP " + code);
				return code == HttpURLConnection.HTTP_OK;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "get, " + e);
			return false;
		}
	}

	/**
	 * A null value is sent empty.
	 */
	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}
}
