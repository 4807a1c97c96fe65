/*
 * Wraps a bound ScreenShareService so callers can make plain method calls that carry this app's
 * package name and the remote package name. The constructor starts the message processor and asks
 * for a bind. The service reference only arrives later, in onServiceConnected, which also
 * registers the callback object. Until then, each forwarding method requests another bind and
 * returns a sentinel (-1000 for int results, null or false otherwise) rather than waiting. Events
 * from the service become Messages that are queued to MessageProcessor and handed to the listener,
 * while file-creation and HTTP-download queries are answered directly on the calling thread.
 */
package com.galvalia.screenshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenShareServiceProxy {
	private static final String TAG = "ScreenShareServiceProxy";

	/**
	 * Used for binding, unbinding and private file creation. bindService does nothing when this is
	 * null.
	 */
	private Context mContext = null;
	/**
	 * Non-null only between onServiceConnected and a disconnect or terminate. Every forwarding
	 * method tests it to choose between calling the service and requesting a bind.
	 */
	private IScreenShareService mService = null;
	private ServiceCallback mServiceCallback = new ServiceCallback();
	private ScreenShareServiceConnection mServiceConnection = new ScreenShareServiceConnection();
	/**
	 * Identifier passed to registerCallback, formed by appending the package name to TAG; for
	 * package "a.b" it is "ScreenShareServiceProxya.b".
	 */
	private String mInfo = null;
	private String mPackageName = "";	
	private String mRemotePackageName = "";
	/**
	 * Serialises bindService against terminate, so an unbind cannot interleave with a bind attempt
	 * on another thread.
	 */
	private Object mBindLock = new Object();

	/**
	 * Guards mCallbackListener, which is read from binder threads and from the message processor
	 * thread while the application may replace it.
	 */
	private Object mCallbackListenerLock = new Object();
	private IScreenShareServiceCallbackListener mCallbackListener = null;
	private MessageProcessor mMessageProcessor = new MessageProcessor();
	
	public interface IScreenShareServiceCallbackListener {
		void onCallbackCalled(Message msg);
		boolean onHttpDownloadFile(String filePath, String remoteInfo);
	}
	
	/**
	 * The processor is started before binding so that any event delivered right after registration
	 * already has a running queue. The bind is asynchronous, so calls made right after
	 * construction usually get the -1000 or null result.
	 */
	public ScreenShareServiceProxy(Context context, String packageName, String remotePackageName) {
		mContext = context;
		mPackageName = packageName;
		mRemotePackageName = remotePackageName;
		mInfo = TAG + mPackageName;
		
		mMessageProcessor.startProcessor();
		bindService();
	}
	
	/**
	 * Releases what the constructor took: the callback registered with the service, the binding
	 * and the message processor's thread. Unbinding does not run onServiceDisconnected, so the
	 * callback is unregistered and mService is cleared here.
	 */
	public final void terminate() {
		synchronized (mBindLock) {
			try {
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
		mMessageProcessor.stopProcessor();
	}
	
	/**
	 * Forwards to the package's Log class, so the setting is shared by every proxy instance.
	 */
	public static final void setDebugMode(boolean debug) {
		Log.setDebugMode(debug);
	}
	
	/**
	 * Passing null stops delivery. Queued messages processed afterwards are dropped, because
	 * process reads the listener at delivery time.
	 */
	public void setCallbackListener(IScreenShareServiceCallbackListener callbackListener) {
		synchronized (mCallbackListenerLock) {
			mCallbackListener = callbackListener;
		}
	}
	
	/**
	 * Returns the service's result when bound. Returns -1000 when unbound, after requesting a bind
	 * so a later retry can succeed. Returns -1999 when the remote call throws.
	 */
	public final int enableAppConnection(Intent remoteActivity, String tipText, String downloadUrl) {
		int ret;

		try {
			if (mService != null) {
				Log.i(TAG, "enableAppConnection, mPackageName = " + mPackageName);
				ret = mService.enableAppConnection(mPackageName, mRemotePackageName, remoteActivity, tipText, downloadUrl);
			} else {
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}

		return ret;
	}
	
	public final int disableAppConnection() {
		int ret;
		
		try {
			if (mService != null) {
				Log.i(TAG, "disableAppConnection, mPackageName = " + mPackageName);
				ret = mService.disableAppConnection(mPackageName, mRemotePackageName);
			} else {
				Log.e(TAG, "disableAppConnection, mService is null mPackageName = " + mPackageName);
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}

		return ret;
	}
	
	/**
	 * Returns false both when the service answers false and when it is unbound or the call fails,
	 * so false alone cannot tell these cases apart.
	 */
	@Deprecated
	public final boolean checkAppConnection() {
		boolean ret = false;
		
		try {
			if (mService != null) {
				ret = mService.checkAppConnection(mPackageName, mRemotePackageName);
			} else {
				Log.e(TAG, "checkAppConnection, mService is null mPackageName = " + mPackageName);
				bindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		
		return ret;
	}
	
	public final int getAppConnectionState() {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.getAppConnectionState(mPackageName, mRemotePackageName);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}
		
		return ret;
	}
	
	public final int sendData(byte[] buff) {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.sendData(mPackageName, mRemotePackageName, buff);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}
		
		return ret;
	}
	
	public final int sendDataWithPriority(int priority, byte[] buff) {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.sendDataWithPriority(mPackageName, mRemotePackageName, priority, buff);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}
		
		return ret;
	}
	
	/**
	 * The initial -1999 is what remains when the remote call throws, because the catch block does
	 * not assign ret.
	 */
	public final int getErrorCode() {
		int ret = -1999;
		
		try {
			if (mService != null) {
				ret =  mService.getErrorCode(mPackageName, mRemotePackageName);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns null when unbound or on a RemoteException; getRemoteDevice treats that the same as
	 * an empty answer.
	 */
	public final String getRemoteDeviceInfo() {
		String ret = null;
		
		try {
			if (mService != null) {
				ret = mService.getRemoteDeviceInfo(mPackageName);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		
		return ret;
	}
	
	public final String checkRemotePackage() {
		String ret = null;
		
		try {
			if (mService != null) {
				ret = mService.checkRemotePackage(mPackageName, mRemotePackageName);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		
		return ret;
	}
	
	public final int sendRemoteActivity(Intent intent) {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.sendRemoteActivity(mPackageName, intent);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}
		
		return ret;
	}
	
	public final int sendRemoteBroadcast(Intent intent) {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.sendRemoteBroadcast(mPackageName, intent);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}
		
		return ret;
	}
	
	public final int sendRemoteService(Intent intent) {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.sendRemoteService(mPackageName, intent);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}
		
		return ret;
	}
	
	public final int sendFile(String oldFilePath, String newFilePath, String extraInfo) {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.sendFile(mPackageName, mRemotePackageName, oldFilePath, newFilePath, extraInfo);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}
		
		return ret;
	}
	
	public final int sendRawFile(String oldFilePath, String newFilePath, String extraInfo) {
		int ret;

		try {
			if (mService != null) {
				ret = mService.sendRawFile(mPackageName, mRemotePackageName, oldFilePath, newFilePath, extraInfo);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}

		return ret;
	}
	
	/**
	 * Unlike the other int methods, a RemoteException here yields -9999 rather than -1999.
	 */
	public final int cancelSendFile(String fromFile, String toFile, String extraInfo) {
		int ret;

		try {
			if (mService != null) {
				ret = mService.cancelSendFile(mPackageName, mRemotePackageName, fromFile, toFile, extraInfo);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -9999;
		}

		return ret;
	}
	
	/**
	 * Passes the given packageName instead of mPackageName, so the caller chooses which package
	 * the notification is shown for.
	 */
	public final int showRemoteNotification(String packageName, String remoteInfo, int tickerResId, Bitmap notificationLargeIcon,
			String contentTitle, String contentText, int notificationDefaults, int pendingIntentType, int pendingRequestCode, Intent pendingIntent, int pendingFlags) {
		int ret;
		
		try {
			if (mService != null) {
				ret = mService.showRemoteNotification(packageName, remoteInfo, tickerResId, notificationLargeIcon, contentTitle, contentText, notificationDefaults, pendingIntentType, pendingRequestCode, pendingIntent, pendingFlags);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			ret = -1999;
		}
		
		return ret;
	}
	
	public final int cancelRemoteNotification(String packageName, String remoteInfo, int id) {
		int ret;

		try {
			if (mService != null) {
				ret = mService.cancelRemoteNotification(packageName, remoteInfo, id);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			ret = -1999;
		}

		return ret;
	}
	
	/**
	 * Builds a single device from the JSON text returned by getRemoteDeviceInfo, using the keys
	 * id, name and address, and always marks it connected. A null or empty answer, or text that is
	 * not a JSON object, yields null. A missing key does not fail, because getJsonString turns it
	 * into "".
	 */
	public final RemoteDevice getRemoteDevice() {
		RemoteDevice device = null;
		String info = getRemoteDeviceInfo();
		
		if (!TextUtils.isEmpty(info)) {
			try {
				JSONObject job = new JSONObject(info);
				device = new RemoteDevice();
				device.setDeviceID(getJsonString(job, "id"));
				device.setDeviceName(getJsonString(job, "name"));
				device.setDeviceAddress(getJsonString(job, "address"));
				device.setConnected(true);
			} catch (JSONException e) {
				device = null;
				e.printStackTrace(System.err);
			} catch (Exception e) {
				device = null;
				e.printStackTrace(System.err);
			}
		}
		
		return device;
	}
	
	/**
	 * Expects an object with ServiceName, NetworkType and a DeviceList array whose entries are
	 * each parsed as a JSON object. If NetworkType or DeviceList is missing, or any entry is
	 * malformed, the JSONException discards the whole list and null is returned.
	 */
	public final RemoteDeviceList getRemoteDeviceList() {
		RemoteDeviceList deviceList = null;
		
		try {
			if (mService != null) {
				String deviceInfo = mService.getRemoteDeviceList(mPackageName);
				if (!TextUtils.isEmpty(deviceInfo)) {
					deviceList = new RemoteDeviceList();
					JSONObject json = new JSONObject(deviceInfo);
					deviceList.setServiceName(getJsonString(json, "ServiceName"));
					deviceList.setNetworkType(json.getInt("NetworkType"));
					
					JSONArray jArray = json.getJSONArray("DeviceList");
					if (jArray != null) {
						// parse the JSON array
						for (int i = 0; i < jArray.length(); i++) {
							// getString on an entry yields its JSON text, which is then parsed
							// again; empty entries are skipped instead of failing the list.
							String info = jArray.getString(i);
							if (!TextUtils.isEmpty(info)) {
								JSONObject job = new JSONObject(info);
								RemoteDevice device = new RemoteDevice();
								device.setDeviceID(getJsonString(job, "DeviceID"));
								device.setDeviceName(getJsonString(job, "DeviceName"));
								device.setDeviceAddress(getJsonString(job, "DeviceAddress"));
								// getBoolean throws when IsConnected is absent, so one incomplete
								// entry makes the whole call return null.
								device.setConnected(job.getBoolean("IsConnected"));
								deviceList.addRemoteDevice(device);
							}
						}
					}
				}
			} else {
				Log.e(TAG, "mService is null");
				bindService();
			}
		} catch (JSONException e) {
			deviceList = null;
			e.printStackTrace(System.err);
		} catch (Exception e) {
			deviceList = null;
			e.printStackTrace(System.err);
		}
		
		return deviceList;
	}
	
	public final String getRemoteDeviceName() {
		String ret = null;
		
		try {
			if (mService != null) {
				ret = mService.getRemoteDeviceName(mPackageName);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		
		return ret;
	}
	
	/**
	 * The fallback 0 is returned both when unbound and on RemoteException.
	 */
	public final int getRemoteDeviceType() {
		int ret = 0;
		
		try {
			if (mService != null) {
				ret = mService.getRemoteDeviceType(mPackageName);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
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
			} else {
				Log.e(TAG, "mService is null");
				bindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		
		return ret;
	}
	
	/**
	 * Returns whatever string the service reports for the started server, or null when unbound or
	 * the call fails.
	 */
	public final String startHttpFileServer(int port, String rootFilePath, String remoteInfo) {
		String ret = null;
		
		try {
			if (mService != null) {
				ret = mService.startHttpFileServer(mPackageName, mRemotePackageName, port, rootFilePath, remoteInfo);
			} else {
				Log.e(TAG, "mService is null");
				bindService();
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
		}
		
		return ret;
	}
	
	public final int stopHttpFileServer(String rootFilePath) {
		int ret;
		
		try {
			if (mService != null) {
				Log.i(TAG, "stopHttpFileServer, mPackageName = " + mPackageName);
				ret = mService.stopHttpFileServer(mPackageName, mRemotePackageName, rootFilePath);
			} else {
				bindService();
				ret = -1000;
			}
		} catch (RemoteException e) {
			e.printStackTrace(System.err);
			ret = -1999;
		}

		return ret;
	}
	
	/**
	 * Called by the service through ServiceCallback and answered synchronously. Rejects empty
	 * paths and paths ending in "/" as directories. Picks private or shared storage with
	 * isPrivate, then confirms that the returned path names an existing regular file. It returns
	 * the possibly relocated path, or null on any failure.
	 */
	protected String onCreateFile(String path) {
		String ret = null;

		if (TextUtils.isEmpty(path) || path.endsWith("/")) {
			Log.e(TAG, "onCreateFile, invalid path = " + path + ", mPackageName = " + mPackageName);
			return ret;
		}
		
		Log.i(TAG, "onCreateFile, path = " + path);
		String newPath = null;
		if (isPrivate(path)) {
			newPath = createPrivateFile(path);
			Log.i(TAG, "onCreateFile, createPrivateFile = " + newPath + ", mPackageName = " + mPackageName);
		} else {
			newPath = createCommonFile(path);
			Log.i(TAG, "onCreateFile, createCommonFile = " + newPath + ", mPackageName = " + mPackageName);
		}
		
		if (newPath == null) {
			return ret;
		}
		
		File checkFile = new File(newPath);
		if (!checkFile.exists() || !checkFile.isFile()) {
			Log.e(TAG, "onCreateFile, falied, mPackageName = " + mPackageName);
			return ret;
		}
		
		return newPath;
	}
	
	/**
	 * An existing path is returned unchanged, even if it is a directory; onCreateFile's isFile
	 * check rejects that case.
	 */
	private String createCommonFile(String path) {
		String ret = null;
		
		try {
			File file = new File(path);
			if (!file.exists()) {
				// check the sdcard storage status
				String state = Environment.getExternalStorageState();
				// Shared-storage files are created only while external storage is mounted;
				// otherwise null is returned before anything is touched.
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					Log.e(TAG, "createCommonFile, SDCard does not exist, mPackageName = " + mPackageName);
					return ret;
				}
				
				// Makes the split below always find a slash; for example, "wps/test.jpg" becomes
				// "/wps/test.jpg", with thepath "/wps" and filename "test.jpg".
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				
				// /sdcard/wps/test.jpg
				int index = path.lastIndexOf('/');
				String thepath = path.substring(0, index);
				String filename = path.substring(index + 1);
				Log.i(TAG, "createCommonFile, thepath = " + thepath + ", filename = " + filename + ", mPackageName = " + mPackageName);
				
				File fileDir = new File(thepath);
				String exdir =Environment.getExternalStorageDirectory().getAbsolutePath();
				// Relocation happens only when the directory is missing and mkdirs fails. An
				// existing directory is used as given.
				if (!fileDir.exists()) {
					Log.e(TAG, "createCommonFile, thepath does not exist, create it, mPackageName = " + mPackageName);
					if (!fileDir.mkdirs()) {
						// A path already under external storage has nowhere else to go, so the
						// failure is final.
						if (thepath.startsWith(exdir)) {
							Log.e(TAG, "createCommonFile, create dir failed, mPackageName = " + mPackageName);
							return ret;
						}
						
						// fall back to the same directory under external storage
						thepath = exdir + thepath;
						File newFileDir = new File(thepath);
						if (!newFileDir.exists()) {
							if (!newFileDir.mkdirs()) {
								Log.e(TAG, "createCommonFile, create newFileDir failed 1, mPackageName = " + mPackageName);
								return ret;
							}
						}
						
						path = thepath + "/" + filename;
						Log.i(TAG, "createCommonFile, path changed 1 = " + path + ", mPackageName = " + mPackageName);
					}
				}
				
				File newFile = new File(path);
				if (!newFile.exists()) {
					if (!newFile.createNewFile()) {
						Log.e(TAG, "createCommonFile, create new file failed, path = " + path + ", mPackageName = " + mPackageName);
						return ret;
					}
				}
			}
			// Reached both for a path that already existed and for a newly created file. Any
			// exception, such as a failed createNewFile, leaves ret null.
			ret = path;
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		return ret;
	}
	
	/**
	 * Keeps only the last path segment and creates an empty file of that name in the app's own
	 * files directory via openFileOutput. It returns that file's absolute path, so
	 * "/data/data/a.b/cache/x.txt" ends up in the files directory rather than cache. An existing
	 * path is returned as is.
	 */
	private String createPrivateFile(String path) {
		String ret = null;

		try {
			File f = new File(path);
			if (!f.exists()) {
				int index = path.lastIndexOf("/");
				String fileName = path.substring(index + 1, path.length());
				Log.e(TAG, "createPrivateFile, fileName = " + fileName + ", mPackageName = " + mPackageName);

				// openFileOutput rejects names containing a separator; taking the text after the
				// last "/" avoids that.
				FileOutputStream fo = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
				fo.close();
				ret = mContext.getFileStreamPath(fileName).getAbsolutePath();
			} else {
				ret = path;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		return ret;
	}
	
	/**
	 * Binder-side receiver for service events. The void callbacks each pack their arguments into a
	 * Bundle and queue a Message, using what codes 1 data, 2 received file, 3 state change, 4
	 * method result, 5 file sent and 6 app connection state. The listener therefore runs on the
	 * processor thread and not on the binder thread.
	 */
	private class ServiceCallback extends IScreenShareServiceCallback.Stub {
		@Override
		public synchronized void onReceivedData(byte[] buff) throws RemoteException {
			try {
				Log.i(TAG, "onReceivedData, size = " + buff.length + ", mPackageName = " + mPackageName);
				Message msg = new Message();
				msg.what = 1;
				Bundle bundle = new Bundle();
				bundle.putByteArray("data", buff);
				msg.setData(bundle);
				sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onReceivedFile(String path, String remoteInfo, int size) throws RemoteException {
			try {
				Log.i(TAG, "onFileSent, filePath = " + path + ", extraInfo = " + remoteInfo + ", state = " + size 
						+ ", mPackageName = " + mPackageName);
				Message msg = new Message();
				// Shares the bundle keys filePath, extraInfo and state with code 5, so listeners
				// must switch on what to tell a received file from a sent one.
				msg.what = 2;
				Bundle bundle = new Bundle();
				bundle.putString("filePath", path);
				bundle.putString("extraInfo", remoteInfo);
				bundle.putInt("state", size);
				msg.setData(bundle);
				sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFileSent(String path, String remoteInfo, int size) throws RemoteException {
			try {
				Log.i(TAG, "onFileSent, filePath = " + path + ", extraInfo = " + remoteInfo + ", state = " + size 
						+ ", mPackageName = " + mPackageName);
				Message msg = new Message();
				msg.what = 5;
				Bundle bundle = new Bundle();
				bundle.putString("filePath", path);
				bundle.putString("extraInfo", remoteInfo);
				bundle.putInt("state", size);
				msg.setData(bundle);
				sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
		@Override
		public void onMethodResult(String path, int result, String remoteInfo) throws RemoteException {
			try {
				Log.i(TAG, "onMethodResult, methodName = " + path + ", result = " + result + ", extraInfo = " + remoteInfo + ", mPackageName = " + mPackageName);
				Message msg = new Message();
				msg.what = 4;
				Bundle bundle = new Bundle();
				bundle.putString("methodName", path);
				bundle.putInt("result", result);
				bundle.putString("extraInfo", remoteInfo);
				msg.setData(bundle);
				sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
		@Override
		public void onStateChanged(int oldState, int newState, int error, String remoteInfo) throws RemoteException {
			try {
				Log.i(TAG, "onStateChanged, oldState = " + oldState + ", newState = " + newState + ", reason = " + error + ", extraInfo = " + remoteInfo + 
						", mPackageName = " + mPackageName);
				Message msg = new Message();
				msg.what = 3;
				Bundle bundle = new Bundle();
				bundle.putInt("oldState", oldState);
				bundle.putInt("newState", newState);
				bundle.putInt("reason", error);
				bundle.putString("extraInfo", remoteInfo);
				msg.setData(bundle);
				sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}

		/**
		 * Must answer synchronously because the service uses the returned path, so this is not
		 * queued like the other events.
		 */
		@Override
		public String onCreateFile(String path) throws RemoteException {
			return ScreenShareServiceProxy.this.onCreateFile(path);
		}
		
		@Override
		public void onTick() throws RemoteException {
		}

		@Override
		public void onAppConnectionStateChanged(int oldState, int newState, int extraInfo) throws RemoteException {
			try {
				Log.i(TAG, "onAppConnectionStateChanged, oldState = " + oldState + ", newState = " + newState + ", reason = " + extraInfo + 
						", mPackageName = " + mPackageName);
				Message msg = new Message();
				msg.what = 6;
				Bundle bundle = new Bundle();
				bundle.putInt("oldState", oldState);
				bundle.putInt("newState", newState);
				bundle.putInt("reason", extraInfo);
				msg.setData(bundle);
				sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Also synchronous. The lock is held while the listener runs, so setCallbackListener
		 * blocks until it returns. With no listener set, the answer is false.
		 */
		@Override
		public boolean onHttpDownloadFile(String fileUrl, String remoteInfo) throws RemoteException {
			synchronized (mCallbackListenerLock) {
				if (mCallbackListener != null) {
					return mCallbackListener.onHttpDownloadFile(fileUrl, remoteInfo);
				}

				return false;
			}
		}
	}
	
	/**
	 * Bridges the asynchronous bind: the reference and the callback registration only exist once
	 * onServiceConnected has run.
	 */
	private class ScreenShareServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder bind) {
			try {
				// mService is assigned before registering, so if registerCallback throws, the
				// proxy still counts as bound but receives no events.
				mService = IScreenShareService.Stub.asInterface(bind);
				mService.registerCallback(mServiceCallback, mPackageName, mRemotePackageName, mInfo);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				// The service has already gone, so this call is expected to fail; the exception is
				// caught so that mService is still cleared and a rebind is attempted.
				mService.unregisterCallback(mServiceCallback);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			mService = null;

			onBindServiceLost();
		}
	}
	
	/**
	 * Returns true only when a new bind request was accepted. It returns false when already bound,
	 * when there is no context, or when bindService refuses or throws. The connection result
	 * arrives later in onServiceConnected.
	 */
	private boolean bindService() {
		boolean ret = false;

		synchronized (mBindLock) {
			// Prevents a second bind once connected. While a bind is still pending, mService is
			// null, so each forwarding call made in that window requests the bind again.
			if (mService != null) {
				Log.e(TAG, "bindService, already binded! mPackageName = " + mPackageName);
				return ret;
			}

			if (mContext != null) {
				try {
					Intent intent = new Intent(mContext, ScreenShareService.class);
					ret = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
					if (!ret) {
						Log.e(TAG, "bindService, Bind to ScreenShareService failed! mPackageName = " + mPackageName);
					} else {
						Log.i(TAG, "bindService, Bind to ScreenShareService succeed! mPackageName = " + mPackageName);
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}

			return ret;
		}
	}
	
	/**
	 * Rebinds right away after a disconnect; with BIND_AUTO_CREATE this also asks the system to
	 * recreate the service.
	 */
	private void onBindServiceLost() {
		bindService();
	}
	
	/**
	 * A plain prefix test on the raw string, with no normalisation; for package "a.b",
	 * "/data/data/a.b/files/x" counts as private, while paths under other prefixes go to shared
	 * storage.
	 */
	private boolean isPrivate(String filePath) {
		return filePath.startsWith("/data/data/" + mPackageName);
	}
	
	/**
	 * Consumer side of the event queue filled by sendMessage. The listener is copied under the
	 * lock and called outside it, so a slow listener does not block setCallbackListener.
	 */
	class MessageProcessor extends ElementProcessor<Message> {
		public MessageProcessor() {
			super("MessageProcessor");
		}
		
		@Override
		public void process(Message input) {
			IScreenShareServiceCallbackListener listener;
			synchronized (mCallbackListenerLock) {
				listener = mCallbackListener;
			}
			
			if (listener != null) {
				listener.onCallbackCalled(input);
			}
		}
	}
	
	/**
	 * Only enqueues; the message is delivered later by MessageProcessor.process.
	 */
	private void sendMessage(Message msg) {
		mMessageProcessor.push(msg);
	}
	
	// get string from the specified JSON object
    private String getJsonString(JSONObject json, String field) {
    	// "" is the result for a null object, an empty field name, or a missing field, since the
    	// JSONException leaves ret unchanged; values found are trimmed.
    	String ret = "";
    	if (json == null || TextUtils.isEmpty(field)) {
    		return ret;
    	}
    	
    	try {
    		ret = json.getString(field);
    		if (ret == null) {
    			ret = "";
    		}
    		ret = ret.trim();
		} catch (JSONException e) {
			e.printStackTrace(System.err);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		return ret;
    }
}
