package com.nortetia.organizer;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;

import com.nortetia.organizer.database.DatabaseFactory;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.CopyFileRequest;
import com.nortetia.organizer.io.DeleteFileRequest;
import com.nortetia.organizer.io.DeleteFileSignal;
import com.nortetia.organizer.io.DeleteGroupRequest;
import com.nortetia.organizer.io.DeleteGroupSignal;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.io.MessageBody;
import com.nortetia.organizer.io.OpenBookmarkSignal;
import com.nortetia.organizer.io.OpenFileSignal;
import com.nortetia.organizer.io.PreloadFileCancel;
import com.nortetia.organizer.io.PreloadFileFailed;
import com.nortetia.organizer.io.PreloadFileRequest;
import com.nortetia.organizer.io.QueryCachedStatusRequest;
import com.nortetia.organizer.io.QueryCachedStatusResponse;
import com.nortetia.organizer.io.RemoteCtlPhotoInfo;
import com.nortetia.organizer.io.SyncFinishSignal;
import com.nortetia.organizer.io.SyncRequest;
import com.nortetia.organizer.io.SyncResponse;
import com.nortetia.organizer.io.SyncSignal;
import com.nortetia.organizer.io.ThumbnailRequest;
import com.nortetia.organizer.io.ThumbnailRequestCancel;
import com.nortetia.organizer.io.ThumbnailSendingFailed;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.SuiteActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tablet-side sync manager. It accepts sync requests from the phone, merges the phone's database
 * into the phone cache database, and keeps the phone's files under "phone_cache" in the external
 * files directory.
 */
public class ClientSyncManager extends SyncManager {
	
	private static final String KEY_SYNCED_PHONE_NAME = "name";
	private static final String KEY_SYNCED_PHONE_ID = "phone_id";
	
	private static final String SYNCED_PHONE_PREF_FILE = "sync_phone";
	
	private static final String CACHE_BASE_FOLDER = "phone_cache";
	
	ClientSyncTask syncTask;
	
	/**
	 * Survives restarts through the "sync_phone" preferences; a later request from another phone
	 * is denied with -12.
	 */
	private PhoneInfo previousSyncPhoneInfo = null;											// The last synced phone info to tablet
	/**
	 * Captured on accepting a request, and promoted to previousSyncPhoneInfo only when syncing
	 * completes.
	 */
	private PhoneInfo syncingPhoneInfo = null;												// Record the current phone info before the syncing is valid
	
	protected UIHierarchy receivedUIHierarchy = new UIHierarchy();									// The received UI Hierarchy
	List<String> thumbnailList;															// The thumbnail requested for downloading 
	/**
	 * Entries waiting for the next UI notification; null between batches.
	 */
	ArrayList<ThumbnailStatus> receivedList;												// Already received thumbnail for sending msg to player: FilePath <-> ThumbnailPath
	
	Timer syncTimeOutTimer = null;
	
	/**
	 * Entries handled for the current thumbnail request, successes and failures alike.
	 */
	int totalReceivedThumbCount = 0;
	
	ClientSyncManager(Context context) {
		super(context);
		
		loadPreviousSyncedPhoneName();
	}
	
	@Override
	public void onAppConnectionLost() {
		// While ClientSyncTask is still running it reports its own connection failures. It clears
		// syncTask only after sending the sync signal, and from then on a lost connection aborts
		// the sync here.
		if (isSyncing && syncTask == null) {
			Log.e(TAG, "app connection is lost when syncing, abort!");
			onSyncError(-1);
		}	
		
		super.onAppConnectionLost();
	}
	
	/**
	 * These are processing tasks in CLIENT side specifically
	 */
	@Override
	protected boolean onRemoteMessageReceived(long id, MessageBody msgBody) {
		boolean ret = true;
		
		// Only client needs handle the SyncRequest
		if (msgBody instanceof SyncRequest) {
			onReceivedSyncRequest(id, (SyncRequest)msgBody);
		// Tablet received thumnail sending failed msg. from phone 
		} else if (msgBody instanceof ThumbnailSendingFailed) {
			onReceivedThumbnailSendingFailed(id, (ThumbnailSendingFailed)msgBody);
		} else if (msgBody instanceof QueryCachedStatusRequest) {
			onReceivedQueryCachedStatusRequest(id, (QueryCachedStatusRequest) msgBody);
		} else if (msgBody instanceof OpenBookmarkSignal) {
			onReceivedOpenBookmarkSignal(id, (OpenBookmarkSignal) msgBody);
		} else if (msgBody instanceof OpenFileSignal) {
			onReceivedOpenFileSignal(id, (OpenFileSignal) msgBody);
		} else if (msgBody instanceof DeleteFileSignal) {
			onReceivedDeleteFileSignal(id, (DeleteFileSignal) msgBody);
		} else if (msgBody instanceof DeleteGroupSignal) {
			onReceivedDeleteGroupSignal(id, (DeleteGroupSignal) msgBody);
		} else if (msgBody instanceof PreloadFileFailed) {
			onReceivedPreloadFileFailed(id, (PreloadFileFailed) msgBody);
		} else {
			ret = super.onRemoteMessageReceived(id, msgBody);
		}
		
		return ret;
	}
	
