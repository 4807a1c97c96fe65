/*
 * Routes numbered player messages received through listen to one audio player and one video
 * player, each a model/view pair bound to a context by initAudioPresenter or initVideoPresenter.
 * Codes 1040 to 1084 go to procAudioCommands and codes 3090 to 3134 go to procVideoCommands. Each
 * handler calls the model and view in a fixed order for its code, then reports any model result
 * other than 1 through the view. When a pair is not bound, most codes are dropped, while play,
 * next and previous send a URL request back through the application's communication engine. The
 * single shared instance holds both pairs, so audio handling can pause video and the reverse, and
 * the exit codes set a pair back to null.
 */
package com.spring.remotecontrolmediaplayer.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.util.CommonUtil;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All state lives in the one instance returned by getInstance, so every caller sees the same
 * models, views and contexts.
 */
public class PlayerPresenter implements IObserver {
	/**
	 * Created lazily by getInstance and cleared by exit; after exit, the next getInstance starts
	 * with no models or views bound.
	 */
	private static PlayerPresenter mInstance = null;
	private IPlayerModel			mVideoModel = null;
	private IPlayerModel			mAudioModel = null;
	private IPlayerView				mVideoView = null;
	private IPlayerView				mAudioView = null;
	/**
	 * Each context is cast to ISubject when it is replaced, so contexts passed to the init methods
	 * must implement ISubject.
	 */
	private Context					mVideoContext = null;
	private Context					mAudioContext = null;
	/**
	 * Keeps the last toast so that showExtInfo can cancel it before making another, leaving at
	 * most one ext-info toast from here on screen.
	 */
	private Toast					mToast = null;

	private PlayerPresenter() {
	}

	/**
	 * Creates the instance only on the first call and returns that same object on every later call
	 * until exit.
	 */
	public static PlayerPresenter getInstance() {
		if (mInstance == null) {
			mInstance = new PlayerPresenter();
		}
		return mInstance;
	}

	/**
	 * Rebinding replaces the previous audio pair: the presenter is first unregistered from the old
	 * context, then the new model and view both receive the new context. model and view must be
	 * non-null, because setContext is called on them directly.
	 */
	public void initAudioPresenter(IPlayerModel model, IPlayerView view, Context context) {
		if (mAudioContext != null) {
			ObserverAdapter observerA = ObserverAdapter.getInstance();
			observerA.unregister((ISubject)(mAudioContext), mInstance);
			mAudioContext = null;
		}

		mAudioModel = model;
		mAudioView = view;
		mAudioContext = context;
		mAudioModel.setContext(mAudioContext);
		mAudioView.setContext(mAudioContext);
	}

	/**
	 * Does the same rebinding for the video pair and leaves the audio pair untouched, so both
	 * players can be bound at once.
	 */
	public void initVideoPresenter(IPlayerModel model, IPlayerView view, Context context) {
		if (mVideoContext != null) {
			ObserverAdapter observerA = ObserverAdapter.getInstance();
			observerA.unregister((ISubject)(mVideoContext), mInstance);
			mVideoContext = null;
		}

		mVideoModel = model;
		mVideoView = view;
		mVideoContext = context;
		mVideoModel.setContext(mVideoContext);
		mVideoView.setContext(mVideoContext);
	}

	/**
	 * Both ranges are inclusive. A what outside them, for example 2000, is ignored.
	 */
	@Override
	public void listen(Message inMessage) {
		if (inMessage.what >= 1040
				&& inMessage.what <= 1084) {
			/*audio command*/
			procAudioCommands(inMessage);

		} else if (inMessage.what >= 3090
				&& inMessage.what <= 3134) {
			/*video command*/
			procVideoCommands(inMessage);
		}
	}

