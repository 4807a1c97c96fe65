/*
 * Client-side proxy that binds to the app's own screen share service and forwards requests to it
 * through the IScreenShareService binder interface, tagging each call with the local and remote
 * package names. The constructor starts binding; ScreenShareServiceConnection then stores the
 * binder and registers one ServiceCallback, which routes service events to overridable hook
 * methods on this class. While no binder is held, most sending methods start a new bind and return
 * SS_NOSERVICE_ERROR, and the getters return fallback values. terminate disconnects the app
 * connection, unregisters the callback and unbinds.
 */
package com.galvalia.screenshare.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galvalia.screenshare.IScreenShareService;
import com.galvalia.screenshare.IScreenShareServiceCallback;
import com.galvalia.screenshare.premium.utils.Constants;

public class ScreenShareService {
	
	private static final String TAG = "ScreenShareService";
	
	/**
	 * Of these result codes, this class itself only assigns SS_NOSERVICE_ERROR and
	 * AIDL_REMOTE_ERROR.
	 */
	public static final int SS_SERVICE_BINDED = -0x7FFFFFFE;
	public static final int SS_NOSERVICE_ERROR = -0x7FFFFFFF;
	public static final int SS_SERVICELOST_ERROR = -0x7FFFFFFD;
	public static final int SENDBUFFER_FULL_ERROR = -4;
	/**
	 * Equal to the initial ret of most forwarders, so a RemoteException there also leaves this
	 * code as the result.
	 */
	public static final int AIDL_REMOTE_ERROR = 0;
	public static final int SS_NO_ERROR = 1;
	
	protected Context mContext = null;
	/**
	 * Null means not bound; set in onServiceConnected, cleared in onServiceDisconnected and
	 * terminate, and checked first by every forwarder.
	 */
	protected IScreenShareService mService = null;
	/**
	 * One instance for the object's lifetime, so registerCallback and unregisterCallback always
	 * refer to the same stub.
	 */
	protected ServiceCallback mServiceCallback = new ServiceCallback();
	protected ScreenShareServiceConnection mServiceConnection = new ScreenShareServiceConnection();
	private String mInfo = "";
	protected String mPackageName = "";
	private String mRemotePackageName = "";
	/**
	 * True from the start of bindService until binding is refused, succeeds, fails or is lost.
	 */
	private boolean onBindingServer = false;
	
