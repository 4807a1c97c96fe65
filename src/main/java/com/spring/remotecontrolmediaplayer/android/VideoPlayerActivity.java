/*
 * Hosts video playback and drives a shared presenter by sending numbered Message codes through
 * ObserverAdapter at each lifecycle step. The model and view sit in static fields, so they outlive
 * a single activity instance. A launch from the notification keeps them, while any other launch
 * releases and rebuilds them. initMVP must run before the first notify, because the presenter only
 * hears subjects registered with it. finish sends a last message, then unregisters the activity,
 * view and model and clears the static references.
 */
package com.spring.remotecontrolmediaplayer.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MotionEvent;

import com.spring.remotecontrolmediaplayer.player.IPlayerModel;
import com.spring.remotecontrolmediaplayer.player.IPlayerView;
import com.spring.remotecontrolmediaplayer.player.PlayerPresenter;
import com.spring.remotecontrolmediaplayer.player.video.VideoPlayerModel;
import com.spring.remotecontrolmediaplayer.player.video.VideoPlayerView;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

// this class is created to make opening the media player started by a different notification is possible.
public class VideoPlayerActivity extends Activity implements ISubject {
    /**
     * Static so that a new activity instance started from the notification can reuse the running
     * model. It is cleared in finish and, on launches not from the notification, in initMVP.
     */
    static IPlayerModel mVideoModel = null;
    static IPlayerView mVideoView = null;
    PlayerPresenter mPresenter;
    /**
     * True only when the launching intent's extra exactly equals its own key string; initMVP uses
     * it to decide whether to keep the existing model and view.
     */
    boolean mFromNotification = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "");

        Intent it = getIntent();
        String extStr = it.getStringExtra("START_FROM_NOTIFICATION");

        if(ExConstants.DEBUG)debugInfo.loge(new Exception(),"extStr:"+extStr);

        // A missing extra or any other value counts as an ordinary launch.
        mFromNotification = (extStr != null && extStr.equals("START_FROM_NOTIFICATION")) ? true : false;
        // is remain instance of mVideoView, mVideoMode and mPresenter
        initMVP();
        Message msg = Message.obtain();
        // The code differs by launch origin, so the presenter can tell a return from the
        // notification apart from a fresh start; the intent's media data rides along as the
        // message object.
        msg.what = mFromNotification ? 3129 : 3090;
        msg.obj = it.getStringExtra("MEDIA_INFO_DATA");
        // Sent only after initMVP has registered this activity with the presenter, so the message
        // has a receiver.
        notify(msg, 0);

        if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "");
    }

    private void initMVP()
    {
        mPresenter = PlayerPresenter.getInstance();
        // unregister first if it is not instantiated from notification.
        if(!mFromNotification)
        {
            // The model is unregistered before it is released, so the presenter stops getting
            // events from a player that is being torn down.
            if(mVideoModel != null)
            {
                ObserverAdapter.getInstance().unregister((ISubject)mVideoModel, mPresenter);
                mVideoModel.releasePlayer(true);
                mVideoModel = null;
            }
            if(mVideoView != null)
            {
                ObserverAdapter.getInstance().unregister((ISubject) mVideoView, mPresenter);
                mVideoView.exit();
                mVideoView = null;
            }
        }
        // After a notification launch both statics may still be set and are reused; only missing
        // parts are built, with this activity as their context.
        if(mVideoView == null)
            mVideoView = new VideoPlayerView(this);
        if(mVideoModel == null)
            mVideoModel = new VideoPlayerModel(this);
        mPresenter = PlayerPresenter.getInstance();
        // Called on every create, so the singleton presenter is bound to the current activity even
        // when the model and view are reused.
        mPresenter.initVideoPresenter(mVideoModel, mVideoView, this); // mVideoModel and mVideoView is not null.
        // All three subjects report to the one process-wide presenter.
        ObserverAdapter.getInstance().register(this, mPresenter); // presenter register this activity
        ObserverAdapter.getInstance().register((ISubject) mVideoView, mPresenter); // presenter register the view
        ObserverAdapter.getInstance().register((ISubject) mVideoModel, mPresenter);   // presenter register the model
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "");
        Message msg = Message.obtain();
        msg.what = 3128;
        notify(msg, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "");

        String extStr = intent.getStringExtra("START_FROM_NOTIFICATION");

        if(ExConstants.DEBUG)debugInfo.loge(new Exception(),"extStr:"+extStr);

        boolean isFromNotification = (extStr != null && extStr.equals("START_FROM_NOTIFICATION")) ? true : false;

        if(ExConstants.DEBUG)debugInfo.loge(new Exception(),"isFromNotification:"+isFromNotification);

        // Intents from the notification leave the stored intent and playback as they are. Any
        // other intent replaces the stored one so later getIntent calls see it, and its media data
        // goes out under its own code.
        if(!isFromNotification)
        {
            // Because Activity.onNewIntent() only delivers the same Intent object that's started your activity (using its getIntent() method),
            // you should call setIntent(Intent) within onNewIntent() to update that Intent.
            super.onNewIntent(intent);
            setIntent(intent);
            Message msg = Message.obtain();
            msg.what = 3119;
            msg.obj = intent.getStringExtra("MEDIA_INFO_DATA");
            notify(msg, 0);
            if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "");
        // Two separate messages are sent, in this order, on every pause.
        Message msg = Message.obtain();
        msg.what = 3120;
        notify(msg, 0);
        Message msg2 = Message.obtain();
        msg2.what = 3127;
        notify(msg2, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        if(ExConstants.DEBUG)debugInfo.loge(new Exception(),"");

        // Sent while this activity is still registered, before the unregister calls below, so the
        // presenter still receives it.
        Message msg = Message.obtain();
        msg.what = 3134;
        notify(msg, 0);
        ObserverAdapter.getInstance().unregister(this, mPresenter);
        ObserverAdapter.getInstance().unregister((ISubject) mVideoView, mPresenter);
        ObserverAdapter.getInstance().unregister((ISubject) mVideoModel, mPresenter);

        // Clearing the statics makes the next onCreate build a fresh model and view, even one
        // started from the notification.
        mVideoView = null;
        mVideoModel = null;
        try {
            finalize();
        }
        catch (Throwable e){
        }
    }
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if(ExConstants.DEBUG)debugInfo.loge(new Exception(),"");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if(ExConstants.DEBUG)debugInfo.loge(new Exception(),"");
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
        // Every lifecycle message in this class passes through here with flag 0; the adapter
        // delivers it to the observers registered for this activity.
        ObserverAdapter.getInstance().notify(this, inMessage, flag);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is handed to the player view, while it exists, before normal dispatch,
        // whether or not a child view consumes it.
        if(mVideoView != null)
            mVideoView.cbOnTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
