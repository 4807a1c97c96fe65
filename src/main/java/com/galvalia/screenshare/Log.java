package com.galvalia.screenshare;

/**
 * Log of the ScreenShare SDK side (ScreenShareServiceProxy). Info lines are written only in debug
 * mode; errors always.
 */
public class Log
{
	private static boolean sDebugMode = false;

	public static void setDebugMode(boolean debug)
	{
		sDebugMode = debug;
	}

	public static void i(String tag, String msg)
	{
		if (sDebugMode)
		{
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}
}
