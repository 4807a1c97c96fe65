/*
 * Runs the local audio player screen through the shared PlayerPresenter singleton, with model,
 * view and activity registered as subjects the presenter observes via ObserverAdapter. Unlike the
 * controller screens, a start from the notification keeps the model and view held in the static
 * fields, so the existing player is attached to the new activity. The start message carries the
 * intent's MEDIA_INFO_DATA string in obj. Lifecycle events go out as integer message codes. finish
 * sends a last code, then undoes all three registrations and clears the static fields.
 */
package com.spring.remotecontrolmediaplayer.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;

import com.spring.remotecontrolmediaplayer.player.IPlayerModel;
import com.spring.remotecontrolmediaplayer.player.IPlayerView;
import com.spring.remotecontrolmediaplayer.player.PlayerPresenter;
import com.spring.remotecontrolmediaplayer.player.audio.AudioPlayerModel;
import com.spring.remotecontrolmediaplayer.player.audio.AudioPlayerView;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

public class AudioPlayerActivity extends Activity implements ISubject {
	
	static IPlayerModel mAudioModel = null;
	static IPlayerView mAudioView  = null;
	PlayerPresenter mPresenter;
	/**
	 * Set in onCreate before initMVP, which reads it to decide whether to keep the existing model
	 * and view.
	 */
	boolean mFromNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Intent it = this.getIntent();
		String extStr = it.getStringExtra("START_FROM_NOTIFICATION");
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"extStr:"+extStr); }
		mFromNotification = (extStr!=null&&extStr.equals("START_FROM_NOTIFICATION"))?true:false;
		
		initMVP();
		Message msg = Message.obtain();
		// 1079 from the notification, 1040 otherwise; obj is null when the intent has no
		// MEDIA_INFO_DATA extra.
		msg.what = mFromNotification?1079:1040;
		msg.obj = it.getStringExtra("MEDIA_INFO_DATA");
		this.notify(msg, 0);
		
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"this.getCurrentFocus():"+this.getCurrentFocus()); }
	}
	
	private void initMVP() {
		mPresenter = PlayerPresenter.getInstance();
		// Only a normal start discards the previous pair. The model gets releasePlayer(true) and
		// the view gets exit(), each after being unregistered. From the notification both are
		// kept.
		if ( mFromNotification==false ) {
			if ( mAudioModel!=null ) {
				ObserverAdapter.getInstance().unregister((ISubject)mAudioModel, mPresenter);
				mAudioModel.releasePlayer(true);
				mAudioModel=null;
			}
			if ( mAudioView!=null ) {
				ObserverAdapter.getInstance().unregister((ISubject)mAudioView, mPresenter);
				mAudioView.exit();
				mAudioView=null;
			}
		}
		// Creates whatever is missing: both after a normal start, or either one on a notification
		// start with nothing left in its field.
		if ( mAudioView==null ) {
			mAudioView  = new AudioPlayerView(this);
		}
		if ( mAudioModel==null ) {
			mAudioModel = new AudioPlayerModel(this);
		}
		mPresenter.initAudioPresenter(mAudioModel, mAudioView, this);
		// The activity object is new on every start, so it is registered each time even when the
		// model and view are kept.
		ObserverAdapter.getInstance().register(this, mPresenter);
		ObserverAdapter.getInstance().register((ISubject)mAudioView, mPresenter);
		ObserverAdapter.getInstance().register((ISubject)mAudioModel, mPresenter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sends 1078 each time the screen comes to the foreground; onPause sends 1077.
		UIShown();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"this.getCurrentFocus():"+this.getCurrentFocus()); }

	}
	
	
	private void UIShown() {
		Message msg = Message.obtain();
		msg.what = 1078;
		this.notify(msg, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check guards only the debug log; the pause message is sent either way.
		if (mAudioModel!=null) {
			if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"mAudioModel.getState():"+mAudioModel.getState()); }
		}
		
		Message msg = Message.obtain();
		msg.what = 1077;
		this.notify(msg, 0);	
		
	}

	@Override
	protected void onStop() {
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		super.onDestroy();
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		/*
		 * An intent not started from the notification becomes the
		 * current intent and its media info is passed on.
		 **/
		String extStr = intent.getStringExtra("START_FROM_NOTIFICATION");
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"extStr:"+extStr); }
		boolean isFromNotification = (extStr!=null&&extStr.equals("START_FROM_NOTIFICATION"))?true:false;
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"isFromNotification:"+isFromNotification); }
		if ( isFromNotification==false ) {
			super.onNewIntent(intent);
			if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"intent:"+intent); }
			this.setIntent(intent);

			Message msg = Message.obtain();
			// Uses 1072 rather than the start code 1040, and neither model nor view is rebuilt.
			msg.what = 1072;
			msg.obj = intent.getStringExtra("MEDIA_INFO_DATA");
			this.notify(msg, 0);
		}
	}
	

	
	@Override
	public void finish() {
		super.finish();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 1084;
		this.notify(msg, 0);
		ObserverAdapter.getInstance().unregister(this, mPresenter);
		ObserverAdapter.getInstance().unregister((ISubject)mAudioView, mPresenter);
		ObserverAdapter.getInstance().unregister((ISubject)mAudioModel, mPresenter);
		mAudioModel=null;
		mAudioView=null;
		try {
			this.finalize();
		} catch (Throwable e) {}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Depends on initMVP having set mAudioView.
		mAudioView.cbCreateOptionsMenu(menu);
		return true;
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
	public void notify(Message inMessage, int inType) {
		ObserverAdapter.getInstance().notify(this, inMessage,inType);
	}
	
}