	private void procVideoCommands(Message inMessage) {
		// A value of 1 means success; any other value returned by an RP_Out_ call is passed to
		// commErrorHandling after the switch.
		int errorNo = 1;
		String data = null;

		// obj is not always a String (the state-change case carries a STATE), so a failed cast
		// leaves data null instead of throwing.
		try {
			data = (String)(inMessage.obj);
		} catch (Exception e) {
			data = null;
		}

		if (ExConstants.DEBUG) {
			debugInfo.logd(new Exception(), "inMessage.what:" + inMessage.what);
		}

		if (ExConstants.DEBUG) {
			debugInfo.logd(new Exception(), "data:" + data);
		}

		// The Bundle extras feed the RP_Out_ calls and the error and buffering cases, while data
		// carries the string parameters that RCMPCmdsParser reads.
		Bundle params = inMessage.getData();
		/*without a player only init and ext info are handled*/
		if ((inMessage.what != 3091)
			&& (inMessage.what != 3131)
			&& ((mVideoView == null) || (mVideoModel == null))) {

			// With no video pair bound, this branch still tells the RC side that the player has
			// exited, makes play, next and previous ask the RC side for a URL, and drops every
			// other code.
			if (inMessage.what == 3133) {
				/*notify the RC side the RP is exit*/
				RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RP_VIDEO_EXIT_INDEX.ordinal(), null);

			} else if (isRemoteReqCMDs(inMessage.what) == true) {
				sendVideoReqToRCSide();
			}
		} else {
			switch (inMessage.what) {
			// Initialises the bound pair from scratch, shows the waiting state along with the
			// media info parsed from data, and acknowledges the launch; the waiting state stays
			// until case 3106 clears it.
			case 3090:
				mVideoView.initPlayerView();
				mVideoModel.initPlayer();
				mVideoModel.stop();
				mVideoModel.play();
				mVideoView.updateWaitingUI(true);
				mVideoView.updateUI(getMediaInfo(data));
				mVideoModel.startup();

				/*notify RC side that the RP is launched*/
				mVideoModel.RP_Out_LaunchedACK();
				if (ExConstants.DEBUG) {
					debugInfo.logd(new Exception(), "launched");
				}
				break;
			// This case is reached even when no pair is bound. Audio is paused first so the two
			// players don't play together. With a model bound, its view must be bound too, because
			// the current player is reused and restarted on the new data; with no model,
			// launchVideoPlayer starts an activity instead, and errorNo stays 1, so the null view
			// is never used below.
			case 3091:
				pauseAudioPlay();

				/*RC side want an intent*/
				if (mVideoModel != null) {
					/*BACKGROUND_PLAY*/
					mVideoView.backgroundPlayData(data);
					mVideoView.initPlayerView();
					mVideoModel.initPlayer();
					mVideoModel.resetPlayer();
					mVideoView.updateWaitingUI(true);
					mVideoView.updateUI(getMediaInfo(data));
					mVideoModel.startup();
					mVideoModel.play();
				} else {
					launchVideoPlayer(data);
				}
				break;
			case 3092:
				mVideoModel.play();
				break;
			case 3093:
				mVideoModel.pause();
				mVideoView.updateUI(null);
				break;
			// Stops playback before asking the model to move on. The returned errorNo is reported
			// below; for example, a return of 0 calls commErrorHandling(0) unless mIsLocalMedia is
			// set.
			case 3094:
				mVideoModel.stop();
				errorNo = mVideoModel.RP_Out_Next();
				break;
			case 3095:
				mVideoModel.stop();
				errorNo = mVideoModel.RP_Out_Previous();
				break;
			// Three codes share one seek path. A missing PARAMS_KEY_SEEK skips everything. With
			// arg1 equal to 1, only the model moves; with any other arg1, the seek bar and UI are
			// also redrawn at pos.
			case 3096:
			case 3097:
			case 3099: {
				Integer pos = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_SEEK");
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "pos:" + pos);
				}
				if (pos != null) {
					mVideoModel.seek(pos);
					if (inMessage.arg1 != 1) {
						mVideoView.updateSeekBar(pos);
						mVideoView.updateUI(null);
					}
					mVideoView.updateRCSeekStatus();
				}
				}
				break;
			case 3098:
				mVideoModel.stop();
				mVideoView.updateUI(null);
				break;
			case 3100:
				mVideoView.updateUI(getMediaInfo(data));
				break;
			case 3101:
				errorNo = mVideoModel.RP_Out_STATECHANGED(params);
				// Here obj is the STATE rather than a String, which is why data was read with a
				// guarded cast above.
				mVideoView.updateState((MediaParamsEntity.STATE)(inMessage.obj));
				break;
			// Volume follows the seek pattern: it is applied to the model whenever present, the
			// bar is updated unless arg1 is 1, and the change is then reported through
			// RP_Out_Info.
			case 3102: {
				Integer volume = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VOLUME");
				if (volume != null) {
					mVideoModel.setVolume(volume);

					if (inMessage.arg1 != 1) {
						mVideoView.updateVolumeBar(volume);
					}

					mVideoModel.RP_Out_Info(params);
				}
				}
				break;
			case 3105: {
				// Both values come from the Bundle, and PARAMS_KEY_ERRORCODE must be present
				// because it is unboxed to an int.
				String error = (String)(MediaParamsEntity.getParam(params, "PARAMS_KEY_ERRORINFO"));
				int errorcode = (Integer)(MediaParamsEntity.getParam(params, "PARAMS_KEY_ERRORCODE"));
				mVideoView.updateErrorInfo(error, errorcode);
				errorNo = mVideoModel.RP_Out_Error(params);
				}
				break;
			// Reports the prepared state first, then sizes the view from the model's duration,
			// width and height before leaving the waiting UI.
			case 3106:
				mVideoView.showControlPane();

