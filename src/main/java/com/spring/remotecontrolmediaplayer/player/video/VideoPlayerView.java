/*
 * Drives the video player screen of a remote-control media player: it puts its layout into the
 * given Activity, owns a controller widget that calls back into it, and keeps a MediaInfo cache
 * that the update* methods fill with the playback state reported to it. Playback actions from the
 * controller and from tap gestures are not carried out here; each becomes a Message with a fixed
 * code handed to the ObserverAdapter for the registered observers. Position, buffering, volume,
 * duration and state are packed into a Bundle by updateRCSideUI and sent the same way.
 * initPlayerView or restorePlayerView must run before methods that use mControlWidget.
 */
package com.spring.remotecontrolmediaplayer.player.video;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.spring.remotecontrolmediaplayer.R;
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget;
import com.spring.remotecontrolmediaplayer.android.VideoPlayerActivity;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.player.IPlayerView;
import com.spring.remotecontrolmediaplayer.util.CommonUtil;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.MediaInfo;
import com.spring.remotecontrolmediaplayer.util.MediaInfoHelper;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerView implements IPlayerView, ISubject, CommonControllerWidget.MediaPlayerControl, 
                                        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	/**
	 * Must be an Activity: the constructor, UI lookups and intent handling cast it, so another
	 * Context type fails with ClassCastException at the first such cast.
	 */
	private Context mContext = null;
	private GestureDetector mGestureDetector;
	/**
	 * Single cache of the current item's metadata, state, position, duration, buffering and
	 * volume; update* methods write it and the controller widget reads it through the i_* getters.
	 */
	private MediaInfo mInfo = new MediaInfo();
	
	/**
	 * Created by initPlayerView and replaced by restorePlayerView; many methods use it without a
	 * null check, so one of those must have run first.
	 */
	CommonControllerWidget  mControlWidget;
	Toast mToast;
	
	/**
	 * Set by showNotification and cleared by cancelNotification and restorePlayerView; updateUI
	 * checks it to re-post the notification with a new title.
	 */
	boolean isNotificationShowing = false;
	/**
	 * Lets the toggle-screen toast appear at most once per instance; see updateToggleTips.
	 */
	boolean mFirstLaunchToast = true;
	
	public VideoPlayerView(Context context){
		mContext = context;
		((Activity)mContext).setContentView(R.layout.rcmp_activity_video_player);	
		// Fills mInfo.volume and the volume multiplier before any monitoring starts, so
		// MonitorTask has them ready.
		getSystemVolumeValue();
		// Because this class also implements OnDoubleTapListener, this constructor makes the
		// detector deliver the double-tap and single-tap-confirmed callbacks too.
		mGestureDetector = new GestureDetector(this);
		mFirstLaunchToast = true;
	}
	
	AudioManager mAudioManager = null;
	/**
	 * Runs MonitorTask; replaced on each monitorVolume(1) call and cancelled by monitorVolume with
	 * another value or by onExit.
	 */
	private Timer mMonitorTimer = null;

	private MonitorTask mMonitorVolume = null;
	
	/**
	 * Converts the system music volume to a 0..1000 scale: the multiplier is 1000/max, so with a
	 * maximum of 10 it is 100 and a current level of 7 becomes 700; the cast truncates any
	 * fraction.
	 */
	private void getSystemVolumeValue(){
		if(mAudioManager == null){
			mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		}
		int volumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// The multiplier is kept in mInfo so MonitorTask can reuse it without asking for the
		// maximum again.
		mInfo.volumepercent = (float)1000 / (float)volumeMax;
		
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mInfo.volume = (int)(mInfo.volumepercent * current);
	}

	// Polls the system music volume and refreshes the controller when it changes.
	class MonitorTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread once per period and uses mAudioManager and the
			// multiplier set by getSystemVolumeValue, so that method must have run first.
			int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int volume = (int)(mInfo.volumepercent * current);
			if(ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "volume:"+volume);
			// Only a changed value updates the cache and the controller, so an unchanged volume
			// costs one system query per tick.
			if(mInfo.volume != volume){
				mInfo.volume = volume;
				mControlWidget.updateProgress();
			}
		}
	}
	
	@Override
	public boolean attach(IObserver inObserver) {
		// Registrations live in the ObserverAdapter singleton keyed by this subject, and notify()
		// delivers to whatever is registered there.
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
	 * Drops only the reference; unlike onExit it does not call release() on the widget.
	 */
	@Override
	public void releaseView(){
		if(mControlWidget != null){
			mControlWidget = null;
		}
	}
	
	@Override
	public void initPlayerView(){
		// Zeroes duration, position and buffering so a new item starts with an empty progress bar,
		// then re-reads the volume; the controller is built only once and anchored to the video
		// surface container of the current layout.
		mInfo.duration = 0;
		mInfo.curPositon  = 0;
		mInfo.bufferingPercent = 0;
		getSystemVolumeValue();
		if(mControlWidget == null){
			mControlWidget = new CommonControllerWidget(mContext, 
					CommonControllerWidget.ControllerWidgetType.VIDEO_PLAYER);
			mControlWidget.setMediaPlayer(this);
			mControlWidget.setAnchorView((FrameLayout)((Activity)mContext).findViewById(R.id.rcmp_videoSurfaceContainer));
		}
	}
	
	@Override
	public void showControlPane(){
		// Works as a toggle: a visible controller is hidden, a hidden one is shown with a timeout
		// argument of 5000.
		if(mControlWidget.isShowing()){
			mControlWidget.hide();
		}else{
			mControlWidget.show(5000);
		}
	}
	
	@Override
	public void updateUI(Bundle bundle) {
		// showNotification and toFroeground put this marker on the intents they launch; when it is
		// present and an item is already playing or paused, the waiting bar is hidden.
		String extStr = ((Activity)mContext).getIntent().getStringExtra("START_FROM_NOTIFICATION");
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "extStr:"+extStr);
		boolean isFromNotification = ((extStr != null) && extStr.equals("START_FROM_NOTIFICATION"));
		
		if(isFromNotification){
			if((mInfo.state == MediaParamsEntity.STATE.STARTED)||
					(mInfo.state == MediaParamsEntity.STATE.PAUSED)){
				updateWaitingUI(false);
			}
		}
		// Also copied to a static field on RCMPApplication so it can be read without this
		// instance.
		mInfo.localdata = isLocalMedia();
		RCMPApplication.mIsLocalMedia = mInfo.localdata;
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "bundle:"+bundle);
		// Local files and calls without a bundle take metadata from the file at mInfo.url;
		// otherwise the bundle supplies it after infoReset clears the previous item's fields.
		if((bundle == null)||mInfo.localdata){
			MediaInfoHelper.getFileInfo(mContext, mInfo.url, mInfo);
			TextView tv = (TextView)((Activity)mContext).findViewById(R.id.rcmp_maintitle);
	    	if(tv != null){
	    		tv.setText(mInfo.title);
	    	}
		}else{
           mInfo.infoReset();	
           
           Object lastItem = MediaParamsEntity.getParam(bundle, "PARAMS_KEY_LASTITEM");
           // Only the key's presence counts: any value, even zero or false, marks the item as
           // last.
           mInfo.lastItem = lastItem != null;
           
           mInfo.artist = (String) MediaParamsEntity.getParam(bundle, "PARAMS_KEY_ARTIST");
	       mInfo.album = (String) MediaParamsEntity.getParam(bundle, "PARAMS_KEY_ALBUM");
	       mInfo.format = (String) MediaParamsEntity.getParam(bundle, "PARAMS_KEY_FORMAT");
	       mInfo.size = (String) MediaParamsEntity.getParam(bundle, "PARAMS_KEY_SIZE");
	    	
	       mInfo.title = (String) MediaParamsEntity.getParam(bundle, "PARAMS_KEY_TITLE");
	       if(ExConstants.DEBUG)
		    	debugInfo.loge(new Exception(), "mInfo.title:"+mInfo.title);
	       TextView tv = (TextView)((Activity)mContext).findViewById(R.id.rcmp_maintitle);
	    	if(tv != null){
	    		tv.setText(mInfo.title);
	    	}
	       // Re-posting a shown notification puts the new title into it.
	       mControlWidget.refreshUI();
	       if(isNotificationShowing){
				showNotification();
		   }
		}
	}
	
	/**
	 * Anything not starting with http, in any letter case, counts as local, so https addresses are
	 * remote too and an empty URL is never local; for example "/sdcard/a.mp4" is local.
	 */
	private boolean isLocalMedia(){
			return (mInfo.url.length() > 0) && !mInfo.url.toLowerCase().startsWith("http");
	}
	
	@Override
	public void cbCreateOptionsMenu(Menu menu){

	}

	@Override
	public void updateSeekBar(int pos) {
		// Position cache written from outside; i_getCurrentPosition returns whatever was stored
		// here last.
		mInfo.curPositon = pos;
	}

	@Override
	public void onExit() {
		// Stops volume polling and releases the controller, but keeps the mControlWidget reference
		// itself.
		if(mMonitorTimer != null){
			mMonitorTimer.cancel();
		}
		mMonitorTimer = null;
		mMonitorVolume = null;
		if(mControlWidget != null){
		  mControlWidget.release();
		}
		
	}

	@Override
	public void updateVolumeBar(int pos) {
		// Stores the value unchanged, so callers must pass it on the same scale that
		// i_getVolumePercent reports.
		mInfo.volume = pos;
		mControlWidget.refreshUI();
	}

	@Override
	public void updateErrorInfo(String error, int errorcode) {
		updateWaitingUI(false);
		String info;
		// These three error codes get the streaming-error message and every other code the generic
		// cannot-play message; the waiting bar is hidden first so the spinner does not stay up
		// behind the toast.
		switch(errorcode){
		case 2234:
		case -1004:
		case -110:
			info = mContext.getString(R.string.rcmp_content_streaming_error);
			break;
		default:
			info = mContext.getString(R.string.rcmp_tablet_video_cant_play);
			break;
		}
		mediaError(info);
		
	}
	
	@Override
	public void updatePrepared() {
		
	}

	@Override
	public void commErrorHandling(int errorCode) {
		// The same connection-lost message is used whatever errorCode is passed.
		updateWaitingUI(false);
		String info = mContext.getString(R.string.rcmp_title_connection_lost);
		mediaError(info);
	}
	
	private void mediaError(String error){
		// Keeps the text in mInfo.errorInfo besides showing it.
		mInfo.errorInfo = error;
		showToast(error);
	}
		
	private void showToast(String info){
		// A still-visible previous toast is cancelled so rapid messages replace each other instead
		// of queueing.
		if(mToast != null && mToast.getView() != null && mToast.getView().isShown()){
			mToast.cancel();
		}		
		mToast = null;
		mToast = Toast.makeText(mContext, info, Toast.LENGTH_LONG);
		mToast.show();
	}
		
	@Override
	public void updateWaitingUI(boolean show) {
		 // Looking the bar up on each call keeps it correct after restorePlayerView sets a new
		 // layout; a missing view is ignored and visibility changes only when it differs.
		 ProgressBar mProgress = (ProgressBar)((Activity)mContext).findViewById(R.id.rcmp_waitingbar);
		    if (mProgress != null) {
		    	   int vis = mProgress.getVisibility();
		    	   int new_vis = show?View.VISIBLE:View.GONE;
		    	   if(vis != new_vis){
		    		   mProgress.setVisibility(new_vis);
		    	   }		    	
		    }
	}

	@Override
	public boolean i_isPlaying() {
		// Only STARTED counts as playing; PAUSED, COMPLETED and every other state report false.
		return mInfo.state == MediaParamsEntity.STATE.STARTED;
	}

	@Override
	public int i_getBufferPercentage() {
		return mInfo.bufferingPercent;
	}

	@Override
	public boolean i_canPause() {
		if(ExConstants.DEBUG)
		   debugInfo.loge(new Exception(), "state:"+mInfo.state);
		// True in exactly five states; any other state disables the control. Both seek checks
		// below use the same five states.
		return ((mInfo.state == MediaParamsEntity.STATE.PREPARED)||
		        (mInfo.state == MediaParamsEntity.STATE.STOPPED)||
				(mInfo.state == MediaParamsEntity.STATE.STARTED)||
				(mInfo.state == MediaParamsEntity.STATE.PAUSED)||
				(mInfo.state == MediaParamsEntity.STATE.COMPLETED));
	}

	@Override
	public boolean i_canSeekBackward() {
		return ((mInfo.state == MediaParamsEntity.STATE.PREPARED)||
		        (mInfo.state == MediaParamsEntity.STATE.STOPPED)||
				(mInfo.state == MediaParamsEntity.STATE.STARTED)||
				(mInfo.state == MediaParamsEntity.STATE.PAUSED)||
				(mInfo.state == MediaParamsEntity.STATE.COMPLETED));
	}

	@Override
	public boolean i_canSeekForward() {
		return ((mInfo.state == MediaParamsEntity.STATE.PREPARED)||
		        (mInfo.state == MediaParamsEntity.STATE.STOPPED)||
				(mInfo.state == MediaParamsEntity.STATE.STARTED)||
				(mInfo.state == MediaParamsEntity.STATE.PAUSED)||
				(mInfo.state == MediaParamsEntity.STATE.COMPLETED));
	}

	@Override
	public void i_start() {
		// Each playback command sends a message with its own fixed code to the observers;
		// mInfo.state changes only when updateState is later called.
		Message msg = Message.obtain();
		msg.what = 3092;
		notify(msg, 0);
	}

	@Override
	public void i_pause() {
		Message msg = Message.obtain();
		msg.what = 3093;
		notify(msg, 0);
	}

	@Override
	public void i_next() {
		Message msg = Message.obtain();
		msg.what = 3094;
		notify(msg, 0);
	}

	@Override
	public void i_previous() {
		Message msg = Message.obtain();
		msg.what = 3095;
		notify(msg, 0);		
	}
	
	/**
	 * Steps back 5000 on the position scale; i_seekTo clamps the result, so from position 3000 the
	 * target -2000 becomes 0.
	 */
	@Override
	public void i_rewind(){
		int pos = i_getCurrentPosition();
		pos -= 5000;
		i_seekTo(pos);
	}
	
	/**
	 * With duration 60000 and position 58000, the target 63000 is clamped to 60000 by i_seekTo.
	 */
	@Override
	public void i_fastforward(){
		int pos = i_getCurrentPosition();
		pos += 5000;
		i_seekTo(pos);
	}

	@Override
	public int i_getDuration() {
		return mInfo.duration;
	}

	@Override
	public int i_getCurrentPosition() {	
		// Asks observers for a fresh position and pushes the status to the remote side, then
		// returns the cached value that updateSeekBar last stored.
		Message msg = Message.obtain();
		msg.what = 3110;
		notify(msg, 0);
		updateRCSideUI();
		return mInfo.curPositon;
	}

	/**
	 * Builds a new Bundle and Message on every call, so callers such as i_getCurrentPosition send
	 * one status update each time they run.
	 */
	private void updateRCSideUI(){
		Bundle bundle = new Bundle();
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_PROGRESS", mInfo.curPositon);
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_BUFFERING_PERCENT", mInfo.bufferingPercent);
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_VOLUME", mInfo.volume);
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_DURATION", mInfo.duration);
		// The state travels as its enum ordinal, so reordering MediaParamsEntity.STATE changes the
		// numbers the receiver gets.
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_STATE", mInfo.state.ordinal());
		Message msg = Message.obtain();
		msg.what = 3109;
		msg.setData(bundle);
		notify(msg, 0);	
	}
	
	@Override
	public void i_seekTo(int pos) {
		// Both seek directions use this forward check; outside its five states the call is ignored
		// without any message.
		if (i_canSeekForward()) {
			int maxpos = i_getDuration();
			// Clamps to 0..duration; while the duration is still 0, every target becomes 0.
			if(pos > maxpos){
				pos= maxpos;
			}
			if(pos < 0){
				pos= 0;
			}
			
			Message msg = Message.obtain();			
			msg.what = 3099;
			Bundle bundle = new Bundle();
			bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_SEEK", pos);
			// The target is encoded into a command payload carried as a String in msg.obj; new
			// String(byte[]) decodes it with the platform default charset.
			byte[] data = RCMPCmdsParser.buildCommand(RCMPCmdsParser.RCMP_COMMANDS.RC_VIDEO_SEEK_INDEX.ordinal(), bundle);
			msg.obj = new String(data);
			msg.arg1 = 1;
			notify(msg, 0);
			if(mInfo.state != MediaParamsEntity.STATE.STARTED){
				updateRCSideUI();
			}
		}
	}

	@Override
	public CommonControllerWidget.ControllerWidgetType i_getType() {
		return null;
	}

	@Override
	public void i_volumeSeekTo(int volume) {
		// Like i_seekTo, the volume goes out as an encoded command in msg.obj with arg1 set to 1;
		// the status push afterwards carries the cached mInfo.volume, which this method does not
		// change.
		Message msg = Message.obtain();
		msg.what = 3102;
		Bundle bundle = new Bundle();
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_VOLUME", volume);
		byte[] data = RCMPCmdsParser.buildCommand(RCMPCmdsParser.RCMP_COMMANDS.RP_VIDEO_VOLUME_INFO_INDEX.ordinal(), bundle);
		msg.obj = new String(data);
		msg.arg1 = 1;	
		notify(msg, 0);
		updateRCSideUI();
	}

	@Override
	public void i_VolumePaneState(boolean is_show) {
		
	}

	@Override
	public String i_getMediaTitle() {
		return mInfo.title;
	}

	@Override
	public Bitmap i_getThumbnail() {
		return mInfo.thumbnail;
	}
	
	@Override
	public String i_getMediaWidth(){
		return "" + mInfo.width;
	}
	
	@Override
	public String i_getMediaHeight(){
		return "" + mInfo.height;
	}
	
	@Override
	public String i_getArtistName(){
		return mInfo.artist;
	}
	
	@Override
	public String i_getAlbumName(){
		return mInfo.album;
	}
	
	/**
	 * A null size field comes out as the text "null" rather than null.
	 */
	@Override
	public String i_getMediaSize(){
		return "" + mInfo.size;
	}
	
	@Override
	public String i_getMediaFormat(){
		return mInfo.format ;
	}
	
	@Override
	public void updateThumbnail(String url) {
		
	}

	@Override
	public void updateState(MediaParamsEntity.STATE state) {
		// The state is stored before the UI reacts, so getters the widget calls during refreshUI
		// see the new value; STARTED also shows the controller with the 5000 timeout, and states
		// not listed only update the cache.
		mInfo.state = state;
		switch(state){
		case PREPARED:
			updateWaitingUI(false);			
			mControlWidget.refreshUI();
			break;
		case STARTED:
			mControlWidget.show(5000);
			updateWaitingUI(false);
			mControlWidget.refreshUI();
			break;
		case PAUSED:
			updateWaitingUI(false);
			break;
		case STOPPED:
			updateWaitingUI(false);
			break;
		default:
			break;
		}
		
	}

	@Override
	public void updateDuration(int duration) {
		mInfo.duration = duration;
	}

	@Override
	public void updateUISize(int width, int height){
		mInfo.width = width;
		mInfo.height = height;
	}
	
	@Override
	public void updateBufferingPercent(int bufferingPercent){
		// Only a changed percentage is pushed, so repeated identical buffering reports send
		// nothing.
		if(mInfo.bufferingPercent != bufferingPercent){
			 mInfo.bufferingPercent = bufferingPercent;
			 updateRCSideUI();
		}
	}

	@Override
	public int i_getVolumePercent() {
		return mInfo.volume;
	}

	@Override
	public boolean cbOnTouchEvent(MotionEvent ev){
		// Feeds the gesture detector but returns false, so the event is never reported as
		// consumed.
		mGestureDetector.onTouchEvent(ev);
		return false;
	}

	@Override
	public void monitorVolume(int monitor) {
		// Re-reads the system volume first so the controller is current even when polling stops.
		// Value 1 cancels any earlier timer before making a new one, so one MonitorTask stays
		// scheduled, running at once and then every 1000 ms; any other value only cancels.
		getSystemVolumeValue();
		mControlWidget.updateProgress();
		if(monitor == 1){
			if(mMonitorTimer != null){
				mMonitorTimer.cancel();
			}
		    mMonitorTimer = null;
		    mMonitorVolume = null;
			mMonitorTimer = new Timer();
			mMonitorVolume = new MonitorTask();
			try{
			   // Timer.schedule throws if the timer or task was already cancelled or scheduled;
			   // both are new here, and a failure is only logged.
			   mMonitorTimer.schedule(mMonitorVolume, 0, 1000);
			} catch(Exception e){
				if(ExConstants.DEBUG)
					debugInfo.loge(new Exception(), e.getMessage());
			}
		}else if(mMonitorTimer != null){
			mMonitorTimer.cancel();
		}
	}
	
	@Override 
	public boolean i_canNext(){
		// Next and previous are offered only for remote items; local files get false.
		return !mInfo.localdata;
	}
	
	@Override 
	public boolean i_canPrev(){
		return !mInfo.localdata;
	}

	@Override
	public void refreshInfoPane() {
		mControlWidget.refreshUI();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		// Resets the widget's click tracking on each tap-up, before the detector settles on a
		// single or double tap.
		mControlWidget.resetClicked();
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		// The detector calls this only when no second tap follows, so single and double taps send
		// different codes; neither is sent while the widget reports a click in progress.
		if(!mControlWidget.isClicking()){
			Message msg = Message.obtain();
			msg.what = 3122;
			notify(msg, 0);
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		if(!mControlWidget.isClicking()){
			Message msg = Message.obtain();
			msg.what = 3123;
			notify(msg, 0);
		}
		return false;
	}
	
	@Override
	public void showNotification() {
		// Reopens VideoPlayerActivity with the marker extra read by updateUI plus the current
		// intent's media data and list, which backgroundPlayData may have rewritten; the
		// free-or-pro number is both notification id and request code, and cancelNotification
		// computes it the same way.
		Intent it = ((Activity)mContext).getIntent();
		
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// A failed package lookup leaves version and app name empty instead of aborting.
		String version = pkgInfo != null ? pkgInfo.versionName : "";
		
		String appName = pkgInfo != null ? mContext.getString(pkgInfo.applicationInfo.labelRes) : "";
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = new Notification();
		notification.tickerText = "";
		notification.icon = CommonUtil.isFree(mContext) ? 
				R.drawable.rcmp_free_notify_icon  : R.drawable.rcmp_pro_notify_icon;
		// Ongoing keeps it from being swiped away; auto-cancel removes it once tapped.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(mContext, VideoPlayerActivity.class);
		notificationIntent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");
		if(it != null){
			String extra = it.getStringExtra("MEDIA_INFO_DATA");
			if(ExConstants.DEBUG)
				debugInfo.loge(new Exception(), "extra:"+extra);
			notificationIntent.putExtra("MEDIA_INFO_DATA", extra);
			notificationIntent.putStringArrayListExtra("MEDIADATA_LIST", it.getStringArrayListExtra("MEDIADATA_LIST"));
		}
		int vv = CommonUtil.isFree(mContext)?7931:7933;
		 // CLEAR_TOP with SINGLE_TOP hands the intent to an existing activity instance instead of
		 // stacking a new one, and FLAG_UPDATE_CURRENT puts the latest extras into a pending
		 // intent with the same request code.
		 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	     | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				RCMPApplication.instance.mApp, vv, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		 
		notification.setLatestEventInfo(RCMPApplication.instance.mApp, 
				appName+" "+version, mInfo.title, pendingIntent);
		
		notificationManager.notify(vv, notification);
		isNotificationShowing = true;
	}

	@Override
	public void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int vv = CommonUtil.isFree(mContext)?7931:7933;
		notificationManager.cancel(vv);
		isNotificationShowing = false;
	}

	@Override
	public void restorePlayerView(Context inContext) {
		// Rebinds to a new Activity: the layout is set again, the old controller is released, a
		// fresh one is anchored to the new surface container, and the notification flag is cleared
		// so updateUI will not re-post it.
		mContext  = null;
		mContext = inContext;
		((Activity)mContext).setContentView(R.layout.rcmp_activity_video_player);
		getSystemVolumeValue();
		if(mControlWidget != null){
			mControlWidget.release();
			mControlWidget = null;
		}
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
		mControlWidget = new CommonControllerWidget(mContext, CommonControllerWidget.ControllerWidgetType.VIDEO_PLAYER);
		mControlWidget.setMediaPlayer(this);
		mControlWidget.setAnchorView((FrameLayout)((Activity)mContext).findViewById(R.id.rcmp_videoSurfaceContainer));
		isNotificationShowing = false;
	}

	@Override
	public void toFroeground() {
		// Copies the same extras as the notification intent, so updateUI sees the marker when the
		// activity returns.
		Intent it = ((Activity)mContext).getIntent();
		Intent intent = new Intent(mContext, VideoPlayerActivity.class);
		intent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");
		if(it != null){
			intent.putExtra("MEDIA_INFO_DATA", it.getStringExtra("MEDIA_INFO_DATA"));
			intent.putStringArrayListExtra("MEDIADATA_LIST", it.getStringArrayListExtra("MEDIADATA_LIST"));
		}
		// NEW_TASK is needed because the application context, not an Activity, starts it.
		int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
	            |Intent.FLAG_ACTIVITY_CLEAR_TOP ;
		intent.setFlags(flag);		
		RCMPApplication.instance.mApp.startActivity(intent);
	}

	@Override
	public void setContext(Context inContext) {
		// Swaps the context only; unlike restorePlayerView it neither sets the layout nor rebuilds
		// the controller.
		mContext = inContext;		
	}

	@Override
	public void i_callRC() {
		Message msg = Message.obtain();
		msg.what = 3132;
		notify(msg, 0);
	}

	@Override
	public void exit() {
		((Activity)mContext).finish();
	}
	/**
	 * Stores the incoming data on the Activity's intent so showNotification and toFroeground copy
	 * it into the intents they build; the media list becomes a one-element list holding this URL,
	 * and as in updateUI only the presence of the last-item key matters.
	 */
	@Override 
	public void backgroundPlayData(String dt){
		Integer lastItem = RCMPCmdsParser.getIntFromData(dt, "PARAMS_KEY_LASTITEM");
		mInfo.lastItem = lastItem != null;
		
		final String url = RCMPCmdsParser.getStringFromData(dt, "PARAMS_KEY_URL");
		if(ExConstants.DEBUG)
			debugInfo.logd(new Exception(),"url:"+url);
		List<String> list = new ArrayList<String>();
		list.add(url);
		Intent it = ((Activity)mContext).getIntent();
		if(it != null){
			it.putStringArrayListExtra("MEDIADATA_LIST", (ArrayList)list);
			it.putExtra("MEDIA_INFO_DATA", dt);
			((Activity)mContext).setIntent(it);
		}
	}
	@Override 
	public boolean isLastItem(){
		boolean rt = false;
		if(mInfo != null){
			rt = mInfo.lastItem;
		}
		return rt;
	}

	@Override
	public void updateToggleTips(boolean onlyShowToast) {
		if(onlyShowToast){
			// Shows the hint once per instance and only when onlyShowToast is true; false does
			// nothing.
			if(mFirstLaunchToast){
				mFirstLaunchToast = false;
				String msg = mContext.getString(R.string.rcmp_toggle_screen);
				showToast(msg);
			}
		}
	}

	@Override
	public void updateRCSeekStatus() {
		// Forces the same status push to the remote side that i_getCurrentPosition sends.
		updateRCSideUI();
	}

	@Override
	public void updateRemoteUIDependsInfo() {
		if(ExConstants.DEBUG)
			debugInfo.loge(new Exception(), "");
	}	

	
}
