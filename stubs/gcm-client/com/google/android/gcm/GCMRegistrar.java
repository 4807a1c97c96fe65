// STAND-IN for the push service's client library (com.google.android.gcm), which no registry serves.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Arrays;

/**
 * STAND-IN for the client library's GCMRegistrar, with only the members that the program calls.
 * It keeps the registration id and the "registered on the app server" mark in the app's
 * preferences, checks the manifest as the push service needs it, and hands registrations to the
 * push service stand-in (PushService), which answers the app's receiver with intents.
 */
public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar()
	{
	}

	/** Throws UnsupportedOperationException on a platform older than the push service (2.2). */
	public static void checkDevice(Context context)
	{
		if (Build.VERSION.SDK_INT < 8)
		{
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException unless the manifest declares the permission
	 * <package>.permission.C2D_MESSAGE, asks for com.google.android.c2dm.permission.RECEIVE and has a
	 * receiver, guarded by com.google.android.c2dm.permission.SEND, for the REGISTRATION and RECEIVE
	 * intents of its package.
	 */
	public static void checkManifest(Context context)
	{
		PackageManager pm = context.getPackageManager();
		String pkg = context.getPackageName();
		String messagePermission = pkg + ".permission.C2D_MESSAGE";
		try
		{
			pm.getPermissionInfo(messagePermission, PackageManager.GET_PERMISSIONS);
			PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null
					|| !Arrays.asList(info.requestedPermissions).contains("com.google.android.c2dm.permission.RECEIVE"))
			{
				throw new IllegalStateException("Application does not use permission com.google.android.c2dm.permission.RECEIVE");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException("Application does not define permission " + messagePermission);
		}
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE })
		{
			boolean found = false;
			for (ResolveInfo r : pm.queryBroadcastReceivers(new Intent(action).setPackage(pkg).addCategory(pkg), 0))
			{
				found |= PERMISSION_SEND.equals(r.activityInfo.permission);
			}
			if (!found)
			{
				throw new IllegalStateException("No receiver allowed to receive " + action);
			}
		}
	}

	/** The registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context)
	{
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Asks the push service to register the app for these senders; the answer comes as an intent. */
	public static void register(Context context, String... senderIds)
	{
		PushService.register(context, senderIds);
	}

	/** Asks the push service to unregister the app; the answer comes as an intent. */
	public static void unregister(Context context)
	{
		PushService.unregister(context);
	}

	public static boolean isRegisteredOnServer(Context context)
	{
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	/** Marks whether the app server holds the registration id. */
	public static void setRegisteredOnServer(Context context, boolean flag)
	{
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/** This stand-in holds nothing that has to be released. */
	public static void onDestroy(Context context)
	{
	}

	/** Keeps the new registration id; a new one is not yet on the app server. */
	static void setRegistrationId(Context context, String regId)
	{
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
	}

	/** Forgets the registration id and returns the one it was. */
	static String clearRegistrationId(Context context)
	{
		String old = getRegistrationId(context);
		preferences(context).edit().remove(PROPERTY_REG_ID).commit();
		return old;
	}

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
