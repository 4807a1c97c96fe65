package com.galvalia.screenshare.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * This class is a simple extension for GCMBroadcastReceiver.
 *
 * It satisfies the need of having a custom name that is loaded during
 * initialization.
 */
public class SpringGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // Must name GCMIntentService exactly; renaming or moving that class requires changing this
        // string.
        return "com.galvalia.screenshare.gcm.GCMIntentService";
    }
}
