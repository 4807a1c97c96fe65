/*
 * Sends files to the peer and receives the peer's files over Bluetooth, reporting every state
 * change to ScreenShareService. sendFile queues an FTFile in SendingProcess, whose single worker
 * zips it if asked. The worker then either hands it to RMFileTransfer, retrying while its threads
 * are busy, or runs the Bluetooth protocol itself. In that protocol each body waits in waitBtResp
 * until the receiver's FILE_RESP acknowledgements keep the sender within the window. Incoming
 * packages arrive through onFilePackage: receiving state lives in mBtReceivingList, keyed by the
 * sender's id, and sending state in the mBtLock fields that onBtResp writes. startTransfer must
 * run before files move; stopTransfer cancels queued files, stops both sides and reports each open
 * receiving as -1.
 */
package com.galvalia.screenshare.service.synchronize;

import android.os.SystemClock;
import android.text.TextUtils;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.constant.CallbackMethodResult;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File transfer of the service. Files to send are queued and handled one at a time by a worker
 * (FTFileProcess). On Wi-Fi a file is handed to one of RMFileTransfer's sending threads; on
 * Bluetooth the worker sends it itself as RMPackages over the connection:
 * 21 FILE_HEADER [int id][string json], the same JSON array as the Wi-Fi header;
 * 22 FILE_BODY [int id][int length][bytes];
 * 23 FILE_TAIL [int id][long total length];
 * 24 FILE_RESP [int id][int state][long received length], receiver to sender: state 0 accepted or
 * progress (one per header and per body), 100 received, a negative FileTransferResult on failure;
 * 28 FILE_CANCELED [int id][int reason], sender to receiver.
 * Both sides report through ScreenShareService (onFileSent / onReceivedFile states 0, %, 100 or
 * negative codes).
 */
public class FTFileTransfer
{
	private static final String TAG = "FTFileTransfer";

	private static FTFileTransfer sSingleton = null;

	// state of a failed receiving, in the RESULT 100 json
	private static final String SEND_FILE_STATE = "STATE";

	/**
	 * The value getNetworkType returns for Bluetooth; any other value takes the RMFileTransfer
	 * path.
	 */
	private static final int NETWORK_TYPE_BT = 1;

	/**
	 * Chunk size for copying while zipping and unzipping.
	 */
	private static final int BUFFER_SIZE = 2048;
	/**
	 * At most 16 KiB of file data goes in each FILE_BODY package; sendFileBt reads into a buffer
	 * of this size.
	 */
	private static final int BT_BODY_SIZE = 16 * 1024;
	// bytes the Bluetooth sender may be ahead of the receiver's last FILE_RESP
	private static final int BT_WINDOW_SIZE = 16 * BT_BODY_SIZE;
	/**
	 * A sender that gets no FILE_RESP for 35 s gives up with -6; the clock restarts with every
	 * response that onBtResp takes.
	 */
	private static final int BT_TIMEOUT = 35000;
	/**
	 * Sentinel for "no response yet"; no real state takes this value, and onBtResp replaces it
	 * with the first response for the current id.
	 */
	private static final int BT_NO_RESP = Integer.MIN_VALUE;

	/**
	 * The Wi-Fi engine; it calls back into this object through removeFromSendingQueue,
	 * restoreToQueue and the inform methods.
	 */
	private final RMFileTransfer mRMFileTransfer;

	/**
	 * The worker queue; only one file at a time is taken out, so Bluetooth sends never overlap.
	 */
	private final SendingProcess mSendingProcess = new SendingProcess();

	/**
	 * files taken from the queue and being sent: by RMFileTransfer's threads (Wi-Fi) or by the
	 * worker (Bluetooth)
	 */
	private final ArrayList<FTFile> mSendingList = new ArrayList<FTFile>();

	// the file the worker is on, see SendingProcess
	private final Object mProcessLock = new Object();
	/**
	 * Guarded by mProcessLock; it is non-null only while processFile runs sendFileInternal.
	 */
	private FTFile mProcessingFile = null;

	// Bluetooth sending, written by onFilePackage(FILE_RESP)
	private final Object mBtLock = new Object();
	/**
	 * Ids start at 1 while mBtSendingId starts at 0, so a FILE_RESP that arrives before the first
	 * send matches no file.
	 */
	private int mBtNextId = 1;
	/**
	 * Id of the file the worker is sending; onBtResp ignores responses for any other id, such as
	 * late ones for a file that has ended.
	 */
	private int mBtSendingId = 0;
	/**
	 * Last state from the receiver; once it is non-zero onBtResp keeps it, so a later progress
	 * response cannot overwrite a final state.
	 */
	private int mBtRespState = BT_NO_RESP;
	/**
	 * Bytes the receiver reported as written in its last response, compared against the threshold
	 * in waitBtResp.
	 */
	private long mBtAckedLength = 0;
	private long mBtLastRespTime = 0;

	// Bluetooth receiving, by id
	private final HashMap<Integer, BtReceivingUnit> mBtReceivingList = new HashMap<Integer, BtReceivingUnit>();

