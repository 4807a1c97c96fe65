/*
 * Receives package add and remove broadcasts, strips the "package:" scheme prefix from the
 * intent's data string, and passes the bare package name to the single listener given to
 * setListener, which has to be set before a broadcast arrives.
 */
package com.galvalia.screenshare.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvalia.screenshare.service.Log;

public class ReadmateServicePackageChangedReceiver extends BroadcastReceiver {

	public interface PackageChangedListener {
		void onPackageAdded(String packageName);

		void onPackageRemoved(String packageName);
	}

	private PackageChangedListener listener;

	public void setListener(PackageChangedListener l) {
		listener = l;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String packageName = intent.getDataString();
		// Example: "package:a.b" becomes "a.b". A null data string stays null and is handed to the
		// listener unchanged.
		if (packageName != null && packageName.startsWith("package:")) {
			packageName = packageName.replace("package:", "").trim();
		}
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			Log.i("test", packageName + " added");
			listener.onPackageAdded(packageName);
		}
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			listener.onPackageRemoved(packageName);
			Log.i("test", packageName + " removed");
		}
	}
}
