/*
 * Keeps a playlist of local file paths or http URLs taken from the host activity's intent, turns
 * the current entry into a streamable URL and tells registered observers to play it. It also
 * forwards play, pause, seek, volume and other commands to the remote player through the
 * communication engine. initControllerModel or handleRemoteReq fills the list,
 * startStreamingService opens the app connection, and on success prepareStreamingService publishes
 * the play message. reqNextMedia and reqPrevMedia only move mCurIndex. saveInstance and
 * restoreControllerModel carry the index and list across instances through a static cache.
 * getMediaList and handleRemoteReq cast mContext to Activity, so the context must be one.
 */
package com.spring.remotecontrolmediaplayer.controller.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.spring.remotecontrolmediaplayer.R;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser;
import com.spring.remotecontrolmediaplayer.communication.RCMPCommunication;
import com.spring.remotecontrolmediaplayer.controller.IControllerModel;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.util.CommonUtil;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.ObjectCache;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioControllerModel implements IControllerModel, ISubject {
	private Context mContext;
	List<String> mList;
	int mCurIndex = 0;
	/**
	 * Static, so shared by every instance: it holds either the address part returned by
	 * startHttpFileServer or a remote http entry itself, and the next prepareStreamingService
	 * passes it to stopHttpFileServer whichever kind it holds.
	 */
	static String mServerUrl = null;
	/**
	 * Set when the list comes from initControllerModel or handleRemoteReq; it becomes arg1 = 1 on
	 * the play message and is cleared after a successful connection.
	 */
	boolean mFromReq = false;

	/**
	 * Created only by the first constructor and kept for the life of the process, so a later
	 * instance can restore what an earlier one saved.
	 */
	static ObjectCache mSaveInstance = null;

	public AudioControllerModel(Context context) {
		mContext = context;
		if (mSaveInstance == null) {
			mSaveInstance = new ObjectCache();
		}
	}

	@Override
	public void initControllerModel() {
		mFromReq = true;
		mCurIndex = 0;
		getMediaList();
	}

	/**
	 * Rebuilds mList only when the intent's list differs from it, and the intent's data URL is put
	 * at the front. Example: extras ["a","b"] with data "c" give ["c","a","b"]; data "a" leaves
	 * ["a","b"]; no extras with data "c" give ["c"]; neither leaves mList null. mCurIndex is not
	 * touched here.
	 */
	private void getMediaList() {
		Intent sIntent = ((Activity) mContext).getIntent();
		ArrayList<String> extraList = sIntent.getStringArrayListExtra("MEDIADATA_LIST");
		// Copied so that a null extra compares as null and an equal list skips the rebuild.
		List<String> templist = extraList == null ? null : new ArrayList<String>(extraList);
		if (mList == null || !mList.equals(templist)){
			mList = null;
			mList = extraList == null ? null : new ArrayList<String>(extraList);
			String url = sIntent.getDataString();
			
			if (ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "url:" + url);
			if (ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "mList:" + mList);
	
			if (url != null) {
				if (mList != null && !mList.contains(url)){
					mList.add(0, url);
				} else if (mList == null){
					mList = new ArrayList<String>();
					mList.add(url);
				}
			}
		}
	}

	@Override
	public boolean attach(IObserver inObserver) {
		return ObserverAdapter.getInstance().register(this, inObserver);
	}

	@Override
	public boolean detach(IObserver inObserver) {
		return ObserverAdapter.getInstance().unregister(this, inObserver);
	}

	@Override
	public void notify(Message inMessage, int flag) {
		ObserverAdapter.getInstance().notify(this, inMessage, flag);
	}

	/**
	 * Each RC_Out_ method sends one command ordinal, with an optional bundle, and returns the
	 * engine's sendCommand result unchanged.
	 */
	@Override
	public int RC_Out_Play() {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_PLAY_INDEX.ordinal(), null);
	}

	@Override
	public int RC_Out_Pause() {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_PAUSE_INDEX.ordinal(), null);
	}

	@Override
	public int RC_Out_Stop() {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_STOP_INDEX.ordinal(), null);
	}

	@Override
	public int RC_Out_Close() {
		// Saves the index and list before closing, so restoreControllerModel can resume the same
		// entry.
		saveInstance();
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_CLOSE_INDEX.ordinal(), null);
	}

	@Override
	public int RC_Out_Play_Data(Bundle data) {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_PLAY_DATA_INDEX
				.ordinal(), data);
	}

	@Override
	public int RC_Out_Seek(Bundle data) {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_SEEK_INDEX.ordinal(),
				data);
	}

	@Override
	public int RC_Out_SetVolume(Bundle data) {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_VOLUME_REQ_INDEX
				.ordinal(), data);
	}

	@Override
	public int RC_Out_Info(Bundle data) {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_INFO_INDEX
				.ordinal(), data);
	}

	@Override
	public void startStreamingService() {
		// The passed true and the listener run the preparation only on the "ok" result; any other
		// result broadcasts a lost service connection instead.
		RCMPApplication.getCommEngine().makeAppConnection(true, new RCMPCommunication.ConnectionListener() {

			@Override
			public void onConnectionResult(String inResult) {
				if (inResult.equals("ok")) {
					prepareStreamingService();
					mFromReq = false;
				} else {
					RCMPApplication.getCommEngine().broadcastServiceConnLost();

				}
			}
		});
	}

	private void prepareStreamingService() {
		// Stops the remote player and any file server left from the previous entry before a new
		// one is started.
		RC_Out_Stop();
		if (mServerUrl != null) {
			int rt = RCMPApplication.mMyServiceProxy.stopHttpFileServer(mServerUrl);
			if (ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "stop mServerUrl:" + mServerUrl);
			if (ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "stop rt:" + rt);
		}

		if (ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "mList:" + mList);
		if (mList == null || mList.isEmpty()) {
			noDataError();
		} else {
			Message msg;
			String url;
			String path;
			// A restored or stale index outside the list falls back to the first entry, e.g. size
			// 3 with index 5 gives 0.
			if (mCurIndex >= mList.size() || mCurIndex < 0) {
				mCurIndex = 0;
			}
			path = mList.get(mCurIndex);
			// Entries without an "http" prefix are treated as local files and must exist on disk.
			if (!path.startsWith("http")) {
				File f = new File(path);
				if (f.exists()) {
					String localDir = f.getParent();
					if (ExConstants.DEBUG)
						debugInfo.loge(new Exception(), "localDir:" + localDir);
					// Serves the file's whole parent directory; the playable URL is "http" + the
					// returned string + the file name.
					mServerUrl = RCMPApplication.mMyServiceProxy.startHttpFileServer(0, localDir, "/");
					url = "http" + mServerUrl + f.getName();
					if (ExConstants.DEBUG)
						debugInfo.loge(new Exception(), "url:" + url);
				} else {
					streamingErrorInfo("such url can not streaming:" + path, 4321);
					return;
				}
			} else {
				// A remote entry is streamed as is, with no local server.
				mServerUrl = path;
				url = mServerUrl;
			}
			if (ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "mServerUrl:" + mServerUrl);
			if (mServerUrl != null) {
				msg = Message.obtain();
				msg.what = 31;
				Bundle b = MediaParamsEntity.buildStringData(new Bundle(), "PARAMS_KEY_URL", url);
				MediaParamsEntity.buildStringData(b, "PARAMS_KEY_LOCALPATH", path);
				if (ExConstants.DEBUG)
					debugInfo.loge(new Exception(), "mCurIndex:" + mCurIndex);
				if (ExConstants.DEBUG)
					debugInfo.loge(new Exception(), "mList.size():" + mList.size());
				// Marks the last entry, e.g. index 2 in a list of 3, so the player knows there is
				// no next item.
				if (mCurIndex == mList.size() - 1) {
					MediaParamsEntity.buildIntData(b, "PARAMS_KEY_LASTITEM", 1);
				}
				// mFromReq is still true here because the connection callback clears it only after
				// this method returns.
				if (mFromReq)
					msg.arg1 = 1;
				msg.setData(b);
				notify(msg, 1);
			} else {
				streamingErrorInfo("Streaming starting failed.", 2234);
			}
		}
	}
	
	/**
	 * Sends what = 36 with flag 0 to observers when there is nothing to play.
	 */
	private void noDataError(){
		Message msg;
		msg = Message.obtain();
		msg.what = 36;
		notify(msg, 0);
	}
	

	/**
	 * Maps 2234 and 4321 to their messages, any other code to the generic "can't play" text, and
	 * sends it to the remote player.
	 */
	private void sendControllerErrorInfoToPlayer(int errorcode) {
		int strID = R.string.rcmp_cant_play;
		switch (errorcode) {
		case 2234:
			strID = R.string.rcmp_title_streaming_error;
			break;
		case 4321:
			strID = R.string.rcmp_content_file_not_exist;
			break;

		default:
			break;
		}
		String info = mContext.getString(strID);
		Bundle b = MediaParamsEntity.buildStringData(new Bundle(), "PARAMS_KEY_EXTINFO", info);
		RCMPApplication.getCommEngine().sendCommand(
				RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_INFO_TO_RP_INDEX
						.ordinal(), b);

	}

	/**
	 * Reports one failure on both sides: to the remote player through
	 * sendControllerErrorInfoToPlayer, and to local observers as what = 25 with the encoded
	 * play-data command as a string in msg.obj.
	 */
	private void streamingErrorInfo(String errorinfo, int errorcode) {
		sendControllerErrorInfoToPlayer(errorcode);
		Message msg = Message.obtain();
		msg.what = 25;
		Bundle b = MediaParamsEntity.buildStringData(new Bundle(), "PARAMS_KEY_ERRORINFO", errorinfo);
		MediaParamsEntity.buildIntData(b, "PARAMS_KEY_ERRORCODE", errorcode);
		byte[] d = RCMPCmdsParser.buildCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_PLAY_DATA_INDEX.ordinal(), b);
		msg.obj = new String(d);
		notify(msg, 0);
	}

	@Override
	public boolean reqNextMedia() {
		boolean result = false;
		if (mList == null) {
			result = false;
		} else {
			mCurIndex++;
			int max = mList.size() - 1;
			if (mCurIndex > (max)) {
				mCurIndex = 0;
			}
			File f = new File(mList.get(mCurIndex));
			result = mList.get(mCurIndex).startsWith("http") || f.exists();
		}
		return result;
	}

	@Override
	public boolean reqPrevMedia() {
		boolean result = false;
		if (mList == null) {
			result = false;
		} else {
			mCurIndex--;
			int max = mList.size() - 1;
			if (mCurIndex < 0) {
				mCurIndex = max;
			}
			File f = new File(mList.get(mCurIndex));
			result = mList.get(mCurIndex).startsWith("http") || f.exists();
		}
		return result;
	}

	@Override
	public int RC_Out_LaunchedACK() {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_LAUNCHED_ACK_INDEX
				.ordinal(), null);
	}

	@Override
	public void handleRemoteReq(String data) {
		if (ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "data:" + data);
		if (data != null && data.length() > 0) {
			String[] array = data.split("\\|");
			ArrayList<String> list = new ArrayList<String>();
			Collections.addAll(list, array);

			Intent intent = null;
			// The view action depends on whether the app is the free or the pro build.
			if (CommonUtil.isFree(RCMPApplication.instance.mApp)) {
				intent = new Intent("com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW");
			} else {
				intent = new Intent("com.galvalia.remotecontrol.mediaplayer.controller.audio.pro.VIEW");
			}
			intent.putStringArrayListExtra("MEDIADATA_LIST", list);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			((Activity) mContext).setIntent(intent);
			getMediaList();
			mFromReq = true;
		}
		startStreamingService();
	}

	@Override
	public int RC_Out_MonitorVolume(Bundle bundle) {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_MONITOR_VOLUME_INDEX
				.ordinal(), bundle);
	}

	@Override
	public void restoreControllerModel() {
		if (mSaveInstance != null) {
			if (ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "mSaveInstance:" + mSaveInstance);
			Object obj = mSaveInstance.getCache("SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_CURINDEX");
			if (obj != null) {
				mCurIndex = (Integer) obj;
			}

			obj = mSaveInstance.getCache("SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_LIST");
			if (obj != null) {
				mList = (List<String>) obj;
			}
		}
	}

	@Override
	public int RC_Out_RP_To_Foreground() {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_REQ_RP_TO_FOREGROUND_INDEX
				.ordinal(), null);
	}

	@Override
	public void saveInstance() {
		mSaveInstance.buildCache("SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_CURINDEX", mCurIndex);
		// The list is cached by reference, not copied.
		mSaveInstance.buildCache("SAVED_INSTANCE_AUDIO_CONTROLLER_MODEL_LIST", mList);

	}

	@Override
	public boolean isEmptyList() {
		return ((mList == null) || (mList.size() == 0));
	}

	@Override
	public void setContext(Context inContext) {
		mContext = inContext;

	}

	@Override
	public int RC_Out_Close_Player() {
		return RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_AUDIO_REQ_RP_EXIT_INDEX
				.ordinal(), null);
	}

	@Override
	public void releaseModel() {
		// After this call, mContext must be set again through setContext before getMediaList or
		// handleRemoteReq runs.
		mContext = null;
		mList = null;
	}

}
