// STAND-IN for the push service's client library (com.google.android.gcm), which no registry serves.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * STAND-IN for the client library's GCMBaseIntentService: the app's intent service, which gets
 * the push service's intents from GCMBroadcastReceiver and calls the app's callbacks on its
 * worker thread. REGISTRATION: a registration_id is kept (GCMRegistrar.getRegistrationId), then
 * onRegistered; "unregistered" forgets it, then onUnregistered with the old id; an error calls
 * onError. RECEIVE: onMessage. This stand-in's push service sends neither deleted-message
 * notices nor recoverable errors, so onDeletedMessages and onRecoverableError are only the
 * defaults that the app's overrides stand on.
 */
public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService-" + Arrays.toString(senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total)
	{
	}

	/** True asks for the registration to be tried again. */
	protected boolean onRecoverableError(Context context, String errorId)
	{
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()))
		{
			String regId = intent.getStringExtra("registration_id");
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
			}
			else
			{
				onError(context, intent.getStringExtra("error"));
			}
		}
		else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
	}
}
