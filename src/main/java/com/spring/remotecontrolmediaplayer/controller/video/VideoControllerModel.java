/*
 * Drives remote video playback from a controller. It builds a playlist from the hosting Activity's
 * intent, using a string-list extra plus an optional data URL. It sends play, pause, seek, volume
 * and other commands through the application's communication engine and reports results to
 * observers through ObserverAdapter. startStreamingService opens an app connection and, on
 * success, either serves a local file's directory over the HTTP file server or passes an http path
 * through, then notifies observers with the URL. The playlist, mCurIndex and mFromReq are shared
 * by getMediaList, the next/previous methods and prepareStreamingService, while the cache and the
 * last server URL are static and outlive a single instance.
 */
package com.spring.remotecontrolmediaplayer.controller.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.spring.remotecontrolmediaplayer.R;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;
import com.spring.remotecontrolmediaplayer.communication.RCMPCommunication.ConnectionListener;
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
import java.util.List;

public class VideoControllerModel implements IControllerModel, ISubject {
	private Context mContext;
	/**
	 * Index into mList of the item to stream; reqNextMedia and reqPrevMedia wrap it around, and
	 * prepareStreamingService resets it to 0 when it is out of range.
	 */
	int mCurIndex = 0;
	List<String> mList;
	/**
	 * Set by initControllerModel and handleRemoteReq and cleared after a successful connection;
	 * while it is true, the streaming notification carries arg1 = 1.
	 */
	boolean mFromReq = false;
	/**
	 * Static and created only by the first constructor, so index and list saved by one model can
	 * be restored by a later one.
	 */
	static ObjectCache mSaveInstance = null;
	/**
	 * Static record of the last started server URL or remote path, handed to stopHttpFileServer at
	 * the start of the next preparation.
	 */
	static String mServerUrl = null;
	public VideoControllerModel(Context inContext){
		mContext = inContext;
		if(mSaveInstance==null){
			mSaveInstance = new ObjectCache();
		}
	}


	@Override
	public void initControllerModel() {
		mFromReq = true;
		mCurIndex = 0;
		getMediaList();
	}
	
	private void getMediaList(){
		// mContext must be an Activity here, or the cast throws.
		Intent it = ((Activity)(mContext)).getIntent();
		List<String> extraList = it.getStringArrayListExtra("MEDIADATA_LIST");
		// Copying the extra means the later add(0, url) changes only this model's list.
		List<String> tmpinput = (extraList != null) ? new ArrayList<String>(extraList) : null;
		boolean flag = true;
		// An equal list keeps the current mList as it is, and the intent's data URL is not looked
		// at again.
		if((mList==null)||!mList.equals(tmpinput)){
			flag = false;
		}
		if(!flag){
			mList = null;
			mList = tmpinput;
		
			String url = it.getDataString();

			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "url:"+url);

			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "mList:"+mList);
			
			// Example: extras [a, b] with data c give [c, a, b]; no extras with data c give [c];
			// if c is already in the list, the list is unchanged.
			if(url!=null){
				if((mList!=null)&&(!mList.contains(url))){
					mList.add(0,url);
				}else if(mList==null){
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
	public void notify(Message inMessage, int inMessageType) {
		ObserverAdapter.getInstance().notify(this, inMessage, inMessageType);
		
	}

	@Override
	public int RC_Out_Play() {
		int rt;
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_PLAY_INDEX.ordinal(), null);
		return rt;
	}

	@Override
	public int RC_Out_Pause() {
		int rt;
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_PAUSE_INDEX.ordinal(), null);
		return rt;
	}

