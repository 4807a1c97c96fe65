package com.galvalia.screenshare.service;

/**
 * Log of the service side. ServiceConfig.DEBUG_LOG, set from the log mode that
 * ServiceApplication.onCreate is given, turns the info, debug and warning lines on; errors are
 * always written.
 */
public class Log
{
	public static void i(String tag, String msg)
	{
		if (ServiceConfig.DEBUG_LOG)
		{
			android.util.Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg)
	{
		if (ServiceConfig.DEBUG_LOG)
		{
			android.util.Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg)
	{
		if (ServiceConfig.DEBUG_LOG)
		{
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}
}
