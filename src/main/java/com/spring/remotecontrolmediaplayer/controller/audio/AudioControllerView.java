/*
 * Backs the audio playback screen: it sets the activity's layout, drives a CommonControllerWidget
 * as its MediaPlayerControl, and turns user actions into Message objects posted through
 * ObserverAdapter to registered observers. Incoming updates such as state, progress, duration,
 * volume and buffer level are written into one MediaInfo, which the widget reads back through the
 * i_ getters. That MediaInfo is stored in a static ObjectCache shared by all instances, so
 * restoreControllerView can rebuild a later instance with the same track details. The widget must
 * exist, created by initControllerView or restoreControllerView, before showControlPane,
 * getMediaInfo or updateProgress run, since they use it without a null check.
 */
package com.spring.remotecontrolmediaplayer.controller.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.spring.remotecontrolmediaplayer.R;
import com.spring.remotecontrolmediaplayer.android.AudioControllerActivity;
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget;
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget.ControllerWidgetType;
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget.MediaPlayerControl;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.controller.IControllerView;
import com.spring.remotecontrolmediaplayer.entity.AudioEntity;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE;
import com.spring.remotecontrolmediaplayer.util.CommonUtil;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.MediaInfo;
import com.spring.remotecontrolmediaplayer.util.MediaInfoHelper;
import com.spring.remotecontrolmediaplayer.util.ObjectCache;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.io.File;

public class AudioControllerView implements IControllerView, ISubject, MediaPlayerControl{
	/**
	 * Cast to Activity for setContentView, findViewById and finish, so it must be an Activity;
	 * releaseView sets it to null.
	 */
	private Context mContext;

	/**
	 * Single holder of playback details; replaced on restore and set to null by releaseView.
	 */
	private MediaInfo mInfo = new MediaInfo();
	/**
	 * Static, so it outlives any one instance; only the first constructor creates it, and every
	 * later instance reads and writes the same cache.
	 */
	static ObjectCache mSaveInstance = null;

	CommonControllerWidget mControlWidget;
	
	/**
	 * Set by finish() and cleared by updateRemoteUIDependsInfo; while set, i_start posts 33
	 * instead of 14 and showNotification does nothing.
	 */
	boolean mInitiativeExited = false;
	
	Toast mToast;
	AlertDialog mErrorDialog = null;
	AlertDialog mCommErrorDialog = null;
	AlertDialog mExitDialog = null;
	
	/**
	 * False from construction or restore until exit() runs; reported by isFinished.
	 */
	boolean mFinished = false;
	
	/**
	 * The layout is set here so showControlPane can later find rcmp_container in it.
	 */
	public AudioControllerView(Context inContext) {
		mContext = inContext;
		if (null == mSaveInstance) {
			mSaveInstance = new ObjectCache();
		}
		((Activity)mContext).setContentView(R.layout.rcmp_activity_audio_controller);
		mFinished = false;
	}
	
	@Override
	public boolean attach(IObserver inObserver) {
		// The subject methods delegate to the ObserverAdapter singleton, keyed by this instance.
		return ObserverAdapter.getInstance().register(this, inObserver);
	}

	@Override
	public boolean detach(IObserver inObserver) {
		return ObserverAdapter.getInstance().unregister(this, inObserver);
	}

	@Override
	public void notify(Message inMessage, int flag) {
		// The flag passes through unchanged; here initControllerView and sendPlayDataToRemote pass
		// 1, while the control callbacks and the exit dialog pass 0.
		ObserverAdapter.getInstance().notify(this, inMessage, flag);		
	}

	@Override
	public void initControllerView() {
		// The widget is created once and reused, then message 13 is posted.
		if (null == mControlWidget) {
			mControlWidget = new CommonControllerWidget(mContext,
					ControllerWidgetType.AUDIO_CONTROLLER);			
		}
		Message msg = Message.obtain();
		msg.what = 13;
		notify(msg, 1);
	}

	@Override
	public void showControlPane() {
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}
		// The cast below needs rcmp_container to be a FrameLayout; it is given focus before the
		// widget is anchored to it.
		View anchor = ((Activity)mContext).findViewById(R.id.rcmp_container);
		anchor.setFocusable(true);
		anchor.setFocusableInTouchMode(true);
		anchor.requestFocus();
		
		mControlWidget.setMediaPlayer(this);
		mControlWidget.setAnchorView((FrameLayout) anchor);
		