	@Override
	public int RC_Out_Stop() {
		int rt;
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_STOP_INDEX.ordinal(), null);
		return rt;
	}

	@Override
	public int RC_Out_Close() {
		int rt;
		// Saving before the close command lets restoreControllerModel reload the index and list
		// afterwards.
		saveInstance();
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_CLOSE_INDEX.ordinal(), null);
		return rt;
	}

	@Override
	public int RC_Out_Play_Data(Bundle data) {
		int rt;
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_PLAY_DATA_INDEX.ordinal(), data);
		return rt;
	}

	@Override
	public int RC_Out_Seek(Bundle data) {
		int rt;
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_SEEK_INDEX.ordinal(), data);
		return rt;
	}

	@Override
	public int RC_Out_SetVolume(Bundle data) {
		int rt;
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_VOLUME_REQ_INDEX.ordinal(), data);
		return rt;
	}

	@Override
	public int RC_Out_Info(Bundle data) {
		int rt;
		rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_INFO_INDEX.ordinal(), data);
		return rt;
	}
	
	@Override
	public void startStreamingService() {
		// The result arrives through the listener; any answer other than "ok" is broadcast as a
		// lost service connection.
		RCMPApplication.getCommEngine().makeAppConnection(
				true, new ConnectionListener() {

					@Override
					public void onConnectionResult(String result) {
						if (result.equals("ok")) {
							// prepareStreamingService runs before mFromReq is cleared because it
							// reads the flag to set arg1.
							prepareStreamingService();
							mFromReq = false;
						} else {
							RCMPApplication.getCommEngine()
									.broadcastServiceConnLost();
						}
					}
				});
	}

	private void prepareStreamingService() {

		// Stops the server from the previous preparation before a new one may be started.
		if(mServerUrl!=null){
			int rt = RCMPApplication.mMyServiceProxy.stopHttpFileServer(mServerUrl);
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "stop mServerUrl:"+mServerUrl);
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "stop rt:"+rt);
		}
		
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "mList:"+mList);
		if (mList == null || mList.isEmpty()) {
			noDataError();
			return;
		}else{
			// Example: with 2 items and mCurIndex 5, index 0 is streamed.
			if((mCurIndex>= mList.size())||(mCurIndex<0)){
				mCurIndex = 0;
			}
			String path = mList.get(mCurIndex);
			String url;
			File f;
			// Paths that don't start with "http" are treated as local files; a missing file
			// reports error 4321.
			if(!path.startsWith("http")){
				// local file: serve its directory over the local http file server
				f = new File(path);
				if(!f.exists()){
					streamingErrorInfo("such url can not streaming:"+path, 4321);
					return;
					
				}
				String localDir = f.getParent();
				if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "localDir:"+localDir);
				// Serves the file's parent directory at "/"; the stream URL is "http" plus the
				// returned value plus the file name.
				mServerUrl = RCMPApplication.mMyServiceProxy.startHttpFileServer(0, localDir, "/");
				
				url = "http"+mServerUrl+f.getName();			
				if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "url:"+url);

			}else{
				f = null;
				mServerUrl = path;
				url = mServerUrl;
			}
			
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "mServerUrl:"+mServerUrl);
			// Only the local branch can leave this null, when startHttpFileServer returns null,
			// which leads to error 2234.
			if (mServerUrl != null) {
				Message msg = Message.obtain();
				msg.what = 381;
				Bundle b = MediaParamsEntity.buildStringData(new Bundle(), "PARAMS_KEY_URL", url);
				MediaParamsEntity.buildStringData(b, "PARAMS_KEY_LOCALPATH", path);
				if(mFromReq){
					msg.arg1 = 1;
				}
				// Example: with 3 items, index 2 is flagged as the last item.
				if(mCurIndex == mList.size()-1){
					MediaParamsEntity.buildIntData(b, "PARAMS_KEY_LASTITEM", 1);
				}
				msg.setData(b);
				notify(msg, 1);
			} else {
				streamingErrorInfo("Streaming starting failed.", 2234);
			}
			
		}
	}

	
	private void noDataError(){
		Message msg = Message.obtain();
		msg.what = 386;
		notify(msg, 0);
	}
	
	private void sendControllerErrorInfoToPlayer(int errorcode){
		int strID = R.string.rcmp_cant_play;
		// Picks the text sent to the player: 2234 gives the streaming-error title, 4321 the
		// file-not-exist text, and any other code the cannot-play text.
		switch(errorcode){
		case 2234:
			strID = R.string.rcmp_title_streaming_error;
			break;
		case 4321:
			strID = R.string.rcmp_content_file_not_exist;
			break;
		default:
			strID = R.string.rcmp_cant_play;
			break;
		}
		
		String info = mContext.getString(strID);
		Bundle b = new Bundle();
		MediaParamsEntity.buildStringData(b, "PARAMS_KEY_EXTINFO", info);
		RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_INFO_TO_RP_INDEX.ordinal(), b);

	}

	private void streamingErrorInfo(String errorinfo, int errorcode) {
		sendControllerErrorInfoToPlayer(errorcode);
		Message msg = Message.obtain();
		msg.what = 375;
		Bundle b = new Bundle();
		MediaParamsEntity.buildStringData(b,
				"PARAMS_KEY_ERRORINFO", errorinfo);
		MediaParamsEntity.buildIntData(b, 
				"PARAMS_KEY_ERRORCODE", errorcode);
		// The observers' message object is a String made from the encoded play-data command bytes,
		// decoded with the platform default charset.
		byte[] d = RCMPCmdsParser.buildCommand(RCMP_COMMANDS.RC_VIDEO_PLAY_DATA_INDEX.ordinal(), b);
		msg.obj = new String(d);
		notify(msg, 0);
	}

	@Override
	public boolean reqNextMedia() {
		boolean result = false;
		
		if(mList!=null){
			// Wraps forward; with 3 items, index 2 becomes 0. The result is true when the local
			// file exists or the path starts with "http".
			mCurIndex++;
			int max = mList.size()-1;
			if(mCurIndex>max){
				mCurIndex= 0;
			}
			File f = new File(mList.get(mCurIndex));
			result = f.exists() || mList.get(mCurIndex).startsWith("http");
		}		
		return result;
	}

	@Override
	public boolean reqPrevMedia() {
		boolean result = true;
		if(mList==null){
			result = false;
		}else{
			// Wraps backward; with 3 items, index 0 becomes 2.
			mCurIndex--;
			int max = mList.size()-1;
			if(mCurIndex<0){
				mCurIndex= max;
			}
			File f = new File(mList.get(mCurIndex));
			result = f.exists() || mList.get(mCurIndex).startsWith("http");
		}
		return result;
	}
	
	@Override
	public int RC_Out_LaunchedACK() {
		int rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_LAUNCHED_ACK_INDEX.ordinal(), null);
		return rt;
	}

	@Override
	public void handleRemoteReq(String data) {
		if((data!=null)&&(data.length()>0)){			
			// The split pattern escapes '|' because it is regex alternation; "a.mp4|b.mp4" becomes
			// two entries.
			String[] array = data.split("\\|");
			ArrayList<String> list = new ArrayList<String>();
			for(String tmp:array){
				list.add(tmp);
			}
			String extAction;
			// The view action depends on whether the app is the free or the pro build.
			if(CommonUtil.isFree(RCMPApplication.instance.mApp) ){
				extAction = "com.galvalia.remotecontrol.mediaplayer.controller.video.free.VIEW";
			}else{
				extAction = "com.galvalia.remotecontrol.mediaplayer.controller.video.pro.VIEW";
			}
			Intent intent = new Intent(extAction);
			intent.putStringArrayListExtra("MEDIADATA_LIST",
					list);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			((Activity)mContext).setIntent(intent);
			
			getMediaList();
			mFromReq = true;
		}
		
		// Runs even for null or empty data, which streams the current list again.
		startStreamingService();
	}

	@Override
	public int RC_Out_MonitorVolume(Bundle b) {
		int rt = RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RC_VIDEO_MONITOR_VOLUME_INDEX.ordinal(), b);
		return rt;
	}

	@Override
	public void restoreControllerModel() {
		// Each field is overwritten only when its cache entry is present.
		if(mSaveInstance!=null){
			Object o = mSaveInstance.getCache("SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_CURINDEX");
			if(o!=null){
				mCurIndex = (Integer)o;
			}
			o = mSaveInstance.getCache("SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_LIST");
			if(o!=null){
				mList = (List<String>)o;
			}
		}
	}

	@Override
	public int RC_Out_RP_To_Foreground() {
		return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RC_VIDEO_REQ_RP_TO_FOREGROUND_INDEX.ordinal(), null);
	}

	@Override
	public void saveInstance() {
		// Both values go into the static cache under fixed keys that restoreControllerModel reads
		// back.
		mSaveInstance.buildCache("SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_CURINDEX", mCurIndex);
		mSaveInstance.buildCache("SAVED_INSTANCE_VIDEO_CONTROLLER_MODEL_LIST", mList);
		
	}


	@Override
	public boolean isEmptyList() {
		return ((mList==null)||(mList.size()==0));
	}


	@Override
	public void setContext(Context inContext) {
		mContext = inContext;
	}

	@Override
	public int RC_Out_Close_Player() {
		return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RC_VIDEO_REQ_RP_EXIT_INDEX.ordinal(), null);
	}


	@Override
	public void releaseModel() {
		// After release, isEmptyList reports true, and setContext must supply a context before any
		// method that uses mContext is called.
		mContext = null;
		mList = null;
		
	}

}
