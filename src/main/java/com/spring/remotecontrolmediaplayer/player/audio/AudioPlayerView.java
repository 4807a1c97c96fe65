/*
 * Binds an audio player screen to an Activity and keeps its state in one shared MediaInfo. The
 * CommonControllerWidget calls back through the MediaPlayerControl methods. User actions become
 * Message codes that ObserverAdapter sends to registered observers. In the other direction, the
 * update* methods write playback state into MediaInfo and refresh the widget, and updateRCSideUI
 * sends a status bundle back out. initPlayerView or restorePlayerView must create the widget
 * before showControlPane, updateState or most update methods run, since these use it without a
 * null check. Volume is kept on a 0..1000 scale and can be polled once a second by a Timer.
 */
package com.spring.remotecontrolmediaplayer.player.audio;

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
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.spring.remotecontrolmediaplayer.R;
import com.spring.remotecontrolmediaplayer.android.AudioPlayerActivity;
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget;
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget.ControllerWidgetType;
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget.MediaPlayerControl;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;
import com.spring.remotecontrolmediaplayer.entity.AudioEntity;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE;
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

public class AudioPlayerView implements IPlayerView, ISubject, MediaPlayerControl
{
	private MediaInfo mInfo = new MediaInfo();
	CommonControllerWidget mControlWidget;
	AudioManager mAudioManager = null;
	private Timer mMonitorTimer = null;
	private MonitorTask mMonitorVolume = null;
	Toast mToast;
	boolean isNotificationShowing = false;
	private Context mContext;
	
	/**
	 * The context is cast to Activity, so a non-Activity context throws ClassCastException here;
	 * the layout is set and volume read before any widget exists.
	 */
	public AudioPlayerView(Context inContext)
	{
		mContext = inContext;
		((Activity)mContext).setContentView(R.layout.rcmp_activity_audio_player);
		getSystemVolumeValue();
	}

	// Maps the system music volume onto a 0..1000 scale
	private void getSystemVolumeValue()
	{
		// The AudioManager is fetched lazily and reused on later calls, including from the monitor
		// task.
		if(mAudioManager == null)
			mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: a max stream volume of 15 gives 66.67 per step, so a current volume of 6
		// becomes (int)(66.67 * 6) = 400.
		mInfo.volumepercent = 1000f / maxVolume;
		int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mInfo.volume = (int) (mInfo.volumepercent * curVolume);
	}

	/**
	 * Registration is held by the ObserverAdapter singleton, keyed by this subject; the result is
	 * whatever register reports.
	 */
	public boolean attach( IObserver inObserver )
	{
		return( ObserverAdapter.getInstance().register(this, inObserver) );
	}
	public boolean detach( IObserver inObserver )
	{
		return( ObserverAdapter.getInstance().unregister(this, inObserver) );
	}
	
	/**
	 * Every outgoing control and status message passes through here; all callers in this class use
	 * priority 0.
	 */
	public void notify( Message inMessage , int priority)
	{
		ObserverAdapter.getInstance().notify(this, inMessage, priority);
	}


	/**
	 * Only drops the reference; the widget's own release() is called from onExit and
	 * restorePlayerView.
	 */
	public void releaseView()
	{
		if(mControlWidget != null)
		{
			mControlWidget = null;		
		}
	}
	
	/**
	 * Resets position, duration and buffering but keeps the widget if one exists, so repeated
	 * calls reuse it and do not create a second one.
	 */
	public void initPlayerView()
	{
		mInfo.duration = 0;
		mInfo.curPositon = 0;
		mInfo.bufferingPercent = 0;
		getSystemVolumeValue();
		if(ExConstants.DEBUG)debugInfo.loge( new Exception( ), "");
		if(mControlWidget == null)
		{
			mControlWidget = new CommonControllerWidget(mContext, ControllerWidgetType.AUDIO_PLAYER);
			mControlWidget.setMediaPlayer(this);
		}
	}
	