	@Override
	public void onFileReceived(String extra, String filePath) {
		super.onFileReceived(extra, filePath);
		
		// Process different types of files received from phone
		try {
			JSONObject jsonObject = new JSONObject(extra);
			String type = jsonObject.getString(FileExtraInfo.KEY_TYPE);
						
			// Get the original file path
			String originalFile = jsonObject.getString(FileExtraInfo.KEY_ORIGINAL_NAME);
			
			if (type.equals(FileExtraInfo.VALUE_TYPE_SYNCDB)) {
				onReceivedSyncDB(filePath, extra);		
			} else if (type.equals(FileExtraInfo.VALUE_TYPE_THUMBNAIL)) {
				onReceivedThumbnail(originalFile, filePath);
			} else if (type.equals(FileExtraInfo.VALUE_TYPE_NORMAL)) {
				int purpose = jsonObject.getInt(FileExtraInfo.KEY_PURPOSE);
				onReceivedNormalFile(originalFile, filePath, purpose);
			} else if (type.equals(FileExtraInfo.VALUE_TYPE_PRELOAD)) {
				int purpose = jsonObject.getInt(FileExtraInfo.KEY_PURPOSE);
				onReceivedPreloadFile(originalFile, filePath, purpose);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void startSyncFromClient() {
		if (isSyncing) {
			Log.w(TAG, "The syncing task is already running.");
			return;
		}
		
		Log.i(TAG, "start to sync from tablet.");
		syncTask = new ClientSyncTask(); 
		syncTask.start();
	}
	
	protected void onReceivedSyncRequest(long id, SyncRequest request) {
		Log.i(TAG, "Tablet received phone's sync request.");
		
		// The deadline starts on receipt and is stopped again if the request is denied below.
		startSyncingTimer();
		
		SyncResponse response = new SyncResponse();
		// Response codes: -11 when already synced, -12 when a client that synced before now sees a
		// missing or different phone, -13 when external storage is unusable, 0 when accepted. The
		// storage test runs last and overrides any earlier code.
		if (getMode() == MODE.SYNCED_MODE) {
			// Only one sync request to tablet
			response.responseCode = -11;
		} else if (GeneralUtil.isClient(context) && 
			previousSyncPhoneInfo != null) {
			// The phone connection should be identical
			PhoneInfo pi = getCurrentPhoneInfo();
			if (pi != null) {
				if (!previousSyncPhoneInfo.deviceID.equals(pi.deviceID)) {
					response.responseCode = -12;
				}
			} else {
				response.responseCode = -12;
			}
		} else {
			response.responseCode = 0;
		}
		
		// Test the external storage
		File extPath = context.getExternalFilesDir(null);
		if (extPath == null || !extPath.canWrite() || !extPath.canRead()) {
			// Can not write or read
			response.responseCode = -13;
		}
		
		// if accept, prepare to send the sync information
		if (response.responseCode == 0) {
			// Get the database path
			String databasePath = context.getDatabasePath("sync.db").getAbsolutePath();		
			response.syncDBPath = databasePath;
			
			// Return database information
			DatabaseHelper databaseHelper = DatabaseHelper.getPhoneCacheDatabase(context);
			response.databaseID = databaseHelper.getDatabaseID();
			
			// Check if the database ID is same or not. If DBID is changed, reset the data version to 0
			// All data should be re-synced in this case. 
			if (request.databaseID != response.databaseID) {
				Log.e(TAG, "The database ID is different, need re-syncing all meta!!!!!!!");
				response.dataVersion = 0;
			} else {
				response.dataVersion = databaseHelper.getDataVersion();
			}

			// Return the cache folder
			response.baseFolder = getCacheBaseFolder();
		}
		
		// Send the response and mark the syncing state if accepting
		proxy.sendResponse(response.toJson(), id);
		if (response.responseCode != 0) {
			Log.e(TAG, "Tablet denys phone's sync request.");
			stopSyncingTimer();
		} else {
			Log.i(TAG, "Tablet accepts phone's sync request.");
			
			// Save current selected phone to prepare syncing
			syncingPhoneInfo = getCurrentPhoneInfo();
			
			// Save the UI Hierarchy from the phone
			String json = request.uiHierarchy;
			receivedUIHierarchy.fromString(json);
			
			if (response.responseCode == 0) {
				isSyncing = true;
				
				// Send the syncing signal to show progress on UI
				if (uiHandler != null)
					uiHandler.sendEmptyMessage(1000);
			}
		}
	}
	
	/**
	 * Each call replaces any pending timer, so every step of the exchange restarts a 15 s
	 * deadline. The timer thread is a daemon and fires onSyncError(-5) only if syncing is still
	 * flagged.
	 */
	protected void startSyncingTimer() {		
		Log.d(TAG, "Re-start syncing timer");
		
		Date nowTime = new Date();
		Date onMinuteBefore = new Date(nowTime.getTime() + 15000L);
		 
		if (syncTimeOutTimer != null) {
			syncTimeOutTimer.cancel();
			syncTimeOutTimer = null;
		}
		syncTimeOutTimer = new Timer(true);
		syncTimeOutTimer.schedule(new TimerTask(){
	        public void run() {
	        	if (isSyncing) {
	        		Log.d(TAG, "15s meet, timeout for syncing");
	        		
	        		// Cancel it and no response from Player app, time out!!!
	        		onSyncError(-5);
	        	}
	        }
	    }, onMinuteBefore);
	}
	
	protected void stopSyncingTimer() {
		Log.d(TAG, "Stop syncing timer");
		
		if (syncTimeOutTimer != null) {
			syncTimeOutTimer.cancel();
			syncTimeOutTimer = null;
		}
	}
	
	@Override
	protected void onReceivingSyncDB(String filePath, String extra) {
		startSyncingTimer();
	}
	
	/**
	 * Received the sync.db from the phone, update current database
	 * @param filePath
	 */
	protected void onReceivedSyncDB(String filePath, String extra) {		
		// If the database IDs differ, the cached data must be reset first
		DatabaseHelper syncingDB = DatabaseHelper.getSyncingDatabase(context);
		DatabaseHelper cacheDB = DatabaseHelper.getPhoneCacheDatabase(context);
		
		long syncingDBID = syncingDB.getDatabaseID();
		long cacheDBID = cacheDB.getDatabaseID();
		
		// The syncing database is only read for its ID here. It is closed before
		// updateSyncedPhoneDB merges the file.
		syncingDB.close();
		
		// A different database ID means the phone's database was replaced. The cache database,
		// cached files and the saved phone are all dropped before merging.
		if (syncingDBID != cacheDBID) {
			Log.e(TAG, "The syncing database has different databaseID, must reset cache data");
			cacheDB.clearDB();	
			removePhoneCache();
		}
		
		// The merge can take longer than the 15 s timeout, so the timer is paused around it and
		// restarted afterwards.
		stopSyncingTimer();
		
		// Update the synced phone this moment.
		updateSyncedPhoneDB(filePath);
		
		startSyncingTimer();
		

		try {
			JSONObject jsonObject = new JSONObject(extra);
			// The value is not used, but getString throws when the key is missing, which skips all
			// of the purpose dispatch below.
			jsonObject.getString(FileExtraInfo.KEY_TYPE);
			int purpose = jsonObject.getInt(FileExtraInfo.KEY_PURPOSE);
			
			// Only a SEND_FILE_SYNC delivery during an active sync on the client completes the
			// sync. REFRESH and UPDATE deliveries only notify the UI.
			if (isSyncing 
				&& purpose == FileExtraInfo.SEND_FILE_SYNC 
				&& GeneralUtil.isClient(context)) {
				onSyncingCompleted();	
			} else if (FileExtraInfo.SEND_FILE_REFRESH == purpose) {
				// Get the updated db, let BrowsingFragment handle it
				if (uiHandler != null) {
					uiHandler.sendEmptyMessage(1301);
				}
			} else if (FileExtraInfo.SEND_FILE_UPDATE == purpose) {
				// Get the updated db, refresh playing page
				if (uiHandler != null) {
					uiHandler.sendEmptyMessage(1303);
				}
			}
		} catch (JSONException e) {e.printStackTrace();}
		
	}
	
	protected void updateSyncedPhoneDB(String syncDBFileName) {
		long tic = System.currentTimeMillis();
		
		// Try to merge into the main database
		DatabaseHelper panelDBHelper = DatabaseHelper.getPhoneCacheDatabase(context);
		DatabaseFactory databaseFactory = new DatabaseFactory(context, context.getContentResolver(), panelDBHelper);
		databaseFactory.updateFromSyncDB(syncDBFileName);
		databaseFactory.close();
		
		long toc = System.currentTimeMillis();
		// Integer division, so 2500 ms logs as 2 seconds.
		Log.d(TAG, "updateSyncedPhoneDB take times = " + (toc - tic)/1000 + " seconds");
	}
	
	/**
	 * When phone side received the sync info., start to exchange UI and sync the database
	 */
	protected void onSyncingCompleted() {
		// Restart the timer while the UI is being synced
		startSyncingTimer();
		
		setMode(MODE.SYNCED_MODE);
				
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(1001);
		}
		
		// The phone captured when the request was accepted becomes the remembered phone.
		// saveSyncedPhoneName dereferences it, so it is only saved when one was captured.
		if (syncingPhoneInfo != null) {
			previousSyncPhoneInfo = syncingPhoneInfo;
			saveSyncedPhoneName();
		}
		
		Log.i(TAG, "onSyncingCompleted on Client, start to syncing UI");
	}	
	
	/**
	 * When error shows, send the error code to the UI
	 */
	protected void onSyncError(int error) {
		stopSyncingTimer();
		
		setMode(MODE.LOCAL_MODE);
		isSyncing = false;
		
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = 2001;
			
			Bundle b = new Bundle();
			b.putInt("result_code", error);
			msg.setData(b);
			
			uiHandler.sendMessage(msg);
		}	
		
		Log.i(TAG, "onSyncError to phone, code = " + error);
	}

	/**
	 * The timer is stopped and the flag cleared before the signal goes out, so a pending timeout
	 * cannot report an error after the finish.
	 */
	public void sendSyncingFinishedSignal() {
		// Syncing is finished, no timeout needed any more
		stopSyncingTimer();
		
	 	// Send the signal
	 	SyncFinishSignal sfs = new SyncFinishSignal();
	    							
	 	// Turn off the sync flag
	 	isSyncing = false;
	 		    				    				
	 	// Send finished message
	 	proxy.sendMessage(sfs.toJson());
	}
	
	/**
	 * Request the phone to send multiple thumbnails
	 * @param thumbnails
	 */
	public void downloadThumbnails(List<String> thumbnails) {
		Log.i(TAG, String.format("Download thumbnails:%d", thumbnails.size()));
		
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not download thumbnail, becuase it's not in synced mode");
		} else {
			ThumbnailRequest tr = new ThumbnailRequest(thumbnails);
			proxy.sendMessage(tr.toJson());
			
			// A new request replaces any earlier batch, and the counters restart so progress
			// covers only this list.
			thumbnailList = thumbnails;
			
			totalReceivedThumbCount = 0;
			receivedList = null;
		}
	}
	
