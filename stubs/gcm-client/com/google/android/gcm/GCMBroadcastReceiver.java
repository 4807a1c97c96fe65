// STAND-IN for the push service's client library (com.google.android.gcm), which no registry serves.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * STAND-IN for the client library's GCMBroadcastReceiver: it hands each intent of the push
 * service (REGISTRATION, RECEIVE) on to the app's intent service, whose class name
 * getGCMIntentServiceClassName gives.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
	}

	/** By default <package>.GCMIntentService. */
	protected String getGCMIntentServiceClassName(Context context)
	{
		return context.getPackageName() + ".GCMIntentService";
	}
}
