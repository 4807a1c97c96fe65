package com.spring.remotecontrolmediaplayer.communication;

import android.content.Context;
import android.os.Handler;

import com.galvalia.screenshare.ScreenShareServiceProxy;

/**
 * Subclass of ScreenShareServiceProxy that adds a callback handler slot.
 */
public class MyServiceProxy extends ScreenShareServiceProxy {

    // The lock object of the callback handler and the synchronization lock between threads
    private Object mHandlerLock = new Object();

    // Callback handler
    private Handler mCallbackHandler;

    public MyServiceProxy(Context context, String packageName, String remotePackageName) {
        super(context, packageName, remotePackageName);
    }
    /**
     * Set the callback handler
     */
    public void setCallbackHandler(Handler callbackHandler) {
        // Writes are guarded by mHandlerLock; any read of mCallbackHandler should hold the same
        // lock.
        synchronized (mHandlerLock) {
            mCallbackHandler = callbackHandler;
        }
    }

    @Override
    protected String onCreateFile(String fileName) {
        return super.onCreateFile(fileName);
    }
}