	protected void onReceivedThumbnail(String originalFile, String filePath) {
		// New Thumbnail from Phone, update the database
		Log.d(TAG, "Recieved one thumbnail, update the database");
		
		// Save thumbnail path
		DatabaseHelper panelHelper = DatabaseHelper.getPhoneCacheDatabase(context);
		// The database keeps paths relative to the cache folder, e.g. "/x/phone_cache/a/t.jpg"
		// becomes "/a/t.jpg". A path outside the folder is not stored and is passed on unchanged.
		if (filePath.startsWith(getCacheBaseFolder())) {
			filePath = filePath.substring(getCacheBaseFolder().length());
		
			// Store the path relative to the cache folder
	    	panelHelper.updateThumbnail(originalFile, filePath,
	    			panelHelper.getDataVersion());
		}
		
		// Check if can find this original file
		if (thumbnailList == null) {
			Log.d(TAG, "Receive a thumbnail, but downloading is already cancelled.");
		} else if (thumbnailList.indexOf(originalFile) == -1) {
			Log.d(TAG, "Receive a thumbnail, which is not belonging to current download task.");			
		} else {
			// See if downloading is finished
			onFinishOneThumbnailDownload(originalFile, filePath, true);
		}
	}
	
	/**
	 * When phone has not finished a thumbnail sending.
	 * Count it as finished without a thumbnail path.
	 * @param id
	 * @param msgBody
	 */
	protected void onReceivedThumbnailSendingFailed(long id, ThumbnailSendingFailed msgBody) {
		Log.d(TAG, "Failed to download thumbnail: " + msgBody.filePath);
		
		if (thumbnailList == null) {
			// Downloading is already cancelled, nothing to do
		} else if (thumbnailList.indexOf(msgBody.filePath) == -1) {
			Log.d(TAG, "Receive a thumbnail, which is not belonging to current download task.");			
		} else {
			// See if downloading is finished
			onFinishOneThumbnailDownload(msgBody.filePath, null, false);
		}
	}
	
