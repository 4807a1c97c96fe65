/*
 * Wraps ScreenShareServiceProxy as one shared instance that sends ID-tagged byte packages and
 * files to a remote app, and turns the service's callback messages back into wakeups of waiting
 * senders and listener calls. Every outgoing package starts with an 8-byte big-endian ID from
 * embedID. sendRequest parks a RequestSlot in requests and blocks on it until onReceivedData finds
 * a reply with that ID, a disconnect clears it, or the timeout passes. sendFileAndWait does the
 * same with a SendFileSlot, woken by onSentFile, cancelSendingFile or a disconnect.
 * onCallbackCalled dispatches service messages by their what code, and each sender retries once a
 * second while the service returns -4.
 */
package com.nortetia.organizer.io;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.nortetia.screensharesuite.Log;
import com.galvalia.screenshare.ScreenShareServiceProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServiceIOProxy extends ScreenShareServiceProxy implements ScreenShareServiceProxy.IScreenShareServiceCallbackListener {
	private static final String TAG = "ServiceIOProxy";
	/**
	 * Shared by all sends, so IDs from requests and messages stay distinct until the long wraps;
	 * sendResponse reuses the peer's ID instead.
	 */
	private PackageIDGenerator idGen = new PackageIDGenerator();
	private ServiceIOListener listener = null;
	/**
	 * Requests still waiting for a reply; guarded by synchronizing on the list itself.
	 */
	private List<RequestSlot> requests = new ArrayList<RequestSlot>();
	/**
	 * Files being sent; onSentFile and cancelSendingFile match entries by extraInfo, so with two
	 * sends sharing an extraInfo the first in the list is the one resolved.
	 */
	private List<SendFileSlot> sendingFiles = new ArrayList<SendFileSlot>();
	private static ServiceIOProxy instance = null;
	/**
	 * Reason from the last app-connection change away from state 2; createAppConnection sets it to
	 * -1 and calls enableAppConnection only while it is -1 or 6.
	 */
	int lastAppDisconnectReason =0;

	/**
	 * Monitor a sender waits on; response stays null until a package with the same id arrives, and
	 * is set back to null on a disconnect, which the waiter reads as failure.
	 */
	public static class RequestSlot {
		public long id;
		public byte[] response;
		
		RequestSlot(long id) {
			this.id = id;
		}
		
		public void receivedResponse(byte[] response) {
			this.response = response;
		}
	}
	
	/**
	 * Monitor for one file send; done marks a final state, and result holds 100 on completion or a
	 * negative code on failure, cancel or disconnect.
	 */
	public static class SendFileSlot {
		public String localFile;
		public String remoteFile;
		public String extraInfo;
		public boolean done;
		public int result;
		
		SendFileSlot(String local, String remote, String extra) {
			localFile = local;
			remoteFile = remote;
			extraInfo = extra;
			done = false;
		}
	}
	
	public static class PackageIDGenerator {
		private long currentID = 100000;
		
		/**
		 * The starting value is replaced by a random long, so IDs differ from run to run; nextID
		 * is synchronized so concurrent senders never get the same value.
		 */
		PackageIDGenerator() {
			Random r = new Random();
			currentID = r.nextLong();
		}
		public synchronized long nextID() {
			return ++currentID;
		}
	}
	/**
	 * Registers itself as the callback listener so every service message reaches onCallbackCalled.
	 */
	private ServiceIOProxy(Context aContext, String aPkgName, String aRemotePkgName, final ServiceIOListener aListener) {
		super(aContext, aPkgName, aRemotePkgName);
		setCallbackListener(this);
		listener = aListener;
	}
	
	
	/**
	 * The first call must pass non-null context and package names or it throws
	 * IllegalArgumentException; later calls return the same instance and ignore all arguments,
	 * including a different listener.
	 */
	public static ServiceIOProxy getServiceProxy(Context aContext, String aPkgName, String aRemotePkgName, final ServiceIOListener aListener) {
		if (instance == null) {
			if (aContext != null && aPkgName != null && aRemotePkgName != null) {
				instance = new ServiceIOProxy(aContext, aPkgName, aRemotePkgName, aListener);
			} else {
				throw new IllegalArgumentException("ServiceIOProxy have not been created! You must pass the corrrect arguments");
			}
		}
		return instance;
	}
	
	/**
	 * Prefixes aData with id as 8 big-endian bytes; e.g. id 1 with data {0x41} gives 9 bytes:
	 * seven zeros, 0x01, then 0x41. Null data gives only the 8 ID bytes.
	 */
	public byte[] embedID(long id, byte[] aData) {
		byte[] result = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeLong(id);
			if (aData != null) {
				bos.write(aData);
			}
			result = bos.toByteArray();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				dos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads the first 8 bytes as a big-endian long; with fewer than 8 bytes readLong throws and 0
	 * is returned.
	 */
	public long fetchID(byte[] aData) {
		long result = 0;
		ByteArrayInputStream bis = new ByteArrayInputStream(aData);
		DataInputStream dis = new DataInputStream(bis);
		try {
			result = dis.readLong();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				dis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			result = 0;
		}
		return result;
	}
	
	/**
	 * Returns the bytes after the 8-byte ID, or null when nothing follows; e.g. a 12-byte package
	 * yields its last 4 bytes.
	 */
	public byte[] fetchData(byte[] aData) {
		byte[] result = null;
		if (aData.length == 8) {
			result = null;
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				bos.write(aData, 8, aData.length - 8);
				result = bos.toByteArray();
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					dos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Polls checkAppConnection a second apart and gives up on the sixth failed check; returns 0
	 * once connected, or -1 when checks run out or enableAppConnection returns anything other than
	 * 1 or -10.
	 */
	public int createAppConnection(Intent aServiceIntent) {
		int result = -1;
		Log.d(TAG, "createAppConnection to:" + aServiceIntent.getComponent().getPackageName()+"/"+aServiceIntent.getComponent().getClassName());
		lastAppDisconnectReason = -1;
		int count =0;
		while (!checkAppConnection()) {
			count ++;
			if (count > 5)
				return result;
			
			try {
				
				if (lastAppDisconnectReason == -1 || lastAppDisconnectReason == 6) {
					Log.d(TAG, "call enableAppConnection");
					int res = enableAppConnection(aServiceIntent, null, null);
					// Cleared so later passes only wait; a new disconnect reported through case 6
					// sets the reason that decides whether to enable again.
					lastAppDisconnectReason = 0;
					if (res != 1 && res != -10) {
						Log.e(TAG, "createAppConnection Failed! Error Code = " + res);
						return result;
					}
				}
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) {				
			}
		}
		result = 0;
		return result;
	}
	
	private void onEnableAppConnection(int newState, int oldState, int errorReason) {
		Log.i(TAG, "Application connection is established");
	}
	
	/**
	 * Wakes every waiter: requests see a null response and fail, file sends end with done set and
	 * result -8, then the listener is told.
	 */
	private void onDisableAppConnection(int newState, int oldState, int errorReason) {
		Log.w(TAG, "Application connection is lost");
		for (RequestSlot r: pendingRequests()) {
			synchronized (r) {
				r.response = null;
				r.notify();
			}
		}
		for (SendFileSlot r: pendingSendingFiles()) {
			synchronized (r) {
				r.result = -8;
				r.done = true;
				r.notify();
			}
		}
		if (listener != null)
			listener.onAppConnectionLost();
	}

	/**
	 * Acts only on moves into or out of state 3, and only with a listener set. Leaving it fails
	 * pending requests and sets file results to -2 without setting done, so sendFileAndWait treats
	 * that wake as a timeout, cancels, and returns -2.
	 */
	private void onStateChanged(Message aMsg) {
		int oldState = aMsg.getData().getInt("oldState");
		int newState = aMsg.getData().getInt("newState");
		Log.d(TAG, String.format("onStateChanged: from %d to %d", oldState, newState));
		if (newState != 3 &&
				oldState == 3 &&
				listener != null) {
			Log.w(TAG, "Service connection lost");
			listener.onServiceConnectionLost();
			for (RequestSlot r: pendingRequests()) {
				synchronized (r) {
					r.response = null;
					r.notify();
				}
			}
			for (SendFileSlot r: pendingSendingFiles()) {
				synchronized (r) {
					r.result = -2;
					r.notify();
				}
			}
		} else if (newState == 3 &&
					oldState != 3 &&
					listener != null) {
			listener.onServiceConnectionEstablished();
		}
	}
	
	/**
	 * Blocks up to timeout ms for a package carrying the request's ID and returns its payload as
	 * UTF-8 text; returns null when not connected, when sending fails, or when no reply arrives.
	 */
	public String sendRequest(String data, long timeout) {
		String result = null;
		if (checkAppConnection()) {
			RequestSlot request = new RequestSlot(idGen.nextID());
			Log.d(TAG, String.format("Send request(%d): %s", request.id, data));
			byte[] b = embedID(request.id, data.getBytes());
			// Registered before sending so a fast reply already finds the slot in onReceivedData.
			synchronized (requests) {
				requests.add(request);
			}
			int ret = -4;
			// Holding the slot's monitor from send until wait means onReceivedData cannot set and
			// notify before wait releases it, so a reply cannot slip in unseen between the two.
			synchronized (request) {
				// -4: the service buffer is full, retry later
				while (ret == -4) {
					ret = sendData(b);
					if (ret == -4)
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
				}
				if (ret != 1){
					removeRequestSlot(request.id);
					Log.e(TAG, "Can not send the data to remote, service return error: " + ret);
					return null;
				}
				
				try {
					// A timeout of 0 waits with no limit, as Object.wait defines.
					request.wait(timeout);
				} catch (InterruptedException e) {
				}
				// Null covers a timeout, an interrupt, a disconnect clearing the slot, and a reply
				// that carried only its ID.
				byte[] response = request.response;
				if (response == null) {
					removeRequestSlot(request.id);
					Log.e(TAG, "Don't receive the valid response from reomte, or timeout.");
					return null;
				}
				try {
					removeRequestSlot(request.id);
					result = new String(response, "UTF-8");
					Log.d(TAG, String.format("Received Data[%d]: %s", request.id, result));
				} catch (UnsupportedEncodingException e1) {
					Log.e(TAG, "Received data is invalid.");
					e1.printStackTrace();
				}
			}
		} else {
			Log.e(TAG, "No connection, sending failed:" + data);
		}
		return result;
	}
	
	/**
	 * Reuses the received package's id so the peer's onReceivedData can match it to its waiting
	 * request; true only when sendData returns 1.
	 */
	public boolean sendResponse(String data, long id) {
		Log.d(TAG, String.format("Send Response(%d): %s", id, data));
		boolean sended = false;
		if (checkAppConnection()) {
			byte[] b = embedID(id, data.getBytes());
			int ret = -4;
			while (ret == -4) {
				ret = sendData(b);
				if (ret == -4)
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
			}
		
			sended = ret == 1;
		} else {
			Log.e(TAG, "No connection, sending failed:" + data);
		}
		return sended;
	}
	
	/** A copy of the request slots, taken under their lock, to walk while others add or remove. */
	private List<RequestSlot> pendingRequests() {
		synchronized (requests) {
			return new ArrayList<RequestSlot>(requests);
		}
	}
	
	/** A copy of the file send slots, taken under their lock, to walk while others add or remove. */
	private List<SendFileSlot> pendingSendingFiles() {
		synchronized (sendingFiles) {
			return new ArrayList<SendFileSlot>(sendingFiles);
		}
	}
	
	public void removeRequestSlot(long id) {
		synchronized (requests) {
			for (int i=0; i<requests.size(); i++) {
				if (id == requests.get(i).id) {
					requests.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * No slot and no wait: the sendData result is dropped, and null data sends just the 8-byte ID.
	 */
	public void sendMessage(String data) {
		if (!checkAppConnection()) {
			Log.e(TAG, "No connection, sending failed:" + data);
		} else {
			long id = idGen.nextID();
			Log.d(TAG, String.format("Send message(%d): %s", id, data));
			byte[] b = embedID(id, data == null ? null : data.getBytes());
			int ret = -4;
			while (ret == -4) {
				ret = sendData(b);
				if (ret == -4)
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * A package whose ID matches a waiting request becomes that request's response and is not
	 * passed on; any other package goes to listener.onPackageReceived.
	 */
	private void onReceivedData(Message aMsg) {
		byte[] receivedData = aMsg.getData().getByteArray("data");
		long idFetched = fetchID(receivedData);
		byte[] dataFetched = fetchData(receivedData);
		Log.d(TAG, String.format("onReceivedData(%d)", idFetched));
		for (RequestSlot r : pendingRequests()) {
			if (r.id == idFetched) {
				synchronized(r) {
					r.response = dataFetched;
					r.notify();
				}
				return;
			}
		}
		
		if (listener != null)
			listener.onPackageReceived(idFetched, dataFetched);
	}
	
	/**
	 * Blocks up to aWaitTime ms for a final state; returns -1 if sendRawFile fails, else the
	 * slot's result, which is 0 when the wait ends with nothing set. A timeout first cancels the
	 * send on the service.
	 */
	public int sendFileAndWait(String aPath, String aRemote, String aExtra, long aWaitTime) {
		int result = -9999;
		Log.d(TAG, "Send file: " + aPath + " to " + aRemote +"\nextra:" + aExtra);
		SendFileSlot slot = new SendFileSlot(aPath, aRemote, aExtra);
		boolean needCancel = false;
		synchronized (sendingFiles) {
			sendingFiles.add(slot);
		}
		synchronized(slot) {
			int ret = -4;
			while (ret == -4) {
				ret = sendRawFile(aPath, aRemote, aExtra);
				if (ret == -4)
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
			}
			if (ret != 1) {
				removeSendingFileSlot(slot);
				return -1;
			}
			try {
				// wait releases the slot's monitor, which onSentFile, cancelSendingFile and the
				// disconnect handlers need before they can set the result and notify.
				slot.wait(aWaitTime);
				if (slot.done == false) {
					Log.d(TAG, "Send file timeout:" + aPath);
					needCancel = true;
				}
			} catch (InterruptedException e) {
			}
			if (needCancel)
				cancelSendFile(aPath, aRemote, aExtra);
			removeSendingFileSlot(slot);
			result = slot.result;
		} 
		return result;
	}
	
	/**
	 * Applies a send-state message to the first pending slot with the same extraInfo: 0 to 100 is
	 * reported as progress, 100 finishes the slot, and a negative state finishes it with that
	 * code; other slots are untouched.
	 */
	private void onSentFile(Message aMsg) {
		int result = aMsg.getData().getInt("state");
		String localFile = aMsg.getData().getString("filePath");
		String extraInfo = aMsg.getData().getString("extraInfo");
		Log.d(TAG, String.format("onSentFile(%s):%d", localFile,  result));
		for (SendFileSlot r : pendingSendingFiles()) {
			if (!r.extraInfo.equals(extraInfo))
				continue;
			
			if (listener != null && result >= 0) {
				listener.onFileSendingProgress(localFile, r.extraInfo, result);
			}
			if (result == 100) {
				synchronized(r) {
					r.result = 100;
					r.done = true;
					r.notify();
				}
			} 
			if (result<0){
				synchronized(r) {
					r.result = result;
					r.done = true;
					r.notify();
				}
			}
				
			Log.d(TAG,"onSentFile returned");
			return;
		}
	}
	
	/**
	 * Matches by identity, not by field values.
	 */
	public void removeSendingFileSlot(SendFileSlot aSlot) {
		synchronized (sendingFiles) {
			for (int i=0; i<sendingFiles.size(); i++) {
				if (aSlot == sendingFiles.get(i)) {
					sendingFiles.remove(i);
					break;
				}
			}
		}
	}
	@Override
	protected String onCreateFile(String proposedName) {
		return super.onCreateFile(proposedName);
		
	}
	
	@Override
	public boolean onHttpDownloadFile(String url, String token) {
		return false;
	}


	/**
	 * Maps a receive state to listener calls: 0 to 100 as progress, 100 also as received, and any
	 * negative code except -7 as failure, so -7 reaches the listener not at all.
	 */
	private void onReceivedFile(Message aMsg) {
		int result = aMsg.getData().getInt("state");
		String remoteFile = aMsg.getData().getString("filePath");
		String extraInfo = aMsg.getData().getString("extraInfo");
		Log.d(TAG, String.format("onReceivedFile(%s):%d", remoteFile ,result));
		if (listener != null) {
			if (result >= 0) {
				listener.onFileReceivingProgress(remoteFile, extraInfo, result);
			}
			if (result == 100)
				listener.onFileReceived(extraInfo, remoteFile);
			if (result < 0 && result != -7) 
				listener.onFileReceiveFailed(remoteFile, extraInfo, result);
		}
	}
	
	/**
	 * Cancels the first slot whose extraInfo matches, using aPath and aRemote for the service
	 * call; true only when the service returns 1, after which the slot is woken with result -7.
	 */
	public boolean cancelSendingFile(String aPath, String aRemote, String aExtraInfo) {
		SendFileSlot found = null;
		synchronized (sendingFiles) {
			for (int i=0; i<sendingFiles.size(); i++) {
				SendFileSlot s = sendingFiles.get(i);
				if (!s.extraInfo.equals(aExtraInfo)) {
					continue;
				}
				found = s;
				Log.d(TAG, String.format("Cancel file send %s(%s) \nextra=%s", aPath, aRemote, found.extraInfo));
				int res = cancelSendFile(aPath, aRemote, found.extraInfo);
				if (res != 1) {
					found = null;
					Log.e(TAG, String.format("Cancel sending file is failed(%d): %s", res, aPath));
				} else {
					Log.i(TAG, "Sending file is cancelled:" + aPath);
					found.done = true;
				}
				break;
			}
		}
		// Taking the slot monitor waits until sendFileAndWait is inside wait; done is already set,
		// so it returns -7 without cancelling again.
		if (found != null) {
			synchronized (found) {
				found.result = -7;
				found.notify();
			}
		}
		return found != null;
	}

	@Override
	public void onCallbackCalled(Message aMsg) {
		switch (aMsg.what) {
		case 1:
			onReceivedData(aMsg);
			break;			
		case 3:
			onStateChanged(aMsg);
			break;
			
		case 2:
			onReceivedFile(aMsg);
			break;
		case 5:
			onSentFile(aMsg);
			break;
			
		case 6: {
			Bundle b = aMsg.getData();
			int old = b.getInt("oldState");
			int cur = b.getInt("newState");
			int errReason = b.getInt("reason");
			Log.d(TAG, String.format("App connection state changed: from %d to %d, reason = %d", 
								old, cur, errReason));
			// state 2: the application connection is up
			if (cur == 2 && old != 2) {
				onEnableAppConnection(cur, old, errReason);
			} else if (cur != 2) {
				// Any state other than 2 records the reason for createAppConnection, but only a
				// drop from state 2 fails the waiters.
				lastAppDisconnectReason = errReason;
				if (old == 2)
					onDisableAppConnection(cur, old, errReason);
			}
		}
			break;
		}
	}
	
	/**
	 * Names service return codes for logs; unmapped codes give "Unknown Error".
	 */
	public String debugErrorStringOf(int error) {
		String result = "Unknown Error";
		switch(error) {
		case 0: result = "ERROR_AIDL_FAILED"; break;
		case -7: result = "ERROR_ARGUMENTS_INVALID"; break;
		case -4: result = "ERROR_BUFFER_FULL"; break;
		case -1000: result = "ERROR_NOT_BIND_TO_SERVICE"; break;
		case -1: result = "ERROR_NOT_CONNECTED"; break;
		case -2: result = "ERROR_NOT_IN_SYNC_MODE"; break;
		case -5: result = "ERROR_NOT_REGISTER"; break;
		case -3: result = "ERROR_SERVICE_OFF"; break;
		case -9999: result = "ERROR_UNKNOWN"; break;
		case -6: result = "ERROR_WRONG_REMOTE_PACKAGENAME"; break;
		case 1: result = "SUCCESS"; break;
		case -1999: result = "ERROR_EXCEPTION"; break;
		default: result = "Unknown Error";
		}
		return result;
	}
}
