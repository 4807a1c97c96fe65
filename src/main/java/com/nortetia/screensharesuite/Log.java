package com.nortetia.screensharesuite;

/**
 * Log of the suite launcher and the organizer. SuiteActivity sets isDebug from
 * GeneralUtil.isDebug(); debug, info, verbose and warning lines are written only while it is
 * true, errors always.
 */
public class Log
{
	public static boolean isDebug = false;

	public static void d(String tag, String msg)
	{
		if (isDebug)
		{
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg)
	{
		if (isDebug)
		{
			android.util.Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg)
	{
		if (isDebug)
		{
			android.util.Log.v(tag, msg);
		}
	}

	public static void w(String tag, String msg)
	{
		if (isDebug)
		{
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}
}