	/**
	 * One incoming file. onBtHeader creates it, and it is removed on tail, cancel, error or stop,
	 * after which its stream is closed.
	 */
	private class BtReceivingUnit
	{
		int id;
		String registerPackage;
		String packageName;
		/**
		 * After acceptBtFile, the path the app created; it replaces the path the sender gave.
		 */
		String remotePath;
		/**
		 * When set, the local ".unzip" file that receives the compressed data before it is
		 * unzipped to remotePath.
		 */
		String zipRemotePath;
		String extraInfo;
		long fileLength;
		long receivedLength = 0;
		/**
		 * Target of os: the zip file for compressed transfers, remotePath otherwise.
		 */
		String writePath;
		FileOutputStream os;
		/**
		 * Time of the last progress report, used for the 3 second throttle.
		 */
		long timeStamp;
	}

	private class SendingProcess extends FTFileProcess
	{
		SendingProcess()
		{
			super("FTFileTransfer-SendingProcess");
		}

		@Override
		protected void processFile(FTFile ftFile)
		{
			// Checking isCanceled and publishing mProcessingFile under one lock means a cancel
			// either finds the file on the worker, or has already been reported before the worker
			// looks at it.
			synchronized (mProcessLock)
			{
				if (ftFile.isCanceled)
				{
					// onProcessFileCanceled has reported it
					return;
				}
				mProcessingFile = ftFile;
			}
			try
			{
				sendFileInternal(ftFile);
			}
			finally
			{
				synchronized (mProcessLock)
				{
					mProcessingFile = null;
				}
			}
		}

		@Override
		protected void onProcessFileCanceled(FTFile ftFile, int reason)
		{
			synchronized (mProcessLock)
			{
				// The match relies on FTFile's own equality.
				if (mProcessingFile != null && mProcessingFile.equals(ftFile))
				{
					// the worker sees isCanceled and reports the reason
					mProcessingFile.cancelReason = reason;
				}
				else
				{
					// The worker has not taken the file yet, so it is reported here; processFile
					// will later return without reporting.
					ftFile.cancelReason = reason;
					informFileSent(ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath, ftFile.serverPath,
							ftFile.extraInfo, reason, ftFile.zipClientPath);
				}
			}
		}
	}

	protected FTFileTransfer()
	{
		// RMFileTransfer is given this object for its callbacks.
		mRMFileTransfer = new RMFileTransfer(this);
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized FTFileTransfer singleton()
	{
		if (sSingleton == null)
		{
			sSingleton = new FTFileTransfer();
		}
		return sSingleton;
	}

	public synchronized void startTransfer()
	{
		Log.i(TAG, "startTransfer");
		mRMFileTransfer.startTransfer();
		mSendingProcess.startTask();
	}

	public synchronized void stopTransfer()
	{
		Log.i(TAG, "stopTransfer");
		// Queued files are reported with -1 before the worker is stopped.
		mSendingProcess.cancelProcessFileAll(-1);
		mSendingProcess.stopTask();
		mRMFileTransfer.stopTransfer();
		mRMFileTransfer.resetEnv();

		ArrayList<BtReceivingUnit> units;
		// Units are copied out and the map cleared under the lock, then closed and reported
		// outside it. Service callbacks therefore never run while the map is locked, and a body or
		// tail that arrives meanwhile finds no unit.
		synchronized (mBtReceivingList)
		{
			units = new ArrayList<BtReceivingUnit>(mBtReceivingList.values());
			mBtReceivingList.clear();
		}
		for (BtReceivingUnit unit : units)
		{
			closeUnit(unit);
			// -1 is not sent back to the sender as RESULT 100 (see informReceivedFile).
			informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, -1, unit.zipRemotePath);
		}
	}

	//------------------------------------
	// sending queue

	public void sendFile(FTFile ftFile, boolean needCompress)
	{
		Log.i(TAG, "sendFile, clientPath = " + ftFile.clientPath + ", needCompress = " + needCompress);
		// Only the zip paths are named here, for example a.jpg becomes a.jpg.zip on both sides;
		// the compression itself happens later on the worker, in sendFileInternal.
		if (needCompress)
		{
			ftFile.zipClientPath = getZipFileName(ftFile.clientPath, "zip");
			ftFile.zipServerPath = getZipFileName(ftFile.serverPath, "zip");
		}
		mSendingProcess.pushFile(ftFile);
	}

	public boolean isSending(FTFile ftFile)
	{
		// A file still in the queue or on the worker counts as sending, as does one already handed
		// to a sending thread.
		if (mSendingProcess.isProcessing(ftFile))
		{
			return true;
		}
		synchronized (mSendingList)
		{
			return mSendingList.contains(ftFile);
		}
	}

	public boolean cancelSendFile(FTFile ftFile)
	{
		// -7 is the cancel reason. The queue is tried first, which also covers the file on the
		// worker; only if that fails is a file already handed out flagged.
		boolean canceled = mSendingProcess.cancelProcessFile(ftFile, -7);
		if (!canceled)
		{
			synchronized (mSendingList)
			{
				// Relies on FTFile.equals to find the same transfer.
				int index = mSendingList.indexOf(ftFile);
				if (index >= 0)
				{
					// the sending thread checks isCanceled and reports the reason
					FTFile sending = mSendingList.get(index);
					sending.cancelReason = -7;
					sending.isCanceled = true;
					canceled = true;
				}
			}
		}
		Log.i(TAG, "cancelSendFile, canceled = " + canceled);
		return canceled;
	}

