/*
 * Runs as a bound Android service that links apps on this device to apps on a paired remote device
 * over Wi-Fi or Bluetooth, relaying data, files, intents and notifications through one
 * RMConnection. Nearly all state is static: the settings singleton, the connection, the file
 * transfer, the list of registered app callbacks and the maps of local and remote registrations,
 * so static entry points and the binder methods act on the same objects. Events enter through
 * onEvent and the other on* methods and are posted to EventHandler, which handles them one at a
 * time on its looper thread. App requests arrive through ScreenShareServiceBinder, which checks
 * readiness with fetchErrorCode, stores the outcome per package in mLatestErrorCode and forwards
 * the request to RMConnection. ServiceInit builds everything on onCreate and marks the service
 * ready; doRelease undoes the receivers, timer and release thread on onDestroy, while a partial
 * wake lock is taken around traffic and dropped by a polling thread.
 */
package com.galvalia.screenshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.activity.MainActivity;
import com.galvalia.screenshare.service.activity.SetupWizardActivity;
import com.galvalia.screenshare.service.common.ErrorCode;
import com.galvalia.screenshare.service.common.StateChangeReason;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.DeviceManager;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.service.synchronize.FTFile;
import com.galvalia.screenshare.service.synchronize.FTFileTransfer;
import com.galvalia.screenshare.service.synchronize.RMConnection;
import com.galvalia.screenshare.service.synchronize.RMPackage;
import com.galvalia.screenshare.service.tools.Tools;
import com.galvalia.screenshare.service.webserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShareService extends Service {
	
	private static final String TAG = "ScreenShareService";
	
	public static final boolean TESTSELF = false; 
	
	/**
	 * Registration info handed over with KEY when ServiceInit registers mSettingsCallback with the
	 * settings.
	 */
	private static String mInfo = "Hi,this is ScreenShare";
	
	/**
	 * Last readiness or send result for each calling package, read back by getErrorCode; a package
	 * with no entry reads as 1.
	 */
	private static HashMap<String, Integer> mLatestErrorCode = new HashMap<String, Integer>();
	/**
	 * Set by ServiceInit.doInit after the first init finishes; SettingsCallBack.connect polls it
	 * before connecting, and doRelease leaves it true.
	 */
	private static boolean mIsReadyForUse = false;
	public static boolean isReadyForUse () { return mIsReadyForUse; } 
	/**
	 * Counter for ids handed out when an app calls showRemoteNotification with id 0; it runs from
	 * 1 to MAX_APP_NOTIFICATION_ID and wraps back to 1, so automatic ids stay below the service's
	 * own ids 1000001 to 1000003.
	 */
	private static int mNotificationId = 0;
	private static final int MAX_APP_NOTIFICATION_ID = 1000000;
	
	/**
	 * Guards every pass over mCallbacks, because RemoteCallbackList allows only one
	 * beginBroadcast/finishBroadcast pass at a time.
	 */
	private static Object cLock = new Object();
	
	// remote intent startup: activity
	private static final int INTENT_STARTUP_ACTIVITY = 1; 
	// remote intent startup: broadcast
	private static final int INTENT_STARTUP_BROADCAST = 2;
	// remote intent startup: service
	private static final int INTENT_STARTUP_SERVICE = 3;
	
	/**
	 * Key under which ServiceInit registers mSettingsCallback with the settings singleton.
	 */
	public static final String KEY = "ScreenShare";
	
	/**
	 * Broadcast once from ServiceInit, after both receiver registrations.
	 */
	private static final String SERVICE_STARTED_BROADCAST = "com.galvalia.screenshare.SERVICE_STARTED";
    
	/**
	 * Id of the foreground notification passed to startForeground in ServiceInit.
	 */
	public static final int ONGOING_NOTIFICATION = 1000002;
	public static final int ID_NOTIFICATION = 1000001;
	/**
	 * Fixed id for showErrorConfirmNotification, so a repeated error replaces the earlier
	 * notification instead of adding another one.
	 */
	public static final int ID_NOTIFICATION_ERROR = 1000003;

	/**
	 * The only message code TipHandler acts on; onResult posts it for a ping result when ping
	 * debugging is on.
	 */
	private static final int TIP_RECEIVED_PING = 1;
	
	/**
	 * Created without a looper argument, so it binds to the looper of the thread that first loads
	 * this class, and the toast is shown on that thread.
	 */
	private static Handler mTipHandler = new TipHandler();
	private static class TipHandler extends Handler {

		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
				case TIP_RECEIVED_PING:
					Toast.makeText(ServiceApplication.instance.mApp, "Received Ping", Toast.LENGTH_LONG).show();
					break;
			}
		}		
	}
	
	/**
	 * Same binding rule as mTipHandler: every connection event posted here is handled one at a
	 * time on that thread, so the settings and connection updates below run in posting order.
	 */
	private static Handler mEventHandler = new EventHandler();
	private static class EventHandler extends Handler {
		@Override
		public synchronized void handleMessage(Message msg) {
			Log.i(TAG, "EventHandler.handleMessage, what = " + getEventDesc(msg.what));
			switch (msg.what) {
				// The Bundle is built by onEvent: failed is true when the event object was the
				// string false; remoteAddress and authType come from its info argument.
				case RMConnection.EVENT_CONNECT_SUCCESS:
					try {
						// A connect that completes after the service was switched off is torn down
						// instead of recorded.
						if (mSettings.isOn()) {
							Bundle b = msg.getData();
							boolean failed = b.getBoolean("failed");
							// On failure the settings stay waiting for confirmation; the toast
							// names the selected device and appears only for authType 0, so other
							// auth types fail silently.
							if (failed) {
								DeviceInfo info = mSettings.fetchSelectedDeviceInfo();
								if (info != null) {
									String message = String.format(ResHelper.getStringServiceFailed(), info.mDeviceName);
									int authType = b.getInt("authType", 0);
									if (authType == 0) {
										Toast.makeText(ServiceApplication.instance.mApp, message, Toast.LENGTH_LONG).show();						
									}
								}
								Log.i(TAG, "EventHandler.handleMessage, Connect failed, become waiting state and waiting for confirm");
							} else {
								String remoteAddress = b.getString("remoteAddress");
								Log.i(TAG, "EventHandler.handleMessage, Connected to:" + remoteAddress);
								// Marks the device connected, then sends the current local
								// registrations to the remote side through updateAllRegisterInfos.
								mSettings.setDeviceConnected(remoteAddress);
								updateAllRegisterInfos();
							}
						} else {
							// Service is off: the connection is reset with true and the settings
							// disconnect with reason code 8.
							mConnection.resetConnectionEnv(true);
							mSettings.disconnect(8, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Connect exceptions reset with true before disconnecting with reason 9; the send
				// and receive failures further down follow the same pattern with reason 3.
				case RMConnection.EVENT_CONNECT_EXCEPTION:
					try {
						// cancel reconnect
						mConnection.resetConnectionEnv(true);	
						mSettings.disconnect(9, true);						
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case RMConnection.EVENT_SENDAUTH_EXCEPTION:
				case RMConnection.EVENT_CONNECTION_FAILED:
				case RMConnection.EVENT_REMOTE_SERVICE_OFF:
					// These three failures reset with false, unlike the other cases here, and only
					// re-set the service state to its current value with arguments 1 and 5 instead
					// of disconnecting.
					mConnection.resetConnectionEnv(false);
					if (mSettings != null) {
						try {
							mSettings.setServiceState(getServiceState(), 1, 5, "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// The same resource string is stored with the state unformatted and then filled
				// with the device name twice for the toast; with no selected device the lookup
				// ends in the catch and no toast appears.
				case RMConnection.EVENT_ALWAYS_CONNECTED:
					mConnection.resetConnectionEnv(true);
					if (mSettings != null) {
						try {
							String message = ResHelper.getStringServiceAlwaysConnected();
							mSettings.setServiceState(getServiceState(), 1, 5, message);
							String deviceName = mSettings.fetchSelectedDeviceInfo().mDeviceName;
							message = String.format(message, deviceName, deviceName);
							Toast.makeText(ServiceApplication.instance.mApp, message, Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}					
					break;
				// A disconnect started by the remote side uses reason 21 and passes false; there
				// is no connection reset in this branch.
				case  RMConnection.EVENT_DISCONNECT:
					Log.i(TAG,"EventHandler.handleMessage, ReceivingThread received package: ID_DISCONNECT:");
					try{
						mSettings.disconnect(21, false);
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				// Reads the selected device before resetting the connection, then forgets it by id
				// and clears the waiting-confirm flag for its address on the current network type;
				// with no selected device only the reset happens.
				case  RMConnection.EVENT_FORGET:
					try {
						DeviceInfo mConnectedPairedInfo = mSettings.fetchSelectedDeviceInfo();
						// stop connection
						mConnection.resetConnectionEnv(true);
						Log.i(TAG, "EventHandler.handleMessage, forget request from remote device");
						if (mConnectedPairedInfo != null) {
							// forget 
							mSettings.forgetSelectedDevice(mConnectedPairedInfo.mDeviceID, true);
							String remoteAddress = mConnectedPairedInfo
									.getAddress(mSettings.getNetworkType());
							mSettings.setWaitingConfirm(false, remoteAddress);
						} else {
							Log.i(TAG, "EventHandler.handleMessage, forget request from remote device, mConnectedPairedInfo is null");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
					break;
				// Turn-off and network-switch requests from the remote side map to disconnect
				// reasons 18 and 19.
				case RMConnection.EVENT_TURNOFF:
					try{
						mSettings.disconnect(18, true);		
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
					
				case RMConnection.EVENT_NETWORKSWITCH:
					try{
						mSettings.disconnect(19, true);	
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
						
				// Writes the local device name back with its current value, then sets the service
				// state with arguments 2 and 0.
				case RMConnection.EVENT_REPAIRED:
					try{
						if (mSettings != null) {
							Log.i(TAG, "EventHandler.handleMessage, RMConnection handler connection need RM_REPAIRED :");
							String name = mSettings.getMyDeviceName();
							mSettings.changeMyDeviceName(name);
						}			
						
						if (mSettings != null) {
							mSettings.setServiceState(getServiceState(), 2, 0, "");
						}
					}catch(Exception e){
						e.printStackTrace();
					}

					break;
				// Resets the search environment and starts searching again; raised by the Wi-Fi
				// and Bluetooth receivers and by the hotspot timer.
				case RMConnection.EVENT_NETWORK_ENABLE:
					Log.i(TAG, "EventHandler.handleMessage, format RM_NETWORK_ENABLE ");
					if (mSettings != null) {
						Log.i(TAG, "EventHandler.handleMessage, format networkEnable turnon");
						try {
							mSettings.resetSearchEnv(true, true);	
							mSettings.startSearch(true);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					break;
				// The network is gone: the connection is reset first, then the settings mark the
				// network off and reset searching.
				case RMConnection.EVENT_NETWORK_BROKEN:
					Log.i(TAG, "EventHandler.handleMessage, wirless not found wifi or bt disable");
					mConnection.resetConnectionEnv(true);	
					if (mSettings != null) {	
						try {
							mSettings.networkTurnOff();
							mSettings.resetSearchEnv(true, true);						
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					break;
				case RMConnection.EVENT_SENDDATA_EXCEPTION:
				case RMConnection.EVENT_RECEIVEDATA_EXCEPTION:
					try{
						mConnection.resetConnectionEnv(true);	
						mSettings.disconnect(3, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;	
				// Shows the toast first, then clears the waiting-confirm flag of the connected
				// device and forgets the pairing; an Integer 2 in msg.obj also opens the download
				// dialog.
				case RMConnection.EVENT_VERSION_NOT_MATCH:
					
					Toast.makeText(ServiceApplication.instance.mApp, ResHelper.getStringServiceVersionNotMatch(), Toast.LENGTH_LONG).show();
					try {
						DeviceInfo mConnectedPairedInfo = ScreenShareService.getConnectedDeviceInfo();
						if (mConnectedPairedInfo != null) {
							String remoteAddress = mConnectedPairedInfo.getAddress(mSettings.getNetworkType());
							mSettings.setWaitingConfirm(false, remoteAddress);
						}
						mSettings.forget();
						
						if (msg.obj != null && msg.obj instanceof Integer) {
							int notMatchDetails = (Integer) msg.obj;
							if (2 == notMatchDetails) {
								showDownloadAlertDialog();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}				
					break;
				// Event 22 opens the error dialog when the app is in the foreground; otherwise it
				// posts a notification that opens the same dialog command 6 when tapped.
				case 22:
					// network error alert
					if (ServiceApplication.instance.isRunningInForeground()) {
						showErrorConfirmDialog();
					} else {
						showErrorConfirmNotification();
					}
					break;
			}
		}
	}
	
	/**
	 * Registrations of apps on the remote device, keyed by package name. Filled by
	 * onSendRegisterInfos and by register results, and cleared by most events passed to onEvent;
	 * checkRemotePackage reads it.
	 */
	private static TreeMap<String, RegisterInfo> mRemoteInfos = new TreeMap<String, RegisterInfo>();
	/**
	 * Local registrations keyed by package, kept so onCallbackDied can tell the remote side which
	 * app went away.
	 */
	private static TreeMap<String, RegisterInfo> mLocalInfos = new TreeMap<String, RegisterInfo>();
	/**
	 * Callbacks of local apps, each registered with its RegisterInfo as cookie; every lookup by
	 * package name goes through the cookie.
	 */
	private static ScreenShareRemoteCallbackList mCallbacks = new ScreenShareRemoteCallbackList();
	/**
	 * The single connection, created in ServiceInit and kept across service restarts.
	 */
	private static RMConnection mConnection = null;
	/**
	 * Set once in ServiceInit from FTFileTransfer.singleton.
	 */
	static FTFileTransfer mFileTransfer;
	/**
	 * One receiver instance registered twice in ServiceInit, once for system network actions and
	 * once for the permission-protected control actions.
	 */
	private static BroadcastReceiver mBroadcast = new NetworkBroadcastReceiver();
	
	/**
	 * Runs CheckHotspot every five seconds after a five-second delay, and only where
	 * ServiceConfig.isServer is true.
	 */
	private static Timer mCheckHotspotTimer = null;
	/**
	 * Edge detector for hotspot state. A counter equal to 1 means its event may fire, so only the
	 * first tick after a change raises an event. Example: the hotspot stays on for three ticks;
	 * EVENT_NETWORK_ENABLE fires once, turnOnNumber becomes 2 and turnOffNumber is re-armed to 1,
	 * so the next tick that sees the hotspot off fires EVENT_NETWORK_BROKEN once.
	 */
	private static class CheckHotspot extends TimerTask{
		private int turnOnNumber = 1;
		private int turnOffNumber = 1;
		@Override
		public void run() {
			synchronized (mHotspotLock) {
				if (ScreenShareSettings.singleton().getNetworkType() == 0) {
					// Watches the hotspot only in Wi-Fi mode (type 0) and only while the stored
					// Wi-Fi flag is off.
					if (!ServiceApplication.instance.mAppSettings.isWifiEnable()) {
						boolean isApEnable = Tools.isApEnabled();
						if (isApEnable) {
							if (turnOnNumber == 1) {
								Log.i(TAG, "CheckHotspot, hotspot enabled");
								
								onEvent(RMConnection.EVENT_NETWORK_ENABLE, null);
								turnOnNumber++;
								turnOffNumber = 1;
							}
						} else {
							if (turnOffNumber == 1) {
								Log.i(TAG, "CheckHotspot, hotspot disabled");
								
								onEvent(RMConnection.EVENT_NETWORK_BROKEN, null);
								turnOnNumber = 1;
								turnOffNumber++;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Taken only by CheckHotspot.run.
	 */
	private static Object mHotspotLock = new Object();
	/**
	 * Settings singleton set in ServiceInit; many static helpers check it for null and return
	 * defaults before the service has started.
	 */
	public static ScreenShareSettings mSettings = null ;
	/**
	 * Passes settings events back into the connection; registered with mSettings under KEY.
	 */
	private static SettingsCallBack mSettingsCallback = new SettingsCallBack();
	/**
	 * Non-null while the receivers are registered; doRelease uses it as the flag for
	 * unregistering.
	 */
	private static IntentFilter filter = null;
	/**
	 * Partial wake lock held while traffic is expected; createWakeLock creates it and only
	 * ReleaseWakeLockThread.doRelease releases it, both under mWakeLockLock.
	 */
	private static PowerManager.WakeLock mSyncWakeLock = null;
	private static Object mWakeLockLock = new Object();
	/**
	 * Polls every mCheckInterval milliseconds and releases the wake lock when canReleaseWakeLock
	 * allows it; releaseNow wakes it early, and the interrupt from doRelease ends it.
	 */
	private static class ReleaseWakeLockThread extends Thread{
		
		private int mCheckInterval = 5000;
		
		public ReleaseWakeLockThread() {
			super();
			setName("ScreenShareService-ReleaseWakeLockThread");
		}
		
		@Override
		public void run() {
			// wait gives up this monitor, so releaseNow can enter and notify while the thread
			// sleeps.
			while(true){
				synchronized(this){
					if(mSyncWakeLock != null && canReleaseWakeLock()){
						doRelease();
					}					
					try {
						wait(mCheckInterval);
					} catch (InterruptedException e) {
						// interrupted when the service is destroyed
						return;
					}
				}
			}
		}
		
		public void releaseNow(){
			synchronized (this) {
				notifyAll();
			}
		}
		
		/**
		 * Release is allowed unless the service state is 3. In state 3 on Bluetooth the lock stays
		 * while an app is connected and the last refresh is within mWakeLockTimeout: a refresh
		 * 2500 ms ago with a 4000 ms timeout keeps it, one 4500 ms ago frees it. On Wi-Fi the lock
		 * stays for as long as an app is connected; any other network type releases.
		 */
		private static boolean canReleaseWakeLock(){
			int networkType = mSettings.getNetworkType();
			boolean result = true;
			
			if (mSettings.getServiceState() == 3) {
				if (networkType == 1) {
					// bluetooth: keep the lock while app data arrived recently
					long currentTime = System.currentTimeMillis();
					if ((currentTime - mLastAppDataReceivedTime) < mWakeLockTimeout && mSettings.isAppConnected()) {
						result = false;
					}
				} else if (networkType == 0) {
					// wifi: keep the lock while an app is connected
					result = !mSettings.isAppConnected();
				} 
			} 

			return result;
		}

		/**
		 * Checks for null again under mWakeLockLock because the check in run happens outside this
		 * lock; nulling the field afterwards makes the next createWakeLock build a fresh lock.
		 */
		private static void doRelease() {
			try{
				synchronized (mWakeLockLock) {
					Log.i(TAG, "releaseWakeLock enter");
					if (mSyncWakeLock != null) {
						Log.i(TAG, "releaseWakeLock do");
						mSyncWakeLock.release();
						mSyncWakeLock = null;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}			
		}
		
	}
	
	/**
	 * Serialises the helper threads in releaseWakeLock as they read mReleaseWakeLockThread.
	 */
	private static Object mReleaseLock = new Object();
	private static ReleaseWakeLockThread mReleaseWakeLockThread = null;
	/**
	 * Window in milliseconds after the last createWakeLock refresh during which a Bluetooth app
	 * connection keeps the lock.
	 */
	private static int mWakeLockTimeout = 4000;
	/**
	 * Refreshed by each createWakeLock call whose condition holds; canReleaseWakeLock measures the
	 * Bluetooth window from this time.
	 */
	private static long mLastAppDataReceivedTime = System.currentTimeMillis();
	
	/**
	 * One registered app: its local package, its partner package on the other device and a free
	 * info string. The callback is set only for local registrations and is not part of the JSON
	 * form.
	 */
	static class RegisterInfo {
		String mPackageName = "";
		String mRemotePackageName = "";
		String mInfo = "";
		IScreenShareServiceCallback mCallback = null;
		
		public RegisterInfo() {			
		}

		/**
		 * Null arguments become empty strings, so the fields hold empty strings rather than null.
		 */
		public RegisterInfo(String packageName, String remotePackageName, String info, IScreenShareServiceCallback cb) {
			mPackageName = packageName == null ? "" : packageName;
			mRemotePackageName = remotePackageName == null ? "" : remotePackageName;
			mInfo = info == null ? "" : info;
			mCallback = cb;
		}

		/**
		 * Serialises the three string fields under the same keys that fromJson and
		 * onSendRegisterInfos read; returns null if JSONObject.put fails.
		 */
		public String asJson(){
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("packageName", mPackageName == null ? "" : mPackageName);
				jsonObject.put("remotePackageName", mRemotePackageName == null ? "" : mRemotePackageName);
				jsonObject.put("info", mInfo == null ? "" : mInfo);
				return jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace(System.err);
				return null;
			}
		}
		
		/**
		 * Returns null for an empty string, malformed JSON or a missing key, since getString
		 * throws for absent names; the callback stays null.
		 */
		public static RegisterInfo fromJson(String json) {
			RegisterInfo info = null;
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					String package_name = jsonObject.getString("packageName");
					String remote_package_name = jsonObject.getString("remotePackageName");
					String infostr = jsonObject.getString("info");
					info = new RegisterInfo();
					info.mPackageName = package_name;
					info.mRemotePackageName = remote_package_name;
					info.mInfo = infostr;
				} catch (JSONException e) {
					e.printStackTrace(System.err);
				}
			}
			return info;
		}

		public boolean isRunning() {
			return ServiceApplication.instance.isRunning(mPackageName);
		}		
	}
	
	/**
	 * False until ServiceInit has created the connection.
	 */
	public static boolean isConnecting() {
		return (mConnection == null) ? false : mConnection.isConnecting();
	}
	
	public static void onEvent(int what, Object object) {		
		onEvent(what, object, null);
	}
	
	/**
	 * Turns an event into a Message for EventHandler, so the caller's thread never runs the
	 * handling itself. Connect success carries its details in a Bundle. The other group first
	 * clears mRemoteInfos, then passes object along as msg.obj. Codes outside both groups are
	 * ignored.
	 */
	public static void onEvent(int what, Object object, Object info) {	
		Log.i(TAG, "onEvent, msg = " + getEventDesc(what));
		switch(what) {
			case RMConnection.EVENT_CONNECT_SUCCESS:
				// info is either the remote address String or the authType Integer, never both, so
				// one of the two stays at its default: an empty address or authType 0.
				String remoteAddress = null;
				if (info != null) {
					if (info instanceof String) {
						remoteAddress = (String) info;
					}
				}
				if (remoteAddress == null) {
					remoteAddress = "";
				}
				int authType = 0;
				if (info != null) {
					if (info instanceof Integer) {
						authType = (Integer) info;
					}
				}
				
				// Any object other than the string false counts as success.
				Message m = new Message();
				m.what = what;
				Bundle b = new Bundle();
				b.putBoolean("failed", object.equals("false") ? true : false);
				b.putString("remoteAddress", remoteAddress);
				b.putInt("authType", authType);
				m.setData(b);
				Log.i(TAG, "onEvent, sendMessage 2");
				mEventHandler.sendMessage(m);
				break;
			case RMConnection.EVENT_CONNECT_EXCEPTION:
			case RMConnection.EVENT_SENDDATA_EXCEPTION:
			case RMConnection.EVENT_RECEIVEDATA_EXCEPTION:
			case 7:
			case 8:
			case 9:
			case RMConnection.EVENT_NETWORK_BROKEN:
			case RMConnection.EVENT_SENDAUTH_EXCEPTION:
			case RMConnection.EVENT_ALWAYS_CONNECTED:
			case RMConnection.EVENT_CONNECTION_FAILED: 
			case RMConnection.EVENT_REMOTE_SERVICE_OFF:
			case RMConnection.EVENT_NETWORK_ENABLE:
			case RMConnection.EVENT_VERSION_NOT_MATCH:
			case RMConnection.EVENT_DISCONNECT:
			case 22:
				//To clear the remote information from the register information
				synchronized (mRemoteInfos) {
					mRemoteInfos.clear();
				}
				Message message = new Message();
				message.what = what;
				if (object != null) {
					message.obj = object;
				}
				Log.i(TAG, "onEvent, sendMessage 1");
				mEventHandler.sendMessage(message);
				break;
		}
	}
	/**
	 * Dispatches result ids sent by the remote side: 300 ping, 101 and 102 remote app register and
	 * unregister, 100 file receive error, 103 paired info, and 104, which is only logged; other
	 * ids are logged as unexpected.
	 */
	public static void onResult(int id, String extraInfo) {
		switch (id) {
			case 300:
				// ping result
				if(ServiceConfig.getDebugPing()){
					Message msg = new Message();
					msg.what = TIP_RECEIVED_PING;
					mTipHandler.sendMessage(msg);
				}
				break;
			case 101:
				onResultRegisterCallback(extraInfo);
				break;
			case 102:
				onResultUnregisterCallback(extraInfo);
				break;
			case 100:
				mFileTransfer.onRemoteFileReceiveError(extraInfo);
				break;
			case 103:
				Log.i(TAG, "onResult, PairedInfo = " + extraInfo);
				if (!TextUtils.isEmpty(extraInfo)) {
					// Only server configurations store paired info: the placeholder is replaced
					// with the current network-and-status text, empty when there is none, and the
					// spring server is contacted only when savePairedInfo reports a change.
					if (ServiceConfig.isServer()) {
						String networkAndStatus = ServiceApplication.instance.getNetworkAndStatus();
						if (networkAndStatus == null) {
							networkAndStatus = "";
						} 
						extraInfo = extraInfo.replace("{NETWORK_AND_STATUS}", networkAndStatus);
						
						boolean changed = Tools.savePairedInfo(ServiceApplication.instance.mApp, extraInfo);
						if (changed) {
							// send to server
							Tools.sendDeviceInfoToSpringServer();	
						}
					}
				}
				break;
			case 104:				
				Log.i(TAG, "onResult, RemoteInfo = " + extraInfo);
				ServiceConfig.isServer();
				break;
			default:
				Log.i(TAG, "onResult, received unexpected result, id = " + id + ", result = " + extraInfo);
				break;
		}
	}

	/**
	 * The local mirror is left for onCallbackDied; the app connection of the remote package is set
	 * to state 1 with reason 3.
	 */
	private static void onResultUnregisterCallback(String extraInfo) {
		Log.i(TAG, "onResultUnregisterCallback, json = " + extraInfo);
		RegisterInfo ri = RegisterInfo.fromJson(extraInfo);
		if (ri != null) {
			// remove from mRemoteInfos
			synchronized (mRemoteInfos) {
				mRemoteInfos.remove(ri.mPackageName);
			}
			// do not remove from mLocalInfos. waiting for the onCallbackDied event from RemoteCallbackList
			if (mSettings != null) {
				mSettings.setAppConnectionState(ri.mRemotePackageName, 1, 3);
			}
		}
	}

	/**
	 * Adds the remote entry, or replaces one with the same package name.
	 */
	private static void onResultRegisterCallback(String extraInfo) {
		Log.i(TAG, "onResultRegisterCallback, json = " + extraInfo);
		RegisterInfo ri = RegisterInfo.fromJson(extraInfo);
		if (ri != null) {
			// add to mRemoteInfos
			synchronized (mRemoteInfos) {
				mRemoteInfos.put(ri.mPackageName, ri);
			}
		}
	}
	
	/**
	 * These four post straight to EventHandler and, unlike onEvent, do not clear mRemoteInfos.
	 */
	public static void onDisconnect() {
		Message m = new Message();
		m.what = RMConnection.EVENT_DISCONNECT;
		mEventHandler.sendMessage(m);
	}
	
	public static void onForget() {
		Message m = new Message();
		m.what = RMConnection.EVENT_FORGET;
		mEventHandler.sendMessage(m);
	}
	
	public static void onTurnOff() {
		Message m = new Message();
		m.what = RMConnection.EVENT_TURNOFF;
		mEventHandler.sendMessage(m);
	}
	
	public static void onNetworkSwitch() {
		Message m = new Message();
		m.what = RMConnection.EVENT_NETWORKSWITCH;
		mEventHandler.sendMessage(m);
	}
	
	/**
	 * Hands an incoming file package to the file transfer engine.
	 */
	public static void onFilePackage(RMPackage pkg) {
		mFileTransfer.onFilePackage(pkg);
	}
	
	/**
	 * Starts an intent received from the remote device according to its startup extra. URI grant
	 * flags are stripped first, so a remote sender cannot pass URI permissions, and intents that
	 * resolve to an unexported component of this app are refused. A missing or unknown startup
	 * value does nothing.
	 */
	public static void onSendRemoteIntent(Intent intent) {
		if (intent == null) {
			Log.i(TAG, "onSendRemoteIntent received null Intent");
		} else {
			try {
				int intentType = intent.getIntExtra("startup", 0);
				Log.i(TAG, "onSendRemoteIntent received Intent, startup = " + intentType);
				intent.setFlags(intent.getFlags()
						& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				if (targetsPrivateComponent(intent, intentType)) {
					Log.i(TAG, "onSendRemoteIntent, target component is not exported");
					return;
				}
				switch (intentType) {
					case INTENT_STARTUP_ACTIVITY: {
						ServiceApplication.instance.mApp.startActivity(intent);
						break;
					}
					case INTENT_STARTUP_BROADCAST:
						ServiceApplication.instance.mApp.sendBroadcast(intent);						
						break;
					case INTENT_STARTUP_SERVICE:
						ServiceApplication.instance.mApp.startService(intent);
						break;
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}	

	/**
	 * Resolves the intent with the query that matches the startup type and returns true if any
	 * match is a non-exported component of this app's own package. Activities and receivers report
	 * through activityInfo, services through serviceInfo. Unknown types, a null list and matches
	 * in other packages give false.
	 */
	private static boolean targetsPrivateComponent(Intent intent, int intentType) {
		Context context = ServiceApplication.instance.mApp;
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> targets;
		switch (intentType) {
			case INTENT_STARTUP_ACTIVITY:
				targets = pm.queryIntentActivities(intent, 0);
				break;
			case INTENT_STARTUP_BROADCAST:
				targets = pm.queryBroadcastReceivers(intent, 0);
				break;
			case INTENT_STARTUP_SERVICE:
				targets = pm.queryIntentServices(intent, 0);
				break;
			default:
				return false;
		}
		if (targets == null) {
			return false;
		}
		String ownPackage = context.getPackageName();
		for (ResolveInfo ri : targets) {
			ComponentInfo ci = ri.activityInfo != null ? ri.activityInfo : ri.serviceInfo;
			if (ci != null && !ci.exported && ownPackage.equals(ci.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param remotePackageName package name of the requesting app on the remote device
	 * @param packageName package name of the local app to connect
	 * @param activityIntent if not null, the app is started with it
	 * @param tipMessage shown when the local package is not available
	 * @param downUrl
	 */
	public static void onEnableAppConnection(String remotePackageName, String packageName, Intent activityIntent, String tipMessage, String downUrl) {
		try {
			// Forced, so the lock is taken even when no app connection is up yet.
			createWakeLock(true);
			
			// checkPackageStatus gives 4 when the settings report the package missing and 0
			// otherwise. On 0 the app connection goes to state 2 with reason 2 and the app starts
			// if an intent came; on 4 the app is still started when an intent came; the result
			// code is then sent back to the remote side.
			int result = checkPackageStatus(packageName, remotePackageName);
			Log.i(TAG, "onEnableAppConnection result = " + result);
			if (result == 3) {
				if (!tipMessage.equals("")) {
					ServiceApplication.instance.startIntent(tipMessage, downUrl);
				}
			} else if (result == 0) {
				boolean enableLocal = setAppConnectionState(packageName, 2, 2);
				Log.i(TAG, "onEnableAppConnection, enableLocal = " + enableLocal);
				if(activityIntent != null){
					ServiceApplication.instance.startApp(packageName, activityIntent);
				}
			} else if (result == 4 && activityIntent != null) {
				ServiceApplication.instance.startApp(packageName, activityIntent);
			}
			mConnection.sendEnableAppConnectionResp(remotePackageName, result, "");
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Sets the app connection to state 1 with reason 2, asks the release thread to check the wake
	 * lock now, and replies 0.
	 */
	public static void onDisableAppConnection(String remotePackageName, String packageName) {
		try {
			Log.i(TAG, "onDisableAppConnection, packageName = " + packageName + ", remotePackageName = " + remotePackageName);
			setAppConnectionState(packageName, 1, 2);
			releaseWakeLock();
			mConnection.sendDisableAppConnectionResp(remotePackageName, 0, "");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Maps the remote result to a local state: 0 gives state 2 with reason 1; any other result
	 * gives state 1 with reason 5 for result 3, reason 6 for result 4 and reason 1 otherwise.
	 */
	public static void onEnableAppConnectionResp(String packageName, int result) {
		Log.i(TAG, "onEnableAppConnectionResp, packageName = " + packageName + ", result = " + result);
		createWakeLock(true);
		if (result == 0) {
			setAppConnectionState(packageName, 2, 1);
			Log.i(TAG, "onEnableAppConnectionResp");
		} else {
			int reason = 1;
			if (result == 3) {
				reason = 5;
			} else if (result == 4) {
				reason = 6;
			}
			setAppConnectionState(packageName, 1, reason);
		}
	}
	
	/**
	 * Every response ends in state 1 with reason 1, whatever the result.
	 */
	public static void onDisableAppConnectionResp(String packageName, int result) {
		Log.i(TAG, "onDisableAppConnectionResp, packageName = " + packageName + ", result = " + result);
		setAppConnectionState(packageName, 1, 1);
	}
	
	/**
	 * Merges the remote side's full registration list into mRemoteInfos by package without
	 * clearing it first; a bad element is skipped and the rest still load, while a malformed array
	 * loads nothing.
	 */
	public static void onSendRegisterInfos(String json) {
		try {
			synchronized (mRemoteInfos) {
				Log.i(TAG, "regisgerInfo, onSendRegisterInfos, content = " + json);
				JSONArray jsonArray = new JSONArray(json);
				int N = jsonArray.length();
				for (int i = 0; i < N; i++) {
					try {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String package_name = jsonObject.getString("packageName");
						String remote_package_name = jsonObject.getString("remotePackageName");
						String info = jsonObject.getString("info");
						
						RegisterInfo remoteInfo = new RegisterInfo(package_name, remote_package_name, info, null);
						mRemoteInfos.put(package_name, remoteInfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onShowRemoteNotification(String apkPackageName, String remotePackageName, int id,
			Bitmap icon, String title, String desc, int defaults, int pendingType, int pendingRequestCode, Intent pendingIntent,
			int pendingFlags) {
		// Builds a notification from parts sent by the remote app, using the platform's internal
		// status bar layout found by reflection; if any of the five id lookups fails, nothing is
		// posted.
		Log.d(TAG, "onShowRemoteNotification, start");
		// The same timestamp feeds both the notification and the time view.
		long when = System.currentTimeMillis();
		Notification notification = new Notification(ResHelper.getDrawableServiceNotificationIcon(), title,
				when);

		notification.defaults = defaults;

		int layout_id = getResourcesId("layout", "status_bar_latest_event_content");
		int icon_id = getResourcesId("id", "icon");
		int title_id = getResourcesId("id", "title");
		int text_id = getResourcesId("id", "text");
		int time_id = getResourcesId("id", "time");

		if (layout_id == -1 || icon_id == -1 || title_id == -1 || text_id == -1 || time_id == -1) {
			Log.i(TAG, "onShowRemoteNotification; layoutId =" + layout_id + ";iconId="
					+ icon_id + ";titleId=" + title_id + ";textId=" + text_id
					+ ";timeId=" + time_id);
			return;
		}
		notification.contentView = new RemoteViews(ServiceApplication.instance.mApp.getPackageName(),
				layout_id);

		// Without a bitmap, the icon of the named remote package as installed here is used; if
		// that package is absent the icon view keeps the layout default.
		if (icon == null) {
			try {
				Drawable appIcon = ServiceApplication.instance.mApp.getPackageManager().getApplicationIcon(remotePackageName);
				Bitmap appIconBitmap = drawableToBitmap(appIcon);
				notification.contentView.setImageViewBitmap(icon_id, appIconBitmap);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			notification.contentView.setImageViewBitmap(icon_id, icon);
		}
		notification.contentView.setTextViewText(title_id, title);
		// An empty description repeats the title in the text view.
		if (TextUtils.isEmpty(desc)) {
			notification.contentView.setTextViewText(text_id, title);
		} else {
			notification.contentView.setTextViewText(text_id, desc);
		}		
		try {
			notification.contentView.setViewVisibility(time_id, View.VISIBLE);
			// set the time through reflection-based setLong
			notification.contentView.setLong(time_id, "setTime", when);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}		
		
		PendingIntent pending = null;
		// as for a remote intent: no URI grants, and no component of this app that it doesn't export
		// (pending types 0, 1 and 2 are the startup types activity, broadcast and service)
		pendingIntent.setFlags(pendingIntent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		if (targetsPrivateComponent(pendingIntent, pendingType + 1)) {
			Log.i(TAG, "onShowRemoteNotification, target component is not exported");
			return;
		}
		
		// Types outside 0 to 2 leave pending null, so the notification has no content intent.
		switch (pendingType) {
			case 0:
				pending = PendingIntent.getActivity(ServiceApplication.instance.mApp, pendingRequestCode, pendingIntent, pendingFlags); 				
				break;
			case 1:
				pending = PendingIntent.getBroadcast(ServiceApplication.instance.mApp, pendingRequestCode, pendingIntent, pendingFlags); 				
				break;
			case 2:
				pending = PendingIntent.getService(ServiceApplication.instance.mApp, pendingRequestCode, pendingIntent, pendingFlags); 				
				break;
		}
		
		notification.contentIntent = pending;
		// Auto-cancel replaces any other flags; the sender's id decides which earlier notification
		// this one replaces.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotificationMgr = (NotificationManager) ServiceApplication.instance.mApp.getSystemService(Context.NOTIFICATION_SERVICE);	
		mNotificationMgr.notify(id, notification);		
		Log.d(TAG, "onShowRemoteNotification, end");
	}

	/**
	 * Reads a field of the platform's internal R inner class named by restype, such as layout or
	 * id; any reflection failure gives -1, which the caller treats as missing.
	 */
	private static int getResourcesId(String restype, String restoshow) {
		try {
			Class<?> androidid = Class.forName("com.android.internal.R$"
					+ restype);
			Object valueobj = androidid.newInstance();
			Field type = androidid.getField(restoshow);
			return type.getInt(valueobj);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Draws at the drawable's intrinsic size: translucent drawables get ARGB_8888, opaque ones the
	 * smaller RGB_565.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Cancels by id alone; the package names are not used.
	 */
	public static void onCancelRemoteNotification(String apkPackageName, String remotePackageName, int id) {
		NotificationManager mNotificationMgr = (NotificationManager) ServiceApplication.instance.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMgr.cancel(id);
	}
	
	/**
	 * Each inform method follows the same pattern under cLock: findCallbackByPackageName opens a
	 * broadcast pass, the one matching callback is called, and finishBroadcast runs even when no
	 * app matched, because the pass was opened regardless. Exceptions thrown by the app are
	 * printed and dropped.
	 */
	public static void informReceivedFile(String packageName, String localFilePath, String remoteFilePath, String extraInfo, int state) {
		synchronized(cLock) {
			// send to one app, not all apps.
			IScreenShareServiceCallback cb = findCallbackByPackageName(packageName);
			
			if (cb != null) {
				try {
					cb.onReceivedFile(remoteFilePath, extraInfo, state);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}
	
	/**
	 * Returns the app's answer, or false when no app matches or the call throws.
	 */
	public static boolean informHttpDownloadFile(String apkPackageName, String filepath, String extraInfo) {
		boolean result = false;
		synchronized(cLock) {
			// send to one app, not all apps.
			IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);			
			if (cb != null) {
				try {
					result = cb.onHttpDownloadFile(filepath, extraInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			mCallbacks.finishBroadcast();
		}
		return result;
	}
	/**
	 * Data is delivered only while the app connection check passes; without settings it is
	 * delivered unchecked.
	 */
	public static void informReceivedData(String apkPackageName, byte[] buffer) {
		if(mSettings == null || mSettings.checkAppConnection(apkPackageName)){
			synchronized(cLock) {
				IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);
				if (cb != null) {
					try {
						cb.onReceivedData(buffer);
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else {
					Log.e(TAG, "informReceivedData, callback is null, cannot send received data to application");
				}
				mCallbacks.finishBroadcast();
			}
		}else{
			Log.e(TAG, "informReceivedData, checkAppConnection false : " + apkPackageName);
		}
	}
	public static void informFileSent(String apkPackageName, String filepath, String extraInfo, int errorcode) {
		synchronized(cLock) {
			// send to one app, not all apps.
			IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);
			
			if (cb != null) {
				try {
					cb.onFileSent(filepath, extraInfo, errorcode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mCallbacks.finishBroadcast();
		}
	}	

	
	/**
	 * The app returns a path to write into; the result is null unless it names a file that exists
	 * now, and also null when the connection check fails.
	 */
	public static String informCreateFile(String apkPackageName, String filename) {
		String result = null;
		if(mSettings == null || mSettings.checkAppConnection(apkPackageName)){
			synchronized(cLock) {
				IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);			
				if (cb != null) {
					try {
						result = cb.onCreateFile(filename);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mCallbacks.finishBroadcast();
			}
			if(TextUtils.isEmpty(result) || !new File(result).exists()){
				result = null;
			}
		}else{
			Log.e(TAG, "informCreateFile, checkAppConnection false : " + apkPackageName);
		}
		return result;
	}
	
	public static void informMethodResult(String apkPackageName, String key, int errorcode, String extraInfo){
		synchronized (cLock) {
			IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);
			if (cb != null) {
				try {
					cb.onMethodResult(key, errorcode, extraInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			mCallbacks.finishBroadcast();
		}
	}
	
	public static void informAppConnectionStateChanged(String apkPackageName, int oldState, int newState, int reason) {
		synchronized (cLock) {
			// send to one apk, not all apks.
			IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);
			if (cb != null) {
				try {
					cb.onAppConnectionStateChanged(oldState, newState, reason);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
			mCallbacks.finishBroadcast();
		}
	}

	/**
	 * Only real transitions are reported. Entering state 3 on Wi-Fi restarts the file transfer
	 * before any app hears of it; every registered callback then gets the change, and one failing
	 * app does not stop the rest.
	 */
	private static void informStateChanged(int oldState, int newState, int reason, String extraInfo) {
		if (oldState != newState) {
			// wifi and connected
			if (getNetworkType() == 0 && newState == 3) {
				Log.i(TAG, "Reset FTFileTransfer");
				mFileTransfer.stopTransfer();
				mFileTransfer.startTransfer();
			}
			
			synchronized (cLock) {
				int N = mCallbacks.beginBroadcast();

				for (int i = 0; i < N; i++) {
					IScreenShareServiceCallback mCallback = mCallbacks.getBroadcastItem(i);

					if (mCallback != null) {
						try {
							mCallback.onStateChanged(oldState, newState, reason, extraInfo);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				mCallbacks.finishBroadcast();
			}
		} else {
			Log.i(TAG, "State does not changed");
		}
	}

	/**
	 * True means the package was handed to the connection, not that it was delivered.
	 */
	public static boolean sendFilePackage(RMPackage pkg) {
		boolean result = false;
		if (mConnection != null) {
			mConnection.sendFilePackage(pkg);
			result = true;
		} else {
			Log.i(TAG, "sendFilePackage, mConnection = null, can't send Package");
		}
		return result;
	}
	
	public static boolean sendResult(int id, String extraInfo) {
		boolean result = false;
		if (mConnection != null) {
			mConnection.sendResult(id, extraInfo);
			result = true;
		} else {
			Log.i(TAG, "sendResult, mConnection = null, can't send result");
		}
		return result;
	}
	
	/**
	 * Runs the confirmation on a new thread so the caller does not block on the connection call.
	 */
	public static void confirmAuthReq(final boolean pass) {
		if(mConnection != null){
			new Thread(){
				@Override
				public void run() {
					mConnection.confirmAuthReq(pass);
				}
			}.start();
		}
	}

	/**
	 * Prefers the settings value; falls back to the network type reported by Tools when settings
	 * are missing or throw.
	 */
	public static int getNetworkType() {
		if (mSettings != null) {
			try {
				return mSettings.getNetworkType();
			} catch (Exception e) {
			} 
		} 
		return Tools.getNetworkType(ServiceApplication.instance.mApp);
	}

	public static DeviceInfo getDeviceInfoByAddress(int networkType, String address) {
		if (mSettings != null) {
			try {
				return mSettings.getDeviceInfoByAddressAndNetworkType(networkType, address);
			} catch (Exception e) {
			} 
		} 
		return null;
	}

	/**
	 * Synchronized on the class, so callers of this static method are serialised.
	 */
	public static synchronized void setWaitingConfirm(boolean waitingConfirm, String remoteAddress) {
		if (mSettings != null) {
			try {
				mSettings.setWaitingConfirm(waitingConfirm, remoteAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean isWaitingConfirm(String address) {
		if (mSettings != null) {
			try {				
				Log.i(TAG, "iswaitingConfrim address = " + address);
				boolean result = mSettings.isWaitingConfirm(address);	
				Log.i(TAG, "isWaitingConfirm = " + result);
				return result;
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		Log.i(TAG, "getWaitingConfirm failed return false");
		return false;
	}

	public static String getServiceID() {
		if (mSettings != null) {
			try {
				return mSettings.getServiceID();
			} catch (Exception e) {
			} 
		} 
		return "";
	}
	
	/**
	 * Returns 5 when settings are missing or throw.
	 */
	public static int getPreConnectState(){
		if(mSettings != null){
			try{
				return mSettings.getPreClickState();
			}catch(Exception e){
				
			}
		}
		return 5;
	}
	
	/**
	 * Collects the cookie of every registered callback into a JSON array of packageName,
	 * remotePackageName and info and sends the whole list to the remote side; it runs after each
	 * change to the callback list because it always sends the full current list.
	 */
	private static void updateAllRegisterInfos() {
		synchronized(cLock) {
			JSONArray jsonArray = new JSONArray();
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				RegisterInfo info = (RegisterInfo) mCallbacks.getBroadcastCookie(i);
				if (info != null) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("packageName", info.mPackageName);
						jsonObject.put("remotePackageName", info.mRemotePackageName);
						jsonObject.put("info", info.mInfo);
						jsonArray.put(jsonObject);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			mCallbacks.finishBroadcast();
			Log.i(TAG, "regisgerInfo, updateAllRegisterInfos, jsonArray = " + jsonArray.toString());
			mConnection.sendRegisterInfos(jsonArray.toString());
		}
	}
	
	/**
	 * Case-insensitive match on the cookie's package name; the first match wins, and the result is
	 * null when none matches.
	 */
	public static RegisterInfo findRegisterInfoByPackageName(String packageName) {
		synchronized(cLock) {
			RegisterInfo infoResult = null;
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				RegisterInfo info = (RegisterInfo) mCallbacks.getBroadcastCookie(i);
				if (info != null) {
					String tmpPackageName = info.mPackageName;
					if (tmpPackageName != null) {
						if (tmpPackageName.equalsIgnoreCase(packageName)) {
							infoResult = info;
							break;
						}
					}
				}
			}
			mCallbacks.finishBroadcast();
			return infoResult;
		}
	}
	
	/**
	 * Matches by equals on the callback and returns that entry's cookie.
	 */
	public static RegisterInfo findRegisterInfoFromCallbacks(IScreenShareServiceCallback cb) {
		RegisterInfo infoResult = null;
		synchronized(cLock) {
			int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				IScreenShareServiceCallback theCb = mCallbacks.getBroadcastItem(i);
				if (theCb != null) {
					if (theCb.equals(cb)) {
						infoResult = (RegisterInfo) mCallbacks.getBroadcastCookie(i);
						break;
					}
				}
			}
			mCallbacks.finishBroadcast();
			return infoResult;
		}
	}
	
	/**
	 * Valid means registered here and passing the app connection check; false without settings.
	 */
	public static boolean isValidApp(String apkPackageName) {
		boolean result = false;
		RegisterInfo info = findRegisterInfoByPackageName(apkPackageName);
		if (info != null) {
			if (mSettings != null) {
				try {
					result = mSettings.checkAppConnection(apkPackageName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static boolean isResumingConnection() {
		return mConnection.isResumingConnection();
	}
	
	// caller must call mCallbacks.finishBroadcast()
	private static IScreenShareServiceCallback findCallbackByPackageName(String apkPackageName) {
		// Uses the same case-insensitive cookie match as findRegisterInfoByPackageName but returns
		// the callback; the pass stays open until the caller finishes it.
		IScreenShareServiceCallback callbackResult = null; 
		int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			RegisterInfo info = (RegisterInfo) mCallbacks.getBroadcastCookie(i);
			if (info != null) {
				String tmpPackageName = info.mPackageName;
				if (tmpPackageName != null) {
					if (tmpPackageName.equalsIgnoreCase(apkPackageName)) {
						callbackResult = mCallbacks.getBroadcastItem(i);
						break;
					}
				}
			}
		}
		return callbackResult;
	}

	/**
	 * When an app process dies the platform calls onCallbackDied with the cookie. The app is
	 * removed from settings and mLocalInfos, and result 102 with its JSON goes to the remote side
	 * only if a local entry existed, so it is sent once per registration.
	 */
	private static class ScreenShareRemoteCallbackList extends RemoteCallbackList<IScreenShareServiceCallback> {
		@Override
		public void onCallbackDied(IScreenShareServiceCallback callback,
				Object cookie) {
			if (cookie != null && cookie instanceof RegisterInfo) {
				RegisterInfo info = (RegisterInfo) cookie;
				String key = info.mPackageName;
				Log.i(TAG, "onCallbackDied, died app = " + key);
				mSettings.removeScreenShareApp(key);
				RegisterInfo ri = mLocalInfos.remove(key);
				if (ri != null) {
					// the application died, notify the remote side
					mConnection.sendResult(102, ri.asJson());
				}
			} else {
				Log.e(TAG, "onCallbackDied, cookie = " + cookie);
			}
		}
	}
	
	/**
	 * Looks up the cookie before unregistering, since it can't be found afterwards, then sends the
	 * shortened list to the remote side and removes the app from settings. Unlike onCallbackDied
	 * it leaves mLocalInfos and sends no 102 result. Returns false only for a null callback.
	 */
	private boolean unRegisterCallbackInternal(IScreenShareServiceCallback cb) {
		boolean result;
		if (cb != null) {
			synchronized (cLock) {
				Log.i(TAG, "checkApp, unRegisterCallbackInternal, enter");
				RegisterInfo ri = findRegisterInfoFromCallbacks(cb);
				mCallbacks.unregister(cb);
				updateAllRegisterInfos();
				if (ri != null) {
					String json = ri.asJson();
					Log.i(TAG, "checkApp, unRegisterCallbackInternal, json = " + json);
					mSettings.removeScreenShareApp(ri.mPackageName);
				} else {
					Log.i(TAG, "checkApp, unRegisterCallbackInternal, ri is null");
				}
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Closes the broadcast pass itself before returning.
	 */
	private static boolean isAppRegistered(String apkPackageName) {
		synchronized(cLock) {
			IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);
			mCallbacks.finishBroadcast();
			if (cb != null) {
				return true;
			} else {
				return false;
			}
		}
	}		
	
	/**
	 * True only when the app is registered with a non-empty remote package name equal to the one
	 * given.
	 */
	private static boolean isRemotePackageNameValid(String apkPackageName, String remotePackageName) {
		RegisterInfo ri = null;
		synchronized (cLock) {
			ri = findRegisterInfoByPackageName(apkPackageName);
		}
		Log.i(TAG,"isRemotePackageNameValid, packageName = " + apkPackageName + ", remotePackageName = " + remotePackageName
				+ ", ri = " + (ri == null ? ri : ri.asJson()));
		return ((ri != null) && !TextUtils.isEmpty(ri.mRemotePackageName) && ri.mRemotePackageName.equals(remotePackageName));
	}
	
	/**
	 * -9999 remains only if fetchErrorCode throws; either way the code is stored for getErrorCode.
	 */
	private static int isReadyCommon(String apkPackageName, String remotePackageName) {
		int errorCode = -9999;// default value
		try {
			errorCode = fetchErrorCode(apkPackageName, remotePackageName);
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		} 
		mLatestErrorCode.put(apkPackageName, errorCode);
		return errorCode;
	}
	
	/**
	 * State 4 when the settings report the local package absent, otherwise 0; also 0 without
	 * settings.
	 */
	private static int checkPackageStatus(String apkPackageName, String remotePackageName) throws RemoteException{
		int state = 0;
		if (mSettings != null && !mSettings.isPackageExist(apkPackageName)) {
			state = 4;
		}
		return state;
	}
	/**
	 * Adds the app connection check on top of readiness: an app that is ready but whose app
	 * connection is not enabled gets -2, which is also stored.
	 */
	private static int isReadyForSyncing(String apkPackageName) {
		int errorCode = isReadyCommon(apkPackageName, null);
		if (errorCode == 1) {
			try {
				if (mSettings != null && mSettings.checkAppConnection(apkPackageName) == false) {						
					errorCode = -2;
					mLatestErrorCode.put(apkPackageName, errorCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}					
		}
		if (errorCode != 1) {
			Log.i(TAG, "isReadyForSyncing, ErrorCode = " + ErrorCode.strDesc(errorCode));
		}
		return errorCode;
	}
	
	/**
	 * Codes: -3 when settings are missing or off, -5 when the app has not registered, -6 when a
	 * given remote package does not match the registration, -1 in service states 1 and 2, 1 in
	 * state 3; any other state keeps the initial 1. The remote check runs only when a remote
	 * package is passed. Example: registered app, service on, state 2 gives -1.
	 */
	private static int fetchErrorCode(String apkPackageName, String remotePackageName) throws RemoteException {		
		
		int errorCode = 1;
		if(mSettings != null && mSettings.isOn()) {
			if(!isAppRegistered(apkPackageName)) {
				errorCode = -5;				
			} else {
				if (!TextUtils.isEmpty(remotePackageName)) {
					if (!isRemotePackageNameValid(apkPackageName, remotePackageName)) {
						errorCode = -6;
						return errorCode;
					}
				}
				int state = mSettings.getServiceState();
				switch(state) {
    				case 1:
    					errorCode = -1;
    					break;
    				case 2:
    					errorCode = -1;
    					break;
    				case 3:
    					errorCode = 1;
    					break;
				}
			}
		} else {
			errorCode = -3;
		}		
		
		return errorCode;
	}
	
	/**
	 * True when the service is on and not connected; any exception gives false.
	 */
	public static boolean canConnect(){
		boolean canConnect = false;
		try{
			if(mSettings != null && mSettings.isOn() && !isConnected()){
				canConnect = true;
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		Log.i(TAG,"canConnect = " + canConnect);
		return canConnect;
	}
	/**
	 * Also corrects drift: if the state says 3 but the link is down or the service is off, a
	 * disconnect event is posted and false is returned. True needs the service on, state 3 and a
	 * live link.
	 */
	public static boolean isConnected(){
		boolean result = false;
		try{
			if(getServiceState() == 3 && 
					(!mConnection.isConnected() || !mSettings.isOn())){
				onEvent(RMConnection.EVENT_DISCONNECT, null);
			}else{
				if(isOn() && getServiceState() == 3 && mConnection.isConnected()){
					result = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	public static boolean isConnectionValid() {
		return mConnection.isConnected();
	}
	
	public static boolean isOn(){
		try{
			if(mSettings != null){
				return mSettings.isOn();
			}
		}catch(Exception e){
			
		}
		return false;
	}
	
	private static boolean setAppConnectionState(String packageName, int state, int connectReason) {
		boolean result = false;
		if (mSettings != null) {
			try {
				result = mSettings.setAppConnectionState(packageName, state, connectReason);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 0 when settings are missing or throw.
	 */
	public static int getServiceState() {
		int state = 0;
		if (mSettings != null) {
			try {
				state = mSettings.getServiceState();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return state;
	}
	
	/**
	 * Empty string when not connected or on failure.
	 */
	public static String getConnectedRemoteAddress() {
		String result = "";
		try {
			DeviceInfo mConnectedPairedInfo = getConnectedDeviceInfo(); 
			if (mConnectedPairedInfo != null) {
				result = mConnectedPairedInfo.getAddress(getNetworkType()); 
			} 
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return result;
	}
	
	/**
	 * Goes through isConnected, so it may post a disconnect event as a side effect.
	 */
	public static DeviceInfo getConnectedDeviceInfo() {
		DeviceInfo result = null;
		if (isConnected()) {
			try {
				result = mSettings.fetchSelectedDeviceInfo(); 
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return result;
	}
	
	/**
	 * Reads the selected device whether or not it is connected; empty string when there is none or
	 * the fetch fails.
	 */
	public static String getSelectedDeviceAddress() {
		DeviceInfo mRemoteDeviceInfo = null;
		String result = "";
		
		if (mRemoteDeviceInfo == null) {
			try {
				mRemoteDeviceInfo = mSettings.fetchSelectedDeviceInfo(); 
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		
		if (mRemoteDeviceInfo != null) {
			result = mRemoteDeviceInfo.getAddress(getNetworkType());
		}
		
		return result;
	}
	
	public static boolean isConfirmDialogShowing() {
		if (mSettings != null) {
			try {
				return mSettings.isConfirmDialogShowing();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * When already connected to another device, the dialog opens with isConnectedOther and nothing
	 * else changes. Otherwise the device is selected and the service state is changed with
	 * arguments 2 and 9; authType 1 sends the setup wizard to step 3 and confirms auth at once,
	 * and any other auth type opens the dialog unless one is already showing.
	 */
	public static void showConfirmDialog(DeviceInfo deviceInfo, int authType, boolean isAlreadyConnectedToOthers){
		boolean isConfirmDialogShowing = isConfirmDialogShowing();
		Log.i(TAG, "showConfirmDialog, isConfirmDialogShowing = " + isConfirmDialogShowing);
		
		DeviceInfo info = deviceInfo;
		Intent intent = new Intent();
		intent.setClass(ServiceApplication.instance.mApp, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("DialogControlCommand", 1);
		intent.putExtra("deviceName", info.mDeviceName);
		intent.putExtra("deviceId", info.mDeviceID);
		if(isAlreadyConnectedToOthers){
			intent.putExtra("isConnectedOther", isAlreadyConnectedToOthers);
			Log.e(TAG, "showConfirmDialog, do, isAlreadyConnectedToOthers");
			ServiceApplication.instance.mApp.startActivity(intent);
		}else {
			DeviceManager.singleton().setSelectedDeviceID(info.mDeviceID);
			if (authType == 1) {
				Log.i(TAG, "showConfirmDialog, Connect request from SETUP_WIZARD, pass Auth");
				startSetupWizardActivity(3);
				ScreenShareService.mSettings.changeServiceState(2, 9, "");
				ScreenShareService.confirmAuthReq(true);
			} else {
				ScreenShareService.mSettings.changeServiceState(2, 9, "");
				if(!isConfirmDialogShowing){
					Log.i(TAG, "showConfirmDialog, do, Not connected");
					ServiceApplication.instance.mApp.startActivity(intent);
				}
			}
		}
	}
	
	private static void startSetupWizardActivity(int step){
		Intent intent = new Intent();
		intent.setClass(ServiceApplication.instance.mApp, SetupWizardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("step", step);
		ServiceApplication.instance.mApp.startActivity(intent);
	}
	
	public static void showDownloadAlertDialog(){
		Intent intent = new Intent();
		intent.setClass(ServiceApplication.instance.mApp, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("DialogControlCommand", 5);
		ServiceApplication.instance.mApp.startActivity(intent);
	}
	
	/**
	 * Sends command 2 to MainActivity only while a confirm dialog is showing.
	 */
	public static void dismissConfirmDialog(){
		boolean isConfirmDialogShowing = isConfirmDialogShowing();
		if(isConfirmDialogShowing){
			Intent intent = new Intent();
			intent.setClass(ServiceApplication.instance.mApp, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("DialogControlCommand", 2);
			ServiceApplication.instance.mApp.startActivity(intent);
		}
	}
	
	/**
	 * Names used in log lines; codes without a case read UNKNOWN.
	 */
	public static String getEventDesc(int msg) {
		String whatDesc = "UNKNOWN"; 
		switch (msg) {
			case RMConnection.EVENT_CONNECT_SUCCESS:
				whatDesc = "RMConnection.EVENT_CONNECT_SUCCESS";
				break;
			case RMConnection.EVENT_CONNECTION_FAILED:
				whatDesc = "RMConnection.EVENT_CONNECTION_FAILED";
				break;
			case RMConnection.EVENT_CONNECT_EXCEPTION:
				whatDesc = "RMConnection.EVENT_CONNECT_EXCEPTION";
				break;				
			case RMConnection.EVENT_SENDDATA_EXCEPTION:
				whatDesc = "RMConnection.EVENT_SENDDATA_EXCEPTION";
				break;	
			case RMConnection.EVENT_RECEIVEDATA_EXCEPTION:
				whatDesc = "RMConnection.EVENT_RECEIVEDATA_EXCEPTION";
				break;
			case RMConnection.EVENT_NETWORK_BROKEN:
				whatDesc = "RMConnection.EVENT_NETWORK_BROKEN";
				break;
			case RMConnection.EVENT_SENDAUTH_EXCEPTION:
				whatDesc = "RMConnection.EVENT_SENDAUTH_EXCEPTION";
				break;	
			case RMConnection.EVENT_ALWAYS_CONNECTED:
				whatDesc = "RMConnection.EVENT_ALWAYS_CONNECTED";
				break;
			case RMConnection.EVENT_REMOTE_SERVICE_OFF:
				whatDesc = "RMConnection.EVENT_REMOTE_SERVICE_OFF";
				break;
			case RMConnection.EVENT_NETWORK_ENABLE:
				whatDesc = "RMConnection.EVENT_NETWORK_ENABLE";
				break;	
			case RMConnection.EVENT_VERSION_NOT_MATCH:
				whatDesc = "RMConnection.EVENT_VERSION_NOT_MATCH";
				break;
			case RMConnection.EVENT_DISCONNECT:
				whatDesc = "RMConnection.EVENT_DISCONNECT";
				break;			
			case RMConnection.EVENT_FORGET:
				whatDesc = "RMConnection.EVENT_FORGET";
				break;
			case RMConnection.EVENT_TURNOFF:
				whatDesc = "RMConnection.EVENT_TURNOFF";
				break;
			case RMConnection.EVENT_NETWORKSWITCH:
				whatDesc = "RMConnection.EVENT_NETWORKSWITCH";
				break;
			case RMConnection.EVENT_REPAIRED:
				whatDesc = "RMConnection.EVENT_REPAIRED";
				break;
		}
		return whatDesc;
	}
	public static void showErrorConfirmDialog() {
		Intent intent = new Intent();
		intent.setClass(ServiceApplication.instance.mApp, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("DialogControlCommand", 6);
		ServiceApplication.instance.mApp.startActivity(intent);
	}
	/**
	 * Tapping opens MainActivity with command 6; FLAG_UPDATE_CURRENT refreshes the extras of an
	 * existing PendingIntent with request code 0.
	 */
	public static void showErrorConfirmNotification() {
		int iid = ServiceConfig.getErrorNotificationIcon();
		String title = ResHelper.getStringErrorNotificationTitle();
		Notification notification = new Notification(iid, title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL; 

		Intent notificationIntent = new Intent(ServiceApplication.instance.mApp, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("DialogControlCommand", 6);
		PendingIntent contentIntent = PendingIntent.getActivity(ServiceApplication.instance.mApp, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent; 
		notification.setLatestEventInfo(ServiceApplication.instance.mApp, title, null, contentIntent);
		
		NotificationManager mNotificationMgr = (NotificationManager) ServiceApplication.instance.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMgr.notify(ID_NOTIFICATION_ERROR, notification);
	}
	
	public static void sendTick() {
		if (mConnection!=null){
			mConnection.sendTick();
		}
	}

    public static boolean isWaitingAuthConfirm() {
        if (mConnection!=null){
            return mConnection.isWaitingAuthConfirm();
        }
        return false;
    }
	
    public static void restartAuthServerThread() {
        if(mConnection != null){
            mConnection.restartAuthServerThread();
        }
    }
    
	/**
	 * AIDL entry points for local apps. Most calls first take the wake lock if an app connection
	 * is live, then check readiness through isReadyCommon and return its code, replacing 1 with -4
	 * and storing that when RMConnection refuses to send.
	 */
	private class ScreenShareServiceBinder extends IScreenShareService.Stub {

		@Override
		public boolean registerCallback(IScreenShareServiceCallback callback, 
										String apkPackageName, 
										String remoteApkPackageName, 
										String PackageInfo) throws RemoteException {
			// Registering again from the same package replaces the earlier callback, so each
			// package maps to one callback; finishBroadcast closes the pass opened by the lookup.
			// The new list then goes to the remote side and the entry is recorded in mLocalInfos.
			if (callback != null) {
				RegisterInfo ri = null;
				synchronized (cLock) {
					IScreenShareServiceCallback cb = findCallbackByPackageName(apkPackageName);
					if (cb != null) {
						mCallbacks.unregister(cb);
					}
					Log.i(TAG, "regisgerInfo, registerCallback, packageName = " + apkPackageName + ", info = " + PackageInfo); 
					ri = new RegisterInfo(apkPackageName, remoteApkPackageName, PackageInfo, callback);
					mCallbacks.register(callback, ri);
					mCallbacks.finishBroadcast();
				}
				ScreenShareSettings.singleton().addScreenShareApp(apkPackageName, remoteApkPackageName);
				updateAllRegisterInfos();
				if (ri != null) {
					String json = ri.asJson();
					Log.i(TAG, "registerCallback, json = " + json);
					synchronized (mLocalInfos) {
						mLocalInfos.put(ri.mPackageName, ri);
					}
				}
				
				return true;
			} else {
				return false;
			}
			
		}

		@Override
		public boolean unregisterCallback(IScreenShareServiceCallback callback)
				throws RemoteException {
			return ScreenShareService.this.unRegisterCallbackInternal(callback);
		}

		@Override
		public String getRemoteDeviceName(String apkPackageName)
				throws RemoteException {
			String result = null;
			// Not forced: the lock is taken only while connected with an app connection.
			createWakeLock();
			if (isReadyCommon(apkPackageName, null) == 1) {
				result = mSettings.getPairedDeviceName();
			}
			Log.i(TAG, "getRemoteDeviceName, RemoteDeviceName = " + result);
			return result;
		}
		@Override
		public int getRemoteDeviceType(String apkPackageName)
				throws RemoteException {
			// Returns -1 without settings; a paired network type of 0 is reported as 2, and any
			// other value is returned as it is.
			int nResult = -1;
			if (mSettings != null) {
				nResult = mSettings.getPairedNetworkType();
				if (nResult == 0) {
					nResult = 2;
				}
			}
			return nResult;
		}

		@Override
		public String getRemoteDeviceAddress(String apkPackageName)
				throws RemoteException {
			String result = null;
			createWakeLock();
			if (isReadyCommon(apkPackageName, null) == 1) {
				Log.i(TAG, "getRemoteDeviceAddress(); go into createWakeLock");
				result = mSettings.getPairedDeviceAddress();
			}
			return result;
		}

		@Override
		public String getRemoteDeviceInfo(String apkPackageName)
				throws RemoteException {
			String result = null;
			createWakeLock();
			if (isReadyCommon(apkPackageName, null) == 1) {
				Log.i(TAG, "getRemoteDeviceInfo(); go into createWakeLock");
				result = mSettings.getPairedDeviceInfo();
			}
			return result;
		}
		
		@Override
        public String checkRemotePackage(String apkPackageName, String remotePackageName) throws RemoteException {
			// Returns the info string the remote app registered under remotePackageName, or null
			// when not ready or when the package is unknown.
			createWakeLock();
			int readyCode = isReadyCommon(apkPackageName, remotePackageName);
			try {
				if (readyCode != 1) {
					return null;
				}
				Log.i(TAG, "checkRemotePackage(); go into createWakeLock");
				synchronized (mRemoteInfos) {
					if (mRemoteInfos.containsKey(remotePackageName)) {
						String result = mRemoteInfos.get(remotePackageName).mInfo;
						Log.i(TAG, "checkRemotePackage, find " + remotePackageName + " -> " + result);
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			Log.i(TAG, "checkRemotePackage, Can't find");
			return null;
        }

		@Override
		public int sendRemoteActivity(String apkPackageName, Intent intent)
				throws RemoteException {
			// Activity, broadcast and service requests share one shape: with readiness 1 the
			// intent goes out with its startup type, and the result becomes -4 when the connection
			// refuses it.
			createWakeLock();
			int readyCode = isReadyCommon(apkPackageName, null);
			if (readyCode == 1) {
				Log.i(TAG, "sendRemoteActivity, before");
				boolean result = mConnection.sendRemoteIntent(intent, INTENT_STARTUP_ACTIVITY);
				Log.i(TAG, "sendRemoteActivity, end, result = " + result);
				if (result == false) {
					readyCode = -4;
					mLatestErrorCode.put(apkPackageName, readyCode);
				}
			}		
			return readyCode;
		}

		@Override
		public int sendRemoteBroadcast(String apkPackageName, Intent intent)
				throws RemoteException {
			createWakeLock();
			int readyCode = isReadyCommon(apkPackageName, null);
			if (readyCode == 1) {
				Log.i(TAG, "sendRemoteBroadcast(); go into createWakeLock");
				boolean result = mConnection.sendRemoteIntent(intent, INTENT_STARTUP_BROADCAST);
				if (result == false) {
					readyCode = -4;
					mLatestErrorCode.put(apkPackageName, readyCode);
				}
			}
			return readyCode;
		}

		@Override
		public int sendRemoteService(String apkPackageName, Intent intent)
				throws RemoteException {
			createWakeLock();
			int readyCode = isReadyCommon(apkPackageName, null);
			if (readyCode == 1) {
				boolean result = mConnection.sendRemoteIntent(intent, INTENT_STARTUP_SERVICE);
				if (result == false) {
					readyCode = -4;
					mLatestErrorCode.put(apkPackageName, readyCode);
				}
			}
			return readyCode;
		}

		@Override
		public int sendFile(String apkPackageName, 
							String remotePackageName, 
							String localFilePath, 
							String remoteFilePath, 
							String extraInfo)
				throws RemoteException {
			// Files up to 1024 bytes are sent uncompressed. File.length gives 0 for a missing
			// file, so an empty or absent path also skips compression. Example: a 900-byte file is
			// sent raw, a 5000-byte file compressed.
			Log.i(TAG, "ScreenShare Interface called, sendFile start, localFilePath = " + localFilePath);
			boolean needCompress = true; 
			if (localFilePath == null) {
				localFilePath = "";
			}
			File f = new File(localFilePath);
			if (f.length() <= 1 * 1024) /* 1KB */ {
				needCompress = false;
			} 
			Log.i(TAG, "ScreenShare Interface called, sendFile needCompress = " + needCompress);
			int result = sendFileInternal("sendFile", apkPackageName, remotePackageName, localFilePath, remoteFilePath, extraInfo, needCompress);
			Log.i(TAG, "ScreenShare Interface called, sendFile end");
			return result;
		}

		@Override
		public int sendRawFile(String apkPackageName, 
							String remotePackageName, 
							String localFilePath, 
							String remoteFilePath, 
							String extraInfo)
				throws RemoteException {
			Log.i(TAG, "ScreenShare Interface called, sendFile start localFilePath = " + localFilePath);
			// Always sent uncompressed.
			int rt = sendFileInternal("sendRawFile", apkPackageName, remotePackageName, localFilePath, remoteFilePath, extraInfo, false);
			Log.i(TAG, "ScreenShare Interface called, sendFile end, result = " + rt);
			return rt;
		}
		
		/**
		 * Needs readiness plus an enabled app connection; when the transfer engine reports this
		 * FTFile as already sending, the result is -9 and it is stored.
		 */
		private int sendFileInternal(String func,
				String apkPackageName, 
				String remotePackageName, 
				String localFilePath, 
				String remoteFilePath, 
				String extraInfo, 
				boolean needCompress){
			createWakeLock();
			int readyCode = isReadyForSyncing(apkPackageName);
			if (readyCode == 1) {
				// null is not allowed
				String info = extraInfo == null ? "" : extraInfo;
				FTFile ftFile = new FTFile(apkPackageName, remotePackageName, localFilePath, remoteFilePath, info);
				if (mFileTransfer.isSending(ftFile)) {
					readyCode = -9;
					mLatestErrorCode.put(apkPackageName, readyCode);
					Log.e(TAG, "sendFileInternal, ERROR_FILE_IN_SENDING");
				} else {	
					mFileTransfer.sendFile(ftFile, needCompress);
				}
			}
			return readyCode;
		}

		@Override
		public int sendData(String apkPackageName, 
							String remotePackageName, 
							byte[] buff) throws RemoteException {
			return sendData(apkPackageName, remotePackageName, 2, buff);
		}

		/**
		 * Only priorities 1 and 2 are accepted; anything else gives -7 without touching the wake
		 * lock. sendData without a priority uses 2.
		 */
		private int sendData(String apkPackageName, String remotePackageName, int priority, byte[] buff){
			int result;
			if(priority != 2 && priority != 1){
				result = -7;
			} else {
				createWakeLock();
				result = isReadyForSyncing(apkPackageName);
				if (result == 1) {
					boolean sendResult = mConnection.sendData(apkPackageName, remotePackageName, priority, buff);
					if (sendResult == false) {
						result = -4;
						mLatestErrorCode.put(apkPackageName, result);
					}
				}
			}
			return result;
		}
		
		@Override
		public int enableAppConnection(String apkPackageName, 
										String remotePackageName, 
										Intent initIntent, 
										String tipText, String url)
				throws RemoteException {
			// Returned and stored as -10 when the app connection is already enabled.
			int result = -10;
			
			Log.i(TAG, "ScreenShare Interface called, enableAppConnection start");
			if(mSettings == null || !mSettings.checkAppConnection(apkPackageName)){
				createWakeLock(true);
				// No tip text means no URL is sent either.
				if(tipText == null || tipText.equals("")){
					tipText = "";
					url = "";
				}
				if(url == null){
					url = "";
				}
				result = isReadyCommon(apkPackageName, remotePackageName);
				if (result == 1) {
					Log.i(TAG, "enableAppConnection,change state to connecting and send request to remote app");
					// first, so that an answer that comes at once finds it
					ScreenShareService.setAppConnectionState(apkPackageName, 3, 1);
					boolean apkConnect = mConnection.sendEnableAppConnection(apkPackageName, remotePackageName, initIntent, tipText, url);
					if (!apkConnect) {
						// Rolls the state back to 1 when the request could not be sent.
						ScreenShareService.setAppConnectionState(apkPackageName, 1, 1);
						// cannot send message
						result = -4;
						mLatestErrorCode.put(apkPackageName, result);
					}
				}
				Log.i(TAG, "ScreenShare Interface called, enableAppConnection end, errorCode = " + result);
			}else{
				Log.i(TAG, "ScreenShare Interface called, enableAppConnection end, app already connected");
				mLatestErrorCode.put(apkPackageName, -10);
			}		
			
			return result;
		}

		@Override
		public int disableAppConnection(String apkPackageName,
										String remotePackageName)
				throws RemoteException {
			
			// Returned and stored as -11 when the app connection is not enabled.
			int result = -11;
			Log.i(TAG, "ScreenShare Interface called, disableAppConnection start");
			if(mSettings == null || mSettings.checkAppConnection(apkPackageName)){
				// request to disconnect
				createWakeLock(true);
				result = isReadyCommon(apkPackageName, remotePackageName);
				if (result == 1) {
					Log.i(TAG, "disableAppConnection, change state to disconnecting and send request to remote app");
					// State 4 while the request is out, back to 2 if it can't be sent.
					ScreenShareService.setAppConnectionState(apkPackageName, 4, 1);
					boolean disconnectResult = mConnection.sendDisableAppConnection(apkPackageName, remotePackageName);
					if (!disconnectResult) {
						ScreenShareService.setAppConnectionState(apkPackageName, 2, 1);
						result = -4;
						mLatestErrorCode.put(apkPackageName, result);
					}
				}
				Log.i(TAG, "ScreenShare Interface called, disableAppConnection end");
			}else{
				Log.i(TAG, "ScreenShare Interface called, disableAppConnection end, app already not connected");
				mLatestErrorCode.put(apkPackageName, -11);
			}
			return result;
		}

		@Override
		public int getAppConnectionState(String apkPackageName, String remotePackageName) throws RemoteException {
			Log.i(TAG, "ScreenShare Interface called, getAppConnectionState start");
			// 1 without settings.
			int result = 1;
			if(mSettings != null){
				result = mSettings.getAppConnectionState(apkPackageName);
				Log.i(TAG, "ScreenShare Interface called, getAppConnectionState end = " + result);
			}else{
				Log.i(TAG, "ScreenShare Interface called, getAppConnectionState end, NotConnected");
			}
			return result;
		}

		@Override
		public boolean checkAppConnection(String apkPackageName, String remotePackageName) throws RemoteException {
			// True only when the app is ready and passes the app connection check.
			int check = isReadyCommon(apkPackageName, remotePackageName);
			boolean result = false;
			Log.i(TAG, "ScreenShare Interface called, checkAppConnection start, check = " + check);
			if(check == 1 && mSettings != null){
				result = mSettings.checkAppConnection(apkPackageName);
				Log.i(TAG, "ScreenShare Interface called, checkAppConnection end = " + result);
			}else{
				Log.i(TAG, "ScreenShare Interface called, checkAppConnection end, false");
			}
			return result;
		}
		
		@Override
		public boolean tickResponse(String apkPackageName, String remotePackageName)throws RemoteException{
			return true;
		}

		@Override
		public String getServiceInfo() throws RemoteException {
			return ServiceApplication.instance.getServiceInfo();
		}
		@Override
		public int getApiVersion() throws RemoteException {
			// version 2 supports sendDataWithPriority(...)
			return 2;
		}

		@Override
		public int showRemoteNotification(String apkPackageName, String remotePackageName, int id,
				Bitmap icon, String title, String desc, int defaults, int pendingType, int pendingRequestCode, Intent pendingIntent,
				int pendingFlags) throws RemoteException {
			createWakeLock();
			int readyCode = isReadyCommon(apkPackageName, remotePackageName);
			if (readyCode == 1) {
				boolean checkResult = checkShowRemoteNotificationArgs(apkPackageName, remotePackageName, id,
						icon, title, desc, defaults, pendingType, pendingRequestCode, pendingIntent,
						pendingFlags);
				Log.d(TAG, "showRemoteNotification, checkResult = " + checkResult);
				
				if (checkResult == false) {
					readyCode = -7;
					mLatestErrorCode.put(apkPackageName, readyCode);
				} else {
					// Id 0 asks for an automatic id; the counter climbs to 1000000 and then
					// restarts at 1. Example: counter 41 gives id 42, counter 1000000 gives id 1.
					// On success the id used is returned in place of 1.
					if (id == 0) {
						if (mNotificationId < MAX_APP_NOTIFICATION_ID) {
							mNotificationId += 1;
						} else {
							mNotificationId = 1;
						}
						id = mNotificationId;
					}
					// A null description is replaced by the title before sending.
					if (desc == null) {
						desc = title;
					}
					boolean notificationResult = mConnection.sendShowRemoteNotification(apkPackageName, remotePackageName, id, icon, title, desc, defaults, pendingType, pendingRequestCode, pendingIntent, pendingFlags);
					
					if (notificationResult == false) {
						readyCode = -4;
						mLatestErrorCode.put(apkPackageName, readyCode);
					} else {
						readyCode = id;
					}
				}
			}
			return readyCode;
		}
		
		/**
		 * defaults must equal one of the four constants exactly, so a mix such as sound plus
		 * vibrate, value 3, is rejected. pendingFlags must be 0 or exactly one of the four listed
		 * flags, and pendingType must be 0 to 2.
		 */
		private boolean checkShowRemoteNotificationArgs(String apkPackageName, String remotePackageName, int id,
				Bitmap icon, String title, String desc, int defaults, int pendingType, int pendingRequestCode, Intent pendingIntent,
				int pendingFlags) {
			if (apkPackageName == null || remotePackageName == null || id < 0 || title == null || pendingIntent == null) {
				return false;
			}
			
			switch (defaults) {
				case Notification.DEFAULT_ALL:
				case Notification.DEFAULT_LIGHTS:
				case Notification.DEFAULT_SOUND:
				case Notification.DEFAULT_VIBRATE:
					break;
				default:
					return false;
			}
			
			// activity, broadcast, service
			switch (pendingType) {
				case 0:
				case 1:
				case 2:
					break;
				default:
					return false;
			}
			
			switch (pendingFlags) {
				case 0:
				case PendingIntent.FLAG_CANCEL_CURRENT:
				case PendingIntent.FLAG_NO_CREATE:
				case PendingIntent.FLAG_ONE_SHOT:
				case PendingIntent.FLAG_UPDATE_CURRENT:
					break;
				default:
					return false;
			}
		
			return true;
		}
		
		@Override
		public int cancelRemoteNotification(String apkPackageName, String remotePackageName, int id) throws RemoteException {
			createWakeLock();
			int readyCode = isReadyCommon(apkPackageName, remotePackageName);
			if (readyCode == 1) {
				Log.i(TAG, "cancelRemoteNotification(); go into createWakeLock");
				
				boolean result = mConnection.sendCancelRemoteNotification(apkPackageName, remotePackageName, id);
				if (result == false) {
					readyCode = -4;
					mLatestErrorCode.put(apkPackageName, readyCode);
				}
			}
			return readyCode;
		}

		@Override
		public int cancelSendFile(String apkPackageName, String remotePackageName, String localFilePath, String remoteFilePath, String extraInfo)
				throws RemoteException {
			// Always reports and stores 1, whether or not a transfer was cancelled.
			boolean isCanceled = mFileTransfer.cancelSendFile(new FTFile(apkPackageName, remotePackageName, localFilePath, remoteFilePath, extraInfo));
			Log.i(TAG, "cancelSendFile, canceled = " + isCanceled);
			mLatestErrorCode.put(apkPackageName, 1);
			return 1;
		}

		@Override
		public int getErrorCode(String apkPackageName, String remotePackageName) throws RemoteException {
			Integer code = mLatestErrorCode.get(apkPackageName);
			return (code == null) ? 1 : code;
		}

		@Override
		public String getRemoteDeviceList(String apkPackageName) throws RemoteException {
			// Builds an object with ServiceName, NetworkType and a DeviceList array of DeviceID,
			// DeviceName, DeviceAddress and IsConnected. Addresses follow the current network type
			// and IsConnected is true for device state 1. Any failure returns an empty string.
			try {
				String serviceName = Tools.getDeviceName(ServiceApplication.instance.mApp);
				int networkType = mSettings.getNetworkType();
				JSONObject root = new JSONObject();
				root.put("ServiceName", serviceName);
				root.put("NetworkType", networkType);
				
				List<DeviceInfo> deviceList = mSettings.getDeviceInfoList();
				JSONArray arr = new JSONArray();				
				if (deviceList.size() > 0) {
					DeviceInfo di;
					JSONObject oneDevice;
					for (int i = 0; i < deviceList.size(); i++) {
						di = deviceList.get(i);
						oneDevice = new JSONObject();
						oneDevice.put("DeviceID", di.mDeviceID);
						oneDevice.put("DeviceName", di.mDeviceName);
						oneDevice.put("DeviceAddress", di.getAddress(networkType));
						oneDevice.put("IsConnected", (di.getState() == 1) ? true : false);
						arr.put(oneDevice);
					}
				}
				root.put("DeviceList", arr);
				return root.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		public int sendDataWithPriority(String apkPackageName,
				String remotePackageName, int priority, byte[] data)
				throws RemoteException {
			return sendData(apkPackageName, remotePackageName, priority, data);
		}

		@Override
		public String startHttpFileServer(String apkPackageName, String remoteApkPackageName, int port, String resourceBase, String contextPath)
				throws RemoteException {
			// Only Wi-Fi mode (type 0) starts the HTTP server; otherwise the result is null.
			String result = null;
			if (ScreenShareSettings.singleton().getNetworkType() == 0) {
				result = HttpServer.singleton().startHttpFileServer(apkPackageName, remoteApkPackageName, port, resourceBase, contextPath);
			}
			return result;
		}

		@Override
		public int stopHttpFileServer(String apkPackageName, String remoteApkPackageName, String httpServerUrl)
				throws RemoteException {
			// Always returns 1.
			HttpServer.singleton().stopHttpFileServer(apkPackageName, remoteApkPackageName, httpServerUrl);
			return 1;
		}
	}
	private IScreenShareService.Stub mScreenShareServiceBinder = new ScreenShareServiceBinder();	

	/**
	 * One-time setup shared by every service instance: theInit is created once under myLock.
	 * doRelease clears it, so a later onCreate runs the constructor again while reusing the static
	 * settings, connection and file transfer already made.
	 */
	private static class ServiceInit {
		private static ServiceInit theInit = null;
		private static Object myLock = new Object();
		private ScreenShareService mService = null;
		
		private ServiceInit(ScreenShareService service) {
			mService = service;
			// load the config first
			ServiceConfig.loadConfigFromFile();
			
			if (mSettings == null) {
				mSettings = ScreenShareSettings.singleton();
				mSettings.registerCallback(mSettingsCallback, KEY, mInfo);
			}
			
			if (mConnection == null) {
				mConnection = new RMConnection();
				// A fresh connection is reset with false.
				mConnection.resetConnectionEnv(false);
			}
			
			if (mFileTransfer == null) {
				mFileTransfer = FTFileTransfer.singleton();
				mFileTransfer.startTransfer();
			}
			
			if (ServiceConfig.isServer()) {
				if (mCheckHotspotTimer == null) {
					mCheckHotspotTimer = new Timer("ScreenShareService-CheckHotspotTimer");
					// First check after five seconds, then every five seconds.
					mCheckHotspotTimer.schedule(new CheckHotspot(), 5*1000, 5*1000);
				}
			}
			
			if (filter == null) {
				filter = new IntentFilter();
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
				mService.registerReceiver(mBroadcast, filter);
				// the service's own actions are taken only from apps that hold its signature permission
				IntentFilter control = new IntentFilter();
				control.addAction("select_new");
				control.addAction("forget_current");
				control.addAction("disconnect");
				mService.registerReceiver(mBroadcast, control, mService.getPackageName() + ".permission.SERVICE_CONTROL", null);
				// Sent after both receiver registrations.
				mService.sendBroadcast(new Intent(SERVICE_STARTED_BROADCAST));
			}

			if (mReleaseWakeLockThread == null) {
				mReleaseWakeLockThread = new ReleaseWakeLockThread();
				mReleaseWakeLockThread.start();
			}

			// Search starts only after the receivers, timer and release thread are in place.
			mSettings.startSearch(true);

			// Goes to the foreground with an empty notification under ONGOING_NOTIFICATION;
			// onDestroy removes it with stopForeground(true).
			Notification notification = new Notification(0, null, System.currentTimeMillis());
			mService.startForeground(ONGOING_NOTIFICATION, notification);
		}
		
		/**
		 * Only the first caller constructs; later calls return the same object and leave
		 * mIsReadyForUse as it is.
		 */
		public static ServiceInit doInit(ScreenShareService service) {
			synchronized (myLock) {
				if (theInit == null) {
					theInit = new ServiceInit(service);
					// when theInit was created, Service is initialized.
					mIsReadyForUse = true;
				} 
			}
			return theInit;
		}
		
		// releases what the service's start registered and started, so that a new service starts them again
		public static void doRelease(ScreenShareService service) {
			synchronized (myLock) {
				if (filter != null) {
					// One unregister removes the receiver from both filters it was registered
					// with.
					service.unregisterReceiver(mBroadcast);
					filter = null;
				}
				if (mCheckHotspotTimer != null) {
					mCheckHotspotTimer.cancel();
					mCheckHotspotTimer = null;
				}
				if (mReleaseWakeLockThread != null) {
					// The interrupt ends the release thread's wait, and run returns.
					mReleaseWakeLockThread.interrupt();
					mReleaseWakeLockThread = null;
				}
				theInit = null;
			}
		}
	} 

	@Override
	public void onCreate() {
		super.onCreate();
		ServiceInit.doInit(this);
	}

    @Override
    public void onDestroy(){
    	// Leaves the foreground first, then releases the shared parts.
    	stopForeground(true);
    	ServiceInit.doRelease(this);
        super.onDestroy();
    }	
    
	@Override
	public IBinder onBind(Intent intent) {
		return mScreenShareServiceBinder;
	}

	public static void createWakeLock(){
		createWakeLock(false);
	}
	
	/**
	 * Takes the lock when forced, or when the state is 3 with an app connected. In either case it
	 * also refreshes mLastAppDataReceivedTime even if a lock is already held, which extends the
	 * Bluetooth keep window to mWakeLockTimeout from now. If settings are missing, the exception
	 * is caught and printed.
	 */
	public static void createWakeLock(boolean force){
		try {
			// acquire when forced, or when connected with an app connection
			if (force || (mSettings.getServiceState() == 3)
					&& mSettings.isAppConnected()) {
				mLastAppDataReceivedTime = System.currentTimeMillis();
				synchronized (mWakeLockLock) {
					if (mSyncWakeLock == null) {
						Log.i(TAG, "createWakeLock do");			
						PowerManager pm = (PowerManager) ServiceApplication.instance.mApp.getSystemService(Context.POWER_SERVICE);
						mSyncWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScreenShare_ServiceWakeLock_By_Vendor");
						mSyncWakeLock.acquire();				
					}					
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Wakes the release thread from a new thread, so the caller never waits for that thread's
	 * monitor, which run holds between waits.
	 */
	private static void releaseWakeLock(){
		new Thread(){
			@Override
			public void run(){
				synchronized(mReleaseLock){
					if(mReleaseWakeLockThread != null){
						mReleaseWakeLockThread.releaseNow();
					}
				}
			}
		}.start();
	}

	/**
	 * Settings callback: the list and scan notifications are ignored, while connect, disconnect,
	 * resetConnectionEnv and stateChanged drive the connection and the app listeners.
	 */
	static class SettingsCallBack implements ScreenShareSettings.ISettingsCallback {		
		
		@Override
		public void deviceListChanged(List<DeviceInfo> list) {
		}
		@Override
		public void resetConnectionEnv(boolean bool) {
			mConnection.resetConnectionEnv(bool);
		}
		@Override
		public void autoScanStart() {
		}
		@Override
		public void autoScanEnd() {
		}
		@Override
		public void autoScanCanceled() {
		}
		@Override
		public boolean connect(DeviceInfo mRemoteInfo, int eventType) {
			// Waits up to six 500 ms polls, about three seconds, for the service to be ready, then
			// picks the Bluetooth or Wi-Fi address by network type. Refuses when already connected
			// in state 1 to the same device id, stops search, and returns true if a connect is
			// already running; otherwise starts one. On success waiting-confirm is cleared and
			// server status is sent on a new thread; on failure the state is set with 2, 1 and 5.
			boolean result = false;
			try {
				if (mSettings != null) {
					if (mRemoteInfo != null) {
						// wait for mService start ok
						int wait = 0;
						while (!mIsReadyForUse) {
							if (++wait > 6) {
								// 3 seconds at most.
								return false;
							}
							try {
								Thread.sleep(500);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						String mRemoteID = mRemoteInfo.mDeviceID;
						String mRemoteAddress = null;
						int mMediaType = mSettings.getNetworkType();
						if (mMediaType == 1) {
							mRemoteAddress = mRemoteInfo.mAddressBT;
						} else {
							mRemoteAddress = mRemoteInfo.mAddressWifi;
						}
						
						DeviceInfo mConnectedPairedInfo = ScreenShareService.getConnectedDeviceInfo();
						if (mConnectedPairedInfo != null && mConnectedPairedInfo.mDeviceID.equalsIgnoreCase(mRemoteID)) {
							// already connected to this device, no need to connect
							if (mConnectedPairedInfo.getState() == 1) {
								Log.i(TAG, "connect, stop, already connected to the Device");
								return false;
							}
						}
						mSettings.setStopSearch(true);
						if (mConnection.isConnecting()) {
							Log.i(TAG, "connect, Conecting is going on");
							return true;
						}
						boolean connecting = mConnection.startConnecting(mMediaType, mRemoteInfo, eventType);
						if (connecting) {
							Log.i(TAG, "Request Connecting success :" + mRemoteAddress);
							mSettings.setWaitingConfirm(false, mRemoteAddress);
							
							new Thread() {
								@Override
								public void run() {
									mConnection.informServerStatus();
								}
								
							}.start();
							
							return true;
						} else {
							Log.i(TAG, "Request Connecting failed :" + mRemoteAddress);
							mSettings.setServiceState(2, 1, 5, "");
							return false;
						}
					} else {
						Log.i(TAG, "connect, stop, DeviceInfo is null");
					} 
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return result;
		}

		@Override
		public void disconnect(int disconnectType) {
			// While the link is up, sends the message matching the reason: 1 forget, 2 and 9
			// disconnect, 8 turn off, 12 network switch; 18 to 21 send nothing and skip the wait.
			// Server status goes out on a new thread, and a 500 ms pause before the reset gives a
			// message just sent time to leave. The connection is reset in every case, connected or
			// not.
			Log.i(TAG, "Disconnect reason = " + StateChangeReason.stringDesc(ServiceApplication.instance.mApp, disconnectType));
			// Clears the stop-search flag that connect set.
			mSettings.setStopSearch(false);
			
			if (mConnection.isConnected()) {
				boolean wait = true;
				switch(disconnectType) {
	    			case 1:
	    				mConnection.sendForget();
	    				break;
	    			case 2:
	    			case 9:
	    				mConnection.sendDisconnect();
	    				break;
	    			case 8:
	    				mConnection.sendTurnOff();
	    				break;
	    			case 12:
	    				mConnection.sendNetworkSwitch();
	    				break;
	    			case 18:
	    			case 19:
	    			case 20:
	    			case 21:
	    				wait = false;
	    				break;
					default:
						break;
				}
				new Thread() {
					@Override
					public void run() {
						mConnection.informServerStatus();
					}
					
				}.start();
				
				if (wait) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			mConnection.resetConnectionEnv(true);			
		}
		@Override
		public void stateChanged(int oldState, int newState, int eventType, String extraInfo) {
			informStateChanged(oldState, newState, eventType, extraInfo);
		}
	}
	
	/**
	 * Keeps the stored Wi-Fi and Bluetooth flags in step with the system, raises
	 * EVENT_NETWORK_ENABLE when the active medium comes up, clears the device list when it goes
	 * down, and turns the three control actions into events 8, 7 and 9.
	 */
	private static class NetworkBroadcastReceiver extends BroadcastReceiver {
		private void mySleep(long time) {
			try{
				Thread.sleep(time);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "NetworkBroadcastReceiver, action = " + action);
			if (!TextUtils.isEmpty(action)) {
				try {
					if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
						if (ScreenShareSettings.singleton().getNetworkType() == 0) {
							Bundle b = intent.getExtras();
							if (b != null) {
								// Wi-Fi mode only: connected re-enables search, disconnected
								// clears the device list; other states are ignored.
								NetworkInfo ni = (NetworkInfo) b.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
								NetworkInfo.State newState = ni.getState();
								Log.i(TAG, "NetworkBroadcastReceiver, WIFI newState = " + newState);
								if (newState == NetworkInfo.State.CONNECTED) {
									// wifi ap connected event, retry to reconnect
									Log.i(TAG, "NetworkBroadcastReceiver, WIFI CONNECTED");
									
									onEvent(RMConnection.EVENT_NETWORK_ENABLE, null);
								} else if (newState == NetworkInfo.State.DISCONNECTED) {
									Log.i(TAG, "NetworkBroadcastReceiver, WIFI DISCONNECTED");
									
									DeviceManager.singleton().clearDeviceInfoList(true);									
								}
							}
						}
					} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							int wifi_state = bundle.getInt(WifiManager.EXTRA_WIFI_STATE);
							Log.i(TAG, "NetworkBroadcastReceiver, Wifi state changed = " + wifi_state);
							switch (wifi_state) {
								case WifiManager.WIFI_STATE_ENABLED: {
									Log.i(TAG, "NetworkBroadcastReceiver, Wifi ENABLED" + ", stored state = " + ServiceApplication.instance.mAppSettings.isWifiEnable());
									if (ServiceApplication.instance.mAppSettings.isWifiEnable() == false) {
										ServiceApplication.instance.mAppSettings.setWifiEnable(true);
									}
									break;
								}
								case WifiManager.WIFI_STATE_DISABLED: {
									Log.i(TAG, "NetworkBroadcastReceiver, Wifi DISABLED" + ", stored state = " + ServiceApplication.instance.mAppSettings.isWifiEnable());
									if (ServiceApplication.instance.mAppSettings.isWifiEnable() == true) {
										ServiceApplication.instance.mAppSettings.setWifiEnable(false);
									}
									
									if (ScreenShareSettings.singleton().getNetworkType() == 0) {
										Log.i(TAG, "NetworkBroadcastReceiver, WIFI DISABLED");
										DeviceManager.singleton().clearDeviceInfoList(true);
									}
									break;
								}
							}
						}
					} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						Bundle bundle = intent.getExtras();	
						if (bundle != null) {
							int state = bundle.getInt(BluetoothAdapter.EXTRA_STATE);
							Log.i(TAG, "NetworkBroadcastReceiver, bt state changed = " + state);

							switch (state) {
								case BluetoothAdapter.STATE_ON: {
									Log.i(TAG, "NetworkBroadcastReceiver, BT ON" + ", stored state = " + ServiceApplication.instance.mAppSettings.btEnable);
									if (ServiceApplication.instance.mAppSettings.btEnable == false) {
										ServiceApplication.instance.mAppSettings.btEnable = true;
									}
									
									if (ScreenShareSettings.singleton().getNetworkType() == 1) {						
										Log.i(TAG, "NetworkBroadcastReceiver, BT ON");
										onEvent(RMConnection.EVENT_NETWORK_ENABLE, null);
										
										// When the last Bluetooth listen had failed, the Bluetooth
										// reboot action flag is saved.
										if (Tools.isBluetoothListenFailed(ServiceApplication.instance.mApp)) {
											Tools.saveBluetoothRebootAction(ServiceApplication.instance.mApp, true);
										}
									}
									break;
								}
								case BluetoothAdapter.STATE_OFF: {
									Log.i(TAG, "NetworkBroadcastReceiver, BT OFF" + ", stored state = " + ServiceApplication.instance.mAppSettings.btEnable);
									if (ServiceApplication.instance.mAppSettings.btEnable == true) {
										ServiceApplication.instance.mAppSettings.btEnable = false;
									}
									
									if (ScreenShareSettings.singleton().getNetworkType() == 1) {					
										Log.i(TAG, "NetworkBroadcastReceiver, BT OFF");
										DeviceManager.singleton().clearDeviceInfoList(true);
									}	
									break;
								}
							}
						}
					} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
						Bundle bundle = intent.getExtras();
						if (bundle!=null) {
							int bond_state = bundle.getInt(BluetoothDevice.EXTRA_BOND_STATE);
							// A bond completed or removed starts a new search, so the device list
							// follows the bonds.
							if ((bond_state == BluetoothDevice.BOND_BONDED) || (bond_state == BluetoothDevice.BOND_NONE)) {
								Log.i(TAG, "NetworkBroadcastReceiver, bt bond state changed = " + bond_state);
								if(mSettings != null){
									mSettings.startSearch(true);
								}
							}
						}
					} else if (action.equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)) {
						// refresh the service name after the bluetooth adapter was renamed
						Log.i(TAG, "NetworkBroadcastReceiver, bluetooth name changed");
						BluetoothAdapter mAdapter = ServiceApplication.instance.getAdapter();
						if (mAdapter != null && mAdapter.isEnabled()) {
							DeviceManager.singleton().createServiceName(null);
						}
					} else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
						// nothing to do
					} else if (action.equals("forget_current")) {
						onEvent(8, null);
					} else if (action.equals("select_new")) {
						onEvent(7, null);
					} else if (action.equals("disconnect")) {
						onEvent(9, null);
					} 
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}		
		}		
	}
	
}
