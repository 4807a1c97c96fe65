/*
 * Runs the phone side of syncing organizer metadata with a remote device over `proxy`, then
 * answers that device's follow-up requests. `startSyncInPhone` runs `PhoneSyncTask`, which opens
 * an app connection if needed, swaps a sync request and response, builds `sync.db` and sends it.
 * On success the mode becomes synced and a 15-second timer starts, which the remote's finish
 * signal stops. `onRemoteMessageReceived` sends each incoming message by type to a handler:
 * thumbnails, copies and preloads run on background threads, and deletions are applied to the
 * local database under a raised data version. `remoteBaseFolder`, `remoteSyncDBPath` and
 * `syncedVersion` are set by a successful sync and used by the later sends, while `isSyncing`
 * blocks a second sync from starting.
 */
package com.nortetia.organizer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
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
import com.nortetia.organizer.io.PreloadFileCancel;
import com.nortetia.organizer.io.PreloadFileFailed;
import com.nortetia.organizer.io.PreloadFileRequest;
import com.nortetia.organizer.io.RemoteCtlNext;
import com.nortetia.organizer.io.SyncFinishSignal;
import com.nortetia.organizer.io.SyncRequest;
import com.nortetia.organizer.io.SyncResponse;
import com.nortetia.organizer.io.SyncSignal;
import com.nortetia.organizer.io.ThumbnailRequest;
import com.nortetia.organizer.io.ThumbnailRequestCancel;
import com.nortetia.organizer.io.ThumbnailSendingFailed;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.organizer.util.MediaStoreHelper;
import com.nortetia.organizer.util.SimpleThreadTask;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.SuiteActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server-side sync manager. It adds the outgoing sync handshake and the handlers for the remote
 * device's requests on top of `SyncManager`'s message and file plumbing.
 */
public class ServerSyncManager extends SyncManager{
	/**
	 * The task to syncing with tablet.
	 */
	public class PhoneSyncTask extends AsyncTask<Void, Void, Integer> {
		
		
		/**
		 * Local database, fetched once on construction and used for the request's data version and
		 * ID and for building the sync DB.
		 */
		DatabaseHelper localDBHelper;
		
		public PhoneSyncTask() {
			this.localDBHelper = DatabaseHelper.getLocalDatabase(context);
		}

		/**
		 * Runs on the thread that called `execute` before the background work starts. With no
		 * remote device name it posts 2002 and cancels the task, leaving `isSyncing` as it was.
		 * Otherwise it posts 1000 and marks syncing.
		 */
		@Override
		protected void onPreExecute() {
			// check for app connection
        	String connectedPhone = proxy.getRemoteDeviceName();
        	if (connectedPhone == null)
        	{
        		if (uiHandler != null)
        			uiHandler.sendEmptyMessage(2002);
        		
        		cancel(false);
        	}
        	else
        	{
        		if (uiHandler != null)
        			uiHandler.sendEmptyMessage(1000);
        		
        		// Set here so that a second `startSyncInPhone` is rejected while this task is in
        		// flight.
        		isSyncing = true;
        		super.onPreExecute();
        	}
		};
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Result codes: 0 is success, -3 is a failed or retried-out send, -4 is a failed sync
			// DB build, -5 is no response. Other nonzero values come straight from the proxy or
			// the remote's response code.
			int error = 0;
			
