/*
 * Drives the video remote-control screen. It keeps the current item's details in a MediaInfo and
 * shows them through a CommonControllerWidget. Widget actions such as play, pause, seek and volume
 * become Message codes, which go to observers through the ObserverAdapter singleton. Update calls
 * for state, progress, size and errors write into that MediaInfo and then refresh the widget. The
 * MediaInfo is stored in a static ObjectCache under one key, so restoreControllerView can rebuild
 * the screen for a new activity. initControllerView or restoreControllerView must create the
 * widget before showControlPane, prepareMediaInfo or any update that touches mControlWidget;
 * releaseView nulls the context and info, so it comes last.
 */
package com.spring.remotecontrolmediaplayer.controller.video;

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
import com.spring.remotecontrolmediaplayer.android.CommonControllerWidget;
import com.spring.remotecontrolmediaplayer.android.VideoControllerActivity;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.controller.IControllerView;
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

public class VideoControllerView implements IControllerView, ISubject, CommonControllerWidget.MediaPlayerControl {
	/**
	 * Static, so it outlives each instance. The constructor creates it only when it is still null,
	 * and saveInstance and restoreControllerView share it across activity recreations.
	 */
	static ObjectCache mSaveInstance = null;
	private MediaInfo mInfo = new MediaInfo();
	private Context mContext;
	CommonControllerWidget mControlWidget;
	/**
	 * Set by finish() when this screen closes itself. While it is true, i_start sends code 383
	 * instead of 364 and showNotification does nothing; updateRemoteUIDependsInfo clears it.
	 */
	boolean mInitiativeExited = false;
	AlertDialog mErrorDialog = null;
	AlertDialog mCommErrorDialog = null;
	AlertDialog mExitDialog = null;
	/**
	 * Set by exit and cleared by the constructor and restoreControllerView; isFinished reports it.
	 */
	boolean mFinished = false;
	Toast mToast;

	/**
	 * The context is cast to Activity straight away to set the layout, so any non-Activity context
	 * fails here.
	 */
	public VideoControllerView(Context context) {
		mContext = context;
		((Activity) mContext).setContentView(R.layout.rcmp_activity_video_controller);
		if (mSaveInstance == null) {
			mSaveInstance = new ObjectCache();
		}

		mFinished = false;
	}