	public void showControlPane()
	{
		// rcmp_container must be in the current layout and be a FrameLayout for the cast; it is
		// given focus before the widget anchors to it.
		View view = ((Activity)mContext).findViewById(R.id.rcmp_container);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		mControlWidget.setAnchorView((FrameLayout) view );
		mControlWidget.show( 0 );
	}
	
	
	/**
	 * Chooses the source of metadata by URL: remote media copies fields from the bundle, while
	 * local media, or a null bundle, reads them from the file.
	 */
	public void updateUI(Bundle bundle)
	{
		mInfo.localdata = isLocalMedia();
		RCMPApplication.mIsLocalMedia = mInfo.localdata;
		if(ExConstants.DEBUG)debugInfo.loge( new Exception( ), "bundle:"+bundle);
		if ( ( bundle != null ) && ( !mInfo.localdata ) )
		{
			mInfo.infoReset();
			Object value = MediaParamsEntity.getParam(bundle, "PARAMS_KEY_LASTITEM");
			// lastItem is true whenever the key is present at all, whatever its value.
			mInfo.lastItem = (value == null ? false : true);
			mInfo.artist = (String)MediaParamsEntity.getParam(bundle, "PARAMS_KEY_ARTIST");
			mInfo.album = (String)MediaParamsEntity.getParam(bundle, "PARAMS_KEY_ALBUM");
			mInfo.format = (String)MediaParamsEntity.getParam(bundle, "PARAMS_KEY_FORMAT");
			mInfo.size = (String)MediaParamsEntity.getParam(bundle, "PARAMS_KEY_SIZE");
			mInfo.title = (String)MediaParamsEntity.getParam(bundle, "PARAMS_KEY_TITLE");
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "mInfo.title:"+mInfo.title);
			TextView tv = ((TextView)((Activity)mContext).findViewById(R.id.rcmp_maintitle));
			if( tv != null)
				tv.setText(mInfo.title);
			
			// Unlike the else branch, this path needs mControlWidget to be non-null.
			mControlWidget.refreshUI();
			
			// Re-posts the notification so its text shows the new title.
			if(isNotificationShowing ) showNotification();
		}else
		{
			// No infoReset happens on this path; getFileInfo fills the existing MediaInfo in
			// place.
			MediaInfoHelper.getFileInfo( mContext, mInfo.url, mInfo );
			if(mControlWidget != null)mControlWidget.show(0);
			
			TextView tv = ((TextView)((Activity)mContext).findViewById(R.id.rcmp_maintitle));
			if( tv != null)
				tv.setText(mInfo.title);
		}
	}

	private boolean isLocalMedia()
	{
		return (mInfo.url.length() > 0 && !mInfo.url.toLowerCase().startsWith("http"));
	}

	public void cbCreateOptionsMenu(Menu inMenu){}

	public void updateSeekBar(int pos)
	{
		mInfo.curPositon = pos;
	}

	/**
	 * Stops volume polling and releases the widget, but keeps the widget reference.
	 */
	public void onExit()
	{
		if(mMonitorTimer != null)mMonitorTimer.cancel();
		mMonitorTimer = null;
		mMonitorVolume = null;
		if(mControlWidget != null)mControlWidget.release();
	}
	

	public void updateVolumeBar(int pos)
	{
		// Stored in the same field that the 0..1000 system-volume mapping writes.
		mInfo.volume = pos;
		mControlWidget.refreshUI();
	}

	public void updateErrorInfo(String error, int errorcode)
	{		
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "error:" + error);
		updateWaitingUI(false);
		String msg = "";
		// Codes -110, -1004 and 2234 show the streaming-error text; every other code shows the
		// generic cannot-play text.
		switch(errorcode)
		{
		case -110:
		case -1004:
		case 2234:
			msg = mContext.getString(R.string.rcmp_content_streaming_error);
			break;
		default:
			msg = mContext.getString(R.string.rcmp_tablet_audio_cant_play);
			break;
		}
		mediaError(msg);
	}
	
	public void updatePrepared()
	{
		
	}
	
	public void commErrorHandling(int errorCode)
	{
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "error:" + errorCode);
		updateWaitingUI(false);
		String msg = mContext.getString(R.string.rcmp_title_connection_lost);
		mediaError(msg);
	}

	/**
	 * Cancels any earlier toast so only the newest error is visible, and keeps the text in
	 * errorInfo.
	 */
	private void mediaError(String error)
	{
		mInfo.errorInfo = error;
		if(mToast != null)
		{
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(mContext,
				error,
				Toast.LENGTH_LONG);
		mToast.show();
	}

	public void updateWaitingUI(boolean show)
	{
		// The bar is looked up inside the widget; if the widget layout has no such bar, the call
		// does nothing.
		ProgressBar bar = (ProgressBar) mControlWidget.findViewById(R.id.rcmp_waitingbar);
		if(bar != null)
		{
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "show:" + show);
			bar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public boolean i_isPlaying(){
		return (mInfo.state == STATE.STARTED);
	}

	public int i_getBufferPercentage(){
		return mInfo.bufferingPercent;
	}

	public boolean i_canPause(){
		if(ExConstants.DEBUG)debugInfo.loge(new Exception(), "state:"+mInfo.state);
		// The same five states gate seeking; any other state returns false.
		return (mInfo.state == STATE.PREPARED 
				|| mInfo.state == STATE.STOPPED 
				|| mInfo.state == STATE.STARTED
				|| mInfo.state == STATE.PAUSED 
				|| mInfo.state == STATE.COMPLETED);
	}

	public boolean i_canSeekBackward(){
		return (mInfo.state == STATE.PREPARED 
				|| mInfo.state == STATE.STOPPED 
				|| mInfo.state == STATE.STARTED
				|| mInfo.state == STATE.PAUSED 
				|| mInfo.state == STATE.COMPLETED);
	}
	
	public boolean i_canSeekForward(){
		return (mInfo.state == STATE.PREPARED 
				|| mInfo.state == STATE.STOPPED 
				|| mInfo.state == STATE.STARTED
				|| mInfo.state == STATE.PAUSED 
				|| mInfo.state == STATE.COMPLETED);
	}

	/**
	 * These controls only send a message code; observers of this subject perform the action.
	 */
	public void i_start(){
		Message msg = Message.obtain();
		msg.what = 1042;
		notify(msg , 0);
	}
	public void i_pause(){
		Message msg = Message.obtain();
		msg.what = 1043;
		notify(msg , 0);
	}
	public void i_next(){
		Message msg = Message.obtain();
		msg.what = 1044;
		notify(msg , 0);
	}
	public void i_previous(){
		Message msg = Message.obtain();
		msg.what = 1045;
		notify(msg , 0);
	}
	public void i_rewind(){
		// Example: at 3000 ms, rewinding gives -2000, which i_seekTo clamps to 0.
		int pos = i_getCurrentPosition();
		pos -= 5000;
		i_seekTo(pos);
	}
	public void i_fastforward()
	{
		int pos = i_getCurrentPosition();
		// Near the end, the target passes the duration, and i_seekTo clamps it to the duration.
		pos += 5000;
		i_seekTo(pos);
	}
	public int i_getDuration()
	{
		return mInfo.duration;
	}
	/**
	 * Sends a 1066 request and a status update, then returns the cached position; updateSeekBar is
	 * what writes that field.
	 */
	public int i_getCurrentPosition()
	{
		Message msg = Message.obtain();
		msg.what = 1066;
		notify(msg , 0);
		updateRCSideUI();
		return mInfo.curPositon;
	}
	
	private void updateRCSideUI()
	{
		// Packs progress, buffering, volume, duration and state into one bundle under message
		// 1065.
		Bundle bundle = MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_PROGRESS", mInfo.curPositon);
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_BUFFERING_PERCENT", mInfo.bufferingPercent);
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_VOLUME", mInfo.volume);
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_DURATION", mInfo.duration);
		// State is sent as its enum ordinal, so the receiver must use the same STATE order.
		bundle = MediaParamsEntity.buildIntData(bundle, "PARAMS_KEY_STATE", mInfo.state.ordinal());
		Message msg = Message.obtain();
		msg.what = 1065;
		msg.setData(bundle);
		notify(msg , 0);
	}
	
	public void i_seekTo(int pos)
	{
		// i_canSeekForward gates seeks in both directions.
		if( i_canSeekForward( ) )
		{
			int maxpos = i_getDuration();
			// The upper clamp runs first. With duration 0, any positive target becomes 0, and a
			// negative one is then raised to 0.
			if(pos > maxpos)pos = maxpos;
			if(pos < 0) pos=0;
			
			Message msg = Message.obtain();
			msg.what = 1055;
			Bundle bundle = MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_SEEK", pos);
			// The seek command is built as bytes and wrapped into a String with the platform
			// default charset.
			byte[] preData = RCMPCmdsParser.buildCommand(RCMP_COMMANDS.RC_AUDIO_SEEK_INDEX.ordinal(), bundle);
			msg.obj = new String(preData);
			msg.arg1 = 1;
			notify(msg , 0);
			
			// A status update is pushed here only when the state is not STARTED.
			if(mInfo.state != STATE.STARTED)
			{
				updateRCSideUI();
			}
		}
	}
	
	public ControllerWidgetType i_getType()
	{
		return null;
	}
	
	/**
	 * mInfo.volume is not changed here, so the status sent afterwards carries whatever value the
	 * field holds at that moment.
	 */
	public void i_volumeSeekTo(int volume)
	{
		//for remote
		Message msg = Message.obtain();
		msg.what = 1058;
		Bundle bundle = MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_VOLUME", volume);
		byte[] preData = RCMPCmdsParser.buildCommand(RCMP_COMMANDS.RP_AUDIO_VOLUME_INFO_INDEX.ordinal(), bundle);
		msg.obj = new String(preData);
		msg.arg1 = 1;
		notify(msg , 0);
		updateRCSideUI();
	}

	public String i_getMediaTitle()
	{
		return mInfo.title;
	}

	public Bitmap i_getThumbnail()
	{
		return mInfo.thumbnail;
	}

	public String i_getMediaWidth()
	{
		// Numbers are turned into text by concatenation; a null size below would become the text
		// "null".
		return "" + mInfo.width;
	}

	public String i_getMediaHeight()
	{
		return "" + mInfo.height;
	}

	public String i_getArtistName()
	{
		return mInfo.artist;
	}

	public String i_getAlbumName()
	{
		return mInfo.album;
	}

	public String i_getMediaSize()
	{
		return "" + mInfo.size;
	}

	public String i_getMediaFormat()
	{
		return mInfo.format;
	}
	
	public void updateState(STATE state)
	{
		// The state is stored before the switch, so widget refreshes and i_* queries see the new
		// value.
		mInfo.state = state;
		switch(state)
		{
		case PREPARED:
			updateWaitingUI(false);
			mControlWidget.refreshUI();
			break;
		case STARTED:
			// Only STARTED re-shows the control pane; COMPLETED and other states fall to default
			// and leave the waiting bar as it is.
			mControlWidget.show(0);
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
	
	public void updateDuration(int inDuration)
	{
		mInfo.duration = inDuration;
	}

	public void updateUISize(int width, int height)
	{
		mInfo.width = width;
		mInfo.height = height;
	}

	public void updateBufferingPercent(int requestPercent)
	{
		mInfo.bufferingPercent = requestPercent;
		// Each buffering change is pushed out at once as a full status bundle.
		updateRCSideUI();
	}
	
	public int i_getVolumePercent()
	{
		return mInfo.volume;
	}
	
	/**
	 * Runs on the Timer thread and recomputes the scaled volume from the system stream. The widget
	 * is touched only when the value changes; for example, 9 steps at 66.67 gives 600.
	 */
	class MonitorTask extends TimerTask
	{
		public void run()
		{
			int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int vol = (int) (mInfo.volumepercent * curVolume);
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "volume:" + vol);
			if (mInfo.volume != vol)
			{
				mInfo.volume = vol;
				mControlWidget.updateProgress();
			}
		}
	}


	public boolean cbOnTouchEvent(MotionEvent ev){	return false;	}
	public void updateToggleTips(boolean toggleScreen){}


	/**
	 * Reads the current volume once. A value of 1 starts a fresh timer polling every 1000 ms with
	 * no delay, after cancelling any old one. Any other value cancels the timer but keeps its
	 * references.
	 */
	public void monitorVolume(int monitor)
	{
		getSystemVolumeValue();
		mControlWidget.updateProgress();
		if( monitor == 1 ){
			if(mMonitorTimer != null)mMonitorTimer.cancel();
			mMonitorTimer = null;
			mMonitorVolume = null;
			mMonitorTimer = new Timer();
			mMonitorVolume = new MonitorTask();
			try
			{ 
				// Exceptions from scheduling are swallowed and logged only in debug builds.
				mMonitorTimer.schedule( mMonitorVolume, 0, 1000 );
			}catch(Exception ex)
			{
				if(ExConstants.DEBUG) debugInfo.loge(new Exception(), ex.getMessage());
			}
		}else{
			if(mMonitorTimer != null)mMonitorTimer.cancel();
		}
	}

	public void i_VolumePaneState(boolean bPausePlay)
	{
	}

	/**
	 * Next and previous are offered only for remote media, matching the localdata flag set in
	 * updateUI.
	 */
	public boolean i_canNext()
	{
		return !mInfo.localdata;
	}

	public boolean i_canPrev()
	{
		return !mInfo.localdata;
	}

	public boolean isLastItem()
	{
		boolean rt = false;
		if(mInfo != null)
			rt = mInfo.lastItem;
		if(ExConstants.DEBUG) debugInfo.logd(new Exception(), "mInfo.lastItem:"+ mInfo.lastItem);
		return rt;
	}

	public void refreshInfoPane()
	{
		mControlWidget.refreshUI();
	}

	public void updateThumbnail(String path)
	{
		// The path goes into a static AudioEntity field, so it outlives this view.
		AudioEntity.AUDIO_THUMBNAIL_PATH = path;

		if(ExConstants.DEBUG) debugInfo.loge( new Exception( ), "path:"+path);
		if(ExConstants.DEBUG) debugInfo.loge( new Exception( ), "mInfo.thumbnail:"+mInfo.thumbnail);
		mInfo.thumbnail = MediaInfoHelper.getImageFromFile(path);
		if(ExConstants.DEBUG) debugInfo.loge( new Exception( ), "mInfo.thumbnail:"+mInfo.thumbnail);
		mControlWidget.refreshUI();
	}

	public void updateRemoteUIDependsInfo()
	{
		
	}

	/**
	 * Posts an ongoing notification that reopens AudioPlayerActivity with the media extras from
	 * the current activity intent.
	 */
	public void showNotification()
	{
		Intent it = ((Activity)mContext).getIntent();
		
		PackageInfo ps = null;
		try{
			ps = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),    
						PackageManager.GET_META_DATA);
		}catch(PackageManager.NameNotFoundException e){ e.printStackTrace(); }
		
		String ver = "";
		if(ps != null)
			ver = ps.versionName;
		CharSequence appName = "";
			if(ps != null)
				appName = mContext.getString(ps.applicationInfo.labelRes);
		NotificationManager notificationManager = (NotificationManager)mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		notification.tickerText = "";
		notification.icon =  CommonUtil.isFree(mContext) ? R.drawable.rcmp_free_notify_icon :R.drawable.rcmp_pro_notify_icon;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = new Intent(mContext, AudioPlayerActivity.class);
		notificationIntent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");
		if(it != null)
		{
			notificationIntent.putExtra("MEDIA_INFO_DATA", it.getStringExtra("MEDIA_INFO_DATA"));
			notificationIntent.putStringArrayListExtra("MEDIADATA_LIST",
					it.getStringArrayListExtra("MEDIADATA_LIST"));
		}
		// The free or pro build picks the ID; it serves as both the PendingIntent request code and
		// the notification ID, so cancelNotification computes the same value.
		int id = (CommonUtil.isFree(mContext)) ? 6931 : 6933;
		// CLEAR_TOP with SINGLE_TOP brings back an existing AudioPlayerActivity instead of
		// stacking another.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of any pending intent already held under this
		// request code.
		PendingIntent pendingIntent = PendingIntent.getActivity(RCMPApplication.instance.mApp, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext, appName + " " + ver, mInfo.title, pendingIntent);

		notificationManager.notify(id, notification);
		
		// updateUI reads this flag to decide whether to re-post the notification with a new title.
		isNotificationShowing = true;
	}

	public void cancelNotification()
	{
		NotificationManager notificationManager = (NotificationManager)mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = (CommonUtil.isFree(mContext)) ? 6931 : 6933;
		notificationManager.cancel(id);
		isNotificationShowing = false;
	}
	
	/**
	 * Rebinds to a new Activity. It saves the waiting-bar visibility from the old widget, releases
	 * that widget and builds a new one, then restores the visibility. Visibility defaults to shown
	 * when there was no old widget or bar.
	 */
	public void restorePlayerView(Context inContext)
	{
		mContext = null;
		mContext = inContext;
		((Activity)mContext).setContentView(R.layout.rcmp_activity_audio_player);
		getSystemVolumeValue();
		
		boolean showWaiting = true;
		if(mControlWidget != null)
		{
			ProgressBar bar = (ProgressBar) mControlWidget.findViewById(R.id.rcmp_waitingbar);
			if(bar != null)
			{
				showWaiting = (bar.getVisibility() == View.VISIBLE);
			}
			mControlWidget.release();
			mControlWidget = null;
		}
		if(ExConstants.DEBUG)debugInfo.loge( new Exception( ), "");
		mControlWidget = new CommonControllerWidget(mContext, ControllerWidgetType.AUDIO_PLAYER);
		mControlWidget.setMediaPlayer(this);
		
		showControlPane();
		updateWaitingUI(showWaiting);
		refreshInfoPane();
		// Clears the flag so later updateUI calls do not re-post the notification.
		isNotificationShowing = false;
	}

	/**
	 * Builds the same intent as the notification and starts it from the application context.
	 */
	public void toFroeground()
	{
		Intent it = ((Activity)mContext).getIntent();
		Intent intent = new Intent(mContext, AudioPlayerActivity.class);
		intent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");
		if(it != null)
		{
			intent.putExtra("MEDIA_INFO_DATA", it.getStringExtra("MEDIA_INFO_DATA"));
			intent.putStringArrayListExtra("MEDIADATA_LIST",
					it.getStringArrayListExtra("MEDIADATA_LIST"));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		RCMPApplication.instance.mApp.startActivity(intent);
	}

	/**
	 * Replaces only the context; the layout and widget stay bound to the previous one.
	 */
	public void setContext(Context mContext)
	{
		this.mContext = mContext;
	}

	public void i_callRC() 
	{
		Message msg = Message.obtain();
		msg.what = 1082;
		notify(msg , 0);
	}

	public void exit() {
		((Activity)mContext).finish();
	}


	/**
	 * Parses the last-item marker and URL from the raw data. It then stores a one-element list and
	 * the raw data in the current activity intent, which showNotification and toFroeground later
	 * copy.
	 */
	public void backgroundPlayData(String inData)
	{
		Integer lastItemOrNot = RCMPCmdsParser.getIntFromData( inData,
				"PARAMS_KEY_LASTITEM" );
		// A present key marks the last item, whatever its integer value.
		mInfo.lastItem = (lastItemOrNot != null);
		if(ExConstants.DEBUG) debugInfo.logd(new Exception(), "mInfo.lastItem:"+ mInfo.lastItem);
		
		String url = RCMPCmdsParser.getStringFromData( inData,
				"PARAMS_KEY_URL" );
		
		if(ExConstants.DEBUG) debugInfo.logd(new Exception(), "url:"+url);
		
		List<String> mediaList = new ArrayList<String>();
		mediaList.add( url );

		Intent it = ((Activity)mContext).getIntent();
		if ( it != null )
		{
			it.putStringArrayListExtra( "MEDIADATA_LIST", (ArrayList<String>) mediaList );
			it.putExtra( "MEDIA_INFO_DATA", inData );
			((Activity)mContext).setIntent( it );
		}
	}

	public void updateRCSeekStatus()
	{
		updateRCSideUI();
	}

}
