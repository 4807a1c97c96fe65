/*
 * Forwards ScreenShareSettings callbacks to an Android Handler supplied by the caller. The
 * constructor registers an inner callback with the settings singleton under the given key, and
 * destory unregisters it by that same key, so the two calls must be paired. Connection-state
 * changes and scan events become Handler messages, while connect, disconnect and
 * resetConnectionEnv do nothing. Every forwarding method holds handlerLock and drops the event
 * when no Handler is set, so setHandler(null) stops delivery.
 */
package com.galvalia.screenshare.service.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;

import java.util.List;

public class ActivitySettings
{

    private static final String TAG = "ActivitySettings";
    
    private String mKey;
    private String mInfo;
    private Context mContext;
    private ScreenShareSettings mSettings;
    /**
     * Guards mHandler, so a callback never sends to a Handler that setHandler is replacing at the
     * same moment.
     */
    private Object handlerLock = new Object();
    private SettingsCallBack mSettingsCallback = new SettingsCallBack();
    private Handler mHandler;
    
    /**
     * Message codes for scan and list events; 1000 and the negative values stay apart from the
     * state codes 1 to 3 sent by stateChanged.
     */
    public static final int AUTO_SCAN_START = 1000;
    public static final int AUTO_SCAN_END = -1000;
    public static final int DEVICELIST_CHANGED = -100;
    public static final int AUTO_SCAN_CANCELED = -1001;//canceled, apart from the state messages 1 to 3
    
    public ActivitySettings(Context context, String key, String callBackImplementClassName)
    {
        mContext = context;
        mKey = key;
        mInfo = callBackImplementClassName;
        
        // Registration happens here, so every instance must later call destory to remove its
        // callback from the singleton.
        mSettings = ScreenShareSettings.singleton();
        mSettings.registerCallback(mSettingsCallback, mKey, mInfo);
    }
    public void destory()
    {
        mSettings.unregisterCallback(mKey);
    }
    
    public void setHandler(Handler mH)
    {
        synchronized (handlerLock)
        {
            mHandler = mH;
        }
    }
    class SettingsCallBack implements ScreenShareSettings.ISettingsCallback
    {

        @Override
        public void stateChanged(int oldState, int newState, int errorType, String message)
        {
            synchronized (handlerLock)
            {   
                boolean isKey = true;
                    // Logs whether no Handler is set; because isKey is true, the comparison equals
                    // mHandler == null.
                    Log.e(TAG, "(mHandler == null) " +  (mHandler == null == isKey));
                if (null != mHandler)
                {
                    // 1 = not connected, 2 = connecting, 3 = connected
                    switch (newState)
                    {
                        case 1:
                            Log.e(TAG, "stateChanged, Service_notConnected reason = " + errorType + ", tipMessage = " + message);
                            // arg1 carries the failure reason and obj carries the tip message; the
                            // other two states send only their code, and any state outside 1 to 3
                            // is dropped.
                            mHandler.obtainMessage(1, errorType, 0, message).sendToTarget();
                            break;
                        case 2:
                            Log.e(TAG, "stateChanged, Service_Connecting");
                            mHandler.obtainMessage(2).sendToTarget();
                            break;
                        case 3:
                            Log.e(TAG, "stateChanged, Service_Connected");
                            mHandler.obtainMessage(3).sendToTarget();
                            break;
                    }
                }
            }
        }

        @Override
        public boolean connect(DeviceInfo info, int retryCountIfFailed)
        {//nothing to do
            // Returns false, meaning no connection is started by this callback.
            return false;
        }

        @Override
        public void disconnect(int reason)
        {//nothing to do
            
        }

        @Override
        public void deviceListChanged(List<DeviceInfo> list)
        {
            synchronized (handlerLock)
            {
                if(null != mHandler)
                {
                    Message msg = new Message();
                    msg.what = DEVICELIST_CHANGED;
                    msg.obj = list;
                    // dispatchMessage runs the Handler's handling right away on the calling thread
                    // while handlerLock is still held, instead of queuing it like the other
                    // events; the receiver gets the same list object.
                    mHandler.dispatchMessage(msg);
                }
            }
        }

        @Override
        public void autoScanStart()
        {
            synchronized (handlerLock)
            {
                if (null != mHandler)
                {
                    mHandler.sendEmptyMessage(AUTO_SCAN_START);
                }
            }
        }

        @Override
        public void autoScanEnd()
        {
            synchronized (handlerLock)
            {
                if (null != mHandler)
                {
                    mHandler.sendEmptyMessage(AUTO_SCAN_END);
                }
            }
        }

        @Override
        public void resetConnectionEnv(boolean isServer)
        {//nothing to do
        }

		@Override
		public void autoScanCanceled() 
		{
			synchronized (handlerLock)
            {
                if (null != mHandler)
                {
                    // Sends the cancel code, which is separate from AUTO_SCAN_END, so a receiver
                    // can tell a cancelled scan from one that finished.
                    mHandler.sendEmptyMessage(AUTO_SCAN_CANCELED);
                }
            }
		}
        
    }
}