		((ProgressBar)mControlWidget.findViewById(R.id.rcmp_waitingbar)).setVisibility(View.GONE);
		mControlWidget.hide();
		mControlWidget.show(0);
	}

	@Override
	public void updateWaitingUI(boolean show) {
		ProgressBar waitingbar = ((ProgressBar)mControlWidget.findViewById(R.id.rcmp_waitingbar));
		int hope_visibility = show ? ProgressBar.VISIBLE : ProgressBar.GONE;
		// Visibility is only written when it differs from the requested value.
		if (hope_visibility != waitingbar.getVisibility()) {
			waitingbar.setVisibility(hope_visibility);
		}
	}

	@Override
	public void prepareMediaInfo(Bundle bundle) {
		// The path is read first because getMediaInfo looks up the track details by mInfo.url, and
		// those details are then added to the same bundle and sent.
		mInfo.url = (String) MediaParamsEntity.getParam(bundle, "PARAMS_KEY_LOCALPATH");
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "path:" + mInfo.url);
		}
		
		getMediaInfo();
		
		sendPlayDataToRemote(bundle);
	}

	private void getMediaInfo() {
		String path = mInfo.url;
		// The previous bitmap is recycled before new details load; the isRecycled check keeps it
		// from being recycled twice.
		if (mInfo.thumbnail != null && !mInfo.thumbnail.isRecycled()) {
			mInfo.thumbnail.recycle();
			mInfo.thumbnail = null;
		}
		// Fills mInfo in place; refreshUI then shows the new values.
		MediaInfoHelper.getAudioDBInfo(mContext, path, mInfo);
		mControlWidget.refreshUI();
		
		// Re-posts the notification so its text shows the new title.
		if (mInfo.notificationShowing) {
			showNotification();
		}
		
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mInfo.title" + mInfo.title);
		}
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mInfo.thumbnail" + mInfo.thumbnail);
		}
	}

	/**
	 * Adds the track details into the caller's bundle, so the caller's Bundle is changed, and
	 * sends it as message 32 with flag 1.
	 */
	private void sendPlayDataToRemote(Bundle bundle) {
		Message msg = Message.obtain();
		msg.what = 32;
		
		MediaParamsEntity.buildStringData(bundle, "PARAMS_KEY_ARTIST", mInfo.artist);
		MediaParamsEntity.buildStringData(bundle, "PARAMS_KEY_ALBUM", mInfo.album);
		MediaParamsEntity.buildStringData(bundle, "PARAMS_KEY_FORMAT", mInfo.format);
		MediaParamsEntity.buildStringData(bundle, "PARAMS_KEY_SIZE", mInfo.size);
		MediaParamsEntity.buildStringData(bundle, "PARAMS_KEY_TITLE", mInfo.title);
		
		msg.setData(bundle);
		notify(msg, 1);
	}

	@Override
	public void showSearchView() {
		// Doesn't exist in audio player
	}

	@Override
	public void cbCreateOptionsMenu(Menu menu) {
		// Doesn't exist in audio player
	}

	@Override
	public void commErrorHandling(int error) {
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "Communication error code:" + error);
		}
		
		// Every tracked dialog is closed first, so only the connection-lost dialog remains.
		dismissDialog();
		
		if (mCommErrorDialog != null) {
			mCommErrorDialog.dismiss();
			mCommErrorDialog = null;
		}
		// Its button closes the activity through finish(), which also sets mInitiativeExited; if
		// showing fails, the exception is swallowed and the field stays null.
		if (mCommErrorDialog == null) {
			try {
				mCommErrorDialog = CommonUtil.showDialog(mContext,
						R.string.rcmp_title_connection_lost, R.string.rcmp_content_connection_lost,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								mCommErrorDialog = null;
							}
						}, false);
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void exit() {
		// Dialogs close and the widget is released before mInfo is saved, so a later restore finds
		// the last details.
		dismissDialog();
		mControlWidget.release();
		saveInstance();
		mFinished = true;
	}

	@Override
	public void updateState(STATE state) {
		// A repeated state is ignored. PREPARED, STARTED and PAUSED hide the waiting bar, STARTED
		// also refreshes the widget, and STOPPED and ERROR only record the state before the shared
		// refresh below.
		if (state != mInfo.state){
			mInfo.state = state;
			switch (state) {
				case PREPARED:
					updateWaitingUI(false);
					break;
				case STARTED:
					mControlWidget.refreshUI();
					updateWaitingUI(false);
					break;
				case PAUSED:
					updateWaitingUI(false);
					break;
				case STOPPED:
					break;
				case ERROR:
					break;	
			}
			
			if (null != mControlWidget) {
				mControlWidget.refreshUI();
			}
		}
	}

	@Override
	public void mediaPrepared() {
	}

	@Override
	public void mediaError(String inString, int errorCode) {
		// The message is kept in mInfo, and any open error dialog is replaced by one chosen from
		// the code: -1004, -110 and 2234 give the streaming-error text, 4321 the file-not-exist
		// text, and any other code, for example 1, the generic cannot-play text.
		mInfo.errorInfo = inString;
		
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), inString + " code:" + errorCode);
		}
		
		if (mErrorDialog != null) {
			try {
				mErrorDialog.dismiss();
			} catch (Exception e) {}
			mErrorDialog = null;
		}
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mErrorDialog:" + mErrorDialog);
		}
		if (mErrorDialog == null) {
			switch (errorCode) {
			case -1004:
			case -110:
			case 2234:
				try {
					mErrorDialog = CommonUtil.showDialog(mContext,
							R.string.rcmp_title_streaming_error, R.string.rcmp_content_streaming_error, null);
				} catch (Exception e) {
				}
				break;
			case 4321:
				try {
					mErrorDialog = CommonUtil.showDialog(mContext, R.string.rcmp_title_error, R.string.rcmp_content_file_not_exist, null);
				} catch (Exception e) {}
				break;
			default:
				try {
					mErrorDialog = CommonUtil.showDialog(mContext, R.string.rcmp_cant_play, R.string.rcmp_audio_cant_play, null);
				} catch (Exception e) {}
				break;
			}
		}
	}

	@Override
	public void dismissDialog() {
		// Each dismiss has its own try so one failure does not stop the rest, and each field is
		// cleared either way.
		try {
			if (mErrorDialog != null) {
				try {
					mErrorDialog.dismiss();
				} catch (Exception e) {}
				mErrorDialog = null;
			}
			if (mCommErrorDialog != null) {
				try {
					mCommErrorDialog.dismiss();
				} catch (Exception e) {}
				mCommErrorDialog = null;
			}
			if (mExitDialog != null) {
				try {
					mExitDialog.dismiss();
				} catch (Exception e){}
				mExitDialog = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void updateDuration(int duration) {
		mInfo.duration = duration;
	}

	@Override
	public void updateVolume(int volume) {
		if (mInfo.volume != volume) {
			mInfo.volume = volume;
		}
	}

	@Override
	public void playerExited() {
		finish();
	}
	
	/**
	 * The flag is set before the activity closes, so a later i_start posts 33 and showNotification
	 * is skipped.
	 */
	private void finish(){
		mInitiativeExited = true;
		((Activity) mContext).finish();
	}

	@Override
	public boolean i_isPlaying() {
		// Counts as playing only in STARTED.
		return mInfo.state == STATE.STARTED;
	}

	@Override
	public int i_getBufferPercentage() {
		return mInfo.bufferingPercent;
	}

	@Override
	public boolean i_canPause() {
		// Pausing is allowed in PREPARED, STOPPED, STARTED, PAUSED and COMPLETED; any other state,
		// such as ERROR, returns false. Both seek checks use the same set.
		boolean canPause = mInfo.state == STATE.PREPARED || mInfo.state == STATE.STOPPED
				|| mInfo.state == STATE.STARTED || mInfo.state == STATE.PAUSED
				|| mInfo.state == STATE.COMPLETED ;
		return canPause;
	}

	@Override
	public boolean i_canSeekBackward() {
		boolean canSeek = mInfo.state == STATE.PREPARED || mInfo.state == STATE.STOPPED
				|| mInfo.state == STATE.STARTED || mInfo.state == STATE.PAUSED
				|| mInfo.state == STATE.COMPLETED ;
		return canSeek;
	}

	@Override
	public boolean i_canSeekForward() {
		boolean canSeek = mInfo.state == STATE.PREPARED || mInfo.state == STATE.STOPPED
				|| mInfo.state == STATE.STARTED || mInfo.state == STATE.PAUSED
				|| mInfo.state == STATE.COMPLETED ;
		return canSeek;
	}

	@Override
	public void i_pause() {
		Message msg = Message.obtain(); 
		msg.what = 15;
		notify(msg, 0);
	}

	@Override
	public void i_rewind() {
		int pos = i_getCurrentPosition();
		// Example: at 3000 ms this gives -2000, which i_seekTo clamps to 0.
		pos -= 5000; // milliseconds
		i_seekTo(pos);		
	}

	@Override
	public void i_fastforward() {
		int pos = i_getCurrentPosition();
		pos += 5000; // milliseconds
		i_seekTo(pos);
	}

	@Override
	public int i_getDuration() {
		return mInfo.duration;
	}

	@Override
	public int i_getCurrentPosition() {
		return mInfo.curPositon;
	}

	@Override
	public void i_seekTo(int pos) {
		// With a duration of 60000, a request for 65000 becomes 60000; a duration of 0 or less
		// skips the upper bound. The request is posted as message 21 only when i_canSeekForward
		// allows it, and that check is used for backward moves too.
		int maxpos = i_getDuration();
		if (maxpos > 0 && pos > maxpos) {
			pos = maxpos;
		}
		if (pos < 0) {
			pos = 0;
		}
		if (i_canSeekForward()) {
			Message msg = Message.obtain();
			msg.what = 21;
			msg.setData(MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_SEEK", pos));
			notify(msg, 0);
		}
	}

	@Override
	public ControllerWidgetType i_getType() {
		return null;
	}

	@Override
	public void i_start() {
		Message msg = Message.obtain();
		// After an exit started here, or in ERROR state, start posts 33; otherwise it posts 14.
		if (mInitiativeExited || mInfo.state == STATE.ERROR) {
			msg.what = 33;
		} else {
			msg.what = 14;
		}
		notify(msg, 0);
	}

	@Override
	public void i_volumeSeekTo(int volume) {
		Message msg = Message.obtain();
		msg.what = 24;
		msg.setData(MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_VOLUME", volume));
		notify(msg, 0);
	}

	@Override
	public int i_getVolumePercent() {
		return mInfo.volume;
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
	public String i_getMediaWidth() {
		// Width, height and size are turned into strings by concatenation.
		return "" + mInfo.width;
	}

	@Override
	public String i_getMediaHeight() {
		return "" + mInfo.height;
	}

	@Override
	public String i_getArtistName() {
		return mInfo.artist;
	}

	@Override
	public String i_getAlbumName() {
		return mInfo.album;
	}

	@Override
	public void i_next() {
		Message msg = Message.obtain();
		msg.what = 16;
		notify(msg, 0);
	}

	@Override
	public void i_previous() {
		Message msg = Message.obtain();
		msg.what = 17;
		notify(msg, 0);
	}

	@Override
	public String i_getMediaSize() {
		return "" + mInfo.size;
	}

	@Override
	public String i_getMediaFormat() {
		return mInfo.format;
	}

	@Override
	public boolean i_canPrev() {
		// Previous and next are offered only when RCMPApplication.mIsLocalMedia is false.
		return !RCMPApplication.mIsLocalMedia;
	}

	@Override
	public boolean i_canNext() {
		return !RCMPApplication.mIsLocalMedia;
	}

	@Override
	public void i_callRC() {
	}

	@Override
	public void updateUISize(int width, int height) {
		
	}

	@Override
	public void updateProgress(int pos) {
		// The position is stored before setProgress so the widget reads the new value through
		// i_getCurrentPosition.
		mInfo.curPositon = pos;
		mControlWidget.setProgress();
	}

	@Override
	public void updateBufferPercent(int percent) {
		mInfo.bufferingPercent = percent;
	}

	@Override
	public void updateRemoteUIDependsInfo() {
		// The thumbnail is sent only if the file exists under the app's external files directory.
		// Clearing mInitiativeExited afterwards lets notifications appear again and makes i_start
		// post 14.
		String audioThumbnailPath = mContext.getExternalFilesDir(null) + AudioEntity.AUDIO_THUMBNAIL_PATH;
		File audioThumbnailFile = new File(audioThumbnailPath);
		if (audioThumbnailFile.exists()) {
			RCMPApplication.mMyServiceProxy.sendFile(audioThumbnailPath,
					AudioEntity.AUDIO_THUMBNAIL_PATH, "AUDIO_THUMBNAIL_EXTRA");			
		}
		mInitiativeExited = false;
	}
	
	@Override
	public void i_VolumePaneState(boolean isShowing) {
		Message msg = Message.obtain();
		msg.what = 35;
		// 1 = volume pane shown, 2 = hidden
		msg.setData(MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_VOLUME_MONITOR", isShowing ? 1 : 2));
		notify(msg, 0);
	}
	
	@Override
	public void showNotification() {
		// Skipped once an exit was started through finish().
		if (!mInitiativeExited) {
			if (ExConstants.DEBUG) {
				debugInfo.loge(new Exception(), "");
			}
			PackageInfo pkgInfo = null;
			try {
				pkgInfo = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Empty strings are used if the package lookup failed.
			String revision = "";
			String appName = "";
			if (pkgInfo != null) {
				revision = pkgInfo.versionName;
				appName = mContext.getString(pkgInfo.applicationInfo.labelRes);
			}
			NotificationManager nm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification();
			n.tickerText = "";
			// The free or pro choice sets both the icon and the id 6930 or 6932;
			// cancelNotification uses the same id, and the id is also the PendingIntent request
			// code.
			n.icon = CommonUtil.isFree(mContext) ? R.drawable.rcmp_free_notify_icon : R.drawable.rcmp_pro_notify_icon;
			n.flags |= Notification.FLAG_ONGOING_EVENT;
			n.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(mContext, AudioControllerActivity.class);
			notificationIntent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");
			int action = CommonUtil.isFree(mContext) ? 6930 : 6932;

			// CLEAR_TOP with SINGLE_TOP brings back the existing AudioControllerActivity, and
			// FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					action, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			n.setLatestEventInfo(mContext, appName + " "
					+ revision, mInfo.title, contentIntent);

			nm.notify(action, n);
			
			// Saved so the cache holds the flag; restoreControllerView clears it again before
			// calling getMediaInfo.
			mInfo.notificationShowing = true;
			saveInstance();
		}
	}

	@Override
	public void cancelNotification() {
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}
		NotificationManager nm = (NotificationManager) mContext.getSystemService(
						Context.NOTIFICATION_SERVICE);
		// Cancels by the same free or pro id that showNotification used.
		nm.cancel(CommonUtil.isFree(mContext) ? 6930 : 6932);
		mInfo.notificationShowing = false;
		saveInstance();
		
		// If the connection-lost dialog is open, commErrorHandling(-1) closes it and shows it
		// again.
		boolean commErrorHandling = mCommErrorDialog != null;
		if (commErrorHandling) {
			commErrorHandling(-1);
		}
	}

	@Override
	public void restoreControllerView() {
		mFinished = false;
		// Falls back to a new MediaInfo when the cache holds nothing.
		mInfo = (MediaInfo) mSaveInstance.getCache("SAVED_INSTANCE_AUDIO_CONTROLLER_VIEW_INFO");
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mInfo" + mInfo);
		}
		if (null == mInfo) {
			mInfo = new MediaInfo();
		}
		if (null == mControlWidget) {
			mControlWidget = new CommonControllerWidget(mContext,
					ControllerWidgetType.AUDIO_CONTROLLER);			
		}
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mInfo.title" + mInfo.title);
		}

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}
		showControlPane();
		// Cleared so getMediaInfo does not post a notification; the details are then reloaded from
		// the restored mInfo.url.
		mInfo.notificationShowing = false;
		getMediaInfo();		
	}

	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public void toFroeground() {
		Intent intent = new Intent(mContext, AudioControllerActivity.class);
		intent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");
		// NEW_TASK is needed because the start goes through the application object rather than an
		// Activity; the extra matches the notification intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		RCMPApplication.instance.mApp.startActivity(intent);
	}
	
	@Override
	public void saveInstance() {
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mInfo" + mInfo);
		}
		// Stored under the key restoreControllerView reads back.
		mSaveInstance.buildCache("SAVED_INSTANCE_AUDIO_CONTROLLER_VIEW_INFO", mInfo);
		if (mInfo != null && ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mInfo.title" + mInfo.title);
		}
		
	}

	@Override
	public void setContext(Context inContext) {
		// The new context must also be an Activity for the casts elsewhere.
		mContext = inContext;
	}

	@Override
	public void onBack() {
		dismissDialog();
		try {
			// The first listener closes the activity directly without setting mInitiativeExited,
			// unlike finish(); the second posts message 43.
			mExitDialog = CommonUtil.showExitDialog(mContext, 
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((Activity) mContext).finish();
							}
						}, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Message msg = Message.obtain();
								msg.what = 43;
								AudioControllerView.this.notify(msg, 0);
							}
						});
		} catch (Exception e){}
	}

	@Override
	public void releaseView() {
		// After this, mContext and mInfo are null, so methods that use them must not be called on
		// this instance.
		dismissDialog();
		mContext = null;
		mInfo = null;		
	}
}