	/**
	 * The UI is notified in batches: every 5 entries collected since the last notification, and
	 * once more at the last expected one. For 12 requested thumbnails, messages go out after 5, 10
	 * and 12. The count covers deliveries and failures, not distinct files, so a repeated file
	 * also counts toward the total. A failed entry has a null thumbnail path.
	 */
	protected void onFinishOneThumbnailDownload(String originalFile, String filePath, boolean success) {
		
		if (receivedList == null)
			receivedList = new ArrayList<ThumbnailStatus>();
		receivedList.add(new ThumbnailStatus(originalFile, filePath));
		
		totalReceivedThumbCount ++;
		
		if (totalReceivedThumbCount == thumbnailList.size() || 
			receivedList.size() % 5 == 0) {
			// Every N thumbnails OR, last one
			if (uiHandler != null) {
				Log.d(TAG, "Send refresh thumbnail event");
				Message msg = new Message();
				msg.what = 10000;
				Bundle b = new Bundle();
				
				ArrayList<String> fileList = new ArrayList<String>();
				ArrayList<String> thumbList = new ArrayList<String>();
				for (ThumbnailStatus ts : receivedList) {
					fileList.add(ts.filePath);	
					thumbList.add(ts.thumbnailPath);
				}
				b.putStringArrayList("file_list", fileList);
				b.putStringArrayList("thumbnail_list", thumbList);
				msg.setData(b);
				
				uiHandler.sendMessage(msg);
				receivedList = null;
			}
		}
		
		// After the last expected entry the batch is cleared, so late arrivals are logged as
		// cancelled and are not counted.
		if (totalReceivedThumbCount == thumbnailList.size()) {
			// Receive all requested thumbnails, reset
			Log.d(TAG, "Reveiced all requested thumbnail. Reset");
			thumbnailList = null;
			receivedList = null;
		}
	}
	