	public void cancelSendFileByPackageName(String packageName, int reason)
	{
		Log.i(TAG, "cancelSendFileByPackageName, packageName = " + packageName + ", reason = " + reason);
		// Both queued files and files already being sent are flagged; a file that is already
		// canceled keeps its first reason.
		mSendingProcess.cancelProcessFileByPackageName(packageName, reason);
		synchronized (mSendingList)
		{
			for (FTFile ftFile : mSendingList)
			{
				if (ftFile.packageName != null && ftFile.packageName.equals(packageName) && !ftFile.isCanceled)
				{
					ftFile.cancelReason = reason;
					ftFile.isCanceled = true;
				}
			}
		}
	}

	/**
	 * Stops the Bluetooth receivings of the package. RMFileTransfer's Wi-Fi receiving threads check
	 * isValidApp for every block, so they stop by themselves once the app connection is off.
	 */
	public void cancelReceivingFileByPackageName(String packageName, int reason)
	{
		Log.i(TAG, "cancelReceivingFileByPackageName, packageName = " + packageName + ", reason = " + reason);
		ArrayList<BtReceivingUnit> units = new ArrayList<BtReceivingUnit>();
		synchronized (mBtReceivingList)
		{
			Iterator<BtReceivingUnit> it = mBtReceivingList.values().iterator();
			while (it.hasNext())
			{
				BtReceivingUnit unit = it.next();
				if (unit.packageName != null && unit.packageName.equals(packageName))
				{
					it.remove();
					units.add(unit);
				}
			}
		}
		for (BtReceivingUnit unit : units)
		{
			closeUnit(unit);
			// The sender gets a FILE_RESP with the reason, so its waitBtResp stops with it; the
			// local app gets the same reason.
			sendBtResp(unit.id, reason, unit.receivedLength);
			informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, reason, unit.zipRemotePath);
		}
	}

	/**
	 * called by RMFileTransfer when a file has been sent or has failed for good
	 */
	public void removeFromSendingQueue(String registerPackage, String packageName, String filePath, String remotePath, String extraInfo)
	{
		// A new FTFile built from the five values serves as the key, so the removal relies on
		// FTFile equality matching on these values.
		FTFile ftFile = new FTFile(registerPackage, packageName, filePath, remotePath, extraInfo);
		synchronized (mSendingList)
		{
			mSendingList.remove(ftFile);
		}
	}

	/**
	 * called by RMFileTransfer when the connection broke while sending: the file is sent again
	 */
	public void restoreToQueue(FTFile ftFile)
	{
		Log.i(TAG, "restoreToQueue, clientPath = " + ftFile.clientPath);
		synchronized (mSendingList)
		{
			mSendingList.remove(ftFile);
		}
		// A file canceled while its connection broke is reported instead of being queued again.
		if (ftFile.isCanceled)
		{
			informFileSent(ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath, ftFile.serverPath,
					ftFile.extraInfo, ftFile.cancelReason, ftFile.zipClientPath);
		}
		else
		{
			mSendingProcess.pushFile(ftFile);
		}
	}

	/**
	 * RESULT 100 from the receiver (see informReceivedFile): the file is not sent again
	 */
	public void onRemoteFileReceiveError(String extraInfo)
	{
		Log.i(TAG, "onRemoteFileReceiveError, " + extraInfo);
		try
		{
			JSONObject json = new JSONObject(extraInfo);
			String registerPackage = json.getString(RMFileTransfer.SEND_FILE_REG_PACKAGE_NAME);
			String packageName = json.getString(RMFileTransfer.SEND_FILE_PACKAGE_NAME);
			String remotePath = json.getString(RMFileTransfer.SEND_FILE_REMOTE_PATH);
			String extra = json.getString(RMFileTransfer.SEND_FILE_EXTRA_INFO);
			int state = json.getInt(SEND_FILE_STATE);
			synchronized (mSendingList)
			{
				for (FTFile ftFile : mSendingList)
				{
					// Names are matched from the receiver's side: its registerPackage is this
					// side's packageName and its packageName is this side's remotePackageName, as
					// the header carries them.
					if (registerPackage.equals(ftFile.packageName) && packageName.equals(ftFile.remotePackageName)
							&& remotePath.equals(ftFile.serverPath) && extra.equals(ftFile.extraInfo))
					{
						// The sending thread or waitBtResp sees isCanceled and reports this state.
						ftFile.cancelReason = state;
						ftFile.isCanceled = true;
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace(System.err);
		}
	}

	private void sendFileInternal(FTFile ftFile)
	{
		if (!TextUtils.isEmpty(ftFile.zipClientPath))
		{
			// On failure -3 is reported, and informFileSent then deletes any partial zip.
			if (!zipFile(ftFile.clientPath, ftFile.zipClientPath))
			{
				informFileSent(ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath, ftFile.serverPath,
						ftFile.extraInfo, -3, ftFile.zipClientPath);
				return;
			}
		}

		// The file is listed before the network path is chosen, so isSending and cancelSendFile
		// find it on both paths.
		synchronized (mSendingList)
		{
			mSendingList.add(ftFile);
		}
		if (getNetworkType() == NETWORK_TYPE_BT)
		{
			try
			{
				sendFileBt(ftFile);
			}
			finally
			{
				// On Bluetooth the worker owns the whole transfer, so the entry is removed here
				// whatever the outcome; on Wi-Fi, RMFileTransfer removes it through
				// removeFromSendingQueue.
				synchronized (mSendingList)
				{
					mSendingList.remove(ftFile);
				}
			}
		}
		else
		{
			// False means every sending thread is busy; the worker polls every 200 ms, and the
			// files queued behind it wait meanwhile.
			while (!mRMFileTransfer.sendThisFile(ftFile, ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath,
					ftFile.zipClientPath, ftFile.serverPath, ftFile.zipServerPath, ftFile.extraInfo))
			{
				// all sending threads are busy
				if (ftFile.isCanceled)
				{
					synchronized (mSendingList)
					{
						mSendingList.remove(ftFile);
					}
					informFileSent(ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath, ftFile.serverPath,
							ftFile.extraInfo, ftFile.cancelReason, ftFile.zipClientPath);
					return;
				}
				SystemClock.sleep(200);
			}
		}
	}

	//------------------------------------
	// Bluetooth sending

	private void sendFileBt(FTFile ftFile)
	{
		// A compressed file is sent from its zip copy.
		String realPath = TextUtils.isEmpty(ftFile.zipClientPath) ? ftFile.clientPath : ftFile.zipClientPath;
		File file = new File(realPath);
		FileInputStream is = null;
		int state;
		try
		{
			// States: -3 for a missing or unreadable file, -4 on SecurityException, -999 for
			// anything else thrown, including InterruptedException from waitBtResp.
			if (!file.isFile() || !file.canRead())
			{
				Log.i(TAG, "sendFileBt, Invalid file, cannot send");
				state = -3;
			}
			else
			{
				is = new FileInputStream(file);
				state = sendFileBt(ftFile, is, file.length());
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace(System.err);
			state = -3;
		}
		catch (SecurityException e)
		{
			e.printStackTrace(System.err);
			state = -4;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			state = -999;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
		// The single final report for every Bluetooth send; with 100 or a negative state it also
		// deletes the zip copy.
		informFileSent(ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath, ftFile.serverPath,
				ftFile.extraInfo, state, ftFile.zipClientPath);
	}

	// returns the final state to report
	private int sendFileBt(FTFile ftFile, InputStream is, long fileLength) throws Exception
	{
		int id;
		// Resets the response state for the new id under the lock, so a response for the previous
		// file can no longer count as an answer for this one.
		synchronized (mBtLock)
		{
			id = mBtNextId++;
			mBtSendingId = id;
			mBtRespState = BT_NO_RESP;
			mBtAckedLength = 0;
			// The 35 s timeout starts from now, not from the previous file's last response.
			mBtLastRespTime = System.currentTimeMillis();
		}

		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(RMFileTransfer.SEND_FILE_TITLE, "v0.1.2");
		jsonObject.put(RMFileTransfer.SEND_FILE_PACKAGE_NAME, ftFile.remotePackageName);
		jsonObject.put(RMFileTransfer.SEND_FILE_REMOTE_PATH, ftFile.serverPath);
		jsonObject.put(RMFileTransfer.SEND_FILE_EXTRA_INFO, ftFile.extraInfo);
		jsonObject.put(RMFileTransfer.SEND_FILE_LENGTH, fileLength);
		jsonObject.put(RMFileTransfer.SEND_FILE_ZIP_REMOTE_PATH, ftFile.zipServerPath);
		jsonObject.put(RMFileTransfer.SEND_FILE_REG_PACKAGE_NAME, ftFile.packageName);
		jsonArray.put(jsonObject);
		byte[] header = jsonArray.toString().getBytes("UTF-8");

		RMPackage pkg = new RMPackage();
		pkg.mPriority = RMPackage.PRIORITY_LOW;
		// Header payload: the id, the byte count, then the UTF-8 JSON.
		pkg.prepare(RMPackage.ID_FILE_HEADER, 4 + 4 + header.length);
		pkg.writeInteger(id);
		pkg.writeInteger(header.length);
		pkg.writeData(header, 0, header.length);
		pkg.finish();
		if (!sendFilePackage(pkg))
		{
			// -1 when the package cannot be handed to the connection.
			return -1;
		}
		// A threshold of 0 is met by any state 0 response, so this waits only for the receiver to
		// accept or refuse.
		int state = waitBtResp(ftFile, id, 0);
		if (state != 0)
		{
			return state;
		}
		// State 0 tells the app that the transfer has started.
		informFileSent(ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath, ftFile.serverPath,
				ftFile.extraInfo, 0, ftFile.zipClientPath);

		byte[] buffer = new byte[BT_BODY_SIZE];
		long sentLength = 0;
		long timeStamp = System.currentTimeMillis();
		int len;
		while ((len = is.read(buffer, 0, BT_BODY_SIZE)) > 0)
		{
			// Before a block is sent, the receiver must have acknowledged all but BT_WINDOW_SIZE
			// (256 KiB) of the data up to that block's end. For the 17th block, sentLength 262144
			// and len 16384 give a threshold of 16384, which is the first block. For the first 16
			// blocks the threshold is zero or negative and passes at once.
			state = waitBtResp(ftFile, id, sentLength + len - BT_WINDOW_SIZE);
			if (state != 0)
			{
				return state;
			}
			// The same RMPackage is reused, and each package is prepared anew.
			pkg.prepare(RMPackage.ID_FILE_BODY, 4 + 4 + len);
			pkg.writeInteger(id);
			pkg.writeInteger(len);
			pkg.writeData(buffer, 0, len);
			pkg.finish();
			if (!sendFilePackage(pkg))
			{
				return -1;
			}
			sentLength += len;

			if (System.currentTimeMillis() - timeStamp > 3000)
			{
				// update progress per 3 sec
				timeStamp = System.currentTimeMillis();
				// For example, 3 MiB sent of 12 MiB gives 25; 0 and 100 are left to the start and
				// final reports.
				int percent = (int) (sentLength * 1.0 / fileLength * 100);
				if (percent > 0 && percent < 100)
				{
					informFileSent(ftFile.packageName, ftFile.remotePackageName, ftFile.clientPath, ftFile.serverPath,
							ftFile.extraInfo, percent, ftFile.zipClientPath);
				}
			}
		}

		pkg.prepare(RMPackage.ID_FILE_TAIL, 4 + 8);
		pkg.writeInteger(id);
		// The total byte count, which the receiver compares with what it wrote and with the length
		// in the header.
		pkg.writeLong(sentLength);
		pkg.finish();
		if (!sendFilePackage(pkg))
		{
			return -1;
		}
		// only a final state ends this wait
		return waitBtResp(ftFile, id, Long.MAX_VALUE);
	}

	/**
	 * Waits till the receiver has acknowledged ackedLength bytes (state 0) or has sent a final
	 * state. Cancel, a lost connection, an app no longer valid and a silent receiver end the wait
	 * with FILE_CANCELED to the receiver.
	 */
	private int waitBtResp(FTFile ftFile, int id, long ackedLength) throws InterruptedException
	{
		int state;
		while (true)
		{
			synchronized (mBtLock)
			{
				// A non-zero state is final and is returned at once; state 0 returns only when its
				// acknowledged length reaches the threshold. Nothing returns while the state is
				// still BT_NO_RESP.
				if (mBtRespState != BT_NO_RESP && (mBtRespState != 0 || mBtAckedLength >= ackedLength))
				{
					return mBtRespState;
				}
				if (ftFile.isCanceled)
				{
					// The reason set by cancelSendFile, cancelSendFileByPackageName,
					// onRemoteFileReceiveError or onProcessFileCanceled.
					state = ftFile.cancelReason;
					break;
				}
				if (System.currentTimeMillis() - mBtLastRespTime > BT_TIMEOUT)
				{
					state = -6;
					break;
				}
				// wait releases mBtLock so onBtResp can update the state and notify; the 500 ms
				// bound makes the checks below run again even without a response.
				mBtLock.wait(500);
			}
			// A lost connection returns -1 at once, without the FILE_CANCELED package; the cancel,
			// timeout and invalid-app cases fall through to send it.
			if (!isConnected())
			{
				return -1;
			}
			if (!isValidApp(ftFile.packageName))
			{
				state = -8;
				break;
			}
		}
		Log.i(TAG, "waitBtResp, stop sending, state = " + state);
		RMPackage pkg = new RMPackage();
		try
		{
			pkg.prepare(RMPackage.ID_FILE_CANCELED, 4 + 4);
			pkg.writeInteger(id);
			pkg.writeInteger(state);
			pkg.finish();
			// The send result is not checked; the state is returned either way.
			sendFilePackage(pkg);
		}
		catch (ArraySizeTooLargeException e)
		{
			e.printStackTrace(System.err);
		}
		return state;
	}

	private void onBtResp(RMPackage pkg)
	{
		int id = pkg.readInteger();
		int state = pkg.readInteger();
		long receivedLength = pkg.readLong();
		synchronized (mBtLock)
		{
			// Only responses for the current id are taken, and only while no final state has
			// arrived, so after a refusal or 100 a later package cannot reset the state.
			if (id == mBtSendingId && (mBtRespState == BT_NO_RESP || mBtRespState == 0))
			{
				mBtRespState = state;
				mBtAckedLength = receivedLength;
				mBtLastRespTime = System.currentTimeMillis();
				mBtLock.notifyAll();
			}
		}
	}

	//------------------------------------
	// Bluetooth receiving

	public void onFilePackage(RMPackage pkg)
	{
		// Positions reading at the payload before each handler reads the id and its fields.
		pkg.seekToData();
		switch (pkg.mID)
		{
		case RMPackage.ID_FILE_HEADER:
			onBtHeader(pkg);
			break;
		case RMPackage.ID_FILE_BODY:
			onBtBody(pkg);
			break;
		case RMPackage.ID_FILE_TAIL:
			onBtTail(pkg);
			break;
		case RMPackage.ID_FILE_RESP:
			onBtResp(pkg);
			break;
		case RMPackage.ID_FILE_CANCELED:
			onBtCanceled(pkg);
			break;
		default:
			Log.e(TAG, "onFilePackage, unexpected package " + RMPackage.packageIDDesc(pkg.mID));
			break;
		}
	}

	private void onBtHeader(RMPackage pkg)
	{
		BtReceivingUnit unit = new BtReceivingUnit();
		unit.id = pkg.readInteger();
		try
		{
			// The header carries a JSON array whose first object describes the file.
			JSONObject jsonObject = new JSONArray(pkg.readString("UTF-8")).getJSONObject(0);
			unit.registerPackage = jsonObject.getString(RMFileTransfer.SEND_FILE_REG_PACKAGE_NAME);
			unit.packageName = jsonObject.getString(RMFileTransfer.SEND_FILE_PACKAGE_NAME);
			unit.remotePath = jsonObject.getString(RMFileTransfer.SEND_FILE_REMOTE_PATH);
			unit.zipRemotePath = jsonObject.getString(RMFileTransfer.SEND_FILE_ZIP_REMOTE_PATH);
			unit.extraInfo = jsonObject.getString(RMFileTransfer.SEND_FILE_EXTRA_INFO);
			unit.fileLength = Long.parseLong(jsonObject.getString(RMFileTransfer.SEND_FILE_LENGTH));
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			// An unreadable header is refused with -999, and nothing is recorded.
			sendBtResp(unit.id, -999, 0);
			return;
		}

		// Opens the output file. A non-zero state goes back to the sender and no unit is kept;
		// acceptBtFile itself reports -1 and -8 to the local app.
		int state = acceptBtFile(unit);
		if (state != 0)
		{
			Log.e(TAG, "onBtHeader, cannot receive file, state = " + state);
			sendBtResp(unit.id, state, 0);
			return;
		}

		BtReceivingUnit old;
		synchronized (mBtReceivingList)
		{
			// A header that reuses an id replaces the older unit, which is closed and reported
			// with -7.
			old = mBtReceivingList.put(unit.id, unit);
		}
		if (old != null)
		{
			closeUnit(old);
			informReceivedFile(old.registerPackage, old.packageName, "", old.remotePath, old.extraInfo, -7, old.zipRemotePath);
		}
		// State 0 with 0 bytes is the accept that the sender's first waitBtResp waits for.
		sendBtResp(unit.id, 0, 0);
		informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, 0, unit.zipRemotePath);
	}

	// the checks of RMFileTransfer's receiving thread; opens the file to write
	private int acceptBtFile(BtReceivingUnit unit)
	{
		if (!isConnected())
		{
			informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, -1, unit.zipRemotePath);
			return -1;
		}
		if (!isValidApp(unit.packageName))
		{
			informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, -8, unit.zipRemotePath);
			return -8;
		}
		try
		{
			String path = informCreateFile(unit.packageName, unit.remotePath);
			if (!isValidFilePath(path))
			{
				return -3;
			}
			// From here on, the app's path replaces the sender's.
			unit.remotePath = path;

			// Space in MiB for the new file plus every file still being received; for example, 10
			// MiB new and 5 MiB ongoing ask Tools.isStorageEnough for 15. The new unit is not in
			// the map yet, so it is counted only once.
			double space = unit.fileLength * 1.0 / 1024.0 / 1024.0;
			synchronized (mBtReceivingList)
			{
				for (BtReceivingUnit u : mBtReceivingList.values())
				{
					space += u.fileLength * 1.0 / 1024.0 / 1024.0;
				}
			}
			if (!Tools.isStorageEnough(path, space))
			{
				return -9;
			}

			if (!TextUtils.isEmpty(unit.zipRemotePath))
			{
				// Compressed data is written to zipRemotePath plus ".unzip", and this path becomes
				// the unit's zip path.
				path = getZipFileName(unit.zipRemotePath, "unzip");
				unit.zipRemotePath = path;
				if (!isValidFilePath(path))
				{
					return -3;
				}
			}
			unit.writePath = path;
			unit.os = new FileOutputStream(path);
			unit.timeStamp = System.currentTimeMillis();
		}
		catch (FileNotFoundException e)
		{
			return -3;
		}
		catch (SecurityException e)
		{
			return -4;
		}
		return 0;
	}

	private void onBtBody(RMPackage pkg)
	{
		int id = pkg.readInteger();
		int len = pkg.readInteger();
		int state = 0;
		BtReceivingUnit unit;
		// The write happens under the map lock, so a cancel that removes the unit and then closes
		// its stream cannot close it in the middle of a write.
		synchronized (mBtReceivingList)
		{
			unit = mBtReceivingList.get(id);
			// A body for an unknown id, whether canceled, failed or never accepted, is dropped
			// without a response.
			if (unit == null)
			{
				// canceled
				return;
			}
			if (!isConnected())
			{
				state = -1;
			}
			else if (!isValidApp(unit.packageName))
			{
				state = -8;
			}
			else
			{
				try
				{
					byte[] buffer = new byte[len];
					pkg.readData(buffer);
					unit.os.write(buffer);
					unit.receivedLength += len;
				}
				catch (IOException e)
				{
					e.printStackTrace(System.err);
					// A write failure becomes -7, so it is not sent back as RESULT 100.
					state = -7;
				}
			}
			if (state != 0)
			{
				mBtReceivingList.remove(id);
			}
		}

		if (state != 0)
		{
			Log.e(TAG, "onBtBody, stop receiving, state = " + state);
			closeUnit(unit);
			sendBtResp(id, state, unit.receivedLength);
			informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, state, unit.zipRemotePath);
			return;
		}

		// Every accepted body is acknowledged with the running total; these responses advance the
		// sender's window.
		sendBtResp(id, 0, unit.receivedLength);
		if (System.currentTimeMillis() - unit.timeStamp > 3000)
		{
			// update progress per 3 sec
			unit.timeStamp = System.currentTimeMillis();
			int percent = (int) (unit.receivedLength * 1.0 / unit.fileLength * 100);
			if (percent > 0 && percent < 100)
			{
				informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, percent, unit.zipRemotePath);
			}
		}
	}

	private void onBtTail(RMPackage pkg)
	{
		int id = pkg.readInteger();
		long totalLength = pkg.readLong();
		BtReceivingUnit unit;
		synchronized (mBtReceivingList)
		{
			// The unit is removed first, so a late cancel or body finds nothing.
			unit = mBtReceivingList.remove(id);
		}
		if (unit == null)
		{
			return;
		}
		closeUnit(unit);

		File f = new File(unit.writePath);
		int state;
		// Success requires the tail total, the written count, the header length and the file size
		// on disk to agree.
		if (unit.receivedLength == totalLength && unit.receivedLength == unit.fileLength && f.isFile()
				&& f.length() == unit.fileLength)
		{
			Log.i(TAG, "onBtTail, receive file success, length = " + unit.receivedLength);
			state = 100;
		}
		else
		{
			Log.e(TAG, "onBtTail, receive file failed, length = " + unit.receivedLength + " of " + totalLength);
			state = -7;
		}
		if (state == 100 && !TextUtils.isEmpty(unit.zipRemotePath))
		{
			// unzip before answering, so that the sender gets the final state
			if (unzipFile(unit.zipRemotePath, unit.remotePath))
			{
				new File(unit.zipRemotePath).delete();
				// Cleared, so informReceivedFile below neither unzips nor deletes again.
				unit.zipRemotePath = null;
			}
			else
			{
				Log.e(TAG, "onBtTail, unzip failed, zipPath = " + unit.zipRemotePath);
				ScreenShareService.informMethodResult(unit.packageName, unit.remotePath, CallbackMethodResult.FAILED_UNZIP_FAILED, unit.extraInfo);
				// An unzip failure becomes -7; zipRemotePath stays set, so informReceivedFile
				// deletes the zip.
				state = -7;
			}
		}
		sendBtResp(id, state, unit.receivedLength);
		informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, state, unit.zipRemotePath);
	}

	private void onBtCanceled(RMPackage pkg)
	{
		// FILE_CANCELED from the sender ends the receiving without a response, since the sender
		// has already stopped waiting.
		int id = pkg.readInteger();
		int reason = pkg.readInteger();
		BtReceivingUnit unit;
		synchronized (mBtReceivingList)
		{
			unit = mBtReceivingList.remove(id);
		}
		if (unit != null)
		{
			Log.i(TAG, "onBtCanceled, remotePath = " + unit.remotePath + ", reason = " + reason);
			closeUnit(unit);
			informReceivedFile(unit.registerPackage, unit.packageName, "", unit.remotePath, unit.extraInfo, reason, unit.zipRemotePath);
		}
	}

	private void sendBtResp(int id, int state, long receivedLength)
	{
		RMPackage pkg = new RMPackage();
		try
		{
			pkg.prepare(RMPackage.ID_FILE_RESP, 4 + 4 + 8);
			pkg.writeInteger(id);
			pkg.writeInteger(state);
			pkg.writeLong(receivedLength);
			pkg.finish();
			sendFilePackage(pkg);
		}
		catch (ArraySizeTooLargeException e)
		{
			e.printStackTrace(System.err);
		}
	}

	private void closeUnit(BtReceivingUnit unit)
	{
		try
		{
			// A close error is only printed; the unit stays removed.
			unit.os.close();
		}
		catch (IOException e)
		{
			e.printStackTrace(System.err);
		}
	}

	//------------------------------------
	// reporting, and what RMFileTransfer asks for

	/**
	 * state 0 start, 1..99 progress, 100 sent, negative error; the zip file is deleted when the
	 * transfer ends
	 */
	public void informFileSent(String registerPackage, String packageName, String filePath, String remotePath,
			String extraInfo, int state, String zipPath)
	{
		Log.i(TAG, "informFileSent, filePath = " + filePath + ", state = " + state);
		// The zip copy is kept through the start and progress reports and deleted once the
		// transfer ends.
		if ((state == 100 || state < 0) && !TextUtils.isEmpty(zipPath))
		{
			new File(zipPath).delete();
		}
		ScreenShareService.informFileSent(registerPackage, filePath, extraInfo, state);
	}

	/**
	 * state 0 start, 1..99 progress, 100 received, negative error. A received zip file is unzipped
	 * to remotePath. A failure that the sender must not answer by sending again is sent to it as
	 * RESULT 100.
	 */
	public void informReceivedFile(String registerPackage, String packageName, String filePath, String remotePath,
			String extraInfo, int state, String zipPath)
	{
		Log.i(TAG, "informReceivedFile, remotePath = " + remotePath + ", state = " + state);
		if (!TextUtils.isEmpty(zipPath) && (state == 100 || state < 0))
		{
			// A failed unzip turns 100 into -7; the zip is deleted in every final case.
			if (state == 100 && !unzipFile(zipPath, remotePath))
			{
				Log.e(TAG, "informReceivedFile, unzip failed, zipPath = " + zipPath);
				ScreenShareService.informMethodResult(packageName, remotePath, CallbackMethodResult.FAILED_UNZIP_FAILED, extraInfo);
				state = -7;
			}
			new File(zipPath).delete();
		}
		// -7: the sender sends again; -1: no connection to tell it
		if (state < 0 && state != -7 && state != -1)
		{
			try
			{
				// The receiver's own names go in the JSON, so the sender's
				// onRemoteFileReceiveError can find the matching file.
				JSONObject json = new JSONObject();
				json.put(RMFileTransfer.SEND_FILE_REG_PACKAGE_NAME, registerPackage);
				json.put(RMFileTransfer.SEND_FILE_PACKAGE_NAME, packageName);
				json.put(RMFileTransfer.SEND_FILE_REMOTE_PATH, remotePath);
				json.put(RMFileTransfer.SEND_FILE_EXTRA_INFO, extraInfo);
				json.put(SEND_FILE_STATE, state);
				ScreenShareService.sendResult(RMPackage.RESULT_ID_FILE_RECEIVE_ERROR, json.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace(System.err);
			}
		}
		ScreenShareService.informReceivedFile(packageName, filePath, remotePath, extraInfo, state);
	}

	public String getSelectedDeviceAddress()
	{
		return ScreenShareService.getSelectedDeviceAddress();
	}

	public boolean isResumingConnection()
	{
		return ScreenShareService.isResumingConnection();
	}

	public boolean isConnected()
	{
		return ScreenShareService.isConnected();
	}

	public boolean isValidApp(String packageName)
	{
		return ScreenShareService.isValidApp(packageName);
	}

	/**
	 * asks the app to create the file; null if it did not
	 */
	public String informCreateFile(String packageName, String remotePath)
	{
		return ScreenShareService.informCreateFile(packageName, remotePath);
	}

	/**
	 * a file path whose folder exists
	 */
	public boolean isValidFilePath(String path)
	{
		// The file itself need not exist: only its folder must, and the path must not name a
		// folder.
		if (TextUtils.isEmpty(path))
		{
			return false;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		return parent != null && parent.isDirectory() && !file.isDirectory();
	}

	/**
	 * the temporary file beside path: "zip" for the compressed copy to send, "unzip" for the
	 * received zip file
	 */
	public String getZipFileName(String path, String suffix)
	{
		// For example, a.jpg with "zip" gives a.jpg.zip.
		return path + "." + suffix;
	}

	protected int getNetworkType()
	{
		return ScreenShareService.getNetworkType();
	}

	protected boolean sendFilePackage(RMPackage pkg)
	{
		return ScreenShareService.sendFilePackage(pkg);
	}

	//------------------------------------
	// zip

	private boolean zipFile(String srcPath, String zipPath)
	{
		FileInputStream is = null;
		ZipOutputStream zos = null;
		try
		{
			is = new FileInputStream(srcPath);
			zos = new ZipOutputStream(new FileOutputStream(zipPath));
			// One entry, named after the source file; unzipFile reads only the first entry, so the
			// pair handles single files.
			zos.putNextEntry(new ZipEntry(new File(srcPath).getName()));
			copy(is, zos);
			zos.closeEntry();
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "zipFile, failed: " + e.getMessage());
			return false;
		}
		finally
		{
			close(is);
			close(zos);
		}
	}

	private boolean unzipFile(String zipPath, String destPath)
	{
		ZipInputStream zis = null;
		FileOutputStream os = null;
		try
		{
			zis = new ZipInputStream(new FileInputStream(zipPath));
			// An archive with no entry counts as a failure.
			if (zis.getNextEntry() == null)
			{
				return false;
			}
			os = new FileOutputStream(destPath);
			copy(zis, os);
			return true;
		}
		catch (Exception e)
		{
			Log.e(TAG, "unzipFile, failed: " + e.getMessage());
			return false;
		}
		finally
		{
			close(zis);
			close(os);
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((len = is.read(buffer)) > 0)
		{
			os.write(buffer, 0, len);
		}
	}

	private static void close(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				e.printStackTrace(System.err);
			}
		}
	}
}
