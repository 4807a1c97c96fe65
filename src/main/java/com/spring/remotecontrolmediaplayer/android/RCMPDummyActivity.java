/*
 * Invisible relay that passes a media list from its starting intent to the remote app. onCreate
 * posts one message to mHandler, and the handler finishes the activity and asks the app's
 * communication engine to connect. When the result is exactly "ok", getMediaList fills mList and
 * mIsVideoData, and sendDate2Remote reads them, so they run in that order. The list is sent as one
 * pipe-joined string in a video or audio URL request command. Any other result calls
 * broadcastServiceConnLost.
 */
package com.spring.remotecontrolmediaplayer.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;

import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser;
import com.spring.remotecontrolmediaplayer.communication.RCMPCommunication;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.util.ArrayList;
import java.util.List;

public class RCMPDummyActivity extends Activity {
	
	/**
	 * Null until getMediaList finds a list extra; while it is null, sendDate2Remote sends nothing.
	 */
	List<String> mList              = null;
	boolean      mIsVideoData       = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Posting a message instead of acting directly lets onCreate return before finish and the
		// connection attempt run.
		mHandler.sendMessage( mHandler.obtainMessage(0,null) );
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	/*
	 * Finishes the activity at once, then connects to the remote app and
	 * sends it the media list from the starting intent.
	 **/
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The activity finishes before the connection result arrives; the callback still reads
			// this activity's intent afterwards.
			RCMPDummyActivity.this.finish();
			RCMPApplication.getCommEngine().makeAppConnection(true, new RCMPCommunication.ConnectionListener(){
																							@Override
																							public void onConnectionResult(String inResult) {
																								// Only the exact string "ok" counts as success.
																								if (inResult.equals("ok")) {
																									getMediaList();
																									sendDate2Remote();
																								} else {
																									RCMPApplication.getCommEngine().broadcastServiceConnLost();
																								}
																								try {
																									this.finalize();
																								} catch (Throwable e) {}
																							}
																						} );
			if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"RCMP app started."); }
		}
		
		private void sendDate2Remote() {
			if (ExConstants.DEBUG) { debugInfo.logi(new Exception(),"mList:"+mList); }
			if ( mList!=null ) {
				Bundle bundle = new Bundle();
				String PathsList = "";
				// Joins entries with "|" and no trailing separator: ["a","b","c"] gives "a|b|c",
				// one entry gives just itself, and an empty list gives "", which is still sent.
				for (int i=0, PathCount=mList.size(); i<PathCount; i++) {
					PathsList += mList.get(i);
					if (i<(PathCount-1)) {
						PathsList += "|";
					}
				}
				// The video and audio branches differ only in the list key, the foreground key and
				// the command index; both set the foreground flag to 1.
				if ( mIsVideoData==true ) {
					MediaParamsEntity.buildStringData(bundle,"VIDEO_LIST",PathsList);
					MediaParamsEntity.buildIntData(bundle,"RP_VIDEO_CMD_REQ_RC_TO_FOREGROUND",1);
					RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RP_VIDEO_REQURL_INDEX.ordinal(), bundle);
				} else {
					MediaParamsEntity.buildStringData(bundle,"AUDIO_LIST",PathsList);
					MediaParamsEntity.buildIntData(bundle,"RP_AUDIO_CMD_REQ_RC_TO_FOREGROUND",1);
					RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RP_AUDIO_REQURL_INDEX.ordinal(), bundle);
				}
			}
		}
		
	};
	
	@Override
	public void finish() {
		super.finish();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		try {
			this.finalize();
		} catch (Throwable e) {}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
	}
	
	/**
	 * Only when the MEDIADATA_LIST_REMOTE extra exists is mList rebuilt, along with the type and
	 * data URI checks; otherwise mList stays null.
	 */
	private void getMediaList() {
		mList = null;
		Intent it = this.getIntent();
		if ( it!=null ) {
			List<String> mList2 = it.getStringArrayListExtra("MEDIADATA_LIST_REMOTE");
			if ( mList2!=null ) {
				// Copied so the insertion below changes this list, not the one in the intent's
				// extras.
				mList = new ArrayList<String>(mList2);
				String str_type = it.getStringExtra("MEDIA_TYPE");
				if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"str_type:"+str_type); }
				if ( str_type!=null ) {
					// "VIDEO_LIST" selects video and any other value audio; without the extra,
					// mIsVideoData keeps its earlier value, false at first.
					mIsVideoData = str_type.equals("VIDEO_LIST");
				}
				
				String url = it.getDataString();
				if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"url:"+url); }
				if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"mList:"+mList); }
				// The intent's data URI goes to the front when not already listed: list [b,c] with
				// data a becomes [a,b,c], while data b leaves it unchanged.
				if ( url!=null ) {
					if ( mList!=null && mList.contains(url)==false ) {
						mList.add(0, url);
					} else if ( mList==null ) {
						mList = new ArrayList<String>();
						mList.add(url);
					}
				}
			}
		}
	}
}