			// start remote phone if necessary
			ComponentName cn = new ComponentName(GeneralUtil.getCounterpartPackageName(context.getPackageName()), SuiteActivity.class.getName());
			// This launcher intent is only used when no app connection exists and one must be
			// created.
			Intent intent = new Intent();
			intent.setComponent(cn);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Only a send result of -8 loops back. Attempts 1 and 2 retry, and the third -8 makes
			// tryCount reach 3 and returns -3.
			int tryCount = 0;
			while(true)
			{
				// make sure that proxy is started.
				if (!proxy.checkAppConnection())
				{
					Log.d(TAG, "create application connection");
					// Each pass rechecks the connection, so a retry after -8 can rebuild it before
					// resending.
					error = proxy.createAppConnection(intent);
					if (error != 0)
					{
						return error;
					}
				}
			
				// Start remote organizer activity
				Log.d(TAG, "start remote organizer");
				error = startRemoteOrganizer();
				if (error != 0)
					return error;
	
				Log.d(TAG, "Send syncing request");
				// The request carries this device's data version, so the remote can answer with
				// the version the sync DB should be built from.
				SyncResponse response = sendSyncRequest();
				// Null means the package lookup failed or the proxy returned no reply within its
				// 10-second timeout.
				if (response == null)
					return -5;
				if (response.responseCode != 0)
					return response.responseCode;
	
				Log.d(TAG, "Send syncing meta data");
				DatabaseFactory dbFactory = new DatabaseFactory(context, context.getContentResolver(), this.localDBHelper);
				// Builds `sync.db` from the data version the remote reported. It must succeed
				// before the file can be sent.
				if (!dbFactory.createSyncingDB(response.dataVersion))
				{
					return -4;
				}
				
				// send file
				String syncDB = context.getDatabasePath("sync.db").getAbsolutePath();
				
				// If a put throws, the error is only logged and the file is still sent with
				// whatever keys were added.
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put(FileExtraInfo.KEY_TYPE, FileExtraInfo.VALUE_TYPE_SYNCDB);
					jsonObj.put(FileExtraInfo.KEY_ORIGINAL_NAME, syncDB);
					jsonObj.put(FileExtraInfo.KEY_PURPOSE, FileExtraInfo.SEND_FILE_SYNC);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String extra = jsonObj.toString();
				
				// The sync DB gets a 30-second wait. A result of 100 counts as delivered, and only
				// then are the remote paths and version recorded.
				int sendResult = proxy.sendFileAndWait(syncDB, response.syncDBPath, extra, 30 * 1000);
				if (sendResult == 100)
				{
					// These three fields are what later thumbnail, copy, preload and `sendSyncDB`
					// calls build remote paths and versions from.
					remoteBaseFolder = response.baseFolder;
					remoteSyncDBPath = response.syncDBPath;
					syncedVersion = response.dataVersion;
					
					// successful
					return 0;
				}
				else if (sendResult == -8)
				{
					tryCount++;
					if (tryCount < 3)
					{
						Log.e(TAG, "PhoneSyncTask.doInBackground, appconnection disabled, try again, tryCount = " + tryCount);
						continue;
					}
					else
					{
						Log.e(TAG, "PhoneSyncTask.doInBackground, appconnection disabled, failed");
						return -3;
					}
				}
				else
				{
					// Any result other than 100 or -8 fails at once, with no retry.
					Log.i(TAG, "PhoneSyncTask.doInBackground, sendResult = " + sendResult);
					return -3;
				}
			}
		}
		
		/**
		 * Called in place of `onPostExecute` when the task was cancelled, for example by
		 * `onPreExecute` finding no remote device.
		 */
		@Override
		protected void onCancelled() {
			Log.w(TAG, "The syncing operation is cancelled");
			
			super.onCancelled();
		}

		/**
		 * Runs on the UI thread. Zero leads to `onSyncCompleted`, and any other code is forwarded
		 * to `onSyncError` unchanged.
		 */
		@Override
		protected void onPostExecute(Integer Result) {
			int result = Result.intValue();
			if (result != 0)
			{
				onSyncError(result);
			}
			else
			{
				onSyncCompleted();
			}
			
			super.onPostExecute(result);
		}

