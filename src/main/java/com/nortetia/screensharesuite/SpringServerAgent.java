package com.nortetia.screensharesuite;

import com.galvalia.screenshare.browser.CommandResp;
import com.nortetia.organizer.util.GeneralUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the update server. sendCheckVersion sends the device and app details with the
 * installed version code as one GET request,
 * SERVER_URL?command=update&imei=..&os=..&model=..&phone=..&account=..&serial=..&app_name=..&pkg=..&market_name=..&version_code=..,
 * and the server answers a JSON object {"result": true|false, "content": "..."}: result is true
 * when a newer version exists, content is then the URI of its store page.
 * The server address is a setting: update_server_url in update_server.properties beside this
 * class (it points at this machine; stubs/update-server answers there).
 */
public class SpringServerAgent
{
	private static final String TAG = "SpringServerAgent";
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Read from the setting when the class loads; not final, so it can be pointed elsewhere at
	 * runtime.
	 */
	public static String SERVER_URL = GeneralUtil.readSetting(SpringServerAgent.class, "update_server.properties",
			"update_server_url");

	/**
	 * Asks the update server whether a version newer than versionCode exists. A request that
	 * can't be made or read throws; a server error answers result false.
	 */
	public static CommandResp sendCheckVersion(String imei, String osRelease, String model,
			String phoneNumber, String googleAccount, String command, String serial,
			String appName, String appPackageName, String marketName, String versionCode)
			throws IOException, JSONException
	{
		StringBuilder url = new StringBuilder(SERVER_URL);
		url.append("?command=").append(encode(command));
		url.append("&imei=").append(encode(imei));
		url.append("&os=").append(encode(osRelease));
		url.append("&model=").append(encode(model));
		url.append("&phone=").append(encode(phoneNumber));
		url.append("&account=").append(encode(googleAccount));
		url.append("&serial=").append(encode(serial));
		url.append("&app_name=").append(encode(appName));
		url.append("&pkg=").append(encode(appPackageName));
		url.append("&market_name=").append(encode(marketName));
		url.append("&version_code=").append(encode(versionCode));

		Log.d(TAG, "sendCheckVersion: " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try
		{
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				Log.e(TAG, "sendCheckVersion: HTTP " + code);
				return new CommandResp(false, null);
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, count);
			}
			in.close();

			JSONObject json = new JSONObject(body.toString("UTF-8"));
			return new CommandResp(json.getBoolean("result"), json.optString("content", null));
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * A null value is sent empty.
	 */
	private static String encode(String value) throws UnsupportedEncodingException
	{
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
