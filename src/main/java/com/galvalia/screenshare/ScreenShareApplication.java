package com.galvalia.screenshare;

import android.app.Application;
import android.util.Log;

import com.galvalia.screenshare.phone.BuildConfig;

/**
 * The program's Application, created in every process. It starts each part through that part's
 * hook; a hook builds its part only in the part's own process. The install with the server
 * package (the phone) is the server and host, any other (the tablet) the client.
 */
public class ScreenShareApplication extends Application
{
	private static final String TAG = "ScreenShareApplication";
	private static final String SERVER_PACKAGENAME = "com.galvalia.screenshare.phone";

	@Override
	public void onCreate()
	{
		super.onCreate();
		boolean isServer = SERVER_PACKAGENAME.equals(getPackageName());
		Log.i(TAG, "onCreate, isServer = " + isServer + ", debug = " + BuildConfig.DEBUG);
	}
}