	/**
	 * Binding starts at once; if the request is refused, the onBindServiceFailed hook runs before
	 * the constructor returns.
	 */
	public ScreenShareService(Context context, String packageName, String remotePackageName, String info) {
		mContext = context;
		mPackageName = packageName;
		mRemotePackageName = remotePackageName;
		mInfo = info;
		if (!bindService()) {
			onBindServiceFailed();
		}
	}
	
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * Disables the app connection with force=true while the binder is still usable, then unbinds;
	 * the other order would send the disable through a released binding. Unbinding does not run
	 * onServiceDisconnected, so the callback is unregistered and mService is cleared here.
	 */
	public final void terminate() {
		if (mContext == null) {
			return;
		}
		try {
			disableAppConnection(true);
			if (mService != null) {
				mService.unregisterCallback(mServiceCallback);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		mService = null;
		try {
			mContext.unbindService(mServiceConnection);			
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Each of these hooks clears the binding flag, so an override that skips super leaves
	 * isServerOnBinding returning true.
	 */
	protected void onBindServiceLost() {
		onBindingServer = false;
	}
	
	protected void onBindServiceFailed() {
		onBindingServer = false;
	}
	
	protected void onBindServiceSucceed() {
		onBindingServer = false;
	}
	
	public boolean isScreenShareServiceBinded() {
		boolean bindstate = (mService != null);
		return bindstate;
	}
	
	public boolean isServerOnBinding() {
		return onBindingServer;
	}
	
	/**
	 * Example: while unbound, a call starts a bind and returns SS_NOSERVICE_ERROR at once; the
	 * buffer is not kept, so the caller has to resend it after connecting. A RemoteException
	 * returns 0.
	 */
	public synchronized final int sendData(byte buff[]) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.sendData(mPackageName, mRemotePackageName, buff);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	/**
	 * Same pattern as sendData; the service signature takes the priority before the buffer.
	 */
	public synchronized final int sendDataWithPriority(byte buff[], int priority) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.sendDataWithPriority(mPackageName, mRemotePackageName, priority, buff);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;		
	}

	/**
	 * Read-only getters return null while unbound and, unlike the sending methods, do not start a
	 * bind.
	 */
	public final String getRemoteDeviceName() {
		String ret = null;
		try {
			if (mService != null) {
				ret = mService.getRemoteDeviceName(mPackageName);
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public final String getRemoteDeviceAddress() {
		String ret = null;
		try {
			if (mService != null) {
				ret = mService.getRemoteDeviceAddress(mPackageName);
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public final String getRemoteDeviceInfo() {
		String ret = null;
		try {
			if (mService != null) {
				ret = mService.getRemoteDeviceInfo(mPackageName);
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	/**
	 * While unbound, this returns null and logs only when Constants.DEBUG_ALL is set.
	 */
	public final String checkRemotePackage() {
		String ret = null;
		try {
			if (mService != null) {
				ret = mService.checkRemotePackage(mPackageName, mRemotePackageName);
			} else {
				if (Constants.DEBUG_ALL) Log.e(TAG, "mService == null");
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public final int getRemoteDeviceType() {
		// -1 is the result both when unbound and when the remote call fails.
		int ret = -1;
		try {
			if (mService != null) {
				ret = mService.getRemoteDeviceType(mPackageName);
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public final String getServiceInfo() {
		// Falls back to an empty string rather than null, unlike the other string getters.
		String ret = "";
		try {
			if (mService != null) {
				ret = mService.getServiceInfo();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public final int getApiVersion() {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.getApiVersion();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	/**
	 * The three intent forwarders follow the sendData pattern but are not synchronized.
	 */
	public final int sendRemoteActivity(Intent intent) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.sendRemoteActivity(mPackageName, intent);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;		
	}
	
	public final int sendRemoteBroadcast(Intent intent) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.sendRemoteBroadcast(mPackageName, intent);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;		
	}
	
	public final int sendRemoteService(Intent intent) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.sendRemoteService(mPackageName, intent);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;		
	}
	
	/**
	 * A transfer is described by its local path, remote path and extraInfo; cancelSendFile passes
	 * the same three values.
	 */
	public synchronized final int sendFile(String localFilePath, String remoteFilePath, String extraInfo) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.sendFile(mPackageName, mRemotePackageName, localFilePath, remoteFilePath, extraInfo);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public synchronized final int sendRawFile(String localFilePath, String remoteFilePath, String extraInfo) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.sendRawFile(mPackageName, mRemotePackageName, localFilePath, remoteFilePath, extraInfo);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public synchronized final int enableAppConnection(Intent intent, String info, String downloadUrl) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.enableAppConnection(mPackageName, mRemotePackageName, intent, info, downloadUrl);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	/**
	 * ret starts at 1 (SS_NO_ERROR), so with force false and no connected state the service is not
	 * called and 1 is returned. While unbound, checkAppConnection starts a bind and returns false,
	 * so this also returns 1 rather than SS_NOSERVICE_ERROR. Unlike the other forwarders, a
	 * RemoteException sets AIDL_REMOTE_ERROR explicitly.
	 */
	public final int disableAppConnection(boolean force) {
		int ret = 1;
		if (force || checkAppConnection()) {
			try {
				if (mService != null) {
					ret = mService.disableAppConnection(mPackageName, mRemotePackageName);
				} else {
					bindService();
					ret = SS_NOSERVICE_ERROR;
				}
			} catch (RemoteException e) {
				e.printStackTrace(System.err);
				ret = AIDL_REMOTE_ERROR;
			}
		}
		return ret;
	}
	
	/**
	 * Returns false while unbound, after starting a bind as a side effect.
	 */
	public final boolean checkAppConnection() {
		boolean ret = false;
		try {
			if (mService != null) {
				// state 2 is the connected state
				ret = (2 == mService.getAppConnectionState(mPackageName, mRemotePackageName));
			} else {
				bindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	/**
	 * The id passed here is the one cancelRemoteNotification takes to remove the notification.
	 */
	public synchronized final int showRemoteNotification(int id, Bitmap icon, String title, String content, int defaults, int pendingType, int pendingCode, Intent intent, int flag) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.showRemoteNotification(mPackageName, mRemotePackageName, id, icon, title, content, defaults, pendingType, pendingCode, intent, flag);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public synchronized final int cancelRemoteNotification(int id) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.cancelRemoteNotification(mPackageName, mRemotePackageName, id);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	public synchronized final int cancelSendFile(String localFilePath,
			String remoteFilePath, String extraInfo) {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.cancelSendFile(mPackageName, mRemotePackageName, localFilePath, remoteFilePath, extraInfo);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;
	}
	
	/**
	 * Asks the service for the error code of this package pair; while unbound, SS_NOSERVICE_ERROR
	 * is returned in its place.
	 */
	public synchronized final int getErrorCode() {
		int ret = 0;
		try {
			if (mService != null) {
				ret = mService.getErrorCode(mPackageName, mRemotePackageName);
			} else {
				bindService();
				ret = SS_NOSERVICE_ERROR;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return ret;		
	}

	/**
	 * These empty hooks are invoked from ServiceCallback on binder threads and do nothing unless a
	 * subclass overrides them; onCreateFile returns null by default.
	 */
	public void onReceivedData(byte data[]) {}
	
	public void onReceivedFile(String filepath, String extraInfo, int state) {}
	
	public void onFileSent(String filepath, String extraInfo, int state) {}
	
	public void onMethodResult(String method, int result, String resultInfo) {}
	
	public void onStateChanged(int oldState, int newState, int reason, String extraInfo) {}
	
	public String onCreateFile(String extraInfo) { return null; }
	
	/**
	 * Answers each tick from the service by calling tickResponse; its boolean result is discarded.
	 */
	private void onTick() {
		tickResponse();
	}

	/**
	 * The flag is set before binding so isServerOnBinding reads true during the asynchronous wait,
	 * and it is reset if the request is refused or throws. A true result only means the request
	 * was accepted; mService is set later, in onServiceConnected. The explicit intent names the
	 * ScreenShareService component in mContext's package.
	 */
	public boolean bindService() {
		this.onBindingServer = true;
		boolean ret = false;
		if (mContext != null) {
			try {
				Intent serviceIntent = new Intent(mContext, com.galvalia.screenshare.ScreenShareService.class);
				if (mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
					ret = true;
				} else {
					Log.e(TAG, "Bind to ScreenShareService failed!");
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		if (!ret) {
			this.onBindingServer = false;
		}
		return ret;
	}
	
	private boolean tickResponse() {
		boolean response = false;
		try {
			if (mService != null) {
				response = mService.tickResponse(mPackageName, mRemotePackageName);
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		return response;
	}
	
	/**
	 * Empty hook for app connection state changes forwarded by ServiceCallback.
	 */
	public void onAppConnectionStateChanged(int oldState, int newState, int reason) {
		
	}

	private class ScreenShareServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// mService is assigned before registration, so it stays set even if
				// registerCallback throws and the failure hook runs.
				mService = IScreenShareService.Stub.asInterface(service);
				mService.registerCallback(mServiceCallback, mPackageName, mRemotePackageName, mInfo);
				onBindServiceSucceed();
			} catch (Exception e) {				
				e.printStackTrace(System.err);
				onBindServiceFailed();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			try {
				// The callback is unregistered before the binder reference is dropped; any
				// exception is printed and does not stop the cleanup.
				mService.unregisterCallback(mServiceCallback);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			
			mService = null;
			onBindServiceLost();
		}
	}
	
	/**
	 * Binder stub handed to the service; each method except onHttpDownloadFile forwards to the
	 * matching hook on the outer instance.
	 */
	class ServiceCallback extends IScreenShareServiceCallback.Stub {

		@Override
		public synchronized void onReceivedData(byte[] data) throws RemoteException {
			ScreenShareService.this.onReceivedData(data);
		}

		@Override
		public void onReceivedFile(String filepath, String extraInfo, int errCode)
				throws RemoteException {
			ScreenShareService.this.onReceivedFile(filepath, extraInfo, errCode);
		}

		@Override
		public void onFileSent(String filepath, String extraInfo, int errCode)
				throws RemoteException {
			ScreenShareService.this.onFileSent(filepath, extraInfo, errCode);
		}

		@Override
		public void onTick() throws RemoteException {
			ScreenShareService.this.onTick();
		}

		@Override
		public void onMethodResult(String method, int result, String resultInfo)
				throws RemoteException {
			ScreenShareService.this.onMethodResult(method, result, resultInfo);
		}

		@Override
		public void onStateChanged(int oldState, int newState, int reason,
				String extraInfo) throws RemoteException {
			ScreenShareService.this.onStateChanged(oldState, newState, reason, extraInfo);
		}

		@Override
		public String onCreateFile(String extraInfo) throws RemoteException {
			return ScreenShareService.this.onCreateFile(extraInfo);
		}

		@Override
		public void onAppConnectionStateChanged(int oldState, int newState,
				int reason) throws RemoteException {
			ScreenShareService.this.onAppConnectionStateChanged(oldState, newState, reason);
		}

		@Override
		public boolean onHttpDownloadFile(String filepath, String httpUrl)
				throws RemoteException {
			// Answers false without reaching any hook on the outer class.
			return false;
		}
		
	}

}
