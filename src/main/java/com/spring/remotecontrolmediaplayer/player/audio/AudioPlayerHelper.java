/*
 * Receives MediaPlayer buffering, completion, prepared, error and info events and forwards them to
 * one AudioPlayerModel. Handled events set the model's state where relevant and post a Message
 * through mModel.notify, carrying a what code and, for prepared and buffering, an int packed into
 * a Bundle. Info and audio-focus events are only logged.
 */
package com.spring.remotecontrolmediaplayer.player.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;

import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

public class AudioPlayerHelper implements  MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener{

	private AudioPlayerModel mModel;
	/**
	 * Last forwarded percent; once it reaches 100, further updates are dropped until resetHelper
	 * sets it back to 0.
	 */
	private int mBufferingPercent = 0;
	
    public AudioPlayerHelper(AudioPlayerModel model) {
		mModel = model;
	}
    
    public void resetHelper() {
    	mBufferingPercent = 0;
    };
    
    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
    	if(ExConstants.DEBUG){
	    	debugInfo.loge(new Exception(), "what:" + what);
    	}
		
    	String errorinfo = "";
	    boolean serverdied = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED;
	    
	    if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
	    	errorinfo += "Unknow error. ";
	    }else if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
	    	errorinfo += "Media server died. ";
	    }else {
	    	errorinfo += "Error type:" + what;
	    }
	   
	    // The text joins a part for what and a part for extra: what 1 with extra -1004 gives
	    // "Unknow error. Media IO error.", and an unlisted extra such as -5 shows as "extra
	    // code:fffffffb".
	    if(extra == -1004) {
	    	errorinfo += "Media IO error.";
	    }else if(extra == -1007) {
	    	errorinfo += "Unknow format.";
	    }else if(extra == -1010) {
	    	errorinfo += "Unsupported format.";
	    }else if(extra == -110) {
	    	errorinfo += "Time out.";
	    }else {
	    	errorinfo += "extra code:" + Integer.toHexString(extra);
	    }
		
		// ERROR is set before the model's onError, so a later onCompletion posts nothing; server
		// death also sends what 1068 afterwards.
		mModel.setState(MediaParamsEntity.STATE.ERROR);
		mModel.onError(errorinfo,extra);

		if(serverdied) {
			Message msg = Message.obtain();
	    	msg.what = 1068;
	    	mModel.notify(msg,1);
		}
		// Returning true tells MediaPlayer the error was handled.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(ExConstants.DEBUG){
    		debugInfo.loge(new Exception(), "");
		}
		
		mModel.setState(MediaParamsEntity.STATE.PREPARED);
		
		// Duration is read only after the state becomes PREPARED.
		Bundle bundle = MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_DURATION", mModel.getDuration()); 
		
		Message msg = Message.obtain();
		msg.what = 1062;
		msg.setData(bundle);
		mModel.notify(msg,0);
	}
    
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(ExConstants.DEBUG){
    		debugInfo.loge(new Exception(), "");
		}
			
		// getState returns an int, hence the comparison with the ordinal.
		if(mModel.getState() != MediaParamsEntity.STATE.ERROR.ordinal()) {
			if(ExConstants.DEBUG){
        		debugInfo.loge(new Exception(), "");
			}
			
			mModel.setState(MediaParamsEntity.STATE.COMPLETED);
			
			Message msg = Message.obtain();
			msg.what = 1073;
			mModel.notify(msg,0);
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if(mBufferingPercent != 100) {
			// Only changed values are stored in mSaveInfo and sent, so a repeated percent posts no
			// message.
			if(percent != mBufferingPercent) {
				mModel.mSaveInfo.bufferingPercent = percent;
				if(ExConstants.DEBUG){
        			debugInfo.logi(new Exception(), "percent:" + percent);
				}
				
				mBufferingPercent = percent;
				Message msg = Message.obtain();
				msg.what = 1064;
    			Bundle bundle = MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_BUFFERING_PERCENT", percent);
    			msg.setData(bundle);
				mModel.notify(msg,0);
			}
		}
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if(ExConstants.DEBUG){
    		debugInfo.loge(new Exception(), "what:" + what);
		}
		// Returning false leaves info events unhandled.
		return false;
	}
    @Override
	public void onAudioFocusChange(int focusChange) {
		if(ExConstants.DEBUG){
        	debugInfo.loge(new Exception(), "focusChange:" + focusChange);
		}
    }

	boolean mFocusChanged = false;
}
