// STAND-IN for the push service itself (its device side and the cloud behind it), which can't be had here.
package com.google.android.gcm;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the push service, for one device. It is not part of the client library: the
 * library's GCMRegistrar hands it registrations, and it answers the app as the push service does,
 * with intents to the app's receiver (package and category the app's package, guarded by
 * <package>.permission.C2D_MESSAGE):
 * - register: later, on the main thread (the push service answers from its own process),
 *   REGISTRATION with a new registration_id for the app and its senders, or the error
 *   ACCOUNT_MISSING when the device has no Google account (the push service needs one);
 * - unregister, asked by the app or on the push service's own account: the app's ids are
 *   forgotten, REGISTRATION with "unregistered";
 * - send: what an app server's message to a registration id becomes on the device, RECEIVE with
 *   the message's data as extras and "from" the sender; false (NotRegistered) for an id that no
 *   app holds.
 * The ids live in the device's preferences "com.google.android.gcm.pushservice".
 */
public final class PushService
{
	private static final String REGISTRATIONS = "com.google.android.gcm.pushservice";

	private PushService()
	{
	}

	static void register(final Context context, final String... senderIds)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				answerRegister(context, senderIds);
			}
		});
	}

	private static void answerRegister(Context context, String... senderIds)
	{
		String pkg = context.getPackageName();
		Intent answer = new Intent(GCMRegistrar.ACTION_REGISTRATION);
		if (AccountManager.get(context).getAccountsByType("com.google").length == 0)
		{
			answer.putExtra("error", "ACCOUNT_MISSING");
		}
		else
		{
			forget(context, pkg);
			String regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
			registrations(context).edit().putString(regId, pkg + "\n" + TextUtils.join(",", senderIds)).commit();
			answer.putExtra("registration_id", regId);
		}
		deliver(context, pkg, answer);
	}

	/** Drops the app's registration: asked by the app, or on the push service's own account. */
	public static void unregister(Context context)
	{
		String pkg = context.getPackageName();
		forget(context, pkg);
		deliver(context, pkg, new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("unregistered", pkg));
	}

	/** Delivers a message to the app that holds registrationId; false when none does. */
	public static boolean send(Context context, String registrationId, Bundle data)
	{
		String entry = registrations(context).getString(registrationId, null);
		if (entry == null)
		{
			return false;
		}
		String[] app = entry.split("\n");
		deliver(context, app[0], new Intent(GCMRegistrar.ACTION_RECEIVE).putExtras(data).putExtra("from", app[1].split(",")[0]));
		return true;
	}

	private static void forget(Context context, String pkg)
	{
		SharedPreferences.Editor editor = registrations(context).edit();
		for (Map.Entry<String, ?> e : registrations(context).getAll().entrySet())
		{
			if (((String) e.getValue()).startsWith(pkg + "\n"))
			{
				editor.remove(e.getKey());
			}
		}
		editor.commit();
	}

	private static void deliver(Context context, String pkg, Intent intent)
	{
		intent.setPackage(pkg).addCategory(pkg);
		context.sendBroadcast(intent, pkg + ".permission.C2D_MESSAGE");
	}

	private static SharedPreferences registrations(Context context)
	{
		return context.getSharedPreferences(REGISTRATIONS, Context.MODE_PRIVATE);
	}
}
