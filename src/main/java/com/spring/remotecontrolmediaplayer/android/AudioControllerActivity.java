/*
 * Runs the audio remote-control screen by handing all decisions to the shared ControllerPresenter
 * singleton. On creation, initMVP releases any model and view left by an earlier instance in the
 * static fields, then builds new ones and gives them to the presenter. It registers this activity,
 * the view and the model as subjects the presenter observes through the ObserverAdapter singleton.
 * Each lifecycle callback then becomes a Message with an integer code in what, broadcast by
 * notify. initMVP runs before the first notify, so the presenter is registered when the start code
 * goes out.
 */
package com.spring.remotecontrolmediaplayer.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.Window;

import com.spring.remotecontrolmediaplayer.controller.ControllerPresenter;
import com.spring.remotecontrolmediaplayer.controller.IControllerModel;
import com.spring.remotecontrolmediaplayer.controller.IControllerView;
import com.spring.remotecontrolmediaplayer.controller.audio.AudioControllerModel;
import com.spring.remotecontrolmediaplayer.controller.audio.AudioControllerView;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

public class AudioControllerActivity extends Activity implements ISubject {
	
	/**
	 * Static so a model left by an earlier instance of this activity can be found and released by
	 * the next initMVP; mAudioView below works the same way.
	 */
	static IControllerModel mAudioModel = null;
	static IControllerView  mAudioView  = null;
	ControllerPresenter mPresenter       = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before initMVP builds the view, because Android accepts window features only
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean isFromNotification = false;
		Intent it = this.getIntent();
		String extStr = it.getStringExtra("START_FROM_NOTIFICATION");
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"extStr:"+extStr); }
		// True only when the extra is present and equals its own key string; a missing extra
		// (null) counts as a normal start.
		isFromNotification = (extStr!=null&&extStr.equals("START_FROM_NOTIFICATION"))?true:false;
		
		initMVP();
		Message msg = Message.obtain();
		// Start code 39 when opened from the notification, 10 otherwise.
		msg.what = isFromNotification?39:10;
		this.notify(msg, 0);
		
	}
	
	
	/**
	 * Each old object is unregistered from the presenter before it is released, so the presenter
	 * gets no further messages from it. The new pair is then created with this activity as context
	 * and passed to initAudioPresenter before the three registrations.
	 */
	private void initMVP() {
		mPresenter = ControllerPresenter.getInstance();
		if ( mAudioModel!=null ) {
			ObserverAdapter.getInstance().unregister((ISubject)mAudioModel, mPresenter);
			mAudioModel.releaseModel();
			mAudioModel=null;
		}
		if ( mAudioView!=null ) {
			ObserverAdapter.getInstance().unregister((ISubject)mAudioView, mPresenter);
			mAudioView.releaseView();
			mAudioView=null;
		}
		mAudioModel = new AudioControllerModel(this);
		mAudioView  = new AudioControllerView(this);
		mPresenter.initAudioPresenter(mAudioModel, mAudioView, this);
		ObserverAdapter.getInstance().register(this, mPresenter);
		ObserverAdapter.getInstance().register((ISubject)mAudioView, mPresenter);
		ObserverAdapter.getInstance().register((ISubject)mAudioModel, mPresenter);	
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 41;
		this.notify(msg, 0);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu contents come from the view, which initMVP must already have set; returning true
		// lets the menu be shown.
		mAudioView.cbCreateOptionsMenu(menu);
		return true;
	}


	@Override
	public void finish() {
		super.finish();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 44;
		this.notify(msg, 0);
		try {
			this.finalize();
		} catch (Throwable e) {}
		
	}


	@Override
	public void onBackPressed() {
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 42;
		this.notify(msg, 0);
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 37;
		this.notify(msg, 0);
	}


	@Override
	protected void onStop() {
		super.onStop();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }

	}


	@Override
	protected void onResume() {
		super.onResume();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 38;
		this.notify(msg, 0);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		String extStr = intent.getStringExtra("START_FROM_NOTIFICATION");
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"extStr:"+extStr); }
		boolean isFromNotification = (extStr!=null&&extStr.equals("START_FROM_NOTIFICATION"))?true:false;
		if (!isFromNotification) {
			super.onNewIntent(intent);
			this.setIntent(intent);
			Message msg = Message.obtain();
			msg.what = 10;
			this.notify(msg, 0);
		}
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