		/**
		 * Sends the app's version name, the local data version, the database ID and the UI
		 * hierarchy as JSON, waiting up to 10000 ms for a reply. Returns null if the package info
		 * can't be read or no reply string comes back.
		 */
		public SyncResponse sendSyncRequest()
		{
			SyncResponse resp = null;
			
			PackageInfo pkinfo = null;
			try {
				pkinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return resp;
			}
			SyncRequest request = new SyncRequest();
			request.version = pkinfo.versionName;
			request.dataVersion = this.localDBHelper.getDataVersion();
			request.databaseID = this.localDBHelper.getDatabaseID();
			request.uiHierarchy = uiHierarchy.toString();
			
			String requestString = request.toJson();
			String responseString = proxy.sendRequest(requestString, 10000);
			if (responseString != null)
			{
				resp = new SyncResponse();
				resp.parseJson(responseString);
			}

			return resp;
		}
	}
	
	/**
	 * This class handles the sending of thumbnails
	 */
	public class ThumbnailSendTask extends SimpleThreadTask{
		/**
		 * Paths of the local files whose thumbnails the remote asked for, processed in list order.
		 */
		private ThumbnailRequest request;
		public ThumbnailSendTask(ThumbnailRequest request) {
			this.request = request;
		}
		
		@Override
		public void run() {
			Log.i(TAG, String.format("Start to sending thumbnail...: total %d", request.list.size()));
			
			DatabaseHelper localDBHelper = DatabaseHelper.getLocalDatabase(context);
			
			for (String filePath : request.list)
			{
				// A file with no thumbnail is reported back with `ThumbnailSendingFailed` so the
				// remote can stop waiting for it, and the loop moves on.
				String thumbnailPath = localDBHelper.getThumbnailOfFile(filePath, true);
				if (thumbnailPath == null)
				{
					Log.i(TAG, "Failed to sending thumbnail file (thumbnailPaht == null): " + filePath);
					proxy.sendMessage(new ThumbnailSendingFailed(filePath).toJson());
					continue;
				}

				// The remote path is plain concatenation. With a remote base folder "/r" and a
				// thumbnail at "/sdcard/t.jpg", the target is "/r/sdcard/t.jpg".
				String remoteThumnailPath = remoteBaseFolder + thumbnailPath;
				
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put(FileExtraInfo.KEY_TYPE, FileExtraInfo.VALUE_TYPE_THUMBNAIL);
					jsonObj.put(FileExtraInfo.KEY_ORIGINAL_NAME, filePath);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				
				String extra = jsonObj.toString();
				// A timeout of 0 is passed and the send result is ignored. Cancellation and the
				// connection state are checked only after each send returns.
				proxy.sendFileAndWait(thumbnailPath, remoteThumnailPath, extra, 0);
				// Stops between files once `cancel()` has been called, for example by a new
				// thumbnail request or a lost connection.
				if (isCancelled()) 
				{
					Log.i(TAG, "Sending thumbnail is cancelled.");
					break;
				}
				
				// Sleep for 200ms after sending one thumbnail
				if (proxy.checkAppConnection())
				{
					// Pauses 200 ms between thumbnails only while the app connection is up. A lost
					// connection ends the loop instead.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else
				{
					Log.i(TAG, "Connection is lost, abort sending.");
					break;
				}
			}
			
			Log.i(TAG, "Sending thumbnail is stopped");
		}		
	}

	
	/**
	 * This class handles the pre-load of files to remote side
	 */
	public class PreloadSendFileTask extends SimpleThreadTask{
	
		/**
		 * Purpose value copied from the remote's preload request into the file metadata.
		 */
		private int purpose = 0;
		/**
		 * Local path. A null value makes `cancelTask` treat the task as not working.
		 */
		private String filePath;
		/**
		 * Replaced in `run` by the temporary target name, which `cancelTask` then passes to the
		 * proxy.
		 */
		private String remoteFilePath;
		/**
		 * Stays null until `run` builds the metadata, and is reused by `cancelTask` to identify
		 * the same transfer.
		 */
		private String extra;
		
		public PreloadSendFileTask(String filePath, String remoteFilePath, int purpose) {
			this.filePath = filePath;
			this.remoteFilePath = remoteFilePath;
			this.purpose = purpose;
		}
		
		@Override
		public void run() {
			Log.d(TAG, "sending preload file thread is started.");
	
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put(FileExtraInfo.KEY_TYPE, FileExtraInfo.VALUE_TYPE_PRELOAD);
				jsonObj.put(FileExtraInfo.KEY_ORIGINAL_NAME, filePath);
				jsonObj.put(FileExtraInfo.KEY_PURPOSE, purpose);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			this.extra = jsonObj.toString();
			
			// add .preload suffix for temporary file
			this.remoteFilePath = remoteFilePath + ".preload" + ".temp";
			
			// Sends to the temporary name. For example "/r/a.mp4" becomes "/r/a.mp4.preload.temp".
			// The timeout is 0.
			int result = proxy.sendFileAndWait(filePath, remoteFilePath, extra, 0);
			// Any result other than 100, whether from cancellation or failure, is reported to the
			// remote as `PreloadFileFailed` for this path.
			if (result != 100)
			{
				if (isCancelled()) {
					Log.d(TAG, "sending one preload file is cancelled.");
				} else {
					Log.d(TAG, "sending one preload file is failed.");
				}
				
				PreloadFileFailed message = new PreloadFileFailed();
				message.filePath = filePath;
				proxy.sendMessage(message.toJson());
			}

			Log.d(TAG, "sending preload file thread is finished.");
		}
		
		/**
		 * Blocks the caller until the preload thread has ended. It marks the task cancelled, then
		 * every 500 ms asks the proxy to cancel the transfer, using the same local path, remote
		 * path and metadata, until the thread is no longer alive.
		 */
		public void cancelTask()
		{
			Log.i(TAG, "Cancel preload task");
			
			if (filePath == null)
			{
				Log.w(TAG, "Can not cancel any preload task, not working.");
				return;
			}
			
			cancel();
			while(isAlive())
			{
				try {
					Thread.sleep(500);
					
					boolean result = proxy.cancelSendingFile(filePath, remoteFilePath, extra);
					if (!result)
						Log.e(TAG, "Unable to cancel the preload task, try again after 500ms");
						
					Log.d(TAG, "Waiting for preload thread cancelled.");
				} catch (InterruptedException e) {
					
				}
			}
		}

	}
		
	/**
	 * The most recent sync task, kept so `onAppConnectionLost` can check its status.
	 */
	protected PhoneSyncTask phoneSyncTask;	
	/**
	 * Serialized into every `SyncRequest`, and exposed through `getUiHierarchy`.
	 */
	protected UIHierarchy uiHierarchy = new UIHierarchy();
	protected ThumbnailSendTask thumbnailSendTask;
	protected PreloadSendFileTask preloadSendFileTask;
	
	/** The path of sync database in client side */
	protected String remoteSyncDBPath;
	/** The data version which is synced */
	protected long syncedVersion;
	/** The client database folder */
	protected String remoteBaseFolder;
	
	/**
	 * Daemon timer that reports -5 if no finish signal arrives within 15 s of the phone side
	 * completing. It is replaced on each start and cleared on stop.
	 */
	Timer syncTimeOutTimer = null;

	ServerSyncManager(Context context) {
		super(context);
	}

	
	
	/**
	 * a new message is received.
	 * 
	 * @return If no message handler found, returns false
	 */
	@Override
	protected boolean onRemoteMessageReceived(long seq, MessageBody msgBody)
	{
		// Stays true for the nine types handled here. Any other type is handled by the superclass,
		// which decides the result.
		boolean handled = true;
		
		if (msgBody instanceof SyncSignal)
		{
			onReceivedSyncSignal(seq, (SyncSignal) msgBody);
		}
		else if (msgBody instanceof SyncFinishSignal)
		{
			onReceivedSyncFinishSignal(seq, (SyncFinishSignal) msgBody);
		}
		else if (msgBody instanceof ThumbnailRequest)
		{
			onReceivedThumbnailRequest(seq, (ThumbnailRequest) msgBody);
		}
		else if (msgBody instanceof ThumbnailRequestCancel)
		{
			onReceivedThumbnailRequestCancel(seq, (ThumbnailRequestCancel) msgBody);
		}
		else if (msgBody instanceof CopyFileRequest)
		{
			onReceivedCopyFileRequest(seq, (CopyFileRequest) msgBody);
		}
		else if (msgBody instanceof DeleteFileRequest)
		{
			onReceivedDeleteFileRequest(seq, (DeleteFileRequest) msgBody);
		}
		else if (msgBody instanceof DeleteGroupRequest)
		{
			onReceivedDeleteGroupRequest(seq, (DeleteGroupRequest) msgBody);
		}
		else if (msgBody instanceof PreloadFileRequest)
		{
			onReceivedPreloadFileRequest(seq, (PreloadFileRequest) msgBody);
		}
		else if (msgBody instanceof PreloadFileCancel)
		{
			onReceivedPreloadFileCancel(seq, (PreloadFileCancel) msgBody);
		}
		else
		{
			// Let the super class to handle
			handled = super.onRemoteMessageReceived(seq, msgBody);
		}
		
		return handled;
	}

	/**
	 * A file is received, the meta data format is defined by {@link FileExtraInfo} 
	 * 
	 */
	@Override
	public void onFileReceived(String metaData, String targetPath) {
		// The superclass sees every file first. Here only the "normal" type is acted on. Missing
		// keys or bad JSON are logged and the file is otherwise ignored.
		super.onFileReceived(metaData, targetPath);
		
		// metaData is JSON format string, defined in FileExtraInfo
		JSONObject jsonObj;
		String type = null;
		String originalFileName = null;
		try {
			jsonObj = new JSONObject(metaData);
			
			type = jsonObj.getString(FileExtraInfo.KEY_TYPE);
			originalFileName = jsonObj.getString(FileExtraInfo.KEY_ORIGINAL_NAME);
			
			if (type.equals(FileExtraInfo.VALUE_TYPE_NORMAL))
			{
				int purpose = jsonObj.getInt(FileExtraInfo.KEY_PURPOSE);
				onReceivedNormalFile(originalFileName, targetPath, purpose);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports -1 only when a sync is in progress and its task has already returned, meaning the
	 * phone was waiting on the remote's finish signal. Any thumbnail sending is cancelled and
	 * dropped.
	 */
	@Override
	public void onAppConnectionLost() {
		if (isSyncing)
		{
			if (phoneSyncTask != null && phoneSyncTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				Log.e(TAG, "app connection is lost when syncing, abort!");
				onSyncError(-1);
			}
		}
		
		if (thumbnailSendTask != null) {
			thumbnailSendTask.cancel();
			thumbnailSendTask = null;
		}
		
		super.onAppConnectionLost();
	}

	/**
	 * Start to sync meta data to tablet, this method can be called from UI side.
	 * <p>
	 * It will starts the remote organizer on tablet if necessary, database will be send to tablet, and etc.
	 */
	public void startSyncInPhone()
	{
		// `isSyncing` covers the task run and the wait for the finish signal, so a new sync can
		// start only after completion, an error or a timeout clears it.
		if (isSyncing)
		{
			Log.w(TAG, "The syncing task is already running.");
			return;
		}
		
		phoneSyncTask = new PhoneSyncTask();

		Log.i(TAG, "start to sync to tablet.");
		
		// `execute` is called from the current thread, so `onPreExecute` runs there and
		// `onPostExecute` is delivered on the main thread.
		phoneSyncTask.execute(null, null, null);
	}
		
	/**
	 * The handler for remote syncing signal.
	 */
	protected void onReceivedSyncSignal(long seq, SyncSignal msgSignal) {
		Log.i(TAG, "Recieved remote device's sync signal");
		
		// Tells the UI that the remote device signalled a sync.
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(1003);
	}

	/**
	 * The handler for remote syncing finish signal.
	 */
	protected void onReceivedSyncFinishSignal(long seq, SyncFinishSignal msgBody) {
		Log.i(TAG, "Recieved remote device's sync finish signal");

		// Stopped first so that the timer cannot fire -5 after the sync has already finished.
		stopSyncingTimer();
		
		isSyncing = false;

		if (this.uiHandler != null)
			this.uiHandler.sendEmptyMessage(1002);
	}
	
	/**
	 * Call this method when the syncing operation is finished in server side.
	 */
	public void onSyncCompleted() {
		// the phoneSyncTask has finished

		setMode(MODE.SYNCED_MODE);
		// Only the phone side is done at this point. `isSyncing` stays true until the remote's
		// finish signal or the 15-second timeout.
		Log.i(TAG, "onSyncCompleted to tablet (server side is finished)");
		
		startSyncingTimer();
	}

	/**
	 * May be called from `PhoneSyncTask` on the UI thread or from the timeout `TimerTask` on the
	 * timer thread. The UI receives 2001 with the code under "result_code".
	 */
	public void onSyncError(int error) {
		// the phoneSyncTask has finished, but there are some errors

		stopSyncingTimer();
		
		isSyncing = false;
		
		if (uiHandler != null)
		{
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("result_code", error);
			msg.what = 2001;
			msg.setData(data);
			uiHandler.sendMessage(msg);
		}
		Log.i(TAG, "onSyncError to tablet, code = " + error);
	}

	protected void startSyncingTimer() {
		Log.d(TAG, "Re-start syncing timer");

		Date currentDate = new Date();
		// The deadline is 15000 ms from now. Any earlier timer is cancelled first, so only one
		// timeout is pending at a time.
		Date later = new Date(currentDate.getTime() + 15000L);
		if (syncTimeOutTimer != null)
		{
			syncTimeOutTimer.cancel();
			syncTimeOutTimer = null;
		}

		syncTimeOutTimer = new Timer(true);
		syncTimeOutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// If the finish signal already cleared `isSyncing`, the timeout does nothing.
				if (isSyncing)
				{
					Log.d(TAG, "15s meet, timeout for syncing");
					onSyncError(-5);
				}
			}
		}, later);
	}

	protected void stopSyncingTimer() {
		Log.d(TAG, "Stop syncing timer");

		if (syncTimeOutTimer != null)
		{
			syncTimeOutTimer.cancel();
			syncTimeOutTimer = null;
		}
	}
	
	/**
	 * Send the syncing db
	 * @return true if successful
	 */
	public boolean sendSyncDB(int purpose)
	{
		// Rebuilds `sync.db` from `syncedVersion` and sends it to the `remoteSyncDBPath` recorded
		// by the last successful sync, with a timeout of 0. On a result of 100, `syncedVersion`
		// advances to the current local data version. Returns false if either the build or the
		// send fails.
		boolean successful = true;
		
		DatabaseHelper localDBHelper = DatabaseHelper.getLocalDatabase(context);
		DatabaseFactory dbFactory = new DatabaseFactory(context, context.getContentResolver(), localDBHelper);
		if (!dbFactory.createSyncingDB(syncedVersion))
		{
			successful = false;
		}
		else
		{
			String syncDBPath = context.getDatabasePath("sync.db").getAbsolutePath();
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put(FileExtraInfo.KEY_TYPE, FileExtraInfo.VALUE_TYPE_SYNCDB);
				jsonObj.put(FileExtraInfo.KEY_ORIGINAL_NAME, syncDBPath);
				jsonObj.put(FileExtraInfo.KEY_PURPOSE, purpose);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String extra = jsonObj.toString();
			int sendResult = proxy.sendFileAndWait(syncDBPath, remoteSyncDBPath, extra, 0);
			if (sendResult == 100)
			{
				syncedVersion = localDBHelper.getDataVersion();
			}
			else
			{
				successful = false;
			}
		}
		
		return successful;
	}
	
	/**
	 * Call this method once the receiving of a thumbnail request is finished
	 */
	protected void onReceivedThumbnailRequest(long seq, ThumbnailRequest thumbnailRequest) {
		Log.i(TAG, "Recieved remote device's request thumbnail");

		// Only one thumbnail task runs at a time. A new request cancels a running one and replaces
		// it.
		if (thumbnailSendTask != null && thumbnailSendTask.isAlive())
		{
			Log.w(TAG, "Cancel the previous sending thumbnail task");
			thumbnailSendTask.cancel();
		}
		
		thumbnailSendTask = new ThumbnailSendTask(thumbnailRequest);
		thumbnailSendTask.start();
	}
	
	/**
	 * Call this method once the receiving of a thumbnail cancel request is finished
	 */
	protected void onReceivedThumbnailRequestCancel(long seq, ThumbnailRequestCancel cancelRequest) {
		Log.i(TAG, "Recieved remote device's request thumbnail cancel");
		if (thumbnailSendTask != null && thumbnailSendTask.isAlive())
		{
			Log.d(TAG, "cancel the thumbnail sending");
			thumbnailSendTask.cancel();
		}
		
		// Cleared even when no task was running, so a later connection loss has nothing to cancel.
		thumbnailSendTask = null;
	}

	/**
	 * Send file to remote phone
	 * 
	 * @param list The files
	 * @param forOpen open the file after sent
	 */
	public void sendFileToRemote(List<String> list, boolean forOpen, int sendFileAction)
	{
		// Allowed only in synced mode, because the remote paths depend on `remoteBaseFolder`.
		// Otherwise the UI receives 1204 with result_code -8.
		if (getMode() == MODE.SYNCED_MODE)
		{
			// A running file task is cancelled, which can block here, before the new one replaces
			// it.
			if (fileSendTask != null && fileSendTask.isAlive())
			{
				Log.w(TAG, "Cancel the previous sending file task");
				fileSendTask.cancelTask();
			}
			
			List<String> remoteFiles = new ArrayList<String>();
			for (String file : list)
			{
				// Each remote path is `remoteBaseFolder` followed by the local path, matched by
				// index with the local list.
				remoteFiles.add(remoteBaseFolder + file);
			}
			
			fileSendTask = new SyncManager.FileSendTask(list, remoteFiles, forOpen ? FileExtraInfo.SEND_FILE_OPEN : FileExtraInfo.SEND_FILE_ONLY, false, false, sendFileAction, false);
			fileSendTask.start();
		}
		else
		{
			Log.w(TAG, "Can not send send file to remote, becuase it's not in synced mode");
			
			if (uiHandler != null)
			{
				Message msg = new Message();
				msg.what = 1204;
				Bundle data = new Bundle();
				data.putInt("result_code", -8);
				msg.setData(data);
				uiHandler.sendMessage(msg);
			}
		}
	}
		
	
	/**
	 * Call this method once the receiving of a copy request is finished
	 */
	protected synchronized void onReceivedCopyFileRequest(long seq, CopyFileRequest request) {
		// Synchronized so that two copy requests cannot interleave the cancel-and-replace of
		// `fileSendTask`. Unlike `sendFileToRemote`, no synced-mode check is made.
		Log.i(TAG, "-------------Recieved remote device's copy request");
		
		if (fileSendTask != null && fileSendTask.isAlive())
		{
			Log.w(TAG, "Cancel the previous sending file task");
			fileSendTask.cancelTask();
		}
		
		List<String> remoteFiles = new ArrayList<String>();
		for (String file : request.list)
		{
			remoteFiles.add(remoteBaseFolder + file);
		}

		Log.i(TAG, "--------------Start new file sending task");

		// Purpose and the silent flag come from the remote's request.
		fileSendTask = new SyncManager.FileSendTask(request.list, remoteFiles, request.purpose, request.silent, false, FileExtraInfo.FILE_TYPE_UNSET, true);
		// Set before `start()` so the thread sees it from its first step.
		fileSendTask.skipStatusQuery = true;
		fileSendTask.start();
		
		Log.i(TAG, "--------------Send file task is started");
	}

	/**
	 * Call this method once the receiving of a pre-load request is finished
	 */
	protected void onReceivedPreloadFileRequest(long seq, PreloadFileRequest request) {
		Log.i(TAG, "Recieved remote preload request");
		
		// One preload at a time. `cancelTask` blocks until the previous thread has ended before
		// the new one starts.
		if (preloadSendFileTask != null && preloadSendFileTask.isAlive())
		{
			Log.w(TAG, "Cancel the previous preload task");
			preloadSendFileTask.cancelTask();
		}
		
		// The target before the temporary suffix is added, for example "/r" + "/sdcard/a.mp4".
		String remoteFilePath = remoteBaseFolder + request.filePath;
		
		preloadSendFileTask = new PreloadSendFileTask(request.filePath, remoteFilePath, request.purpose);
		preloadSendFileTask.start();
	}

	/**
	 * Call this method once the receiving of a pre-load cancel is finished
	 */
	protected void onReceivedPreloadFileCancel(long seq, PreloadFileCancel request) {
		Log.i(TAG, "Recieved remote preload cancel");
		
		// Only a live task is cancelled. A finished or missing task needs nothing.
		if (preloadSendFileTask != null && preloadSendFileTask.isAlive())
		{
			preloadSendFileTask.cancelTask();
		}
	}

	/**
	 * Request tablet to open a audio/video item or a list of them
	 * 
	 * @param list
	 */
	public void openBookmarkToRemote(List<String> list)
	{
		Log.i(TAG, "openBookmarkToRemote");
		
		// Outside synced mode the request is only logged, and no message is sent.
		if (getMode() != MODE.SYNCED_MODE)
		{
			Log.w(TAG, "Can not open bookmark to remote, becuase it's not in synced mode");
			return;
		}

		OpenBookmarkSignal open = new OpenBookmarkSignal();
		open.bookmarkList = list;
		proxy.sendMessage(open.toJson());
	}
	
	/**
	 * The deleted paths are sent as one `DeleteFileSignal`, and only in synced mode.
	 */
	public void sendDeletedSignal(List<String> deletedList)
	{
		// send delete file if synced
		if (getMode() != MODE.SYNCED_MODE)
		{
			Log.w(TAG, "Can not send delete signal becuase it's not in synced mode");
		}
		else
		{
			DeleteFileSignal dfs = new DeleteFileSignal(deletedList);
			proxy.sendMessage(dfs.toJson());
		}
	}
	
	public void sendDeletedAlbumSignal(String album)
	{
		if (getMode() != MODE.SYNCED_MODE)
		{
			Log.w(TAG, "Can not send delete album signal becuase it's not in synced mode");
		}
		else
		{
			DeleteGroupSignal drs = new DeleteGroupSignal();
			drs.groupName = album;
			// Group type 1 is an album, matching the codes handled in
			// `onReceivedDeleteGroupRequest`.
			drs.groupType = 1;

			proxy.sendMessage(drs.toJson());
		}
	}
	
	public void sendDeletedArtistSignal(String artist)
	{
		if (getMode() != MODE.SYNCED_MODE)
		{
			Log.w(TAG, "Can not send delete artist signal becuase it's not in synced mode");
		}
		else
		{
			DeleteGroupSignal drs = new DeleteGroupSignal();
			drs.groupName = artist;
			// Group type 2 is an artist.
			drs.groupType = 2;

			proxy.sendMessage(drs.toJson());
		}
	}

	public void sendDeletedPlaylistSignal(String playlist)
	{
		if (getMode() != MODE.SYNCED_MODE)
		{
			Log.w(TAG, "Can not send delete playlist signal becuase it's not in synced mode");
		}
		else
		{
			DeleteGroupSignal drs = new DeleteGroupSignal();
			drs.groupName = playlist;
			// Group type 3 is a playlist.
			drs.groupType = 3;

			proxy.sendMessage(drs.toJson());
		}
	}

	/**
	 * Removes every path inside one transaction, stamping each removal with the next data version,
	 * then stores that version. For example, at version 7 every removal is tagged 8 and the
	 * version becomes 8. The same list is then echoed back and the UI receives 1400.
	 */
	protected void onReceivedDeleteFileRequest(long seq, DeleteFileRequest msgBody)
	{
		Log.d(TAG, "Received DeleteFileRequest");

		DatabaseHelper dbHelper = DatabaseHelper.getLocalDatabase(context);
		dbHelper.getWritableDatabase().beginTransaction();

		// add version information
		long version = dbHelper.getDataVersion();
		for (String filePath : msgBody.list)
			dbHelper.removeFileByPath(filePath, true, version+1);
		dbHelper.setDataVersion(version+1);
		
		dbHelper.getWritableDatabase().setTransactionSuccessful();
		dbHelper.getWritableDatabase().endTransaction();
		
		DeleteFileSignal dfs = new DeleteFileSignal(msgBody.list);
		proxy.sendMessage(dfs.toJson());
		
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(1400);		
	}
	
	protected void onReceivedDeleteGroupRequest(long seq, DeleteGroupRequest msgBody)
	{
		Log.d(TAG, "Received DeleteGroupRequest");

		DatabaseHelper dbHelper = DatabaseHelper.getLocalDatabase(context);

		// add version information
		long version = dbHelper.getDataVersion();
		// The version is read before the transaction begins. The removal and the version bump are
		// committed together.
		dbHelper.getWritableDatabase().beginTransaction();
		
		// group type: 1 album, 2 artist, 3 playlist
		switch (msgBody.groupType)
		{
		case 1:
			dbHelper.removeAlbum(msgBody.groupName, true, version+1);
			break;
		// A playlist is also removed from the MediaStore, and its database removal passes false
		// where the album and artist cases pass true.
		case 3:
			dbHelper.removePlaylist(msgBody.groupName, false, version+1);
			MediaStoreHelper.removePlaylist(msgBody.groupName, context);
			break;
		case 2:
			dbHelper.removeArtist(msgBody.groupName, true, version+1);
			break;
		}
		
		// increase version number, the transaction is finished
		dbHelper.setDataVersion(version+1);

		dbHelper.getWritableDatabase().setTransactionSuccessful();
		dbHelper.getWritableDatabase().endTransaction();

		DeleteGroupSignal drs = new DeleteGroupSignal();
		drs.groupType = msgBody.groupType;
		drs.groupName = msgBody.groupName;
		// The request's type and name are echoed back as a `DeleteGroupSignal` once the
		// transaction is committed.
		proxy.sendMessage(drs.toJson());
		
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(1400);		
	}
	
	
	
	public UIHierarchy getUiHierarchy()
	{
		return uiHierarchy;
	}
	
	/**
	 * UI for testing the server
	 */
	public void testServer()
	{
		// Enters synced mode and posts 1002 with no handshake, so the remote fields keep whatever
		// values they already had.
		setMode(MODE.SYNCED_MODE);
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(1002);
		
		Log.i(TAG, "onSyncCompleted to tablet");
	}


	/**
	 * Send remote_ctl_next signal
	 */
	public boolean sendRemoteCtlNext(String id)
	{
		// Returns false without sending anything when not in synced mode. Otherwise it returns
		// true once the message has been handed to the proxy.
		boolean result = true;
		
		Log.i(TAG, "Send remote ctl next, info = " + id);

		if (getMode() != MODE.SYNCED_MODE)
		{
			Log.w(TAG, "Can not send remote ctl next becuase it's not in synced mode");
			result = false;
		}
		else
		{
			RemoteCtlNext rs = new RemoteCtlNext(id);
			proxy.sendMessage(rs.toJson());
			result = true;
		}
		
		return result;
	}
}