	public void cancelDownloadThumbnails() {
		// Cancel requested thumbnail request
		Log.d(TAG, "Cancel requested thumbnail.");
		ThumbnailRequestCancel cancel = new ThumbnailRequestCancel();
		proxy.sendMessage(cancel.toJson());
		
		thumbnailList = null;
		receivedList = null;
	}
	
	/**
	 * Request files on phone to be copied to tablet, either for opening
	 * or just for updating the cache.
	 * @param filePath - files on phone to copy
	 * @param forOpen - should open the file or just update temp folder
	 * @param silent - don't notify the UI when there is nothing to copy
	 */
	public void copyFileFromServer(List<String> filePath, boolean forOpen, boolean silent) {
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not copy file from remote, becuase it's not in synced mode");
			
			// Tell UI system
			Message msg = new Message();
			msg.what = 1104;
			Bundle data = new Bundle();
			data.putInt("result_code", -8);
			msg.setData(data);
			uiHandler.sendMessage(msg);
			
			return;
		}
		
		// An empty request sends nothing; only a non-silent one reports 1102 to the UI.
		if (filePath.size() == 0) {
			if (!silent)
				uiHandler.sendEmptyMessage(1102);
			return;
		}
		
		// For three files this logs the first path and "other 2 files".
		Log.i(TAG, String.format("Copy file from phone:%s and other %d files", filePath.get(0), filePath.size()-1));
		
		CopyFileRequest request = new CopyFileRequest(filePath, 
			forOpen? FileExtraInfo.SEND_FILE_OPEN : FileExtraInfo.SEND_FILE_ONLY, silent);
			
