/*
 * Keeps the screen-share service's shared state in one lazily created singleton: the on/off
 * switch, the connection state (1 to 3), the registered callbacks and the per-package app
 * connection states. Search and connection work are passed on to DeviceManager. Every state change
 * goes through changeServiceState, which stores the old and new state, refreshes the ongoing
 * notification and fans the change out to the callbacks. onCreate must run before any background
 * work exists. It starts the AutoReconnectTask thread, which waits on mAutoConnectLock until
 * startAutoReconnect notifies it, the wireless watchdog timer and, on servers, an hourly
 * device-info timer; onDestroy stops them. A pending connection confirmation is kept as a small
 * JSON string with a 120-second timer that forces the state back to not connected.
 */
package com.galvalia.screenshare.service.settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.activity.MainActivity;
import com.galvalia.screenshare.service.common.NotConnectedReason;
import com.galvalia.screenshare.service.common.ServiceState;
import com.galvalia.screenshare.service.common.StateChangeReason;
import com.galvalia.screenshare.service.receiver.ReadmateServicePackageChangedReceiver;
import com.galvalia.screenshare.service.synchronize.FTFileTransfer;
import com.galvalia.screenshare.service.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShareSettings {
	private static final String TAG = "ScreenShareSettings";
	
	/**
	 * Set by singleton() on its first call and returned by every later call.
	 */
	private static ScreenShareSettings	instance;
	/**
	 * Stored as given by setWifiApStatus; onWifiApStatusReceived writes 2 or 3 once switching has
	 * settled and separate codes while switching is in progress.
	 */
	private int mWifiApStatus = 1;
	private Context		 	mContext;
	/**
	 * The service switch. onCreate replaces this default with the persisted value from
	 * Tools.getServiceStatus, and turnOn/turnOffInternal flip it under mOnOffLock and persist it.
	 */
	private boolean			isOn = true;
	private Object			mOnOffLock = new Object();
	// service states: 1 = not connected, 2 = connecting, 3 = connected
	private int 			mServiceState = 1;
	/**
	 * Written only in changeServiceState, just before mServiceState is overwritten, so it holds
	 * the state the last real transition left.
	 */
	private int 			mServiceOldState = 1;
	/**
	 * Holds the reason after stateChangeReason has collapsed the network and service codes to 0;
	 * fetchReason recomputes a reported reason from live settings whenever it is read out.
	 */
	private int				mStateChangeReason = 0;
	private String			mTipMessage = null;
	/**
	 * Selected device name last seen while connected; informDeviceListChanged refreshes the
	 * notification when the current name differs from it.
	 */
	private String			lastPairedDeviceName;
	private static final String ADDRESS = "address";
	private static final String WAITING = "waiting";
		
	/**
	 * JSON text holding the address and waiting keys, or null before the first write.
	 * setWaitingConfirm and WaitingConfirmTimerTask write it; isWaitingConfirm and turnOffInternal
	 * read it.
	 */
	private String 			jsonInfo = null;
	/**
	 * Holds at most one pending confirmation timeout; it is replaced or cancelled under
	 * mWaitingLock.
	 */
	private Timer			mWaitingConfirmTimer = null;
	private Object 			mWaitingLock = new Object();
	
	/**
	 * Created once in onCreate; startAutoReconnect notifies only when this is non-null, so calls
	 * made before onCreate do nothing.
	 */
	private Thread 			mAutoConnectThread = null;
	/**
	 * Monitor the reconnect thread waits on. startAutoReconnect and onDestroy notify it, and
	 * disconnect holds it while resetting the reconnect flag, so that reset never interleaves with
	 * the thread's check-and-reconnect block.
	 */
	private Object			mAutoConnectLock = new Object();
	/**
	 * Set by onDestroy; the reconnect loop tests it only after each wakeup.
	 */
	private boolean			mStopAutoConnect = false;
	private Object			mCancelNotificationLock = new Object();
	/**
	 * Non-null while a delayed notification cancel is pending; see startCancelNotificationTimer.
	 */
	private Timer				mCancelNotificationTimer = null;
	
	/**
	 * Daemon timer that runs WirelessNetWorkWatchdogTask; created once in onCreate.
	 */
	private Timer			mWirelessNetWorkWatchdogTimer = null;
	
	private Object mSetNetworkTypeLock = new Object();
	/**
	 * True only while setNetworkType is switching, so other code can tell through
	 * isSettingNetworkType that the disconnects it sees are part of a switch.
	 */
	private boolean mIsSettingNetworkType = false;

	// delay before the notification is cancelled after the service is turned off
	private static final int NOTIFICATION_DISMISS_TIME = 10000;
	/**
	 * Only stored by setPopDialog and returned by isConfirmDialogShowing.
	 */
	private boolean			mPopDialog = false;
	private String 		mDefaultServiceName;
	/**
	 * App records keyed by package name; most accessors lock on the map itself.
	 */
	private HashMap<String, SSApp> mScreenShareApps = new HashMap<String, SSApp>();
	/**
	 * Callbacks keyed by registration name. The key "ScreenShare" is special: connect, disconnect
	 * and reset go only to it, while device-list and scan events skip it.
	 */
	private HashMap<String, ISettingsCallback>	mSettingsCallbacks = new HashMap<String, ISettingsCallback>();
	
	private ReadmateServicePackageChangedReceiver mReceiver = null;
	
	/**
	 * Guards mSettingsCallbacks. The inform methods copy the matching callbacks while holding it
	 * and call them after releasing it, so callback code runs outside this lock.
	 */
	private Object cLock = new Object();

	/**
	 * Listener contract for registerCallback; connect returns whether a connection attempt was
	 * started, with count as the retry count to use if it fails.
	 */
	public interface ISettingsCallback {
		public void autoScanStart();
		public void autoScanEnd();
		public void autoScanCanceled();
		public void deviceListChanged(List<DeviceInfo> list);
		public void stateChanged(int oldState, int newState, int reason, String tipMessage);
		public boolean connect(DeviceInfo deviceInfo, int count);
		public void disconnect(int reason);
		public void resetConnectionEnv(boolean stopListen);
	}

	/**
	 * Background thread that does no reconnecting until it is first notified. Every path through
	 * the loop ends in another wait, so each notify leads to at most one autoReconnect call after
	 * the conditions are checked again.
	 */
	class AutoReconnectTask extends Thread {
		public AutoReconnectTask() {
			setName("ScreenShareSettings-AutoReconnectTaskThread");
		}

		/**
		 * Must be called while holding mAutoConnectLock, since Object.wait throws
		 * IllegalMonitorStateException otherwise. An interrupt is logged and treated like a
		 * wakeup.
		 */
		private void waitReconnect() {
			try {
				mAutoConnectLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace(System.err);
			}
		}

		public void run() {
			// The initial wait means nothing happens at startup until startAutoReconnect or
			// onDestroy notifies the lock.
			synchronized (mAutoConnectLock) {
				waitReconnect();
			}
			
			// Exits once onDestroy has set the flag and notified. A thread woken by that notify
			// sees the flag because the flag was written under the same lock.
			while (mStopAutoConnect == false) {
				synchronized (mAutoConnectLock) {
					// Servers and a switched-off screen never reconnect; the thread simply waits
					// for the next notify.
					if (ServiceConfig.isServer() || ServiceApplication.instance.isScreenOn() == false) {
						Log.i(TAG, "AutoReconnectTask, dont need reconnect, isServer = " + ServiceConfig.isServer()
								+ ", ScreenOn = " + ServiceApplication.instance.isScreenOn());
						waitReconnect();
						continue;
					}

					// A reconnect is attempted only when no search is running and the state is not
					// connected. isOn, the state and DeviceManager are checked again just before
					// the call, while the lock is still held.
					if (DeviceManager.singleton().mDeviceSearch.isSearching() == false && mServiceState == 1) {
						Log.i(TAG, "AutoReconnectTask, Before reconnect");
						
						if (ServiceApplication.instance.mAppSettings.isNetWorkEnable()) {
							if (isOn() && mServiceState == 1
									&& DeviceManager.singleton().isNotConnected()) {
								Log.i(TAG, "AutoReconnectTask, autoReconnect() begin");
								DeviceManager.singleton().autoReconnect();
								Log.i(TAG, "AutoReconnectTask, autoReconnect() end");
							}
						}
						
						waitReconnect();
					} else {
						waitReconnect();
					}
				}
			}
		}
	}
	
	private ScreenShareSettings() {
	}
	
	/**
	 * Takes the application context from ServiceApplication.instance.mApp, so that instance must
	 * already exist on the first call.
	 */
	public static ScreenShareSettings singleton() {
		if (instance == null) {
			instance = new ScreenShareSettings();
			instance.mContext = ServiceApplication.instance.mApp;
		}
		return instance;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * get the present status of WifiAp
	 * @return required status
	 */
	public int getWifiApStatus() {
		return mWifiApStatus;
	}
	
	
	/**
	 * receive the wifiap switch broadcast message
	 * @param isWifiApOn the present status of wifiap
	 * @param isSwitching is doing switching
	 */
	public void onWifiApStatusReceived(boolean isWifiApOn, boolean isSwitching) {
		// Settled on gives 2 and settled off gives 3; for example, isWifiApOn false with
		// isSwitching false stores 3. Switching uses two other codes.
		int status;
		if (isSwitching) {
			status = (isWifiApOn) ? 268435458 : 268435459;
		} else {
			status = (isWifiApOn) ? 2 : 3;
		}
		
		setWifiApStatus(status);
	}
	
	/**
	 * called when ap status changed
	 * @param status
	 */
	public void setWifiApStatus(int status) {
		mWifiApStatus = status;
	}
	
	public boolean isSettingNetworkType() {
		return mIsSettingNetworkType;
	}
	
	/**
	 * Order matters: link DeviceManager back to this instance, load its persisted name if it has
	 * none, start the service, reset the search environment, then start the workers. The null
	 * checks keep a repeated onCreate from starting a second thread or timer.
	 */
	public void onCreate() {
		DeviceManager pairedManager = DeviceManager.singleton();
		pairedManager.mScreenShareSettings = this;
		if (TextUtils.isEmpty(pairedManager.mServiceName)) {
			pairedManager.load(mContext);
		}
		
		// 首次运行引导
		if (TextUtils.isEmpty(pairedManager.mServiceName)) {
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
		mContext.startService(new Intent(mContext, ScreenShareService.class));

		DeviceManager.singleton().resetSearchEnv(true, false);
		
		if (mAutoConnectThread == null) {
			mAutoConnectThread = new AutoReconnectTask();
			mAutoConnectThread.start();
		}
		
		if (mWirelessNetWorkWatchdogTimer == null) {
			mWirelessNetWorkWatchdogTimer = new Timer("ScreenShareSettings-WirelessNetWorkWatchdogTimer", true);
			// First check after 5 s, then every 2 s, on a daemon thread.
			mWirelessNetWorkWatchdogTimer.schedule(new WirelessNetWorkWatchdogTask(), 5000, 2000);
		}
		
		// The persisted switch value replaces the field's default, and the notification is posted
		// only when the service is on.
		isOn = Tools.getServiceStatus(mContext);
		initDefaultName();
		if (isOn) {
			showServiceStateNotification();
		}
		
		// Servers only. The first run comes one hour after onCreate and then hourly;
		// SendDeviceInfoTask itself limits actual sends to once a day.
		if (ServiceConfig.isServer() && mSendDeviceInfoTimer == null) {
			long period = 60 * 60 * 1000;
			mSendDeviceInfoTimer = new Timer();
			mSendDeviceInfoTimer.schedule(new SendDeviceInfoTask(), period, period);
		}
	}
	
	public void onDestroy() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		
		if (mWirelessNetWorkWatchdogTimer != null) {
			mWirelessNetWorkWatchdogTimer.cancel();
		}
		
		if (mSendDeviceInfoTimer != null) {
			mSendDeviceInfoTimer.cancel();
			mSendDeviceInfoTimer = null;
		}
		
		// Setting the stop flag and calling notifyAll under the same lock lets the waiting
		// reconnect thread wake, see the flag and leave its loop.
		synchronized (mAutoConnectLock) {
			mStopAutoConnect = true;
			mAutoConnectLock.notifyAll();
		}
	}

	/**
	 * Maps a raw reason to the one reported, using live settings. With the service on, outside
	 * airplane mode, with the network enabled but not joined, any reason except 17 becomes 16.
	 * With the network off, anything except 10 becomes 11, and 10 becomes 16 if not joined. In
	 * airplane mode, anything except 15 becomes 14. With the service off, anything except 7
	 * becomes 8; 7 becomes 14, 11 or 16 if airplane mode, network off or not joined is found, in
	 * that order.
	 */
	private int fetchReason(int newReason) {
		Log.e(TAG, "formatReason newReason = " + newReason + ", " + StateChangeReason.stringDesc(mContext, newReason));
		if (isOn) {
			if (ServiceApplication.instance.mAppSettings.isAirplaneMode == false) {
				Log.i(TAG, "ScreenShareApp.instance.isNetWorkEnable() = " + ServiceApplication.instance.mAppSettings.isNetWorkEnable());
				if (ServiceApplication.instance.mAppSettings.isNetWorkEnable()) {
					Log.i(TAG, "ScreenShareApp.instance.isNetWorkJoin() = " + ServiceApplication.instance.mAppSettings.isNetWorkJoin());
					if (ServiceApplication.instance.mAppSettings.isNetWorkJoin() == false) {
						if (newReason != 17) {
							Log.w(TAG, "not join");
							newReason = 16;
						} else {
							Log.w(TAG, "--->Network Joined");
						}
					}
				} else {
					// Network Off
					if (newReason != 10) {
						newReason = 11;
					} else {
						Log.w(TAG, "---->Network turn on");
						if (ServiceApplication.instance.mAppSettings.isNetWorkJoin() == false) {
							newReason = 16;
						}
					}
				}
			} else {
				if (newReason != 15) {
					newReason = 14;
				} else {
					Log.w(TAG, "--->Filgth mode off");
					if (ServiceApplication.instance.mAppSettings.isNetWorkEnable() == false) {
						newReason = 11;
					} else if (ServiceApplication.instance.mAppSettings.isNetWorkJoin() == false) {
						newReason = 16;
					}
				}
			}
		} else {
			if (newReason != 7) {
				newReason = 8;
			} else {
				Log.w(TAG, "---->Service turnon");
				// Service on
				if (ServiceApplication.instance.mAppSettings.isAirplaneMode) {
					newReason = 14;
				} else if (ServiceApplication.instance.mAppSettings.isNetWorkEnable() == false) {
					newReason = 11;
				} else if (ServiceApplication.instance.mAppSettings.isNetWorkJoin() == false) {
					newReason = 16;
				}
			}
		}
		return newReason;
	}
	
	/**
	 * Order of checks: service off, then network off, then per network type. For Bluetooth, no
	 * bonded device gives "no paired device", and bonded devices with an empty list give "no
	 * device found". For WiFi, active but not connected gives "WiFi not connected"; otherwise an
	 * empty list gives "no device found". Any other case keeps the generic message.
	 */
	public String getNotConnectedReason() {
		String ncmsg = NotConnectedReason.getReasonNotConnected();
		boolean isWifiConnected;
		if (isOn()) {
			if (!ServiceApplication.instance.mAppSettings.isNetWorkEnable()) {
				ncmsg = NotConnectedReason.getReasonNetworkOff();
			} else {
				int networkType = getNetworkType();
				// network types: 0 = WiFi, 1 = Bluetooth
				if (networkType == 1) {
					if (isBtPairedDeviceExist()) {
						if (DeviceManager.singleton().getDeviceInfoListSize() == 0) {
							ncmsg = NotConnectedReason.getReasonNoDeviceFound();
						}    
					} else {
						ncmsg = NotConnectedReason.getReasonNoPairedDevice();
					}
				} else if (networkType == 0) {
					if (Tools.isWiFiActive(ServiceApplication.instance.mApp)) {
		    			isWifiConnected = Tools.isWifiConnected(ServiceApplication.instance.mApp);
		    			if (!isWifiConnected) {
		    				ncmsg = NotConnectedReason.getReasonWifiNotConnected();
		    			} else if (DeviceManager.singleton().getDeviceInfoListSize() == 0) {
							ncmsg = NotConnectedReason.getReasonNoDeviceFound();
						}    
	    			} else {
	    				if (DeviceManager.singleton().getDeviceInfoListSize() == 0) {
							ncmsg = NotConnectedReason.getReasonNoDeviceFound();
						}    
	    			}
				}
			}
		} else {
			ncmsg = NotConnectedReason.getReasonServiceOff();
		}
		Log.i(TAG, "getNotConnectedReason, reason = " + ncmsg);
		return ncmsg;
	}
	
	/**
	 * False when there is no adapter, so a device without Bluetooth counts as having nothing
	 * paired.
	 */
	private boolean isBtPairedDeviceExist() {
		BluetoothAdapter mAdapter = ServiceApplication.instance.getAdapter();
		if (mAdapter != null) {
			Set<BluetoothDevice> boundedDevices = mAdapter.getBondedDevices();
			if (null != boundedDevices && boundedDevices.size() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Synchronized on the instance. A call with the current state returns at once, so its reason
	 * and tip message are dropped. Otherwise it records the states, tells DeviceManager, refreshes
	 * the notification and notifies the callbacks, in that order.
	 */
	public synchronized void changeServiceState(int newState, int newReason, String tipMessage) {
		if (newState == mServiceState) {
			 Log.i(TAG, "changeServiceState, setServiceState error, state does not change");
			 return;
		}
		
		Log.i(TAG, "changeServiceState, change service state newState : " + ServiceState.stringDesc(newState)
				+ ", newReason : " + StateChangeReason.stringDesc(mContext, newReason));
		
		mServiceOldState = mServiceState;
		mServiceState = newState;
		mStateChangeReason = stateChangeReason(newReason);
		mTipMessage = tipMessage;
		
		DeviceManager.singleton().setDeviceNotConnectedFromConnecting(mServiceOldState, newState);
		
		if (isOn) {
		    showServiceStateNotification();
		}
		
		// The stored reason was already collapsed, so a 17 passed in arrives here as 0.
		// fetchReason(0) then gives 16 if the network is enabled but not joined, and 0 if it is
		// joined.
		informStateChange(mServiceOldState, newState, fetchReason(mStateChangeReason));
		
		// Only the loss of an established connection (3 to 1) triggers a reconnect, not a failed
		// attempt (2 to 1). Clients wait 3 s on a throwaway thread so the caller is not blocked.
		if (mServiceOldState == 3 && mServiceState == 1) {
			Log.i(TAG, "changeServiceState, Connected -> Not Connected or Service state is Connected, call startSearchInternal()");
			if (!ServiceConfig.isServer()) {
				new Thread() {
					public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						startAutoReconnect();
					}
				}.start();
			}
		}
	}
	
	/**
	 * Reasons 7, 8 and 10 through 17 become 0, and every other reason passes through; for example
	 * 5 stays 5.
	 */
	private int stateChangeReason(int srcReason) {
		switch (srcReason) {
		case 7:
		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			Log.i(TAG, "changeReason from " + srcReason +  " to 0");
			srcReason = 0;
			break;
		}
		return srcReason;
	}
	
	/**
	 * Only the key "ScreenShare" can reach a callback; any other key, a missing callback or an
	 * exception from connect gives false. connect runs after cLock is released.
	 */
	public boolean informConnect(String key, DeviceInfo deviceInfo, int retryCountIfFailed) {
		Log.i(TAG, "informConnect, before");
		ISettingsCallback mSettingsCallback = null;
		synchronized(cLock) {
			Log.i(TAG, "informConnect, in");
			if (key.equals("ScreenShare")) {
				mSettingsCallback = findCallback(key);
			}
		}
		
		if (mSettingsCallback != null) {
			try {
				Log.i(TAG, "informConnect, start");
				boolean connecting = mSettingsCallback.connect(deviceInfo, retryCountIfFailed);
				Log.i(TAG, "informConnect, end, connecting = " + connecting);
				return connecting;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Log.i(TAG, "informConnect, failed");
		return false;
	}
	
	/**
	 * Targets the "ScreenShare" callback with stopListen set to true; exceptions are logged and
	 * ignored.
	 */
	public void informResetConnectionEnv() {
		Log.i(TAG, "informResetConnectionEnv, before");
		ISettingsCallback mSettingsCallback = null;
		synchronized(cLock) {
			Log.i(TAG, "informResetConnectionEnv, in");
			mSettingsCallback = findCallback("ScreenShare");
		}
		if (mSettingsCallback != null) {
			try {
				Log.i(TAG, "informResetConnectionEnv, called");
				mSettingsCallback.resetConnectionEnv(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "informResetConnectionEnv, end");
	}
	
	/**
	 * On 3 to 1, every app is first forced back to not connected, which cancels the file transfers
	 * of apps that were in state 2. Every callback with a non-empty key is then told,
	 * "ScreenShare" included, with the tip message read at call time.
	 */
	public void informStateChange(int oldState, int newState, int reason) {
		if (newState == 1 && oldState == 3) {
			resetAppConnectionState();
		}
		
		ArrayList<ISettingsCallback> callbackList = new ArrayList<ISettingsCallback>();
		
		synchronized(cLock) {
			Set<String> appNames = mSettingsCallbacks.keySet();
			for (String theKey : appNames) {
				if (TextUtils.isEmpty(theKey) == false) {
					ISettingsCallback callback = mSettingsCallbacks.get(theKey);
					if (callback != null) {
						callbackList.add(callback);
					}
				}
			}
		}
		
		for (ISettingsCallback callback : callbackList) {
			callback.stateChanged(oldState, newState, reason, mTipMessage);
		}
	}
	
	/**
	 * While connected, a change in the selected device's name refreshes the notification. The list
	 * event then goes to every callback except "ScreenShare", and DeviceManager's list is fetched
	 * again for each callback.
	 */
	public void informDeviceListChanged() {
        String presentPairedDeviceName = DeviceManager.singleton().fetchSelectedDeviceName();
        if ((3 == mServiceState) && (lastPairedDeviceName != presentPairedDeviceName)) {
            lastPairedDeviceName = presentPairedDeviceName;
            if (isOn) {
                showServiceStateNotification();
            }
        }

		ArrayList<ISettingsCallback> callbackList = new ArrayList<ISettingsCallback>();
		synchronized(cLock) {
			Set<String> appNames = mSettingsCallbacks.keySet();
			for (String theKey : appNames) {
				if (TextUtils.isEmpty(theKey) == false
						&& theKey.equals("ScreenShare") == false) {
					ISettingsCallback callback = mSettingsCallbacks.get(theKey);
					if (callback != null) {
						callbackList.add(callback);
					}
				}
			}
		}
		
		for (ISettingsCallback callback : callbackList) {
			callback.deviceListChanged(DeviceManager.singleton().getDeviceInfoList());
		}
	}
	
	/**
	 * Same copy-then-call pattern as informDeviceListChanged, again leaving out "ScreenShare".
	 */
	public void informAutoSearchStart() {
		ArrayList<ISettingsCallback> callbackList = new ArrayList<ISettingsCallback>();
		synchronized(cLock) {
			Set<String> appNames = mSettingsCallbacks.keySet();
			for (String theKey : appNames) {
				if (TextUtils.isEmpty(theKey) == false
						&& theKey.equals("ScreenShare") == false) {
					ISettingsCallback callback = mSettingsCallbacks.get(theKey);
					if (callback != null) {
						callbackList.add(callback);
					}
				}
			}
		}
		
		for (ISettingsCallback callback : callbackList) {
			callback.autoScanStart();
		}
	}
	
	public void informAutoSearchEnd() {
		ArrayList<ISettingsCallback> callbackList = new ArrayList<ISettingsCallback>();
		synchronized(cLock) {
			Set<String> appNames = mSettingsCallbacks.keySet();
			for (String theKey : appNames) {
				if (TextUtils.isEmpty(theKey) == false
						&& theKey.equals("ScreenShare") == false) {
					ISettingsCallback callback = mSettingsCallbacks.get(theKey);
					if (callback != null) {
						callbackList.add(callback);
					}
				}
			}
		}
		
		for (ISettingsCallback callback : callbackList) {
			callback.autoScanEnd();
		}
	}
	
	/**
	 * As with informConnect, only the "ScreenShare" key is served; exceptions from disconnect are
	 * logged and swallowed.
	 */
	public void informDisconnect(String key, int reason) {
		ISettingsCallback mSettingsCallback = null;
		synchronized(cLock) {
			if (key.equals("ScreenShare")) {
				mSettingsCallback = findCallback(key);
			}
		}
		
		if (mSettingsCallback != null) {
			try {
				mSettingsCallback.disconnect(reason);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Caller must hold cLock. Scans the keys for an exact match and gives null when none matches;
	 * an empty stored key is never matched.
	 */
	private ISettingsCallback findCallback(String key) {
		ISettingsCallback mSettingsCallback = null;
		Set<String> appNames = mSettingsCallbacks.keySet();
		for (String theKey : appNames) {
			if (TextUtils.isEmpty(theKey) == false && theKey.equals(key)) {
				mSettingsCallback = mSettingsCallbacks.get(theKey);
			}
		}
		return mSettingsCallback;
	}
	
	/**
	 * Icon and text follow mServiceState. In states 2 and 3 an empty selected device name leaves
	 * the text null, as does any state outside 1 to 3; then nothing is posted and the old
	 * notification stays.
	 */
	private void showServiceStateNotification() {
		CharSequence tickerText = null;
		int icon = 0;
		String deviceName = DeviceManager.singleton().fetchSelectedDeviceName();
		switch (mServiceState) {
		case 1:
			tickerText = ResHelper.getStringServiceNotifyNotConnected();
			icon = ResHelper.getDrawableServiceDisconnectedIcon();
			break;
		case 3:
			icon = ResHelper.getDrawableServiceConnectedIcon();
			if (!TextUtils.isEmpty(deviceName)) {
				tickerText = ResHelper.getStringServiceNotifyConnected() + " " + deviceName;
			}
			break;
		case 2:
			icon = ResHelper.getDrawableServiceConnectingIcon();
			if (!TextUtils.isEmpty(deviceName)) {
				tickerText = ResHelper.getStringServiceNotifyConnecting() + " " + deviceName;
			}
			break;
		}
		
		if (TextUtils.isEmpty(tickerText)) {
			Log.i(TAG, "showNotification tickerText is empty, return");
			return;
		}
		
		Log.i(TAG, "showNotification new Notification");
		// Cancelling the pending delayed cancel keeps a notification posted now from being removed
		// by an earlier turn-off.
		stopCancelNotificationTimer();
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
	    // FLAG_NO_CLEAR stops the user from dismissing it; the fixed id 1000001 makes each post
	    // replace the last, and CancelNotificationTask removes the same id.
	    notification.flags = Notification.FLAG_NO_CLEAR;
	    Intent notificationIntent = new Intent(mContext, MainActivity.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0 and updates it, so
	    // tapping always opens MainActivity on top of its task.
	    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;
		notification.setLatestEventInfo(mContext, ServiceApplication.instance.getShowVersionName(), tickerText, contentIntent);
		NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1000001, notification);
	}
	
	/**
	 * Runs once after NOTIFICATION_DISMISS_TIME and removes the notification only if the service
	 * is still off, so a turnOn within that window keeps it.
	 */
	private class CancelNotificationTask extends TimerTask {
		@Override
		public void run() {
			cancelServiceStateNotification();
		}
		
		private void cancelServiceStateNotification() {
			if (isOn == false) {
				NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(1000001);
			}
		}
	}
	
	private void startCancelNotificationTimer() {
		synchronized(mCancelNotificationLock) {
			// Schedules only when none is pending, so a second turn-off inside the window does not
			// restart the delay.
			if (mCancelNotificationTimer == null) {
				mCancelNotificationTimer = new Timer();
				mCancelNotificationTimer.schedule(new CancelNotificationTask(), NOTIFICATION_DISMISS_TIME);
			}
		}
	}
	
	private void stopCancelNotificationTimer() {
		synchronized(mCancelNotificationLock) {
			if (mCancelNotificationTimer != null) {
				mCancelNotificationTimer.cancel();
				// Setting the field to null lets the next startCancelNotificationTimer schedule a
				// new timer.
				mCancelNotificationTimer = null;
			}
		}
	}
	
	/**
	 * Converts seconds to milliseconds, so 3 sleeps 3000 ms; an interrupt is logged and ends the
	 * sleep early.
	 */
	private void mysleep(int second) {
		try {
			Thread.sleep(second * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);
		}
	}
	
	public boolean isOn() {
		return isOn;
	}
	
	/**
	 * Returns false without searching when the service is off, a search is running, the network is
	 * inactive or the state is not 1. Bluetooth with no bonded device also returns false, after
	 * clearing the device list. Otherwise it returns DeviceManager's own result.
	 */
	private boolean startSearchInternal(boolean scanAll, boolean runInBackground, boolean autoReconnect) {
		if (!isOn()) {
			Log.i(TAG, "startSearchInternal, Service is off now, stop this request");
			return false;
		}
		
		if (isSearching()) {
			Log.i(TAG, "startSearchInternal, Service is searching now, stop this request");
			return false;
		}
		
		boolean networkActive = Tools.isNetworkActive(mContext);
		Log.i(TAG, "startSearchInternal, isOn = " + isOn() + ", networkActive = " + networkActive);
		if (!networkActive || mServiceState != 1) {
			return false;
		}
		
		int networkType = getNetworkType();
		if (networkType == 1 && !isBtPairedDeviceExist()) {
		    DeviceManager.singleton().clearDeviceInfoList(true);
		    return false;
		}
		
		return DeviceManager.singleton().startSearch(scanAll, runInBackground, autoReconnect);
	}
	
	/**
	 * The busy check runs on the caller's thread; the remembered-device search and the reconnect
	 * wakeup then run on a new thread so the caller returns at once.
	 */
	public void startSearchForRemembered() {
		if (isSearching()) {
			Log.i(TAG, "startSearchForRemembered, is searching now, stop this request");
			return;
		}
		Thread mTmpThread = new Thread() {
			public void run() {
				DeviceManager.singleton().startSearchForRemembered();
				startAutoReconnect();
				Log.i(TAG, "startSearchForRemembered and runInBackground");
			}
		};	
		mTmpThread.setName("ScreenShareSettings-TmpThread-startSearchForRemembered");
		mTmpThread.start(); // 开启新线程
	}

	/**
	 * onCreate calls this after the persisted name has been loaded, so it captures the stored
	 * name.
	 */
	public void initDefaultName(){
		mDefaultServiceName =  DeviceManager.singleton().mServiceName;
	}
	
	/**
	 * The reconnect thread holds mAutoConnectLock during its attempt, so this call blocks until
	 * the thread is waiting again, and its notify reaches a waiting thread.
	 */
	public void startAutoReconnect() {
		Log.i(TAG, "startAutoReconnect called");
		if (mAutoConnectThread != null) {
			Log.i(TAG, "startAutoReconnect do");
			synchronized (mAutoConnectLock) {
				mAutoConnectLock.notifyAll();
			}
		}
	}
	
	public void resetSearchEnv(boolean reset, boolean forceStopListen) {
		DeviceManager pairedManager = DeviceManager.singleton();
		// DeviceManager always receives true as its first argument; reset only decides whether the
		// device list is then cleared, with false passed.
		pairedManager.resetSearchEnv(true, forceStopListen);

		if (reset) {
			pairedManager.clearDeviceInfoList(false);
		}
	}
	
	public boolean startSearch(boolean runInBackground, boolean autoReconnect) {
		return startSearchInternal(true, runInBackground, autoReconnect);
	}
	
	public boolean startSearch(boolean runInBackground) {
		return startSearchInternal(true, runInBackground, true);
	}
	
	/**
	 * Sets only DeviceManager's name field, then restarts the search with scanAll false.
	 */
	public void changeMyDeviceName(String newName) {
		//===========================================================================================
		// set device name and restart service search
		//===========================================================================================
		DeviceManager pairedManager = DeviceManager.singleton();
		pairedManager.mServiceName = newName;
		startSearchInternal(false, true, true);
	}
	
	/**
	 * Does nothing when already in state 1; states 2 and 3 both go on to disconnect the selected
	 * device.
	 */
	public void disconnect(int reason, boolean needReconnect) {
		if (getServiceState() == 1) {
			Log.i(TAG, "disconnect, Service is already disconnected, do nothing");
			return;
		}
		DeviceManager pairedManager = DeviceManager.singleton();
		pairedManager.disconnectWithRemoteDevice(pairedManager.getSelectedDeviceID(), reason, needReconnect);
		
		synchronized(mAutoConnectLock) {
			if (needReconnect) {
				DeviceManager.singleton().resetAllowAutoReconnectFlag();
			}
		}
	}
	
	//===========================================================================================
	// get my device name
	//===========================================================================================
	public String getMyDeviceName() {
		return DeviceManager.singleton().mServiceName;
	}
	
	public String getServiceID() {
		return DeviceManager.singleton().mServiceID;
	}
	
	/**
	 * Unlike forget(), this restarts a full search afterwards, subject to startSearchInternal's
	 * checks.
	 */
	public void forgetSelectedDevice(String deviceID, boolean isByRemote) {
		DeviceManager.singleton().forgetSelectedDevice(deviceID, isByRemote);
		//===========================================================================================
		//restart search
		//===========================================================================================
		startSearchInternal(true, true, true);
	}
	
	public List<DeviceInfo> getDeviceInfoList() {
		//===========================================================================================
		//return real-time device info list
		//===========================================================================================
		DeviceManager pairedManager = DeviceManager.singleton();
		return pairedManager.getDeviceInfoList();
	}
	
	/**
	 * get the info of configured device
	 * @return selected device info
	 */
	public DeviceInfo queryValidAddressInfo() {
		DeviceManager pairedManager = DeviceManager.singleton();
		DeviceInfo pi = pairedManager.fetchSelectedDeviceInfo();
		return pi;
	}
	
	/**
	 * select a device from the device list to connect
	 * @param deviceID
	 */
	public void selectRemoteDeviceToConnect(String deviceID) {
		DeviceManager.singleton().selectRemoteDeviceToConnect(deviceID, 0, 3);
	}
	
	/**
	 * select a bluetooth device to connect, adding it to the device list first if needed
	 * @param device selected
	 * @return false if the device could not be added to the list
	 */
	public boolean selectRemoteDeviceToConnectBt(BluetoothDevice device, int authType) {
		boolean isAlreadyInListSuc = true;
		DeviceManager pairedManager = DeviceManager.singleton();
		DeviceInfo di = pairedManager.fetchDeviceInfoByAddressAndNetworkType(device.getAddress(), 1);
		if (di == null) {
			String deviceInfoStr = DeviceManager.singleton().encodeDeviceInfo(device);
			if (!TextUtils.isEmpty(deviceInfoStr)) {
			    DeviceManager.singleton().onDeviceInfoReceived(deviceInfoStr, 1, device.getAddress(), System.currentTimeMillis(),false);
			    di = pairedManager.fetchDeviceInfoByAddressAndNetworkType(device.getAddress(), 1);
			}
		}

		if (di != null) {
			pairedManager.selectRemoteDeviceToConnect(di.mDeviceID, authType, 3);
		} else {
			isAlreadyInListSuc = false;
		}
		return isAlreadyInListSuc;
	}
	
	/**
	 * get the info of the selected device in "device connecting"
	 * @return selected device info, or null if it has no name
	 */
	public DeviceInfo fetchSelectedDeviceInfo() {
		// An entry without a name is treated as no selection; isWaitingConfirm relies on this
		// null.
		DeviceInfo pi = DeviceManager.singleton().fetchSelectedDeviceInfo();
		if (null == pi || null == pi.mDeviceName) {
			pi = null;
		}
		return pi;
	}
	
	public void setDeviceConnected(String address) {
		DeviceManager.singleton().setDeviceConnected(address);
	}
	
	/**
	 * get present configured device name for "device connecting"
	 * @return device name
	 */
	public String getPairedDeviceName() {
		return DeviceManager.singleton().fetchSelectedDeviceName();
	}
	
	public int getPairedNetworkType() {
		Log.i(TAG, "remoteType mServiceState = " + mServiceState);
		// Gives DeviceManager's network type only while connected, and -1 otherwise.
		return (mServiceState == 3) ? DeviceManager.singleton().fetchServiceNetworkType() : -1;
	}
	
	/**
	 * get present configured device address for "device connecting"
	 * @return device address
	 */
	public String getPairedDeviceAddress() {
		return DeviceManager.singleton().fetchSelectedDeviceAddress();
	}
	
	public String getPairedDeviceInfo() {
		// Null unless the state is 3.
		String deviceInfo = mServiceState == 3 ? DeviceManager.singleton().encodeSelectedDeviceInfo() : null;
		return deviceInfo;
	}
	
	public boolean isPackageExist(String packageName) {
		synchronized(mScreenShareApps) {
			return mScreenShareApps.containsKey(packageName);
		}
	}
	
	/**
	 * Returns whether the package is known; the transition is applied while the map lock is held.
	 */
	public boolean setAppConnectionState(String packageName, int newState, int reason) {
		synchronized(mScreenShareApps) {
			boolean has = false;
			if (mScreenShareApps.containsKey(packageName)) {
				has = true;
				SSApp app = mScreenShareApps.get(packageName);
				setAppConnectionState(app, newState, reason);
			}
			return has;
		}
	}
	
	/**
	 * Caller must hold the mScreenShareApps lock. A null app is logged and ignored, an unchanged
	 * state does nothing, and the transitions 2 to 3 and 1 to 4 are refused. For example, 2 to 1
	 * with reason 4 cancels the package's sending and receiving transfers with code -8 and then
	 * informs ScreenShareService.
	 */
	private void setAppConnectionState(SSApp app, int newState, int reason) {
		if (app == null) {
			Log.e(TAG, "setAppConnectionState, app is null");
			return;
		}
		
		if (app.mConnectionState == newState) {
			return;
		}
		
		Log.i(TAG, "setAppConnectionState, app packageName = " + app.mPackageName + ", reason = " + reason);
		if ((app.mConnectionState == 2 && newState == 3)) {
			Log.e(TAG, "setAppConnectionState, cannot change app state from STATE_CONNECTED to STATE_CONNECTING");
			return;
		}
		
		if ((app.mConnectionState == 1 && newState == 4)) {
			Log.e(TAG, "setAppConnectionState, cannot change app state from STATE_NOT_CONNECTED to STATE_DISCONNECTING");
			return;
		}
				
		int oldState = app.mConnectionState;
		app.mConnectionState = newState;
		Log.i(TAG, "setAppConnectionState, change app state " + oldState + " -> " + newState );
		
		// app was connected: cancel its pending file transfers
		if (oldState == 2) {
			FTFileTransfer.singleton().cancelSendFileByPackageName(app.mPackageName, -8);
			FTFileTransfer.singleton().cancelReceivingFileByPackageName(app.mPackageName, -8);
		}
		
		ScreenShareService.informAppConnectionStateChanged(app.mPackageName, oldState, newState, reason);
	}
	
	/**
	 * An empty or unknown package counts as 1.
	 */
	public int getAppConnectionState(String packageName) {
		int connectionState = 1;
		if (TextUtils.isEmpty(packageName)) {
			return connectionState;
		}
		synchronized(mScreenShareApps) {
			if (mScreenShareApps.containsKey(packageName)) {
				SSApp app = mScreenShareApps.get(packageName);
				connectionState = app.mConnectionState;
			}
		}
		return connectionState;
	}
	
	/**
	 * Moves every app to 1 with reason 4; apps already at 1 are left as they are.
	 * ScreenShareService is informed while the map lock is held, and any exception is logged.
	 */
	public void resetAppConnectionState() {
		try {
			synchronized(mScreenShareApps) {
				Iterator<SSApp> iter = mScreenShareApps.values().iterator();
				while (iter.hasNext()) {
					SSApp app = iter.next();
					setAppConnectionState(app, 1, 4);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * True only for a known package in state 2.
	 */
	public boolean checkAppConnection(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		synchronized(mScreenShareApps) {
			if (mScreenShareApps.containsKey(packageName)) {
				SSApp app = mScreenShareApps.get(packageName);
				if (app.mConnectionState == 2) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * True when any app is in state 2.
	 */
	public boolean isAppConnected() {
		synchronized(mScreenShareApps) {
			Set<String> keys = mScreenShareApps.keySet();
			for (String key : keys) {
				SSApp app = mScreenShareApps.get(key);
				if (app != null && app.mConnectionState == 2) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Copies the values into a new list, so callers cannot change the map through it.
	 */
	public List<SSApp> getApps() {
		List<SSApp> list = new ArrayList<SSApp>();
		Iterator<SSApp> iter = mScreenShareApps.values().iterator();
		while (iter.hasNext()) {
			list.add(iter.next());
		} 
		return list;
	}
	
	public int getNetworkType() {
		return DeviceManager.singleton().mServiceNetworkType;
	}
	
	/**
	 * called when network type changed
	 * @param newType new network type
	 * @return true or false
	 */
	public boolean setNetworkType(int newType) {
		synchronized (mSetNetworkTypeLock) {

			if (DeviceManager.singleton().mServiceNetworkType == newType) {
				Log.i(TAG, "setNetworkType, Network not changed, return");
				return false;
			}
			
			mIsSettingNetworkType = true;
			try {

				if (getServiceState() == 2) {
					Log.i(TAG, "setNetworkType, Service is Connecting, stop");
					String deviceId = DeviceManager.singleton().getSelectedDeviceID();
					if (!TextUtils.isEmpty(deviceId)) {
						DeviceInfo devInfo = DeviceManager.singleton().fetchDeviceInfo(deviceId);
						if(devInfo != null) {
							// getNetworkType still returns the old type here, so the waiting
							// confirmation is cleared for the address the connecting device has
							// under that old network.
							singleton().setWaitingConfirm(false, singleton().getNetworkType() == 1  ? devInfo.mAddressBT : devInfo.mAddressWifi);
			            	singleton().disconnectWithRemoteDevice(deviceId);
						}
					}
				}

				Log.i(TAG, "setNetworkType, mServiceState = " + ServiceState.stringDesc(mServiceState));

				// The type is persisted and set before the disconnect loop, so anything reacting
				// to the disconnect already sees the new type.
				Tools.saveNetworkType(mContext, newType);
				DeviceManager.singleton().mServiceNetworkType = newType;

				int error_count = 0;
				// Asks the "ScreenShare" callback to disconnect with reason 12 once a second until
				// the state reaches 1. If it never does, count 21 breaks the loop after 21
				// requests and 20 sleeps, about 20 s.
				while (mServiceState != 1) {
					error_count++;
					Log.i(TAG, "setNetworkType, informDisconnect, count = " + error_count);
					informDisconnect("ScreenShare", 12);
					if (error_count > 20) {
						break;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				DeviceManager.singleton().clearDeviceInfoList(true);
				
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			
			mIsSettingNetworkType = false;
			
			return true;
		}
	}
	
	/**
	 * Only known packages change. Removing and putting the same object back under the same key
	 * leaves the map's contents as they were, apart from the new flag.
	 */
	public void setAllowConnect(String packageName, boolean canSync) {
		if (mScreenShareApps.containsKey(packageName)) {
			SSApp ss = mScreenShareApps.get(packageName);
			ss.allowConnect = canSync;
			mScreenShareApps.remove(packageName);
			mScreenShareApps.put(packageName, ss);
		}
	}
	
	public boolean getAllowConnect(String packageName) {
		// Unknown packages are allowed by default.
		return mScreenShareApps.containsKey(packageName) ? mScreenShareApps.get(packageName).allowConnect : true;
	}
	
	public void showServiceNotification() {
		if (isOn) {
			showServiceStateNotification();
		}
	}
	
	/**
	 * turn on
	 */
	public void turnOn() {
		// Does nothing if already on. Order: set and persist the flag, have the "ScreenShare"
		// callback reset its environment, reset the search, post the notification (which also
		// stops a pending removal), then start a full search. Exceptions are logged.
		try {
			
			synchronized(mOnOffLock) {
				Log.i(TAG, "turnOn isOn = " + isOn);
				if (isOn == false) {
					isOn = true;
					Tools.saveServiceStatus(mContext, isOn);
					informResetConnectionEnv();
					DeviceManager.singleton().resetSearchEnv(false, true);
		    		showServiceStateNotification();
		    		startSearchInternal(true, true, true);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * turn off
	 */
	public void turnOffInternal() {
		try {
			synchronized(mOnOffLock) {
				Log.i(TAG, "turnOff isOn = " + isOn);
				if (isOn) {
					// isOn is cleared first, so startSearchInternal and the reconnect thread stop
					// acting. disconnect(8, true) then starts the teardown.
					isOn = false;
					disconnect(8, true);
					// Polls every 100 ms and blocks the caller, with mOnOffLock held, until the
					// state reaches 1.
					while (mServiceState != 1) {// 断开操作要用同步
						Thread.sleep(100);
					}
					
					// The notification is refreshed to show the not-connected state; the removal
					// timer at the end takes it away 10 s later if the service is still off.
					showServiceStateNotification();
					
					Tools.saveServiceStatus(mContext, false);

					DeviceManager pairedManager = DeviceManager.singleton();
					pairedManager.resetSearchEnv(false, true);
					
					pairedManager.clearDeviceInfoList(true);
					
					// Clears any recorded confirmation for the address stored in jsonInfo,
					// whatever its waiting value, which also cancels its timeout.
					if (!TextUtils.isEmpty(jsonInfo)) {
						try {
							JSONObject json = new JSONObject(jsonInfo);
							String address = json.getString(ADDRESS);
							setWaitingConfirm(false, address);
						} catch (JSONException e) {
							e.printStackTrace(System.err);
						}
					}
					startCancelNotificationTimer();
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	public int getServiceState() {
		return mServiceState;
	}
	
	public void disconnectWithRemoteDevice(String deviceID) {
		// Reason 2 with no reconnect.
		DeviceManager.singleton().disconnectWithRemoteDevice(deviceID, 2, false);
	}
	
	public DeviceInfo getDeviceInfoByDeviceID(String deviceID) {
		DeviceInfo di = DeviceManager.singleton().fetchDeviceInfo(deviceID);
		return di;
	}
	
	public DeviceInfo getDeviceInfoByAddressAndNetworkType(int networkType, String address) {
		DeviceInfo di = DeviceManager.singleton().fetchDeviceInfoByAddressAndNetworkType(address, networkType);
		return di;
	}
	
	public int getPreClickState() {
		DeviceInfo di = DeviceManager.singleton().fetchSelectedDeviceInfo();
		if (di != null) {
			int oldState = di.getOldState();
			return oldState;
		} else {
			// 5 is returned when no device is selected.
			return 5;
		}
	}
	
	public void forget() {
		DeviceManager pairedManager = DeviceManager.singleton();
		// Forgets the selected device locally (isByRemote false) without restarting a search,
		// unlike forgetSelectedDevice.
		pairedManager.forgetSelectedDevice(pairedManager.getSelectedDeviceID(), false);
	}

	/**
	 * Fires 120 s after setWaitingConfirm(true) if nothing replaced it. It records the address as
	 * no longer waiting, drops its timer, moves the device from connecting to not connected, tells
	 * "ScreenShare" to disconnect with reason 5 and sets state 1 with reason 5. Cancelling its own
	 * timer from inside the task is allowed and lets this run finish.
	 */
	class WaitingConfirmTimerTask extends TimerTask {
		String address;
		
		WaitingConfirmTimerTask(String addr) {
			address = addr;
		}
		
		public void run() {
			synchronized(mWaitingLock) {
				// mark the address as no longer waiting for confirmation
				JSONObject json = new JSONObject();
				try {
					json.put(ADDRESS, address);
					json.put(WAITING, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonInfo = json.toString();
				
		        if (mWaitingConfirmTimer != null) {
		        	mWaitingConfirmTimer.cancel();
		        }
		        mWaitingConfirmTimer = null;
		        
		        DeviceManager.singleton().setDeviceNotConnectedFromConnecting(2, 1);
		        informDisconnect("ScreenShare", 5);
		        
		        changeServiceState(1, 5, "");
			}
		}
	}
	
	/**
	 * True only when the address is non-empty, jsonInfo is set, a named device is selected, the
	 * address equals that device's address for the current network type ignoring case, and
	 * jsonInfo names the same address with waiting true. Parse errors count as not waiting.
	 */
	public boolean isWaitingConfirm(String address) {
		boolean isWaiting = false;
		Log.i(TAG, "isWaitingConfirm, jsonInfo = " + jsonInfo + ", address = " + address);
		try {
			if (address == null || address.length() == 0 || jsonInfo == null || jsonInfo.length() == 0) {
				return isWaiting;
			}
			
			DeviceInfo info = fetchSelectedDeviceInfo();
			if (info == null) {
				Log.i(TAG, "isWaitingConfirm, info = null");
				return false;
			}
			
			String selectedAddress = info.getAddress(getNetworkType());
			if (!address.equalsIgnoreCase(selectedAddress)) {
				return isWaiting;
			}
			
			JSONObject json = null;
			try {
				json = new JSONObject(jsonInfo);
				if (address.equalsIgnoreCase(json.getString(ADDRESS))) {
					isWaiting = json.getBoolean(WAITING);
				}
			} catch (JSONException e) {
				e.printStackTrace(System.err);
				isWaiting = false;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		Log.i(TAG, "isWaitingConfirm, isWaiting = " + isWaiting);
		return isWaiting;
	}
	
	/**
	 * An empty address returns before jsonInfo is touched. Otherwise jsonInfo is overwritten and
	 * any running timeout is cancelled; true starts a fresh 120 s timeout, so only one address
	 * waits at a time and a repeat call restarts the countdown.
	 */
	public void setWaitingConfirm(boolean aWaiting, String address) {
		Log.i(TAG, "setWaitingConfirm, address = " + address + ", waitingConfirm = " + aWaiting);
		
		if (TextUtils.isEmpty(address)) {
			return;
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put(ADDRESS, address);
			json.put(WAITING, aWaiting);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonInfo = json.toString();
		
		synchronized(mWaitingLock) {
	        if (mWaitingConfirmTimer != null) {
	                mWaitingConfirmTimer.cancel();
	                mWaitingConfirmTimer = null;
	        }
	        
	        if (aWaiting) {
	        	Log.i(TAG, "setWaitingConfirm, WaitingConfirmTimerTask start");
				mWaitingConfirmTimer = new Timer("ScreenShareSettings-WaitingConfirmTimer");
				mWaitingConfirmTimer.schedule(new WaitingConfirmTimerTask(address), 120000);
	        }
		}
	}
	
	/**
	 * A null callback gives false; an existing entry under the same name is replaced.
	 */
	public boolean registerCallback(ISettingsCallback cb, String name, String info) {
		if (cb == null) {
			return false;
		}
		
		synchronized(cLock) {
			ISettingsCallback scb = findCallback(name);
			if (scb != null) {
				mSettingsCallbacks.remove(name);
			}
			mSettingsCallbacks.put(name, cb);
		}
		
		return true;
	}
	
	/**
	 * Gives true for any non-null name, including one that was never registered.
	 */
	public boolean unregisterCallback(String name) {
		if (name == null) {
			return false;
		}
		
		synchronized(cLock) {
			mSettingsCallbacks.remove(name);
		}
		
		return true;
	}
	
	
	/**
	 * set the service state; oldState is ignored
	 */
	public void setServiceState(int oldState, int newState, int reason, String tipMessage) {
		changeServiceState(newState, reason, tipMessage);
	}
	
	public StateChangeInfo getStateChangeInfo() {
		// The reason is recomputed from live settings through fetchReason, and the not-connected
		// message is computed at call time.
		return new StateChangeInfo(mServiceState, fetchReason(mStateChangeReason), mServiceOldState, mTipMessage, getNotConnectedReason());
	}
	
	/**
	 * Network off
	 */
	public void networkTurnOff() {
		// Reason 11 with the reconnect flag reset.
		disconnect(11, true);
	}
	
	// extern dialog
	public void setPopDialog(boolean aPopDialog) {
		mPopDialog = aPopDialog;
	}
	
	public boolean isConfirmDialogShowing() {
		return mPopDialog;
	}
	
	public void setStopSearch(boolean pause) {
		DeviceManager.singleton().setStopSearch(pause);
	}

	public boolean isSearching() {
		return DeviceManager.singleton().mDeviceSearch.isSearching();
	}
	
	public String getDefaultName(){
		return mDefaultServiceName;
	}

	/**
	 * Adds only absent packages, starting at state 1; an existing entry keeps its state and remote
	 * package name.
	 */
	public void addScreenShareApp(String packageName, String remotePackageName) {
		synchronized(mScreenShareApps) {
			if (mScreenShareApps.containsKey(packageName) == false) {
				Log.i(TAG, "addScreenShareApp, packageName = " + packageName);
				SSApp app = new SSApp();
				app.mPackageName= packageName;
				app.mRemotePackageName = remotePackageName;
				app.mConnectionState = 1;
				
				mScreenShareApps.put(packageName, app);
			}
		}
	}

	public void removeScreenShareApp(String packageName) {
		synchronized(mScreenShareApps) {
			if (mScreenShareApps.containsKey(packageName)) {
				Log.i(TAG, "removeScreenShareApp, packageName = " + packageName);
				mScreenShareApps.remove(packageName);
			}
		}
	}

	/**
	 * Every 2 s outside airplane mode, compares the last recorded link state with the current one
	 * and stores the new value: WiFi connection for type 0 when WiFi is enabled, bonded Bluetooth
	 * devices for type 1 when Bluetooth is enabled. With the radio disabled both values stay
	 * false, so no edge is seen.
	 */
	class WirelessNetWorkWatchdogTask extends TimerTask {
		public void run() {
			boolean previousWirelessState = false;
			boolean presentWirelessState = false;
			String msg = null;

			if (!ServiceApplication.instance.mAppSettings.isAirplaneMode) {// 非飞行模式
				int currentNetworkType = ScreenShareSettings.singleton().getNetworkType();
						if (currentNetworkType == 0) {// WiFi 内网类型
							if (ServiceApplication.instance.mAppSettings.isWifiEnable()) {
								previousWirelessState = ServiceApplication.instance.mAppSettings.wifiConnected;
								presentWirelessState = Tools.isWifiConnected(mContext);
								ServiceApplication.instance.mAppSettings.wifiConnected = presentWirelessState;
								msg = ResHelper.getStringServiceWifi();
							}
						} else if (currentNetworkType == 1) {// 蓝牙类型
							if (ServiceApplication.instance.mAppSettings.btEnable) {
								previousWirelessState = ServiceApplication.instance.mAppSettings.btHavePaired;
								presentWirelessState = Tools.isBTHavePaired();
								ServiceApplication.instance.mAppSettings.btHavePaired = presentWirelessState;
								msg = ResHelper.getStringServiceBluetooth();
							}
						}

						if (previousWirelessState != presentWirelessState) {
							// A true-to-false edge with the network enabled moves to state 1 with
							// reason 16 and the network label as tip, clears the list and tells
							// "ScreenShare" to disconnect.
							if (previousWirelessState) {// 网络断开
								if (!TextUtils.isEmpty( msg) && ServiceApplication.instance.mAppSettings.isNetWorkEnable()) {// 内网类型广播需要根据当前的实际类型进行处理
									changeServiceState(1, 16, msg);
									DeviceManager.singleton().clearDeviceInfoList(true);
									informDisconnect("ScreenShare", 16);
								}
							} else if(getServiceState() == 1){// ConnectionClient前状态是NOT_CONNECTED才重新加入网络
								changeServiceState(1, 17, "");
								// A false-to-true edge while not connected resets and restarts the
								// search on a new thread, keeping the timer thread free.
								Thread mTmpThread = new Thread() {
									public void run() {
										resetSearchEnv(true, true);
										startSearch(true);
									}
								};	
								mTmpThread.start(); // 开启新线程
							}
						}
				
			}
		}
	}
	
	/**
	 * Created in onCreate on servers only; cancelled and set to null in onDestroy.
	 */
	private Timer			mSendDeviceInfoTimer = null;
	
	/**
	 * Sends only while the service is connected, at least one app is connected and more than
	 * ONE_DAY (86,400,000 ms) has passed since the last send. For example, a send 25 h ago leads
	 * to a new send, while one 23 h ago waits for a later hourly run.
	 */
	class SendDeviceInfoTask extends TimerTask {
		private long ONE_DAY = 24 * 60 * 60 * 1000;
		
		@Override
		public void run() {
			if (mServiceState == 3 && isAppConnected()) {
				long lastSendTime = Tools.getSendPairedInfoTime();
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastSendTime > ONE_DAY) {
					Tools.sendDeviceInfoToSpringServer();
				}
			}
		}
	}
}
