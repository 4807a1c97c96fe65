/*
 * Drives an Android MediaPlayer for audio, using a list of URLs taken from the launching
 * Activity's intent, and reports state, errors and remote-control events outward. initPlayer
 * builds the list and picks the first URL, startup creates and asynchronously prepares a player,
 * and play, pause, stop, seek, next and prev then act only when the state cached in mSaveInfo
 * allows it. AudioPlayerHelper is registered both as the player's callback listener and as the
 * audio-focus listener. Every setState or onError call is broadcast to observers registered
 * through ObserverAdapter, and the RP_Out methods forward events to the shared communication
 * engine as numbered commands. initPlayer must run before startup, because startup returns early
 * while the saved URL is null.
 */
package com.spring.remotecontrolmediaplayer.player.audio;

import static com.spring.remotecontrolmediaplayer.util.ExConstants.DEBUG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE;
import com.spring.remotecontrolmediaplayer.player.IPlayerModel;
import com.spring.remotecontrolmediaplayer.util.CommonUtil;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.MediaInfo;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioPlayerModel implements IPlayerModel, ISubject {
	/**
	 * Cached playback snapshot: URL, state, duration, position, buffering, volume and its scale
	 * factor. The getters read it, and it decides which controls are allowed.
	 */
	protected MediaInfo mSaveInfo = new MediaInfo();
	protected Context mContext;
	protected MediaPlayer mPlayer;
	private AudioPlayerHelper mHelper;
	/**
	 * Index into mList of the entry now loaded. initPlayer resets it to 0, and next and prev wrap
	 * it around the list.
	 */
	int mCurIndex = 0;
	List<String> mList;
	MediaParamsEntity.STATE mTargetState;
	AudioManager mAudioManager;
	/**
	 * When false, RP_Out_Info drops play-info updates instead of sending them.
	 */
	boolean mControllerShowing = true;

	public AudioPlayerModel(Context inContext) {
		mContext = inContext;
		initPlayerModel();
	}

	private void initPlayerModel() {
		mHelper = new AudioPlayerHelper(this);
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null) {
			int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Scale factor for setVolume: a requested volume of 1000 maps to the stream maximum.
			// With max 15, the factor is about 66.67.
			mSaveInfo.volumepercent = 1000.0f / max;
		}
	}

	@Override
	public void initPlayer() {
		mTargetState = STATE.IDLE;
		// Rebuilds mList from the intent and takes its first converted entry. It also resets the
		// index so next and prev start from that entry.
		mSaveInfo.url = getPlayeDataUrl();
		mCurIndex = 0;
		mHelper.resetHelper();
	}

	@Override
	public void startup() {
		if (DEBUG) {
			debugInfo.loge(new Exception(), "");
		}
		if (mSaveInfo.url == null) {
			return;
		}
		// A new player is built unless the current one is actually playing in STARTED, or is
		// PAUSED. Either of those is kept as is, so a repeated startup doesn't restart the track.
		if (mPlayer == null
				|| (!((mSaveInfo.state == STATE.STARTED) && mPlayer.isPlaying()) && mSaveInfo.state != STATE.PAUSED)) {
			// Passing false keeps mTargetState, so a pending play request survives the rebuild.
			releasePlayer(false);
			try {
				mPlayer = new MediaPlayer();
				mPlayer.setOnBufferingUpdateListener(mHelper);
				mPlayer.setOnCompletionListener(mHelper);
				mPlayer.setOnPreparedListener(mHelper);
				mPlayer.setOnErrorListener(mHelper);
				mPlayer.setOnInfoListener(mHelper);
				// The transitions IDLE, INIT and PREPARING are each broadcast in the order the
				// MediaPlayer calls advance.
				setState(STATE.IDLE);
				Uri uri = Uri.parse(mSaveInfo.url);
				if (DEBUG) debugInfo.loge(new Exception(), "uri: " + uri);
				mPlayer.setDataSource(mContext, uri);
				setState(STATE.INIT);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Focus is requested before prepareAsync, so output is already arranged once the
				// helper gets the prepared callback.
				requestAudioFocus();
				mPlayer.prepareAsync();
				setState(STATE.PREPARING);
				// Clears progress cached from the previous track, so getCurrentPos returns 0 until
				// the new one is past PREPARED.
				mSaveInfo.duration = 0;
				mSaveInfo.curPositon = 0;
				mSaveInfo.bufferingPercent = 0;
			} catch (IllegalArgumentException ex) {
				setState(STATE.ERROR);
				mTargetState = STATE.ERROR;
				String errorinfo = "Argument error.";
				if (DEBUG) {
					debugInfo.loge(new Exception(), "Unable to open content: "
							+ mSaveInfo.url);
				}
				onError(errorinfo, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
				ex.printStackTrace();
			} catch (SecurityException ex) {
				ex.printStackTrace();
				setState(STATE.ERROR);
				mTargetState = STATE.ERROR;
				String errorinfo = "Security error.";
				if (DEBUG) {
					debugInfo.loge(new Exception(), "Unable to open content: "
							+ mSaveInfo.url);
				}
				onError(errorinfo, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
				setState(STATE.ERROR);
				mTargetState = STATE.ERROR;
				String errorinfo = "State error.";
				if (DEBUG) {
					debugInfo.loge(new Exception(), "Unable to open content: "
							+ mSaveInfo.url);
				}
				onError(errorinfo, MediaPlayer.MEDIA_ERROR_IO);
			} catch (IOException ex) {
				ex.printStackTrace();
				setState(STATE.ERROR);
				mTargetState = STATE.ERROR;
				String errorinfo = "IO error.";
				if (DEBUG) {
					debugInfo.loge(new Exception(), "Unable to open content: "
							+ mSaveInfo.url);
				}
				onError(errorinfo, MediaPlayer.MEDIA_ERROR_IO);
			}
		}
	}

	private void requestAudioFocus() {
		// The AudioManager is fetched again on each call rather than reusing the field set in
		// initPlayerModel.
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null) {
			// Asks for permanent music-stream focus with the helper as listener. A refusal is only
			// logged, and playback carries on.
			int result = mAudioManager.requestAudioFocus(mHelper, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (DEBUG) debugInfo.loge(new Exception(), "result: " + result);
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) {
				if (DEBUG) debugInfo.loge(new Exception(), "could not get audio focus");
			}
		}
	}
	
	private void abandonAudioFocus() {
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null) {
			int result = mAudioManager.abandonAudioFocus(mHelper);
			if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) {
				if (DEBUG) debugInfo.loge(new Exception(), "could not abandon audio focus");
			}
		}
	}

	private String getPlayeDataUrl() {
		// The cast requires the model to hold an Activity context. setContext can replace it.
		Activity activity = (Activity) mContext;
		Intent it = activity.getIntent();
		mList = null;
		ArrayList<String> dataList = it.getStringArrayListExtra("MEDIADATA_LIST");
		if (dataList != null) {
			mList = new ArrayList<String>(dataList);
		}
		String url = it.getDataString();
		if (DEBUG)
			debugInfo.loge(new Exception(), "url:" + url);
		if (DEBUG)
			debugInfo.loge(new Exception(), "mList:" +mList);
		// Null is returned only when the intent has neither a data URL nor a non-empty list.
		if (url != null || (mList != null && !mList.isEmpty())) {
			// The intent URL is put first unless the list already contains it. With no list, a new
			// one holding only the URL is made.
			if (url != null && (mList != null) && !mList.contains(url)) {
				mList.add(0, url);
			} else if (mList == null) {
				mList = new ArrayList<String>();
				mList.add(url);
			}
			for (int i = 0; i < mList.size(); i++) {
				String remoteip = RCMPApplication.mMyServiceProxy
						.getRemoteDeviceAddress();
				if (DEBUG)
					debugInfo.loge(new Exception(), "getRemoteDeviceAddress:"
							+ remoteip);
				String item = mList.get(i);
				int symbolIndex = item.indexOf(":");
				if (symbolIndex > 0 && symbolIndex < item.length()) {
					item = item.substring(symbolIndex);
					item = "http://" + remoteip + (CommonUtil.urlEncode(item));
					if (DEBUG)
						debugInfo.loge(new Exception(), "item [" + i + "]: "
								+ item);
					mList.set(i, item);
				}
			}
			url = mList.get(0);
			return url;
		} else {
			return null;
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

	protected void setState(STATE inState) {
		if (DEBUG)
			debugInfo.loge(new Exception(), "state:" + inState);
		mSaveInfo.state = inState;
		Bundle data = new Bundle();
		Message msg = Message.obtain();
		// Observers get the state twice: its ordinal under the bundle key, and the enum itself in
		// obj.
		msg.setData(MediaParamsEntity.buildIntData(data, "PARAMS_KEY_STATE",
				mSaveInfo.state.ordinal()));
		msg.what = 1057;
		msg.obj = mSaveInfo.state;
		notify(msg, 0);
	}

	@Override
	public void onError(String error, int erroecode) {
		// The error text and code travel together in one bundle, so observers need no extra
		// lookup.
		Bundle data = MediaParamsEntity.buildStringData(new Bundle(),
				"PARAMS_KEY_ERRORINFO", error);
		MediaParamsEntity.buildIntData(data,
				"PARAMS_KEY_ERRORCODE", erroecode);
		Message msg = Message.obtain();
		msg.what = 1061;
		msg.setData(data);
		notify(msg, 0);
	}

	@Override
	public void play() {
		mTargetState = STATE.STARTED;
		if (DEBUG) debugInfo.loge(new Exception(), "mSaveInfo.state:" + mSaveInfo.state);
		// From any other state, only the requested target is recorded. For example, during
		// PREPARING the player is not touched.
		if (mSaveInfo.state==STATE.PREPARED
				|| mSaveInfo.state==STATE.PAUSED 
				|| mSaveInfo.state==STATE.COMPLETED) {
			requestAudioFocus();
			mPlayer.start();
			setState(STATE.STARTED);
		}
	}

	@Override
	public void pause() {
		mTargetState = STATE.PAUSED;
		if (DEBUG)
			debugInfo.loge(new Exception(), "mSaveInfo.state:" + mSaveInfo.state);
		if (mSaveInfo.state == STATE.STARTED) {
			// The state is broadcast before the player is paused and focus is given up.
			setState(STATE.PAUSED);
			mPlayer.pause();
			abandonAudioFocus();
		}
	}

	@Override
	public void stop() {
		mTargetState = STATE.STOPPED;
		if (DEBUG)
			debugInfo.loge(new Exception(), "");
		if (mSaveInfo.state == STATE.PREPARED
				|| mSaveInfo.state == STATE.STARTED
				|| mSaveInfo.state == STATE.PAUSED
				|| mSaveInfo.state == STATE.COMPLETED) {
			// After stopping, the player is released and cached progress and helper state are
			// cleared, so the next play needs a fresh startup.
			mPlayer.stop();
			setState(STATE.STOPPED);
			releasePlayer(true);
			mSaveInfo.duration = 0;
			mSaveInfo.curPositon = 0;
			mSaveInfo.bufferingPercent = 0;
			mHelper.resetHelper();
			abandonAudioFocus();
		}
	}

	@Override
	public boolean next() {
		if (mList != null) {
			String url;
			// Wraps forward: with 3 entries and the index at 2, the index becomes 3, exceeds max
			// 2, and goes back to 0.
			mCurIndex++;
			int max = mList.size() - 1;
			if (mCurIndex > max) {
				mCurIndex = 0;
			}
			url = mList.get(mCurIndex);
			// If the chosen entry is already loaded, as with a one-entry list, playback resumes
			// instead of rebuilding the player.
			if (mSaveInfo.url.equals(url)) {
				play();
			} else {
				mSaveInfo.url = url;
				startup();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean prev() {
		if (mList != null) {
			String url;
			// Wraps backward: from index 0, the index goes to -1 and is set to the last entry.
			mCurIndex--;
			int max = mList.size() - 1;
			if (mCurIndex < 0) {
				mCurIndex = max;
			}
			url = mList.get(mCurIndex);
			if (mSaveInfo.url.equals(url)) {
				play();
			} else {
				mSaveInfo.url = url;
				startup();
			}
			return true;
		}
		return false;
	}

	@Override
	public void seek(int pos) {
		// A seek in any other state, such as PREPARING or ERROR, is ignored.
		if (mSaveInfo.state == STATE.PREPARED
				|| mSaveInfo.state == STATE.STARTED
				|| mSaveInfo.state == STATE.PAUSED
				|| mSaveInfo.state == STATE.COMPLETED) {
			boolean resumePlaying = false;
			if (mPlayer.isPlaying()) {
				if (mSaveInfo.state != STATE.STARTED) {
					resumePlaying = true;
					pause();
				}
			}
			mPlayer.seekTo(pos);
			if (resumePlaying) {
				play();
			}
		}
	}

	@Override
	public int getDuration() {
		// States whose ordinal is outside PREPARED..COMPLETED return 0 without calling the player.
		// Inside that range, the fresh value is also cached.
		if (mSaveInfo.state.ordinal() < STATE.PREPARED.ordinal()
				|| mSaveInfo.state.ordinal() > STATE.COMPLETED.ordinal()) {
			return 0;
		}
		mSaveInfo.duration = mPlayer.getDuration();
		return mSaveInfo.duration;
	}

	@Override
	public int getCurrentPos() {
		// Up to and including PREPARED, the cached position is returned, which startup has reset
		// to 0.
		if (mSaveInfo.state.ordinal() <= STATE.PREPARED.ordinal()
				|| mSaveInfo.state.ordinal() > STATE.COMPLETED.ordinal()) {
			return mSaveInfo.curPositon;
		}
		mSaveInfo.curPositon = mPlayer.getCurrentPosition();
		return mSaveInfo.curPositon;
	}

	@Override
	public int getState() {
		return mSaveInfo.state.ordinal();
	}

	@Override
	public void resume() {
		Activity activity = (Activity) mContext;
		Intent it = activity.getIntent();
		// Takes the current entry of the converted list. Playback restarts only when the last attempt
		// ended in ERROR.
		if (mList != null && mCurIndex < mList.size()) mSaveInfo.url = mList.get(mCurIndex);
		if (DEBUG)
			debugInfo.loge(new Exception(), "it:" + it);
		if (DEBUG)
			debugInfo.loge(new Exception(), "mSaveInfo.curPositon:"
					+ mSaveInfo.curPositon);
		if (mSaveInfo.state == STATE.ERROR) {
			mSaveInfo.resuming = true;
			startup();
		}
	}

	@Override
	public void releasePlayer(boolean clearAllState) {
		if (DEBUG)
			debugInfo.loge(new Exception(), "");
		// reset and release are each followed by a broadcast, so observers see IDLE and then END.
		// Clearing the field lets startup build a new player.
		if (mPlayer != null) {
			mPlayer.reset();
			setState(STATE.IDLE);
			mPlayer.release();
			setState(STATE.END);
			mPlayer = null;
		}
		// Only a full clear drops the pending target state. startup's own rebuild passes false.
		if (clearAllState)
			mTargetState = STATE.IDLE;
		
		abandonAudioFocus();
	}

	@Override
	public void setVolume(int volume) {
		mSaveInfo.volume = volume;
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager != null) {
			// For example, volume 500 with factor 66.67 gives 7.5, which is truncated to 7 on a
			// 15-step stream. The system volume UI is shown.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(volume / mSaveInfo.volumepercent), AudioManager.FLAG_SHOW_UI);
		}
	}

	@Override
	public int RP_Out_Next() {
		Bundle data = MediaParamsEntity.buildIntData(new Bundle(),
				"PARAMS_KEY_NEXT_FROM_RP", 1);
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_NEXT_INDEX.ordinal(), data);
	}

	@Override
	public int RP_Out_Previous() {
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_PREVIOUS_INDEX.ordinal(), null);
	}

	@Override
	public int RP_Out_Prepared(Bundle data) {
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_PREPARED_INDEX.ordinal(), data);
	}

	@Override
	public int RP_Out_Info(Bundle data) {
		// Returns 1 without sending while the controller is hidden.
		if (!mControllerShowing) {
			return 1;
		}
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_PLAYINFO_INDEX.ordinal(), data);
	}

	@Override
	public int RP_Out_STATECHANGED(Bundle data) {
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_STATE_INDEX.ordinal(), data);
	}

	@Override
	public int RP_Out_VolumeChanged(Bundle data) {
		// Volume changes are not forwarded; it reports 1 without sending a command.
		return 1;
	}

	@Override
	public int RP_Out_Error(Bundle data) {
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_ERROR_INDEX.ordinal(), data);
	}

	@Override
	public int getWidth() {
		return mSaveInfo.width;
	}

	@Override
	public int getHeight() {
		return mSaveInfo.height;
	}

	@Override
	public int RP_Out_LaunchedACK() {
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_LAUNCHED_ACK_INDEX.ordinal(), null);
	}

	@Override
	public void prepared() {
		// play starts output only once the cached state is PREPARED, PAUSED or COMPLETED.
		play();
	}

	@Override
	public int RP_Out_Eixted() {
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_EXIT_INDEX.ordinal(), null);
	}

	// just for video player model
	@Override
	public boolean toggleScreen() {
		return false;
	}

	@Override
	public void updateControllerStatus(boolean isShow) {
		mControllerShowing = isShow;
	}

	@Override
	public void restorePlayerModel(Context inContext) {
		// After a fresh prepareAsync the state is PREPARING, so play here mostly records STARTED
		// as the target.
		initPlayer();
		startup();
		play();
	}

	@Override
	public int RP_Out_RC_To_Foreground() {
		return RCMPApplication.getCommEngine().sendCommand(
				RCMP_COMMANDS.RP_AUDIO_REQ_RC_TO_FOREGROUND_INDEX.ordinal(),
				null);
	}

	// just use for video player
	@Override
	public void surfaceCreated() {
	}

	// just use for video player
	@Override
	public void surfaceDestroyed() {
	}

	// just use for video player
	@Override
	public void surfaceChanged(int w, int h) {
	}

	@Override
	public void setContext(Context inContext) {
		mContext = inContext;
	}

	// just use for video player
	@Override
	public void activityPaused() {
	}

	@Override
	public void resetPlayer() {
		mTargetState = STATE.STOPPED;
		// Unlike stop, this releases and clears state in any state, including ERROR or PREPARING.
		releasePlayer(true);
		mSaveInfo.duration = 0;
		mSaveInfo.curPositon = 0;
		mSaveInfo.bufferingPercent = 0;
		mHelper.resetHelper();
		
		abandonAudioFocus();
	}

	@Override
	public void onComplete() {
		// At completion, the position is read and the track is rewound to 0 when it is non-zero.
		// The seek goes through the state check above.
		int pos = getCurrentPos();
		if (DEBUG) debugInfo.loge(new Exception(), "pos:"+pos);
		if (pos != 0) {
			seek(0);
		}
	}

}