				errorNo = mVideoModel.RP_Out_Prepared(params);

				mVideoView.updateDuration(mVideoModel.getDuration());

				mVideoView.updateUISize(mVideoModel.getWidth(), mVideoModel.getHeight());

				mVideoView.updateWaitingUI(false);
				mVideoView.updatePrepared();
				mVideoModel.prepared();

				mVideoView.refreshInfoPane();
				break;
			case 3107:
				errorNo = mVideoModel.RP_Out_VolumeChanged(params);
				break;
			case 3108:
			{
				// When the percent is missing, both the view update and the report are skipped.
				Integer percent = (Integer)(MediaParamsEntity.getParam(params, "PARAMS_KEY_BUFFERING_PERCENT"));
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "EVENT_VIDEO_PLAYER_BUFFERING:" + percent);
				}
				if (percent != null) {
					mVideoView.updateBufferingPercent(percent);
					mVideoModel.RP_Out_Info(params);
				}
			}
			break;
			case 3109: {
				mVideoModel.RP_Out_Info(params);
				}
				break;
			case 3110:
				mVideoView.updateSeekBar(mVideoModel.getCurrentPos());
				break;
			case 3111:
				mVideoView.refreshInfoPane();
				mVideoModel.surfaceCreated();
				break;
			case 3117:
				// arg1 and arg2 are passed through as the two surfaceChanged arguments.
				mVideoModel.surfaceChanged(inMessage.arg1, inMessage.arg2);
				break;
			case 3118:
				mVideoModel.surfaceDestroyed();
				break;
			case 3112:
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "Media server died.");
				}
				mVideoModel.resume();
				break;
			case 3115:
				mVideoModel.updateControllerStatus(true);
				mVideoView.updateRCSeekStatus();
				break;
			// Does the same as case 3106 but without showing the control pane, clearing the
			// waiting UI or calling updatePrepared.
			case 3116: {
				errorNo = mVideoModel.RP_Out_Prepared(params);
	
				mVideoView.updateDuration(mVideoModel.getDuration());
	
				mVideoView.updateUISize(mVideoModel.getWidth(), mVideoModel.getHeight());
	
				mVideoModel.prepared();
	
				mVideoView.refreshInfoPane();
				}
			break;
			// Differs from case 3090 in calling startup before play and in skipping both stop and
			// the launch acknowledgement.
			case 3119:
				mVideoView.initPlayerView();
				mVideoModel.initPlayer();
				mVideoModel.startup();
				mVideoModel.play();
				mVideoView.updateWaitingUI(true);
				mVideoView.updateUI(getMediaInfo(data));
				break;
			case 3120:
				mVideoModel.activityPaused();
				break;
			// After completion, the model advances only when the view reports that the current
			// item is not the last; on the last item, errorNo stays 1.
			case 3121:
				mVideoModel.onComplete();
				if (!mVideoView.isLastItem()) {
					errorNo = mVideoModel.RP_Out_Next();
				}
				break;
			case 3122:
				mVideoView.showControlPane();
				break;
			case 3123:
				mVideoView.updateToggleTips(mVideoModel.toggleScreen());
				break;
			case 3124: {
				Integer monitor = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VOLUME_MONITOR");
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "monitor:" + monitor);
				}
				if (monitor != null) {
					mVideoView.monitorVolume(monitor);
				}
			}
			break;
			case 3125:
				mVideoView.commErrorHandling(-1);
			break;
			case 3126:
				mVideoModel.updateControllerStatus(false);
			break;
			case 3127:
				mVideoView.showNotification();
			break;
			case 3128:
				// Pauses audio so that only video is playing when the notification is cancelled.
				pauseAudioPlay();

				mVideoView.cancelNotification();
			break;
			case 3129:
				// Rebuilds the view and model against the stored video context rather than a new
				// one, re-sends the media info, then acknowledges the launch again.
				mVideoView.restorePlayerView(mVideoContext);
				mVideoModel.restorePlayerModel(mVideoContext);
				mVideoView.updateUI(getMediaInfo(data));
				/*notify RC side that the RP is launched*/
				mVideoModel.RP_Out_LaunchedACK();
			break;
			case 3130:
				mVideoView.toFroeground();
			break;
			// This case is also reached when no pair is bound: it only uses the toast, and errorNo
			// stays 1, so the view is never touched below.
			case 3131:
			{
				String extinfo = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_EXTINFO");
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "extinfo:" + extinfo);
				}
				if (extinfo != null) {
					showExtInfo(extinfo);
				}
			}
			break;
			case 3132:
				errorNo = mVideoModel.RP_Out_RC_To_Foreground();
			break;
			case 3133:
				// Only asks the view to exit; the pair stays bound until case 3134 releases it.
				mVideoView.exit();
			break;
			case 3134:
				// Tears the player down in order: release it, tell the RC side, let the view
				// finish, then drop both references so later codes take the unbound branch above.
				// errorNo is still 1, so the now-null view is not used below.
				mVideoView.cancelNotification();
				mVideoModel.releasePlayer(true);

				/*notify the RC side the RP is exit*/
				mVideoModel.RP_Out_Eixted();
				mVideoView.onExit();
				mVideoView = null;
				mVideoModel = null;
			break;
			}

			// mVideoView is dereferenced here, so any case that changes errorNo must run with a
			// view bound.
			if ((errorNo != 1)
					&& !RCMPApplication.mIsLocalMedia) {
				mVideoView.commErrorHandling(errorNo);
			}
		}
	}

	/**
	 * Cancels the previous toast first, then shows extinfo for Toast.LENGTH_LONG using the
	 * application object as the context.
	 */
	private void showExtInfo(String extinfo) {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(RCMPApplication.instance.mApp, extinfo, Toast.LENGTH_LONG);
		if (mToast != null) {
			mToast.show();
		}
	}

	private void pauseAudioPlay() {
		// The null check lets video cases call this when no audio pair is bound.
		if ((mAudioModel != null) && (mAudioView != null)) {
			mAudioModel.pause();
			mAudioView.updateUI(null);
		}
	}

	private void pauseVideoPlay() {
		if ((mVideoModel != null) && (mVideoView != null)) {
			mVideoModel.pause();
			mVideoView.updateUI(null);
		}
	}

	/*play, next and previous of video and audio*/
	private boolean isRemoteReqCMDs(int what) {
		// The list holds codes for both players, so the audio and video unbound branches share it;
		// for example, 3092 or 1042 triggers a URL request, but 3093 does not.
		if (what == 3092
			|| what == 3094
			|| what == 3095
			|| what == 1042
			|| what == 1045
			|| what == 1044) {
			return true;
		} else {
			return false;
		}
	}

	private void sendVideoReqToRCSide() {
		// Sends the video URL-request command index with a null payload.
		RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RP_VIDEO_REQURL_INDEX.ordinal(), null);
	}

	/**
	 * Builds a Bundle from whichever of the six keys data contains and returns null when none is
	 * found, so updateUI may receive null. For example, data holding only a title gives a Bundle
	 * with just PARAMS_KEY_TITLE.
	 */
	private Bundle getMediaInfo(String data) {
		if (ExConstants.DEBUG) {
			debugInfo.logi(new Exception(), "data:" + data);
		}
		Bundle b = null;

		Integer lastItem = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_LASTITEM");
		// When present, lastItem starts the Bundle; each later key creates a Bundle only if none
		// exists yet.
		if (lastItem != null) {
			b = MediaParamsEntity.buildIntData(new Bundle(),
					"PARAMS_KEY_LASTITEM", lastItem);
		}

		String artist;
		artist = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_ARTIST");
		if (artist != null) {
			if (b == null) {
				b = new Bundle();
			}

			b = MediaParamsEntity.buildStringData(b,
										   "PARAMS_KEY_ARTIST", artist);
		}

		String album;
		album = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_ALBUM");
		if (album != null) {
			if (b == null) {
				b = new Bundle();
			}

			b = MediaParamsEntity.buildStringData(b,
										   "PARAMS_KEY_ALBUM", album);
		}
		
		String format;
		format = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_FORMAT");
		if (format != null) {
			if (b == null) {
				b = new Bundle();
			}

			b = MediaParamsEntity.buildStringData(b,
										   "PARAMS_KEY_FORMAT", format);
		}

		String size;
		size = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_SIZE");
		if (size != null) {
			if (b == null) {
				b = new Bundle();
			}

			b = MediaParamsEntity.buildStringData(b,
										   "PARAMS_KEY_SIZE", size);
		}

		String title;
		title = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_TITLE");
		if (title != null) {
			if (b == null) {
				b = new Bundle();
			}

			b = MediaParamsEntity.buildStringData(b,
										   "PARAMS_KEY_TITLE", title);
		}

		return b;
	}

	private void launchVideoPlayer(String str) {
		// A null str does nothing. The URL list always holds exactly one entry, which is null when
		// PARAMS_KEY_URL is absent, and the whole data string goes along as MEDIA_INFO_DATA.
		if (str != null) {
			String url = RCMPCmdsParser.getStringFromData(str, "PARAMS_KEY_URL");
			if (ExConstants.DEBUG) {
				debugInfo.logd(new Exception(), "url:" + url);
			}
			List<String> list = new ArrayList<String>();
			list.add(url);
			Intent intent = null;
			// The intent action is chosen by CommonUtil.isFree on the application object, so
			// exactly one of the two actions is used.
			if (CommonUtil.isFree(RCMPApplication.instance.mApp)) {
				intent = new Intent("com.galvalia.remotecontrol.mediaplayer.player.video.free.VIEW");
			} else {
				intent = new Intent("com.galvalia.remotecontrol.mediaplayer.player.video.pro.VIEW");
			}

			/*BACKGROUND_PLAY*/
			intent.putStringArrayListExtra("MEDIADATA_LIST", (ArrayList<String>)(list));
			intent.putExtra("MEDIA_INFO_DATA", str);

			// Android requires NEW_TASK when an activity is started from a non-activity context
			// such as the application; CLEAR_TOP reuses an existing instance of the target and
			// removes the activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			RCMPApplication.instance.mApp.startActivity(intent);
		}
	}

	/**
	 * Follows the same gate, switch and error report as procVideoCommands but for the audio codes,
	 * with the differences noted per case.
	 */
	private void procAudioCommands(Message inMessage) {
		int errorNo = 1;
		String data = null;

		try {
			data = (String)(inMessage.obj);
		} catch (Exception e) {
			data = null;
		}

		if (ExConstants.DEBUG) {
			debugInfo.logd(new Exception(), "inMessage.what:" + inMessage.what);
		}

		if (ExConstants.DEBUG) {
			debugInfo.logd(new Exception(), "data:" + data);
		}

		Bundle params = inMessage.getData();
		/*without a player only init and ext info are handled*/
		if ((inMessage.what != 1041)
			&& (inMessage.what != 1081)
			&& ((mAudioView == null) || (mAudioModel == null))) {

			// With no audio pair bound, this branch sends the exit notice, requests a URL for
			// play, next or previous, and drops everything else.
			if (inMessage.what == 1083) {
				/*notify the RC side the RP is exit*/
				RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RP_AUDIO_EXIT_INDEX.ordinal(), null);

			} else if (isRemoteReqCMDs(inMessage.what) == true) {
				sendAudioReqToRCSide();
			}
		} else {
			switch (inMessage.what) {
			// Unlike the video launch, this shows the control pane and refreshes the info pane
			// straight away, and it does not call stop first.
			case 1040:
				mAudioView.initPlayerView();
				mAudioModel.initPlayer();
				mAudioModel.play();
				mAudioView.updateWaitingUI(true);
				mAudioModel.startup();

				mAudioView.updateUI(getMediaInfo(data));
				mAudioView.showControlPane();

				mAudioView.refreshInfoPane();

				/*notify RC side that the RP is launched*/
				mAudioModel.RP_Out_LaunchedACK();
				if (ExConstants.DEBUG) {
					debugInfo.logd(new Exception(), "launched");
				}
				break;
			case 1041:
				// Pauses video before audio starts; with no model bound, launchAudioPlayer starts
				// an activity instead, and errorNo stays 1.
				pauseVideoPlay();

				/*RC side want an intent*/
				if (mAudioModel != null) {
					/*BACKGROUND_PLAY*/
					mAudioView.backgroundPlayData(data);
					mAudioView.initPlayerView();
					mAudioModel.initPlayer();
					mAudioModel.play();
					mAudioView.updateWaitingUI(true);
					mAudioModel.startup();

					mAudioView.updateUI(getMediaInfo(data));
					mAudioView.showControlPane();

					mAudioView.refreshInfoPane();
				} else {
					launchAudioPlayer(data);
				}
				break;
			case 1042:
				mAudioModel.play();
				break;
			case 1043:
				mAudioModel.pause();
				mAudioView.updateUI(null);
				break;
			case 1044:
				mAudioModel.stop();
				errorNo = mAudioModel.RP_Out_Next();
				break;
			case 1045:
				mAudioModel.stop();
				errorNo = mAudioModel.RP_Out_Previous();
				break;
			case 1046:
			case 1053:
			// This seek path does not call updateRCSeekStatus, unlike the video seek.
			case 1055: {
				Integer pos = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_SEEK");
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "pos:" + pos);
				}
				if (pos != null) {
					mAudioModel.seek(pos);
					if (inMessage.arg1 != 1) {
						mAudioView.updateSeekBar(pos);
						mAudioView.updateUI(null);
					}
				}
				}
				break;
			case 1054:
				mAudioModel.stop();
				mAudioView.updateUI(null);
				break;
			case 1056:
				mAudioView.updateUI(getMediaInfo(data));
				break;
			case 1057:
				errorNo = mAudioModel.RP_Out_STATECHANGED(params);
				mAudioView.updateState((MediaParamsEntity.STATE)(inMessage.obj));
				break;
			case 1058: {
				Integer volume = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VOLUME");
				if (volume != null) {
					mAudioModel.setVolume(volume);

					if (inMessage.arg1 != 1) {
						mAudioView.updateVolumeBar(volume);
					}

					mAudioModel.RP_Out_Info(params);
				}
				}
				break;
			case 1061: {
				String error = (String)(MediaParamsEntity.getParam(params, "PARAMS_KEY_ERRORINFO"));
				int errorcode = (Integer)(MediaParamsEntity.getParam(params, "PARAMS_KEY_ERRORCODE"));
				mAudioView.updateErrorInfo(error, errorcode);
				errorNo = mAudioModel.RP_Out_Error(params);
				}
				break;
			case 1062:
				// Audio calls play once prepared instead of prepared(), and it makes no size
				// update.
				errorNo = mAudioModel.RP_Out_Prepared(params);

				mAudioView.updateDuration(mAudioModel.getDuration());
				mAudioView.updateWaitingUI(false);
				mAudioView.updatePrepared();
				mAudioModel.play();

				mAudioView.refreshInfoPane();
				break;
			case 1063:
				errorNo = mAudioModel.RP_Out_VolumeChanged(params);
				break;
			case 1064:
			{
				Integer percent = (Integer)(MediaParamsEntity.getParam(params, "PARAMS_KEY_BUFFERING_PERCENT"));
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "EVENT_AUDIO_PLAYER_BUFFERING:" + percent);
				}
				if (percent != null) {
					mAudioView.updateBufferingPercent(percent);
					mAudioModel.RP_Out_Info(params);
				}
			}
			break;
			case 1065: {
				mAudioModel.RP_Out_Info(params);
				}
				break;
			case 1066:
				mAudioView.updateSeekBar(mAudioModel.getCurrentPos());
				break;
			case 1068:
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "Media server died.");
				}
				mAudioModel.resume();
				break;
			case 1071:
				mAudioModel.updateControllerStatus(true);
				mAudioView.updateRCSeekStatus();
				break;
			case 1070:
				// data is handed to the view unchanged for the thumbnail.
				mAudioView.updateThumbnail(data);
			break;
			case 1072:
				mAudioView.initPlayerView();
				mAudioModel.initPlayer();
				mAudioModel.startup();
				mAudioModel.play();
				mAudioView.updateWaitingUI(true);
				mAudioView.updateUI(getMediaInfo(data));
				break;
			case 1073:
				mAudioModel.onComplete();
				if (!mAudioView.isLastItem()) {
					errorNo = mAudioModel.RP_Out_Next();
				}
				break;
			case 1074: {
				Integer monitor = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VOLUME_MONITOR");
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "monitor:" + monitor);
				}
				if (monitor != null) {
					mAudioView.monitorVolume(monitor);
				}
			}
			break;
			case 1075:
				mAudioView.commErrorHandling(-1);
			break;
			case 1076:
				mAudioModel.updateControllerStatus(false);
			break;
			case 1077:
				mAudioView.showNotification();
			break;
			case 1078:
				pauseVideoPlay();

				mAudioView.cancelNotification();
			break;
			case 1079:
				// Unlike the video restore, this does not re-send the media info to the view.
				mAudioView.restorePlayerView(mAudioContext);
				mAudioModel.restorePlayerModel(mAudioContext);

				/*notify RC side that the RP is launched*/
				mAudioModel.RP_Out_LaunchedACK();
			break;
			case 1080:
				mAudioView.toFroeground();
			break;
			case 1081:
			{
				String extinfo = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_EXTINFO");
				if (ExConstants.DEBUG) {
					debugInfo.loge(new Exception(), "extinfo:" + extinfo);
				}
				if (extinfo != null) {
					showExtInfo(extinfo);
				}
			}
			break;
			case 1082:
				errorNo = mAudioModel.RP_Out_RC_To_Foreground();
			break;
			case 1083:
				mAudioView.exit();
			break;
			case 1084:
				// Uses the same teardown order as the video exit and leaves the audio pair null,
				// so later audio codes take the unbound branch.
				mAudioView.cancelNotification();
				mAudioModel.releasePlayer(true);

				/*notify the RC side the RP is exit*/
				mAudioModel.RP_Out_Eixted();
				mAudioView.onExit();
				mAudioView = null;
				mAudioModel = null;
			break;
			}

			// mAudioView is dereferenced here, so any case that changes errorNo must run with an
			// audio view bound.
			if ((errorNo != 1)
					&& !RCMPApplication.mIsLocalMedia) {
				mAudioView.commErrorHandling(errorNo);
			}
		}
	}

	private void sendAudioReqToRCSide() {
		RCMPApplication.getCommEngine().sendCommand(RCMPCmdsParser.RCMP_COMMANDS.RP_AUDIO_REQURL_INDEX.ordinal(), null);
	}

	private void launchAudioPlayer(String str) {
		// Works like launchVideoPlayer but with the audio actions; the extras are added in a
		// different order, which gives the same intent.
		if (str != null) {
			String url = RCMPCmdsParser.getStringFromData(str, "PARAMS_KEY_URL");
			if (ExConstants.DEBUG) {
				debugInfo.logd(new Exception(), "url:" + url);
			}
			List<String> list = new ArrayList<String>();
			list.add(url);
			Intent intent = null;
			if (CommonUtil.isFree(RCMPApplication.instance.mApp)) {
				intent = new Intent("com.galvalia.remotecontrol.mediaplayer.player.audio.free.VIEW");
			} else {
				intent = new Intent("com.galvalia.remotecontrol.mediaplayer.player.audio.pro.VIEW");
			}

			intent.putExtra("MEDIA_INFO_DATA", str);

			/*BACKGROUND_PLAY*/
			intent.putStringArrayListExtra("MEDIADATA_LIST", (ArrayList<String>)(list));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (ExConstants.DEBUG) {
				debugInfo.logd(new Exception(), "intent:" + intent);
			}
			RCMPApplication.instance.mApp.startActivity(intent);
		}
	}

	/**
	 * Only drops the static reference; the old object keeps its fields, and the next getInstance
	 * builds a new instance with nothing bound.
	 */
	public void exit() {
		mInstance = null;
	}
}
