/*
 * Coordinates messages and file transfers between this device and one connected remote device
 * through a ServiceIOProxy, and reports each event to the UI as Handler message codes. Incoming
 * packets arrive in onPackageReceived as UTF-8 JSON, become MessageBody objects and are dispatched
 * by onRemoteMessageReceived to the onReceived* handlers. Outgoing files go through FileSendTask
 * on its own thread, which may pause until userFileOption supplies a choice. Incoming files are
 * tracked by a ReceiveFileTask that a SendFileRequest creates and that the progress, completion,
 * failure and cancel callbacks update until it is finished and cleared. The static instance is
 * created by createSyncManager as a server or client subclass, and setServiceIOProxy must be
 * called before any method that uses proxy.
 */
package com.nortetia.organizer;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.DetachSignal;
import com.nortetia.organizer.io.DownloadFileCancel;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.io.MessageBody;
import com.nortetia.organizer.io.OpenFileSignal;
import com.nortetia.organizer.io.QueryCachedStatusRequest;
import com.nortetia.organizer.io.QueryCachedStatusResponse;
import com.nortetia.organizer.io.RefreshCancel;
import com.nortetia.organizer.io.RefreshSignal;
import com.nortetia.organizer.io.RemoteCtlNext;
import com.nortetia.organizer.io.RemoteCtlPhotoInfo;
import com.nortetia.organizer.io.SendFileCancel;
import com.nortetia.organizer.io.SendFileErrorSignal;
import com.nortetia.organizer.io.SendFileRequest;
import com.nortetia.organizer.io.ServiceIOListener;
import com.nortetia.organizer.io.ServiceIOProxy;
import com.nortetia.organizer.io.StartOrganizerCompleted;
import com.nortetia.organizer.io.StartOrganizerRequest;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.organizer.util.SimpleThreadTask;
import com.nortetia.screensharesuite.Log;
import com.galvalia.screenshare.RemoteDevice;
import com.galvalia.screenshare.RemoteDeviceList;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager implements ServiceIOListener{
	/**
	 * Every MSG_ constant is used as the Message.what value posted to the current uiHandler;
	 * receivers switch on these values.
	 */
	public static final int MSG_SERVICE_CONNECTED = 900;

	public static final int MSG_SYNCING_START = 1000;
	public static final int MSG_SYNCING_UI = 1001;
	public static final int MSG_SYNCING_FINISHED = 1002;
	public static final int MSG_SYNCING_SIGNAL = 1003;
	public static final int MSG_FILE_DELETED = 1400;
	public static final int MSG_RECEIVED_FILE_STARTED = 1100;
	public static final int MSG_RECEIVED_FILE = 1101;
	public static final int MSG_RECEIVED_FILE_FINISHED = 1102;
	public static final int MSG_RECEIVING_FILE_PROGRESS = 1103;
	public static final int MSG_RECEIVED_FILE_FAILED = 1104;	//received file is cancelled or failed.
	public static final int MSG_RECEIVED_FILE_CANCEL = 1105;	//received file is cancelled by remote.
	public static final int MSG_RECEIVED_THUMBNAIL_FILE = 1110;
	public static final int MSG_RECEIVED_PRELOAD_FILE = 1111;
	public static final int MSG_RECEIVED_PRELOAD_FILE_FAILED = 1112;

	public static final int MSG_SENDING_FILE_START = 1200;
	public static final int MSG_SENDING_FILE_FINISHED = 1201;
	public static final int MSG_SENDING_FILE_PROGRESS = 1202;
	public static final int MSG_SENDING_FILE_CACHED = 1203;
	public static final int MSG_SENDING_FILE_FAILED = 1204;
	public static final int MSG_SENDING_FILE_CANCELLED = 1205;

	public static final int MSG_REMOTE_REFRESH_START = 1300;
	public static final int MSG_REMOTE_REFRESH_FINSIHED = 1301;
	public static final int MSG_REMOTE_REFRESH_CANCELLED = 1302;
	public static final int MSG_REMOTE_UPDATE = 1303;

	public static final int MSG_OPEN_BOOKMARK = 1150;
	public static final int MSG_OPEN_FILE = 1151;

	
	public static final int MSG_REMOTE_CTL_NEXT = 1501;
	public static final int MSG_REMOTE_CTL_PHOTO_INFO = 1502;

	
	public static final int MSG_NO_CONNECTION = 2002;
	public static final int MSG_DEVICE_DETACHED = 2003;
	public static final int MSG_APP_CONNECTION_LOST = 2004;
	public static final int MSG_SYNC_ERROR = 2001;
	
	public static final int MSG_START_ORGANIZER = 3000;
	
	public static final int MSG_REFRESH_THUMBANIL = 10000;
	
	/**
	 * Bundle keys for the data attached to the posted messages; sender and UI receiver must use
	 * the same strings.
	 */
	public static final String KEY_RESULT_CODE = "result_code";
	public static final String KEY_FILE_LIST = "file_list";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_PROGRESS = "progress";
	public static final String KEY_SEND_REASON = "send_reason";
	public static final String KEY_SILENT = "silent";
	public static final String KEY_REQUEST_ID = "request_id";
	public static final String KEY_THUMBNAIL_LIST = "thumbnail_list";
	public static final String KEY_RECEVIED_THUMBNAIL = "received_thumbnail";
	
	public static final String KEY_ORIGINAL_FILE = "original_file";
	public static final String KEY_RECEIVED_FILENAME = "received_filename";//cached file path
	public static final String KEY_SEND_FILE_REQUESTED_BY_REMOTE = "send_file_requested_by_remote";
	public static final String KEY_URL = "url";
	public static final String KEY_SENT_FILE_PATH = "sent_file_path";
	public static final String KEY_SENT_FILE_TYPE = "sent_file_type";
	
	public static enum MODE {
		LOCAL_MODE, CACHE_MODE, SYNCED_MODE;
		
		/**
		 * Maps 0, 1 and 2 to the three modes in declaration order; any other value, including
		 * negatives, falls back to LOCAL_MODE rather than throwing.
		 */
		public static MODE fromOrdinal(int ordinal) {
			MODE mode;
			switch (ordinal) {
			case 0: mode = LOCAL_MODE; break;
			case 1: mode = CACHE_MODE; break;
			case 2: mode = SYNCED_MODE; break;
			default:mode = LOCAL_MODE;
			}
			
			return mode;
		}
	};
	
	/**
	 * Replaced on each createSyncManager call; i(), client() and server() return whatever instance
	 * was stored last.
	 */
	protected static SyncManager syncMgr = null; 
	protected String TAG = "SyncManager";
	protected Context context = null;
	protected ServiceIOProxy proxy = null;
	protected Handler uiHandler = null;
	/**
	 * The most recently registered handler is kept at the end of this list, and uiHandler always
	 * mirrors that last element after setUIHandler or removeUIHandler.
	 */
	protected List<Handler> uiHandlerList = new ArrayList<Handler>();	//all the handler that needs to receive notification
	protected FileSendTask fileSendTask;
	/**
	 * Volatile because cancelFileDownloading polls this field on one thread while the receive
	 * callbacks set it to null on another.
	 */
	protected volatile ReceiveFileTask receiveFileTask;
	
	protected MODE mode = MODE.LOCAL_MODE;
	protected boolean isSyncing = false;
	
	
	public static SyncManager i() {
		return syncMgr;
	}
	
	/**
	 * The cast throws ClassCastException if the instance was created as a server; if no instance
	 * was created yet it returns null.
	 */
	public static ClientSyncManager client() {
		return (ClientSyncManager)syncMgr;
	}
	
	public static ServerSyncManager server() {
		return (ServerSyncManager)syncMgr;
	}
	
	public static SyncManager createSyncManager(Context c, boolean isServer) {
		if (isServer) {
			syncMgr = new ServerSyncManager(c);
		}else {
			syncMgr = new ClientSyncManager(c);
		}
		
		return syncMgr;
	}
	
	SyncManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Needs proxy to be set first, or the call to disableAppConnection throws
	 * NullPointerException.
	 */
	public void reset() {
		Log.i(TAG, "Reset Sync Manager");
		this.uiHandlerList.clear();
		this.proxy.disableAppConnection();
	}
	
	public boolean isSyncingNow() {
		return this.isSyncing;
	}
	
	
	public void setServiceIOProxy(ServiceIOProxy proxy) {
		this.proxy = proxy;
	}
	
	public void setUIHandler(Handler h) {
		Log.d(TAG, "setUIHandler");
		// Removing first moves an already registered handler to the end instead of adding it
		// twice, so the list holds no duplicates.
		uiHandlerList.remove(h);//will add to end of list
		uiHandlerList.add(h);
		uiHandler = h;
		
		for (Handler tempHandler: uiHandlerList) {
			Log.d(TAG, "uiHandler = " + tempHandler.toString());
		}
	}
	
	/**
	 * When the active handler is removed, the handler registered just before it, now last in the
	 * list, becomes active; with an empty list, uiHandler becomes null and later notifications are
	 * dropped.
	 */
	public void removeUIHandler(Handler h) {
		Log.d(TAG, "removeUIHandler");
		uiHandlerList.remove(h);
		if (uiHandler == h) {
			if (uiHandlerList.size() > 0) {
				uiHandler = uiHandlerList.get(uiHandlerList.size()-1);
			}else {
				uiHandler = null;
			}
			
		}
		for (Handler tempHandler: uiHandlerList) {
			Log.d(TAG, "uiHandler = " + tempHandler.toString());
		}
	}
	
	public MODE getMode() {
		return this.mode;
	}
	
	public void setMode(MODE mode) {
		Log.i(TAG, "Go to Mode: " + mode);
		this.mode = mode;
	}
	
	public boolean isSyncing() {
		return this.isSyncing;
	}

	public void setSyncing(boolean isSyncing) {
		this.isSyncing = isSyncing;
	}
	
	public static class PhoneInfo{
		String deviceID;
		String name;
	}
	
	/**
	 * Returns the first connected device in list order, or null when the list is missing or no
	 * device is connected.
	 */
	public PhoneInfo getCurrentPhoneInfo() {
		RemoteDeviceList remoteDeviceList = proxy.getRemoteDeviceList();
		PhoneInfo pi = null;
		if (remoteDeviceList != null) {
			ArrayList<RemoteDevice> list = remoteDeviceList.getRemoteDeviceList();
			if (list != null) {
				for ( RemoteDevice device : list) {
					if (device.isConnected()) {
						pi = new PhoneInfo();
						pi.deviceID = device.getDeviceID();
						pi.name = device.getDeviceName();
						break;
					}
				}
			}
		}
	
		return pi;	
	}
	
	public boolean isRemoteDeviceWiFi() {
		return proxy.getRemoteDeviceType() == 2;
	}

	public boolean isAppConnected() {
		return proxy.checkAppConnection();
	}
	
	/**
	 * Only in SYNCED_MODE is a detach signal sent, because sendDetachSignal refuses in any other
	 * mode.
	 */
	public void gotoLocalMode(boolean sendSignal) {
		Log.i(TAG, "Goto Local Mode");
		if (getMode() == MODE.SYNCED_MODE) {
			if (sendSignal) {
				sendDetachSignal();
				// Polls every 10 ms for the remote side to close the connection, giving up after
				// the counter passes 100, about a second; an interrupted sleep skips the
				// increment, so the wait is extended.
				int waitCounter = 0;
				while (proxy.checkAppConnection()) {
					try {
						Thread.sleep(10);
						++waitCounter;
						if (waitCounter > 100)
							break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// If the remote did not drop the connection within the wait, or no signal was sent, this
		// side closes it before switching mode.
		if (proxy.checkAppConnection()) {
			Log.d(TAG, "disable applilcation connection");
			proxy.disableAppConnection();
		}
		
		setMode(MODE.LOCAL_MODE);
	}

	@Override
	public void onAppConnectionEstablished() {
		Log.i(TAG, "onAppConnectionEstablished");
	}

	/**
	 * Fails any transfer in progress: the partial .temp files are deleted, the UI receives result
	 * code -8 unless the transfer is silent, and the task is dropped so a later SendFileRequest
	 * starts cleanly.
	 */
	@Override
	public void onAppConnectionLost() {
		Log.i(TAG, "onAppDisconnected");
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(MSG_APP_CONNECTION_LOST);
		}
		
		if (receiveFileTask != null) {
			Log.d(TAG, "Clear the receive Task.");
			receiveFileTask.clearBrokenFile();
			if (!receiveFileTask.silent) {
				if (uiHandler != null) {
					Message msg = new Message();
					msg.what = MSG_RECEIVED_FILE_FAILED;
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_RESULT_CODE, -8);
					msg.setData(bundle);
					uiHandler.sendMessage(msg);
				}
			}
			
			receiveFileTask = null;
		}
		
		isSyncing = false;
	}

	@Override
	public void onServiceConnectionEstablished() {
		Log.i(TAG, "onServiceConnectionEstablished");
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(MSG_SERVICE_CONNECTED);
		}
	}

	/**
	 * Losing the service implies losing the app connection, so the same cleanup runs.
	 */
	@Override
	public void onServiceConnectionLost() {
		Log.w(TAG, "onServiceConnectionLost");
		onAppConnectionLost();
	}

	/**
	 * Makes up to two attempts; the loop condition is checked at count 0 and 1 and fails at 2.
	 * Returns 0 when the remote reports ready, -5 when it responds but is not ready, and -6 when
	 * both requests return null.
	 */
	protected int startRemoteOrganizer() {
		int result = 0;
		
		Log.i(TAG, "start remote orgnaizer.");
		StartOrganizerRequest request = new StartOrganizerRequest();
		int count = 0;
		while (count ++ < 2) {
			String response = proxy.sendRequest(request.toJson(), 10000);
			if (response != null) {
				Log.i(TAG, "start remote orgnaizer response is received.");
				StartOrganizerCompleted soc = new StartOrganizerCompleted(false);
				soc.parseJson(response);
				if (!soc.ready) {
					result = -5;
				}
				return result;
			}else {
				Log.i(TAG, "start remote orgnaizer timeout.");
			}
		}
		
		return -6;
	}
	
	/**
	 * Answers not-ready at once if external storage is not mounted; otherwise the request id goes
	 * to the UI, which is expected to answer later through sendOrganizerReady with that same id.
	 * With no uiHandler, no response is sent.
	 */
	protected void onReceivedStartOrganizerRequest(long id, StartOrganizerRequest msgBody) {
		Log.d(TAG, "Received start orgnaizer request.");
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.w(TAG, "Device storage is unmount, we can not start organizer. Reject it.");
			sendOrganizerReady(id, false);
			return;
		}
		
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = MSG_START_ORGANIZER;
			Bundle bundle = new Bundle();
			bundle.putLong(KEY_REQUEST_ID, id);
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
	}
	
	public void sendOrganizerReady(long id, boolean ready) {
		Log.i(TAG, "Send Organizer is Ready");
		StartOrganizerCompleted soc = new StartOrganizerCompleted(ready);
		// The response is tied to the request through id, which is how the sender's sendRequest
		// receives it.
		proxy.sendResponse(soc.toJson(), id);
	}

	protected void sendDetachSignal() {
		Log.i(TAG, "Send detach signal");
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send detach signal becuase it's not in synced mode");
		}else {
			DetachSignal signal = new DetachSignal();
			proxy.sendMessage(signal.toJson());
		}
	}
		
	protected void onReceivedDetachSignal(long id, DetachSignal detachSignal) {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(MSG_DEVICE_DETACHED);
		}
	}

	
	/**
	 * Returns true only when a task existed and was not already cancelled. cancelTask blocks until
	 * the sending thread ends, so this call does too.
	 */
	public boolean cancelFileSending() {
		boolean cancelled = false;
		if (fileSendTask != null && !fileSendTask.isCancelled()) {
			fileSendTask.cancelTask();
			cancelled = true;
		}
		
		return cancelled;
	}
	
	/**
	 * The remote asked this side to stop sending, so the local sending task is cancelled.
	 */
	protected void onReceivedDownloadFileCancel(long id, DownloadFileCancel msgBody) {
		cancelFileSending();
	}

	/**
	 * Returns the subset of files the remote reports as already cached, or null when no response
	 * arrived within the timeout argument; FileSendTask treats null as a failure.
	 */
	List<String> getRemoteCachedStatus(List<String> files) {
		List<String> list = null;
		
		QueryCachedStatusRequest request = new QueryCachedStatusRequest(files);
		String responseString = proxy.sendRequest(request.toJson(), 10000);
		if (responseString != null) {
			QueryCachedStatusResponse response = new QueryCachedStatusResponse(null);
			response.parseJson(responseString);

			list = response.fileList;
		}
		
		return list;
	}
	
	/**
	 * The option is stored before notify so the waiting thread reads it when it wakes. Because
	 * working() holds waitUser while it posts MSG_SENDING_FILE_CACHED and until wait() releases
	 * it, this notify cannot run before the wait begins.
	 */
	public void userFileOption(int option) {
		if (fileSendTask != null) {
			fileSendTask.userOption = option;
			synchronized (fileSendTask.waitUser) {
				fileSendTask.waitUser.notify();
			}
		}
	}
	
	/**
	 * Runs one outgoing batch on its own thread: an optional cached-status query and user prompt,
	 * then a SendFileRequest announcing the names, then each file in turn, and finally a cancel,
	 * error or finished report from done().
	 */
	public class FileSendTask extends SimpleThreadTask {
		public static final int USER_OPTION_SEND_ALL = 1;
		public static final int USER_OPTION_SEND_UNCACHED = 2;
		public static final int USER_OPTION_CANCEL = 3;
		
		/**
		 * sourceFiles and targetFiles are parallel lists: index i of one pairs with index i of the
		 * other, so items are always removed from both together.
		 */
		private List<String> sourceFiles;
		private List<String> targetFiles;
		/**
		 * Holds the last error code recorded; 0 means none was recorded.
		 */
		public int lastSendFailReason = 0;
		public boolean skipStatusQuery;
		private int purpose;
		public boolean silent;
		public boolean sendBack;
		private int fileType;
		private boolean requestedByRemote;
		/**
		 * Monitor used both for the wait for the user's choice and for the notify in
		 * userFileOption.
		 */
		Object waitUser = new Object();
		int userOption = 0;
		private List<String> failedFiles;
		boolean success;	//whether the file is sended successfully.
		private String filePath;	//filePath of the first file.
		private String currentFilePath;
		private String currentRemoteFilePath;
		private String currentExtraInfo;
		
		public FileSendTask(List<String> sourceFiles, List<String> targetFiles, int purpose, boolean silent, boolean sendBack, int fileType, boolean requestedByRemote) {
			this.sourceFiles = sourceFiles;
			this.targetFiles = targetFiles;
			this.purpose = purpose;
			this.silent = silent;
			this.sendBack = sendBack;
			this.fileType = fileType;
			this.requestedByRemote = requestedByRemote;
			this.failedFiles = new ArrayList<String>();
		}
		
		/**
		 * done() runs even after an early return from working(), so every path ends with exactly
		 * one report.
		 */
		@Override
		public void run() {
			working();
			
			done();
		}
		
		public void working() {
			if ((sourceFiles != null) &&sourceFiles.size() > 0 ) {
				filePath = sourceFiles.get(0);
			}
			
			// If the remote gives no answer, the batch fails with reason -2 before anything is
			// announced.
			if (!skipStatusQuery) {
				List<String> cachedFileList = getRemoteCachedStatus(sourceFiles);
				if (cachedFileList == null) {
					success = false;
					lastSendFailReason = -2;
					return;
				}
				
				// Only a non-silent batch with at least one file cached remotely asks the user;
				// silent batches send everything.
				if (!silent && cachedFileList.size() > 0) {
					if (isCancelled())
						return;
					
					synchronized (waitUser) {
						if (uiHandler != null) {
							uiHandler.sendEmptyMessage(MSG_SENDING_FILE_CACHED);
						}else {
							// No UI can answer the prompt, so the task fails instead of waiting
							// forever; lastSendFailReason keeps its previous value.
							success = false;
							return;
						}
						
						try {
							waitUser.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// USER_OPTION_SEND_ALL, or any other value, falls through and sends the full
					// list.
					if (userOption == USER_OPTION_CANCEL) {
						cancel();
						return;
					}else if (userOption == USER_OPTION_SEND_UNCACHED) {
						for (String cachedFile: cachedFileList) {
							
							int index = sourceFiles.indexOf(cachedFile);
							if (index >= 0) {
								sourceFiles.remove(index);
								targetFiles.remove(index);
							}
							
							// When removing cached files empties the list for an open request, the
							// remote is told to open its cached copy. Example: sources [a, b],
							// both cached: after b is removed the list is empty and
							// OpenFileSignal(b) is sent. The batch then continues with no files
							// and counts as a success.
							if (sourceFiles.size() == 0 && purpose == FileExtraInfo.SEND_FILE_OPEN) {
								OpenFileSignal signal = new OpenFileSignal(cachedFile);
								proxy.sendMessage(signal.toJson());
							}
						}
						Log.d(TAG, "Remove some cached files, remain file count: " + sourceFiles.size());
					} 
				}
			}
			
			if (!isCancelled()) {
				if (!silent && uiHandler != null) {
					uiHandler.sendEmptyMessage(MSG_SENDING_FILE_START);
				}
				
				//info remote the send file request
				SendFileRequest request;
				
				// The names announced here must match the KEY_ORIGINAL_NAME set below, because the
				// receiver looks up each file's progress by that name; both use target names when
				// sendBack is set.
				request = new SendFileRequest(sendBack ? targetFiles : sourceFiles, silent);
				request.purpose = purpose;
				proxy.sendMessage(request.toJson());

				for (int i = 0; i < sourceFiles.size(); i++) {
					String filePath = sourceFiles.get(i);
					String remoteFilePath = targetFiles.get(i);	
					//check the source file
	 				File f = new File(filePath);
					// A missing source file is recorded as failed with reason -3, and the
					// remaining files are still sent.
					if (!f.exists()) {
						lastSendFailReason = -3;
						failedFiles.add(filePath);
						continue;
					}
					
					//prepare extra information
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put(FileExtraInfo.KEY_TYPE, FileExtraInfo.VALUE_TYPE_NORMAL);
						if (sendBack)
							jsonObj.put(FileExtraInfo.KEY_ORIGINAL_NAME, remoteFilePath);
						else
							jsonObj.put(FileExtraInfo.KEY_ORIGINAL_NAME, filePath);
						jsonObj.put(FileExtraInfo.KEY_PURPOSE, purpose);
					} catch (JSONException e) {
						e.printStackTrace();
						continue;
					}
					String extra = jsonObj.toString();
					currentFilePath = filePath;
					currentRemoteFilePath = remoteFilePath;
					// The remote writes to name.temp; the receiving side renames it to the final
					// name only once the file is complete, so a partial file never takes the real
					// name.
					currentRemoteFilePath += ".temp";
					// Checked after the preparation so that a cancel arriving during it does not
					// start a new transfer.
					if (isCancelled())
						break;
					// The path, remote path and extra are all kept so that cancelTask can pass the
					// same triple to cancelSendingFile.
					currentExtraInfo = extra;
					int result = proxy.sendFileAndWait(currentFilePath, currentRemoteFilePath, extra, 0);
					// Any result other than 100 is treated as failure, but failures caused by
					// cancellation are not recorded.
					if (result != 100) {
						if (!isCancelled()) {
							failedFiles.add(filePath);
							lastSendFailReason = result;
							Log.d(TAG, "sending one file is failed, error code = " + result);
						}
						else {
							Log.d(TAG, "sending file is cancelled");
						}
							
					}

					//acknowledge socket is lost
					if (isCancelled() || 
							!proxy.checkAppConnection() ||
							lastSendFailReason == -9) {
						if (!isCancelled()) {
							failedFiles.addAll(sourceFiles.subList(i + 1, sourceFiles.size()));
						}
						break;
					}

					//someone sent to client. We need to update the date stamp
					if (sendBack) {
						DatabaseHelper cacheDBHelper = DatabaseHelper.getPhoneCacheDatabase(context);
						ContentValues cv = new ContentValues();
						cv.put("create_time", f.lastModified());
						cacheDBHelper.updateFileTable(
								remoteFilePath,
								cv,
								cacheDBHelper.getDataVersion());						
					}					
				}
				// success stays false if any file failed; a cancelled batch is handled in done()
				// before success is checked.
				if (failedFiles.size() == 0) {
					success = true;
				}
			}
		}
		
		/**
		 * Cancellation takes priority over failure, and failure over success. The finished message
		 * is posted even for silent batches, with the silent flag and the purpose (under
		 * KEY_RESULT_CODE) in the bundle.
		 */
		private void done() {
			if (isCancelled()) {
				Log.i(TAG, "Sending file cancelled");
				SendFileCancel cancel = new SendFileCancel();
				proxy.sendMessage(cancel.toJson());
				
				if (!silent) {
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(MSG_SENDING_FILE_CANCELLED);
					}
				}

			}else if (!success) {
				Log.i(TAG, "Sending file failed");
				SendFileErrorSignal error = new SendFileErrorSignal(failedFiles);
				error.errorCode = lastSendFailReason;
				proxy.sendMessage(error.toJson());
				
				if (!silent) {
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = MSG_SENDING_FILE_FAILED;
						Bundle bundle = new Bundle();
						bundle.putInt(KEY_RESULT_CODE, lastSendFailReason);
						msg.setData(bundle);
						uiHandler.sendMessage(msg);
					}
				}
			}
			else {
				Log.i(TAG, "Sending file finished");
				if (uiHandler != null) {
					Message msg = new Message();
					msg.what = MSG_SENDING_FILE_FINISHED;
					Bundle bundle = new Bundle();
					bundle.putBoolean(KEY_SILENT, silent);
					bundle.putBoolean(KEY_SEND_FILE_REQUESTED_BY_REMOTE, requestedByRemote);
					bundle.putInt(KEY_RESULT_CODE, purpose);
					bundle.putInt(KEY_SENT_FILE_TYPE, fileType);
					bundle.putString(KEY_SENT_FILE_PATH, filePath);
					msg.setData(bundle);
					uiHandler.sendMessage(msg);
				}
			}
		}
		
		/**
		 * Marks the task cancelled and asks the proxy to abort the current file so that
		 * sendFileAndWait returns, then blocks the caller, polling every 500 ms, until the thread
		 * ends; interrupts do not end the wait.
		 */
		public void cancelTask() {
			Log.i(TAG, "Cancel file sending task");
			cancel();
			if (currentFilePath != null){
				proxy.cancelSendingFile(currentFilePath, currentRemoteFilePath, currentExtraInfo);
			}
			
			while(isAlive()) {
				try {
					Thread.sleep(500);
					Log.d(TAG, "Waiting for sending thread cancelled.");
				} catch (InterruptedException e) {}
			}
		}
	}

	
	/**
	 * Refresh signals are only sent in SYNCED_MODE; in any other mode the call only logs a
	 * warning.
	 */
	public void sendRefreshSignal() {
		Log.i(TAG, "Send refresh signal");
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send refresh signal becuase it's not in synced mode");
		}else {
			RefreshSignal signal = new RefreshSignal();
			proxy.sendMessage(signal.toJson());
		}
	}
	
	public void sendRefreshCancel() {
		Log.i(TAG, "Send refresh cancel");
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send refresh cancel becuase it's not in synced mode");
		}else {
			RefreshCancel cancel = new RefreshCancel();
			proxy.sendMessage(cancel.toJson());
		}
	}


	protected void onReceivedRemoteRefreshSignal(long id, RefreshSignal msgBody) {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(MSG_REMOTE_REFRESH_START);
		}
	}
	
	protected void onReceivedRefreshCancel(long id, RefreshCancel msgBody) {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(MSG_REMOTE_REFRESH_CANCELLED);
		}
	}

	
	/**
	 * The photo info from the remote is passed unchanged as msg.obj.
	 */
	protected void onReceivedRemoteCtlNext(long id, RemoteCtlNext msgBody) {
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = MSG_REMOTE_CTL_NEXT;
			msg.obj = msgBody.photoInfo;
			uiHandler.sendMessage(msg);
		}
	}
	

	protected void onReceivedRemoteCtlPhotoInfo(long id, RemoteCtlPhotoInfo msgBody) {
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = MSG_REMOTE_CTL_PHOTO_INFO;
			msg.obj = msgBody.photoInfo;
			uiHandler.sendMessage(msg);
		}
	}


	/**
	 * Tracks one incoming batch. A file's progress is -1 before any data arrives, 0 to 100 while
	 * and after it transfers, and -2 once it has failed.
	 */
	public class ReceiveFileTask {
		public List<ReceiveFileStatus> fileList = new ArrayList<SyncManager.ReceiveFileStatus>();
		public boolean silent;
		public int purpose = 0;
		public int lastFailResult = 0;
		
		/**
		 * A file still receiving (1 to 99) or not yet started (-1) keeps the batch open, while 0,
		 * 100 and -2 all count as done. Example: [100, -2] gives true; [100, -1] gives false.
		 */
		public boolean finished() {
			for (ReceiveFileStatus status: fileList) {
				if ((status.progress > 0 && status.progress < 100) || (status.progress == -1)) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Every entry with a matching name is updated, so duplicate names in the request all move
		 * together.
		 */
		public void updateProgress(String filePath, int progress) {
			for (ReceiveFileStatus status: fileList) {
				if (status.filePath.equals(filePath)) {
					status.progress = progress;
				}
			}
		}
	
		
		/**
		 * Deletes the .temp file of each entry with progress 0 to 99. Entries that never started,
		 * already failed or completed are left alone. On a client, the temp file lives at the
		 * cache path for that name.
		 */
		public void clearBrokenFile() {
			for (ReceiveFileStatus status: fileList) {
				if (status.progress < 100 && status.progress > -1) {
					String physicalFilePath = status.filePath + ".temp";
					if (GeneralUtil.isClient(context)) {
						physicalFilePath = SyncManager.client().getCacheFilePath(status.filePath) + ".temp";
					}
					
					File f = new File(physicalFilePath);
					Log.d(TAG, String.format("Delete the unfinished received file: %s", physicalFilePath));
					
					if (!f.delete()) {
						Log.e(TAG, "Error, can not delete the file");
					}
				}
			}
		}
	}
	
	/**
	 * progress starts at -1, meaning no data has arrived for this file yet.
	 */
	public class ReceiveFileStatus {
		public String filePath;
		public int progress = -1;
	}
	
	
	/**
	 * The JSON in extra decides the routing: sync-database files go to the onReceivingSyncDB hook,
	 * normal files update the task and the UI, and other types are ignored. Unparseable extra is
	 * only logged.
	 */
	@Override
	public void onFileReceivingProgress(String filePath, String extra,
			int progress) {
		try {
			JSONObject jsonObject = new JSONObject(extra);
			String type = jsonObject.getString(FileExtraInfo.KEY_TYPE);
			String originalFilePath = jsonObject.getString(FileExtraInfo.KEY_ORIGINAL_NAME);
			
			if (type.equals(FileExtraInfo.VALUE_TYPE_SYNCDB)) {
				onReceivingSyncDB(filePath, extra);
			}else if (type.equals(FileExtraInfo.VALUE_TYPE_NORMAL)){
				if (receiveFileTask != null) {
					receiveFileTask.updateProgress(originalFilePath, progress);
				}
				
				if (uiHandler != null && type.equals(FileExtraInfo.VALUE_TYPE_NORMAL)) {
					Message msg = new Message();
					msg.what = MSG_RECEIVING_FILE_PROGRESS;
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_PROGRESS, progress);
					bundle.putString(KEY_ORIGINAL_FILE, originalFilePath);
					bundle.putString(KEY_FILE_NAME, filePath);
					msg.setData(bundle);
					uiHandler.sendMessage(msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hook with no default behavior; subclasses that receive sync-database files override it.
	 */
	protected void onReceivingSyncDB(String filePath, String extra) {}
	
	
	/**
	 * Only normal files produce UI progress messages; any other type is ignored.
	 */
	@Override
	public void onFileSendingProgress(String filePath, String extra, int progress) {
		try {
			JSONObject jsonObject = new JSONObject(extra);
			String type = jsonObject.getString(FileExtraInfo.KEY_TYPE);
			
			if (uiHandler != null && type.equals(FileExtraInfo.VALUE_TYPE_NORMAL)) {
				Message msg = new Message();
				msg.what = MSG_SENDING_FILE_PROGRESS;
				Bundle bundle = new Bundle();
				bundle.putString(KEY_FILE_NAME, filePath);
				bundle.putInt(KEY_PROGRESS, progress);
				msg.setData(bundle);
				uiHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * filePath must contain ".temp", or lastIndexOf returns -1 and substring throws. Example:
	 * "/a/b.jpg.temp" is renamed to "/a/b.jpg".
	 */
	protected void onReceivedNormalFile(String originalFilePath, String filePath, int purpose) {
		Log.d(TAG, "onReceivedNormalFile: originalFilePath = " + originalFilePath);
		Log.d(TAG, "onReceivedNormalFile: filePath = " + filePath);

		File tempFile = new File(filePath);
		File finalFile = new File(filePath.substring(0, filePath.lastIndexOf(".temp")));
		tempFile.renameTo(finalFile);
		
		// Files arriving with no active task are renamed but not reported to the UI.
		if (receiveFileTask != null) {
			for (ReceiveFileStatus status: receiveFileTask.fileList) {
				if (status.filePath.equals(originalFilePath)) {
					status.progress = 100;
				}
			}
			
			Message msg = new Message();
			msg.what = MSG_RECEIVED_FILE;
			Bundle bundle = new Bundle();
			bundle.putString(KEY_ORIGINAL_FILE, originalFilePath);
			bundle.putString(KEY_RECEIVED_FILENAME, finalFile.getPath());
			bundle.putInt(KEY_SEND_REASON, purpose);
			msg.setData(bundle);
			if (uiHandler != null) {
				uiHandler.sendMessage(msg);
			}
			
			// The task is cleared only when every file is done and a handler exists, so with no
			// handler the finished batch stays in place until a later request or cleanup replaces
			// it.
			if (receiveFileTask.finished() && uiHandler != null) {
				if (!receiveFileTask.silent) {
					uiHandler.sendEmptyMessage(MSG_RECEIVED_FILE_FINISHED);
				}
				
				receiveFileTask = null;
			}
		}
	}
	
	
	/**
	 * If extra cannot be parsed, the method returns before deleting anything or updating the task.
	 */
	@Override
	public void onFileReceiveFailed(String filePath, String extra, int failReason) {
		Log.e(TAG, "Downloading file failed: " + filePath);
		String type;
		String originalFile;
		try {
			JSONObject jsonObject = new JSONObject(extra);
			type = jsonObject.getString(FileExtraInfo.KEY_TYPE);
			originalFile = jsonObject.getString(FileExtraInfo.KEY_ORIGINAL_NAME);
		} catch (Exception e) {
			return;
		}
		
		File f = new File(filePath);
		f.delete();
		
		if (receiveFileTask != null) {
			if (type.equals(FileExtraInfo.VALUE_TYPE_NORMAL)) {
				for (ReceiveFileStatus status : receiveFileTask.fileList) {
					if (originalFile.equals(status.filePath)) {
						// Marking the file -2 counts it as done in finished(), so a batch can end
						// when its last outstanding file fails.
						status.progress = -2;	//we don't clean the file
						receiveFileTask.lastFailResult = failReason;
						Log.w(TAG, String.format("onFileReceive file error: %s", originalFile));
					}
				}
			
				// The batch is reported once, with the last recorded fail reason, only after the
				// other files have completed or failed.
				if (receiveFileTask.finished() && uiHandler != null) {
					receiveFileTask.clearBrokenFile();
					if (!receiveFileTask.silent) {
						Message msg = new Message();
						msg.what = MSG_RECEIVED_FILE_FAILED;
						Bundle bundle = new Bundle();
						bundle.putInt(KEY_RESULT_CODE, receiveFileTask.lastFailResult);
						msg.setData(bundle);
						uiHandler.sendMessage(msg);
					}
					
					receiveFileTask = null;
				}
			}
		}
	}

	/**
	 * A new non-empty request replaces any current task; an empty request leaves the previous task
	 * in place.
	 */
	protected void onReceivedSendFileRequest(long id, SendFileRequest msgBody) {
		if (receiveFileTask != null) {
			Log.w(TAG, "Recieve a new send file task, the previous one is ignored.");
		}
		
		if (msgBody.fileList.size() == 0) {
			Log.w(TAG, "Receive empty sending request, no file will send. ");
		}else {
			receiveFileTask = new ReceiveFileTask();
			receiveFileTask.purpose = msgBody.purpose;
			receiveFileTask.silent = msgBody.silent;
			for (String filePath: msgBody.fileList) {
				ReceiveFileStatus status = new ReceiveFileStatus();
				status.filePath = filePath;
				receiveFileTask.fileList.add(status);
			}
			
			if (!receiveFileTask.silent && uiHandler != null) {
				uiHandler.sendEmptyMessage(MSG_RECEIVED_FILE_STARTED);
			}
			
			Log.d(TAG, String.format("Receive sending file request for %d files.", msgBody.fileList.size()));
		}
	}
	
	
	/**
	 * A single error signal from the sender ends the whole batch: the listed files are marked
	 * failed, partial temp files are deleted and the sender's error code is reported, whatever
	 * state the other files are in.
	 */
	protected void onReceivedSendFileError(long id, SendFileErrorSignal msgBody) {
		if (receiveFileTask != null) {
			for (String filePath : msgBody.fileList) {
				for (ReceiveFileStatus status: receiveFileTask.fileList) {
					if (filePath.equals(status.filePath)) {
						status.progress = -2;
						Log.w(TAG, String.format("Receive sending file error: %s", filePath));
					}
				}
			}
			
			if (receiveFileTask != null)
				receiveFileTask.clearBrokenFile();
			if (!receiveFileTask.silent && uiHandler != null) {
				Message msg = new Message();
				msg.what = MSG_RECEIVED_FILE_FAILED;
				Bundle bundle = new Bundle();
				bundle.putInt(KEY_RESULT_CODE, msgBody.errorCode);
				msg.setData(bundle);
				uiHandler.sendMessage(msg);
			}
			
			receiveFileTask = null;
		}
	}
	
	/**
	 * The sender stopped the batch, so partial temp files are deleted and the task is dropped.
	 */
	protected void onReceivedSendFileCancel(long id, SendFileCancel msgBody) {
		Log.w(TAG, "Receive sending cancel");
		if (receiveFileTask != null) {
			if (receiveFileTask != null)
				receiveFileTask.clearBrokenFile();
			
			if (!receiveFileTask.silent && uiHandler != null) {
				uiHandler.sendEmptyMessage(MSG_RECEIVED_FILE_CANCEL);
			}
			
			receiveFileTask = null;
		}
	}
	
	
	/**
	 * Sends the cancel first and then waits for the sender's reply to clear the task through a
	 * callback; waitCount runs 0 to 10, so the wait is at most 11 sleeps of 500 ms, about 5.5 s.
	 */
	public void cancelFileDownloading() {
		Log.d(TAG, "cancelFileDownloading");
		DownloadFileCancel sfc = new DownloadFileCancel();
		proxy.sendMessage(sfc.toJson());	//firstly send cancel signal
		
		int waitCount = 0;
		while (receiveFileTask != null && waitCount <= 10) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			waitCount++;
		}
		
		// Read into a local variable once, because a callback on another thread may set the field
		// to null between the null check and its use.
		ReceiveFileTask task = receiveFileTask;
		if (task != null) {
			Log.e(TAG, "Can not cancel the file downloading. Force to clean downloading infomration");
			if (!task.silent && uiHandler != null) {
				uiHandler.sendEmptyMessage(MSG_RECEIVED_FILE_CANCEL);
			}
			receiveFileTask = null;
		}
	}
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the catch block is not expected to
	 * run.
	 */
	@Override
	public void onPackageReceived(long id, byte[] data) {
		String receivedString = null;
		try {
			receivedString = new String(data, "UTF-8");
			Log.d(TAG, String.format("Received Data[%d]: %s", id, receivedString));
			
			MessageBody msgBody = MessageBody.createMessage(receivedString);
			if (!onRemoteMessageReceived(id, msgBody)) {
				Log.e(TAG, "Received unknown message: " + receivedString);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for a type not listed here. Subclasses can override this method, call it first
	 * and then handle their own message types when it returns false.
	 */
	protected boolean onRemoteMessageReceived(long id, MessageBody msgBody) {
		boolean handled = true;
		if (msgBody instanceof StartOrganizerRequest) {
			onReceivedStartOrganizerRequest(id, (StartOrganizerRequest)msgBody);
		}else if (msgBody instanceof DetachSignal) {
			onReceivedDetachSignal(id, (DetachSignal)msgBody);
		}else if (msgBody instanceof DownloadFileCancel) {
			onReceivedDownloadFileCancel(id, (DownloadFileCancel)msgBody);
		}else if (msgBody instanceof SendFileRequest) {
			onReceivedSendFileRequest(id, (SendFileRequest)msgBody);
		}else if (msgBody instanceof SendFileCancel) {
			onReceivedSendFileCancel(id, (SendFileCancel)msgBody);
		}else if (msgBody instanceof SendFileErrorSignal) {
			onReceivedSendFileError(id, (SendFileErrorSignal)msgBody);
		}else if (msgBody instanceof RefreshSignal) {
			onReceivedRemoteRefreshSignal(id, (RefreshSignal)msgBody);
		}else if (msgBody instanceof RefreshCancel) {
			onReceivedRefreshCancel(id, (RefreshCancel)msgBody);
		}else if (msgBody instanceof RemoteCtlNext) {
			onReceivedRemoteCtlNext(id, (RemoteCtlNext)msgBody);
		}else if (msgBody instanceof RemoteCtlPhotoInfo) {
			onReceivedRemoteCtlPhotoInfo(id, (RemoteCtlPhotoInfo)msgBody);
		}else {
			handled = false;
		}
		
		return handled;
	}
	
	
	/**
	 * Only logs the completion; the task and the UI are updated elsewhere.
	 */
	@Override
	public void onFileReceived(String extra, String filePath) {
		Log.i(TAG, "Received file: " + filePath);
	}
}