	@Override
	public boolean attach(IObserver inObserver) {
		// The registration lives in the ObserverAdapter singleton, keyed by this subject, not in
		// this object.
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

	@Override
	public void initControllerView() {
		// The widget is created only when absent, so repeated calls reuse it; code 363 is then
		// posted with flag 1.
		if (mControlWidget == null) {
			mControlWidget = new CommonControllerWidget(mContext, CommonControllerWidget.ControllerWidgetType.VIDEO_CONTROLLER);
		}
		Message msg = Message.obtain();
		msg.what = 363;
		notify(msg, 1);
	}

	@Override
	public void showControlPane() {
		// we need to set the focus to the layout when without the focus within
		// the layout cannot get the event like KeyEvent or MotionEvent andetc.
		View view = ((Activity) mContext).findViewById(R.id.rcmp_container);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// The widget needs this object as its player and the focused container as its anchor
		// before show(0) is called.
		mControlWidget.setMediaPlayer(this);
		mControlWidget.setAnchorView((FrameLayout) view);
		((ProgressBar) mControlWidget.findViewById(R.id.rcmp_waitingbar)).setVisibility(View.GONE);
		mControlWidget.hide();
		mControlWidget.show(0);
	}

	@Override
	public void updateWaitingUI(boolean show) {
		ProgressBar progress = (ProgressBar) ((Activity) mContext).findViewById(R.id.rcmp_waitingbar);
		int visibility = (show) ? View.VISIBLE : View.GONE;
		// Visibility is set only when it changes, so repeated calls with the same flag leave the
		// view untouched.
		if (visibility != progress.getVisibility()) {
			progress.setVisibility(visibility);
		}
	}

	@Override
	public void prepareMediaInfo(Bundle bundle) {
		mInfo.url = (String) MediaParamsEntity.getParam(bundle, "PARAMS_KEY_LOCALPATH");
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "path:" + mInfo.url);
		}
		getMediaInfo();
		sendPlayDataToRemote(bundle);
	}

	private void getMediaInfo() {
		String path = mInfo.url;
		// The helper fills mInfo in place, and the widget refresh after it reads the new values.
		// If a notification was showing, it is posted again so its text carries the new title.
		MediaInfoHelper.getVideoInfo(mContext, path, mInfo);
		mControlWidget.refreshUI();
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

	private void sendPlayDataToRemote(Bundle bundle) {
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "mInfo.title" + mInfo.title);
		}

		Message msg = Message.obtain();
		msg.what = 382;
		// Writes into the caller's bundle, which is then sent as the data of code 382, so the
		// caller's Bundle is changed too.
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

	}

	@Override
	public void cbCreateOptionsMenu(Menu menu) {

	}

	@Override
	public void commErrorHandling(final int errorCode) {
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "Communication error code:" + errorCode);
		}
		// dismissDialog already nulls mCommErrorDialog, so a new connection-lost dialog is always
		// attempted. Its button finishes the activity, and a failure to show it is swallowed,
		// leaving the field null.
		dismissDialog();
		if (mCommErrorDialog != null) {
			mCommErrorDialog.dismiss();
			mCommErrorDialog = null;
		}

		if (mCommErrorDialog == null) {
			try {
				mCommErrorDialog = CommonUtil.showDialog(mContext, R.string.rcmp_title_connection_lost, R.string.rcmp_content_connection_lost,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								mCommErrorDialog = null;
							}
						}, false);

			} catch (Exception e) {

			}
		}
	}

	@Override
	public void exit() {
		// mInfo is saved before the finished flag is set, so a later restoreControllerView can
		// rebuild the screen from the cache.
		dismissDialog();
		mControlWidget.release();
		saveInstance();
		mFinished = true;
	}

	@Override
	public void updateState(STATE state) {
		// A repeated state is ignored. Otherwise PREPARED and PAUSED hide the waiting bar, and
		// every change ends with a widget refresh.
		if (state != mInfo.state) {
			mInfo.state = state;
			switch (state) {
			case PREPARED:
				updateWaitingUI(false);
				break;
			case STARTED:
				mControlWidget.refreshUI();
				break;
			case PAUSED:
				updateWaitingUI(false);
				break;
			default:
				break;
			}

			if (mControlWidget != null) {
				mControlWidget.refreshUI();
			}
		}
	}

	@Override
	public void mediaPrepared() {

	}

	@Override
	public void mediaError(String error, int errorcode) {
		mInfo.errorInfo = error;

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), error + " code:" + errorcode);
		}

		// Any error dialog already shown is replaced rather than stacked.
		if (mErrorDialog != null) {
			try {
				mErrorDialog.dismiss();
			} catch (Exception e) {

			}
			mErrorDialog = null;
		}

		/*
		 * Error Dialog not exist,let's show it.
		 */
		if (mErrorDialog == null) {
			// Codes -1004, -110 and 2234 share the streaming-error text, 4321 shows the
			// file-not-found text, and every other code gets the generic can't-play text. For
			// example, -110 shows the streaming dialog.
			switch (errorcode) {
			case -1004:
			case -110:
			case 2234:
				try {
					mErrorDialog = CommonUtil.showDialog(mContext, R.string.rcmp_title_streaming_error, R.string.rcmp_content_streaming_error, null);
				} catch (Exception e) {

				}
				break;
			case 4321:
				try {
					mErrorDialog = CommonUtil.showDialog(mContext, R.string.rcmp_title_error, R.string.rcmp_content_file_not_exist, null);
				} catch (Exception e) {

				}
				break;
			default:
				try {
					mErrorDialog = CommonUtil.showDialog(mContext, R.string.rcmp_cant_play, R.string.rcmp_video_cant_play, null);
				} catch (Exception e) {

				}
				break;
			}
		}
	}

	@Override
	public void dismissDialog() {
		// Each dismissal has its own guard, so a failure on one dialog does not stop the others
		// from being closed and nulled.
		try {
			if (mErrorDialog != null) {
				try {
					mErrorDialog.dismiss();
				} catch (Exception e) {

				}
				mErrorDialog = null;
			}

			if (mCommErrorDialog != null) {
				try {
					mCommErrorDialog.dismiss();
				} catch (Exception e) {

				}
				mCommErrorDialog = null;
			}

			if (mExitDialog != null) {
				try {
					mExitDialog.dismiss();
				} catch (Exception e) {

				}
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

	private void finish() {
		// The flag is set before the activity finishes, so later i_start calls send 383 and
		// showNotification stays silent.
		mInitiativeExited = true;
		((Activity) mContext).finish();
	}

	@Override
	public boolean i_isPlaying() {
		return (mInfo.state == STATE.STARTED);
	}

	@Override
	public int i_getBufferPercentage() {
		return mInfo.bufferingPercent;
	}

	@Override
	public boolean i_canPause() {
		// True in PREPARED, STOPPED, STARTED, PAUSED or COMPLETED and false in any other state,
		// including ERROR. Both seek checks use the same list.
		return (mInfo.state == STATE.PREPARED) || (mInfo.state == STATE.STOPPED) || (mInfo.state == STATE.STARTED) || (mInfo.state == STATE.PAUSED)
				|| (mInfo.state == STATE.COMPLETED);
	}

	@Override
	public boolean i_canSeekBackward() {
		return (mInfo.state == STATE.PREPARED) || (mInfo.state == STATE.STOPPED) || (mInfo.state == STATE.STARTED) || (mInfo.state == STATE.PAUSED)
				|| (mInfo.state == STATE.COMPLETED);
	}

	@Override
	public boolean i_canSeekForward() {
		return (mInfo.state == STATE.PREPARED) || (mInfo.state == STATE.STOPPED) || (mInfo.state == STATE.STARTED) || (mInfo.state == STATE.PAUSED)
				|| (mInfo.state == STATE.COMPLETED);
	}

	@Override
	public void i_start() {
		Message msg = Message.obtain();
		// Code 364 is sent normally, and 383 once this screen has finished itself or the player is
		// in ERROR.
		if (!mInitiativeExited && (mInfo.state != MediaParamsEntity.STATE.ERROR)) {
			msg.what = 364;
		} else {
			msg.what = 383;
		}
		notify(msg, 0);
	}

	@Override
	public void i_pause() {
		Message msg = Message.obtain();
		msg.what = 365;
		notify(msg, 0);
	}

	@Override
	public void i_next() {
		Message msg = Message.obtain();
		msg.what = 366;
		notify(msg, 0);
	}

	@Override
	public void i_previous() {
		Message msg = Message.obtain();
		msg.what = 367;
		notify(msg, 0);
	}

	@Override
	public void i_rewind() {
		// Steps back 5000 position units. For example, position 3000 becomes -2000, which i_seekTo
		// clamps to 0.
		int pos = i_getCurrentPosition();
		pos -= 5000;
		i_seekTo(pos);
	}

	@Override
	public void i_fastforward() {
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
		return mInfo.curPositon;
	}

	@Override
	public void i_seekTo(int pos) {
		int maxpos = i_getDuration();

		// The upper bound applies only when the duration is known. With duration 60000, a target
		// of 65000 becomes 60000; with duration 0, only the clamp at 0 below applies.
		if (maxpos > 0 && pos > maxpos) {
			pos = maxpos;
		}

		if (pos < 0) {
			pos = 0;
		}

		// The request is dropped without notice when the current state disallows seeking;
		// otherwise code 371 carries the clamped position under PARAMS_KEY_SEEK.
		if (i_canSeekForward()) {
			Message msg = Message.obtain();
			msg.what = 371;
			msg.setData(MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_SEEK", pos));
			notify(msg, 0);
		}
	}

	@Override
	public void i_callRC() {
	}

	@Override
	public CommonControllerWidget.ControllerWidgetType i_getType() {
		return null;
	}

	@Override
	public void i_volumeSeekTo(int value) {
		// The value is forwarded unchanged with code 374; no range is enforced here.
		Message msg = Message.obtain();
		msg.what = 374;
		msg.setData(MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_VOLUME", value));
		notify(msg, 0);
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
		return mInfo.width + "";
	}

	@Override
	public String i_getMediaHeight() {
		return mInfo.height + "";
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
	public String i_getMediaSize() {
		return mInfo.size + "";
	}

	@Override
	public String i_getMediaFormat() {
		return mInfo.format;
	}

	@Override
	public void updateUISize(int videoWidth, int videoHeight) {
		// These sizes are the ones restoreControllerView keeps across its reload of the media
		// info.
		mInfo.width = videoWidth;
		mInfo.height = videoHeight;
		mControlWidget.refreshUI();
	}

	@Override
	public void updateProgress(int currentPosition) {
		// Only the position is stored here; the widget is told to redraw its progress right after.
		mInfo.curPositon = currentPosition;
		mControlWidget.setProgress();
	}

	@Override
	public void updateBufferPercent(int percent) {
		mInfo.bufferingPercent = percent;
	}

	@Override
	public int i_getVolumePercent() {
		return mInfo.volume;
	}

	@Override
	public boolean i_canNext() {
		// Next and previous are enabled only while the application-wide mIsLocalMedia flag is
		// false; i_canPrev uses the same rule.
		return !RCMPApplication.mIsLocalMedia;
	}

	@Override
	public boolean i_canPrev() {
		return !RCMPApplication.mIsLocalMedia;
	}

	@Override
	public void updateRemoteUIDependsInfo() {
		// Clears the self-exit flag, so i_start sends 364 again and notifications can be posted.
		mInitiativeExited = false;
	}

	@Override
	public void i_VolumePaneState(boolean showing) {
		// The pane state is encoded as 1 for showing and 2 for hidden, and sent with code 385.
		Message msg = Message.obtain();
		msg.what = 385;
		msg.setData(MediaParamsEntity.buildIntData(new Bundle(), "PARAMS_KEY_VOLUME_MONITOR", (showing ? 1 : 2)));
		notify(msg, 0);
	}

	@Override
	public void showNotification() {
		// Builds an ongoing notification whose tap reopens VideoControllerActivity with the
		// START_FROM_NOTIFICATION extra. The title is the app label plus versionName, and both are
		// empty when the package lookup fails. The text is the media title.
		if (!mInitiativeExited) {
			PackageInfo pkgInfo = null;
			try {
				pkgInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String version = (pkgInfo != null) ? pkgInfo.versionName : "";
			String appName = (pkgInfo != null) ? mContext.getString(pkgInfo.applicationInfo.labelRes) : "";

			final NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.tickerText = "";
			notification.icon = CommonUtil.isFree(mContext) ? R.drawable.rcmp_free_notify_icon : R.drawable.rcmp_pro_notify_icon;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(mContext, VideoControllerActivity.class);
			notificationIntent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");

			// The free or pro id is used both as the PendingIntent request code and as the
			// notification id, and cancelNotification picks it by the same rule.
			int notificationId = CommonUtil.isFree(mContext) ? 7930 : 7932;

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(mContext, appName + " " + version, mInfo.title, pendingIntent);
			notificationManager.notify(notificationId, notification);
			// The showing flag is cached, so a restored view knows a notification was up.
			mInfo.notificationShowing = true;
			saveInstance();
		}
	}

	@Override
	public void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		int notificationId = CommonUtil.isFree(mContext) ? 7930 : 7932;
		notificationManager.cancel(notificationId);
		mInfo.notificationShowing = false;
		saveInstance();

		// If a connection-lost dialog is up, commErrorHandling(-1) closes it and shows it again,
		// using the current mContext.
		boolean commError = (mCommErrorDialog != null) ? true : false;

		if (commError)
			commErrorHandling(-1);
	}

	@Override
	public void restoreControllerView() {
		mFinished = false;
		// A fresh MediaInfo is used when nothing was cached, for example before the first
		// saveInstance.
		mInfo = (MediaInfo) mSaveInstance.getCache("SAVED_INSTANCE_VIDEO_CONTROLLER_VIEW_INFO");
		if (mInfo == null) {
			mInfo = new MediaInfo();
		}

		if (mControlWidget == null) {
			mControlWidget = new CommonControllerWidget(mContext, CommonControllerWidget.ControllerWidgetType.VIDEO_CONTROLLER);
		}
		showControlPane();
		int width = mInfo.width;
		int height = mInfo.height;

		// The flag is cleared before getMediaInfo so the reload does not post the notification
		// again.
		mInfo.notificationShowing = false;
		getMediaInfo();
		// Puts back the width and height last reported through updateUISize, replacing whatever
		// getVideoInfo wrote.
		mInfo.width = width;
		mInfo.height = height;
		mControlWidget.refreshUI();
		saveInstance();
	}

	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public void toFroeground() {
		Intent intent = new Intent(mContext, VideoControllerActivity.class);
		intent.putExtra("START_FROM_NOTIFICATION", "START_FROM_NOTIFICATION");
		// NEW_TASK is added because the activity is started from the application object, not from
		// an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		RCMPApplication.instance.mApp.startActivity(intent);
	}

	@Override
	public void saveInstance() {
		// Stores mInfo under the key that restoreControllerView reads back.
		mSaveInstance.buildCache("SAVED_INSTANCE_VIDEO_CONTROLLER_VIEW_INFO", mInfo);
	}

	@Override
	public void setContext(Context inContext) {
		// Rebinds the view to another context; later dialogs, notifications and activity calls use
		// it.
		mContext = inContext;
	}

	@Override
	public void onBack() {
		// Clears any open dialog before showing the exit dialog. Its first listener finishes the
		// activity directly, leaving mInitiativeExited unchanged, and its second posts code 393
		// with flag 0.
		dismissDialog();
		try {
			mExitDialog = CommonUtil.showExitDialog(mContext, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((Activity) mContext).finish();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/*
					 * Background
					 */
					Message msg = Message.obtain();
					msg.what = 393;
					VideoControllerView.this.notify(msg, 0);
				}
			});
		} catch (Exception e) {

		}
	}

	@Override
	public void releaseView() {
		// After this call mContext and mInfo are null, so no other method may be called.
		dismissDialog();
		mContext = null;
		mInfo = null;
	}

}