		proxy.sendMessage(request.toJson());
	}
	
	/**
	 * If this is received from remote, update it's create time
	 */
	@Override
	protected void onReceivedNormalFile(String originalFilePath, String filePath, int purpose) {
		// Change the Create Time to the last modify time
		DatabaseHelper panelDB = DatabaseHelper.getPhoneCacheDatabase(context);
		long version = panelDB.getDataVersion();
		ContentValues cv = new ContentValues();
		// The create time becomes the local copy's last-modified time. It is set before the base
		// class handles the file.
		cv.put("create_time", new File(filePath).lastModified());
		if (!panelDB.updateFileTable(originalFilePath, cv, version)) {
			Log.e(TAG, "Can not update the file's create time: " + originalFilePath);
		}
		
		super.onReceivedNormalFile(originalFilePath, filePath, purpose);
	}
	
	protected void onReceivedQueryCachedStatusRequest(long id, QueryCachedStatusRequest msgBody) {
		// See if the file are already cached on local storage
		List<String> cachedFile = new ArrayList<String>();
		// Only files that exist on disk and resolve inside the cache folder are reported as
		// cached.
		for (String filePath : msgBody.fileList) {
			String cacheFilePath = getCacheFilePath(filePath);
			if (!isInCacheFolder(cacheFilePath))
				continue;
			File f = new File(cacheFilePath);
			if (f.exists())
				cachedFile.add(filePath);
		}
		
		QueryCachedStatusResponse response = new QueryCachedStatusResponse(cachedFile);
		proxy.sendResponse(response.toJson(), id);
	}
	
	/**
	 * Precache this file to local storage. 
	 * @param filePath
	 */
	public void preloadFileFromRemote(String filePath) {
		Log.d(TAG, "preload file: " + filePath);
		
		PreloadFileRequest request = new PreloadFileRequest(filePath, FileExtraInfo.SEND_FILE_ONLY);
		proxy.sendMessage(request.toJson());
	}
	
	public void cancelPreloadFile() {
		Log.d(TAG, "cancel preload file");
		
		PreloadFileCancel cancel = new PreloadFileCancel();
		proxy.sendMessage(cancel.toJson());
	}
	

	protected void onReceivedPreloadFileFailed(long id, PreloadFileFailed failMsg) {
		Log.i(TAG, "Recieved remote preload failed");

		// Report the failure to the UI
		Message msg = new Message();
		msg.what = 1112;
		Bundle b = new Bundle();
		b.putString("original_file", failMsg.filePath);
		msg.setData(b);	
		
		if (uiHandler != null)
			uiHandler.sendMessage(msg);
	}
	
	public void onReceivedPreloadFile(String originalFilePath, String filePath, int purpose) {
		Log.d(TAG, "Received preload file: " + originalFilePath);
		
		// Rename it
		File f1 = new File(filePath);
		// Strips the ".preload.temp" suffix, e.g. "/c/a.mp3.preload.temp" becomes "/c/a.mp3". The
		// received path must contain that suffix, otherwise lastIndexOf returns -1 and substring
		// throws.
		File f2 = new File(filePath.substring(0, filePath.lastIndexOf(".preload.temp")));
		
		// Change the Create Time to the last modify time
		long modifiedTime = f1.lastModified();
		DatabaseHelper panelDB = DatabaseHelper.getPhoneCacheDatabase(context);
		long version = panelDB.getDataVersion();
		ContentValues cv = new ContentValues();
		cv.put("create_time", modifiedTime);
		if (!panelDB.updateFileTable(originalFilePath, cv, version)) {
			Log.e(TAG, "Can not update the file's create time: " + originalFilePath);
		}

		f1.renameTo(f2);	
		
		// Report the preloaded file to the UI
		Message msg = new Message();
		msg.what = 1111;
		Bundle b = new Bundle();
		b.putString("original_file", originalFilePath);
		// This is the path as received, before the rename above.
		b.putString("received_filename", filePath);
		b.putInt("send_reason", purpose);
		msg.setData(b);	
		
		if (uiHandler != null)
			uiHandler.sendMessage(msg);
	}
	
	/**
	 * Send the file back to remote device. 
	 * @param filePathList
	 */
	public void sendFileBackToRemote(List<String> filePathList) {
		
		Log.i(TAG, "Send file back to remote device");
		
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send send file to remote, becuase it's not in synced mode");
			// Tell UI system
			if (uiHandler != null) {
				Message msg = new Message();
				msg.what = 1204;
				Bundle data = new Bundle();
				data.putInt("result_code", -8);
				msg.setData(data);
				uiHandler.sendMessage(msg);
			}
			
			return;
		}

		// End the previous sending task
		if (fileSendTask != null && fileSendTask.isAlive()) {
			Log.w(TAG, "Cancel the previous sending file task");
			fileSendTask.cancelTask();
		}
		
		List<String> cacheFiles = new ArrayList<String>();
		List<String> remoteFiles = new ArrayList<String>();
		// Files that resolve outside the cache folder are dropped. The two lists stay
		// index-aligned, local path to remote path.
		for (String file : filePathList) {
			String cacheFilePath = getCacheFilePath(file);
			if (!isInCacheFolder(cacheFilePath)) {
				Log.w(TAG, "Skip file outside of the cache folder: " + file);
				continue;
			}
			cacheFiles.add(cacheFilePath);
			remoteFiles.add(file);
		}
		fileSendTask = new FileSendTask(cacheFiles, 
				remoteFiles, 
				FileExtraInfo.SEND_FILE_BACK, 
				false, 
				true,
				FileExtraInfo.FILE_TYPE_UNSET,
				false);
		fileSendTask.skipStatusQuery = true; // The file is confirmed exist
		fileSendTask.start();
	}
	
	protected void onReceivedOpenBookmarkSignal(long id, OpenBookmarkSignal msgBody) {
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = 1150;
			
			Bundle b = new Bundle();
			String[] list = new String[msgBody.bookmarkList.size()];
			msgBody.bookmarkList.toArray(list);
			b.putStringArray("url", list);
			msg.setData(b);
			
			if (uiHandler != null)
				uiHandler.sendMessage(msg);
		}
	}
	
	protected void onReceivedOpenFileSignal(long id, OpenFileSignal msgBody) {
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = 1151;
			
			Bundle b = new Bundle();
			b.putString("file_name", msgBody.filePath);
			msg.setData(b);
			
			if (uiHandler != null)
				uiHandler.sendMessage(msg);
		}
	}
	
	public void deleteRemoteItems(List<String> filePathList) {
		// The log line reads element 0, so the list must not be empty.
		Log.i(TAG, String.format("delete file from phone:%s and other %d files", 
				filePathList.get(0), filePathList.size()-1));
		
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send delete request, becuase it's not in synced mode");
		} else {
			DeleteFileRequest dfr = new DeleteFileRequest(filePathList);
			proxy.sendMessage(dfr.toJson());
		}
	}
	
	protected void onReceivedDeleteFileSignal(long id, DeleteFileSignal msgBody) {
		Log.d(TAG, "Received DeleteFileSignal");
		DatabaseHelper dbHelper = DatabaseHelper.getPhoneCacheDatabase(context);
		// The removals and the version bump commit together. Each row is tagged with version + 1,
		// and the data version is then raised to match.
		dbHelper.getWritableDatabase().beginTransaction();
		
		long version = dbHelper.getDataVersion();
		// Delete records in Cache
		for (String item : msgBody.list) {
			dbHelper.removeFileByPath(item,
					true, (version + 1));
		}
		
		dbHelper.setDataVersion(version + 1);
		
		dbHelper.getWritableDatabase().setTransactionSuccessful();
		dbHelper.getWritableDatabase().endTransaction();
		
		// Send message to notify main UI to refresh
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(1400);
	}
	
	protected void onReceivedDeleteGroupSignal(long id, DeleteGroupSignal msgBody) {
		Log.d(TAG, "Received DeleteGroupSignal");
		
		DatabaseHelper dbHelper = DatabaseHelper.getPhoneCacheDatabase(context);
		long version = dbHelper.getDataVersion();
		
		dbHelper.getWritableDatabase().beginTransaction();
		
		// Group types: 1 = album, 2 = artist, 3 = playlist
		switch(msgBody.groupType) {
		case 1:
			dbHelper.removeAlbum(msgBody.groupName, true, version + 1);
			break;
		case 2:
			dbHelper.removeArtist(msgBody.groupName, true, version + 1);
			break;
		case 3:
			dbHelper.removePlaylist(msgBody.groupName, false, version + 1);
			break;
		}
		
		dbHelper.setDataVersion(version + 1);
		
		dbHelper.getWritableDatabase().setTransactionSuccessful();
		dbHelper.getWritableDatabase().endTransaction();
		
		// Send message to notify main UI to refresh
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(1400);
	}
	
	public void deleteRemoteAlbum(String albumName) {
		Log.i(TAG, String.format("delete remote album: %s", albumName));
		
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send delete request, becuase it's not in synced mode");
		} else {
			DeleteGroupRequest dgr = new DeleteGroupRequest();
			dgr.groupType = 1;
			dgr.groupName = albumName;
			proxy.sendMessage(dgr.toJson());
		}
	}
	
	public void deleteRemoteArtist(String artistName) {
		Log.i(TAG, String.format("delete remote artist: %s", artistName));
		
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send delete request, becuase it's not in synced mode");
		} else {
			DeleteGroupRequest dgr = new DeleteGroupRequest();
			dgr.groupType = 2;
			dgr.groupName = artistName;
			proxy.sendMessage(dgr.toJson());
		}
	}
	
	public void deleteRemotePlaylist(String playlistName) {
		Log.i(TAG, String.format("delete remote playlist: %s", playlistName));
		
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send delete request, becuase it's not in synced mode");
		} else {
			DeleteGroupRequest dgr = new DeleteGroupRequest();
			dgr.groupType = 3;
			dgr.groupName = playlistName;
			proxy.sendMessage(dgr.toJson());
		}
	}
	
	public UIHierarchy getReceivedUIHierarchy() {
		return receivedUIHierarchy;
	}
	
	/**
	 * Runs off the UI thread. The order matters: flag syncing, make sure the counterpart app is
	 * connected (launching it if needed), start the remote organizer, send the sync signal, then
	 * start the timeout. Any nonzero result aborts through onSyncError.
	 */
	public class ClientSyncTask extends Thread {
		
		private boolean syncDone = false;
	
		public ClientSyncTask() {
		}
		

		public void run() {
			// Send the syncing signal to show progress on UI
			if (uiHandler != null)
				uiHandler.sendEmptyMessage(1000);
			isSyncing = true;
			
        	// Intent to launch the counterpart app
			ComponentName cn = new ComponentName(GeneralUtil.getCounterpartPackageName(context.getPackageName()), 
					SuiteActivity.class.getName());
        	Intent intent = new Intent();
        	intent.setComponent(cn);
        	intent.setAction(Intent.ACTION_MAIN);
        	intent.addCategory(Intent.CATEGORY_LAUNCHER);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Make sure the connection is good
     		if (!proxy.checkAppConnection()) {
     			// Try to connect with the counterpart app
     			int enableResult = proxy.createAppConnection(intent);
     			if (enableResult != 0) {
     				onSyncError(enableResult);
     				return;
     			}
     		}
     		
     		// Send a request to start the remote organizer
     		int result = startRemoteOrganizer();
            if (result != 0) {
            	onSyncError(result);
            	return;
            } 
            
         	// Send the sync signal and waiting for the reply
    		Log.i(TAG, "Send Sync signal to phone");
			SyncSignal ss = new SyncSignal();
			proxy.sendMessage(ss.toJson());
			
			// Start timer here!!!!
			startSyncingTimer();
			
			syncTask = null;
			
			Log.d(TAG, "Client syncing task is done.");
        }
	}
	
	/**
	 * Returns null when the external files directory is unavailable.
	 */
	public String getCacheBaseFolder() {
		String cacheBaseFolder = null;
		
		File extPath = context.getExternalFilesDir(null);
		if (extPath == null) {
			Log.e(TAG, "Can not get the external storage application folder, please check your storage.");
		} else {
			cacheBaseFolder = extPath.getAbsolutePath() + "/"
					+ CACHE_BASE_FOLDER;
		}
		
		return cacheBaseFolder;
	}
	
	public String getCacheFilePath(String filePathInDB) {
		String baseCacheFolder = SyncManager.client().getCacheBaseFolder();
		// Plain concatenation, so database paths are expected to start with a separator.
		String cacheFilePath = baseCacheFolder + filePathInDB;
		
		return cacheFilePath;
	}
	
	private boolean isInCacheFolder(String cacheFilePath) {
		String baseCacheFolder = getCacheBaseFolder();
		if (baseCacheFolder == null || cacheFilePath == null)
			return false;
		try {
			// Canonical paths resolve ".." and links before the prefix test, so a database path
			// that climbs out of the cache folder is rejected.
			String basePath = new File(baseCacheFolder).getCanonicalPath();
			String path = new File(cacheFilePath).getCanonicalPath();
			// The separator is appended so that a sibling such as "phone_cache2" does not match,
			// and the base folder itself is not accepted.
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	public void removePhoneCache() {
		// Clear database
		DatabaseHelper cacheDB = DatabaseHelper.getPhoneCacheDatabase(context);
		SQLiteDatabase db = cacheDB.getWritableDatabase();
		// Closes until this handle reports closed, so deleteDatabase does not run on an open file.
		while (db.isOpen()) {
			Log.e(TAG, "Database is opened, try to close it.");
			cacheDB.close();
		}
		
		if (!context.deleteDatabase("phone.db")) {
			Log.e(TAG, "Can not delete the cached phone database");
			if (db.isOpen()) {
				Log.e(TAG, "The cached database is still opened!");
			}
		}
		
		// Clear cached files
		File phoneFolder = new File(getCacheBaseFolder());
		// The folder is first moved to a timestamped sibling so the cache path is free at once.
		// Deletion is still attempted when the move fails.
		File renamePhoneFolder = new File(phoneFolder.getAbsolutePath() + System.currentTimeMillis());
		File deleteFolder = renamePhoneFolder;
		if (!phoneFolder.renameTo(renamePhoneFolder)) {
			Log.e(TAG, "Can not move photo folder for deleting.");
			deleteFolder = phoneFolder;
		}
		if (!FileUtil.deleteFolder(deleteFolder)) {
			Log.e(TAG, "Can not delete the cached phone files");
		}
		
		// Update the shared preference
		clearSyncedPhoneName();
	}
	
	protected void saveSyncedPhoneName() {
		SharedPreferences sp = context.getSharedPreferences(SYNCED_PHONE_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (editor != null) {
			editor.putString(KEY_SYNCED_PHONE_NAME, previousSyncPhoneInfo.name);
			editor.putString(KEY_SYNCED_PHONE_ID, previousSyncPhoneInfo.deviceID);

			editor.commit();
		}
	}
	
	protected void loadPreviousSyncedPhoneName() {
		SharedPreferences sp = context.getSharedPreferences(SYNCED_PHONE_PREF_FILE, Context.MODE_PRIVATE);

		PhoneInfo pi = new PhoneInfo();
		pi.deviceID = sp.getString(KEY_SYNCED_PHONE_ID, null);
		pi.name = sp.getString(KEY_SYNCED_PHONE_NAME, null);
		// A phone is remembered only when an ID was saved; the name may still be null.
		if (pi.deviceID != null)
			previousSyncPhoneInfo = pi;
	}
	
	protected void clearSyncedPhoneName() {
		SharedPreferences sp = context.getSharedPreferences(SYNCED_PHONE_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (editor != null) {
			editor.remove(KEY_SYNCED_PHONE_NAME);
			editor.remove(KEY_SYNCED_PHONE_ID);

			editor.commit();
		}
		
		previousSyncPhoneInfo = null;
	}
	
	/**
	 * When the same device now reports a different name, the stored name is updated and saved.
	 */
	public PhoneInfo getPreviousSyncPhoneInfo() {
		// It may change the device's name
		if (previousSyncPhoneInfo != null) {
			PhoneInfo pi = getCurrentPhoneInfo();
			if (pi != null &&
				pi.deviceID.equals(previousSyncPhoneInfo.deviceID) &&
				!pi.name.equals(previousSyncPhoneInfo.name)) {
				// Synced phone's name is changed!
				previousSyncPhoneInfo.name = pi.name;
				Log.w(TAG, "Update the previous synced phone's name");
				saveSyncedPhoneName();
			}
		}

		return previousSyncPhoneInfo;
	}
	
	/**
	 * Fills in a home entry and completes the sync without a phone.
	 */
	public void testClient() {
		// Test data
		UIHierarchy.UIEntry entry = new UIHierarchy.UIEntry();
		entry.setActivity("organizer_home");
		receivedUIHierarchy.push(entry);
		onSyncingCompleted();
	}
	
	/**
	 * This is for TouchPad
	 * @param photoInfo
	 */
	public void sendRemoteCtlPhotoInfo(String photoInfo) {
		Log.i(TAG, "Send remote ctl photoInfo, info = " + photoInfo);
		
		// First check the current mode
		if (getMode() != MODE.SYNCED_MODE) {
			Log.w(TAG, "Can not send remote ctl photoInfo becuase it's not in synced mode");
		} else {
			RemoteCtlPhotoInfo rs = new RemoteCtlPhotoInfo(photoInfo);
			proxy.sendMessage(rs.toJson());
		}
	}
	
	// Thumbnail information in client side
	class ThumbnailStatus {
		public String filePath;
		public String thumbnailPath;
		
		public ThumbnailStatus(String f, String t) {
			filePath = f;
			thumbnailPath = t;
		}
	}
}
