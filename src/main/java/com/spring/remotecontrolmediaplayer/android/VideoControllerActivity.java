/*
 * Runs the video remote-control screen, mirroring the audio controller with ControllerPresenter's
 * video setup and its own message codes. initMVP unregisters and releases any model and view left
 * in the static fields by an earlier instance. It then requests a background garbage collection,
 * builds a new pair and registers activity, view and model as subjects the presenter observes
 * through ObserverAdapter. Lifecycle callbacks become integer codes sent by notify: start 389 or
 * 360, resume 388, pause 387, back 392, finish 394 and destroy 391.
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
import com.spring.remotecontrolmediaplayer.controller.video.VideoControllerModel;
import com.spring.remotecontrolmediaplayer.controller.video.VideoControllerView;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

public class VideoControllerActivity extends Activity implements ISubject {
	
	/**
	 * Static so a later instance can unregister and release the model and view left by an earlier
	 * one.
	 */
	static IControllerModel mVideoModel;
	static IControllerView mVideoView;
	ControllerPresenter mPresenter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initMVP builds the view, because window features are accepted only
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean isFromNotification = false;
		Intent it = this.getIntent();
		String extStr = it.getStringExtra("START_FROM_NOTIFICATION");
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),"extStr:"+extStr); }
		isFromNotification = (extStr!=null&&extStr.equals("START_FROM_NOTIFICATION"))?true:false;
		
		initMVP();
		Message msg = Message.obtain();
		// 389 when opened from the notification, 360 otherwise; onNewIntent reuses 360.
		msg.what = isFromNotification?389:360;
		this.notify(msg, 0);
	}

	/**
	 * Runs System.gc on a new thread so the UI thread is not held; the call is only a request to
	 * the VM.
	 */
	private void asyncGC() {
		Thread t = new Thread( new Runnable(){
			@Override
			public void run() {
				System.gc();
			}}
		);
		t.start();
	}

	
	private void initMVP() {
		mPresenter = ControllerPresenter.getInstance();
		
		if ( mVideoModel!=null ) {
			ObserverAdapter.getInstance().unregister((ISubject)mVideoModel, mPresenter);
			mVideoModel.releaseModel();
			mVideoModel=null;
		}
		if ( mVideoView!=null ) {
			ObserverAdapter.getInstance().unregister((ISubject)mVideoView, mPresenter);
			mVideoView.releaseView();
			mVideoView=null;
		}
		// Requested after the old pair is released and its fields nulled, so its memory can be
		// reclaimed.
		asyncGC();
		
		mVideoModel = new VideoControllerModel(this);
		mVideoView  = new VideoControllerView(this);
		// Uses initVideoPresenter on the same presenter singleton that the audio controller
		// initialises with initAudioPresenter.
		mPresenter.initVideoPresenter(mVideoModel, mVideoView, this);
		ObserverAdapter.getInstance().register(this, mPresenter);
		ObserverAdapter.getInstance().register((ISubject)mVideoView, mPresenter);
		ObserverAdapter.getInstance().register((ISubject)mVideoModel, mPresenter);	
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 391;
		this.notify(msg, 0);
	}
	

	@Override
	public void finish() {
		// Code 394 goes out as soon as finishing is requested; onDestroy sends 391 later.
		super.finish();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 394;
		this.notify(msg, 0);
		try {
			this.finalize();
		} catch (Throwable e) {}
		
	}

	@Override
	public void onBackPressed() {
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 392;
		this.notify(msg, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Depends on initMVP having set mVideoView.
		mVideoView.cbCreateOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		
		Message msg = Message.obtain();
		msg.what = 388;
		this.notify(msg, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
		Message msg = Message.obtain();
		msg.what = 387;
		this.notify(msg, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (ExConstants.DEBUG) { debugInfo.loge(new Exception(),""); }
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
			msg.what = 360;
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
