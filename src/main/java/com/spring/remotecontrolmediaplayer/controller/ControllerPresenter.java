/*
 * Routes incoming messages to an audio or a video controller, each a pair of model and view,
 * turning each command code into a fixed sequence of model calls and view updates. One
 * process-wide instance holds a model, view and context per media kind, set by the init methods
 * before messages arrive; until a pair is set, only the dispatch code acts, by starting the
 * controller activity with the media list. Any model result other than 1 is passed to the view's
 * error handler after the switch. Per-kind streaming flags are set when streaming starts and
 * cleared when the player finishes, and the shared HTTP file server is stopped only once both are
 * clear.
 */
package com.spring.remotecontrolmediaplayer.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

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
import java.util.Collections;

/**
 *
 * Presenter
 *
 */

public class ControllerPresenter implements IObserver {
	/**
	 * Created lazily by getInstance and cleared by exit, so the next getInstance builds a fresh
	 * instance with no models, views or contexts.
	 */
	private static ControllerPresenter mInstance = null;
	
	/**
	 * Set only by the init methods; while either field of a pair is null, the matching proc method
	 * ignores every code except dispatch.
	 */
	IControllerModel mVideoModel = null;
	IControllerModel mAudioModel = null;
	
	IControllerView mVideoView = null;
	IControllerView mAudioView = null;

	private Context mVideoContext = null;
	private Context mAudioContext = null;
	
	/**
	 * Set true when a kind's streaming service is started (next, previous, window closed) and
	 * false on player finished; releaseStreamingService reads both.
	 */
	boolean mVideoStreaming = false;
	boolean mAudioStreaming = false;
	
	private ControllerPresenter() {
	}

	/**
	 * Returns the same instance on every call until exit() drops the reference.
	 */
	public static ControllerPresenter getInstance() {
		if (mInstance==null) {
			mInstance = new ControllerPresenter();
		}
		return mInstance;
	}
	
	/**
	 * If an audio context was set before, it is first unregistered from ObserverAdapter as an
	 * ISubject, so a context that does not implement ISubject makes the cast throw; the new model
	 * and view then both receive the new context.
	 */
	public void initAudioPresenter(IControllerModel mAudioModel, 
			IControllerView mAudioView,
			Context context) {
		if (mAudioContext!=null) {
			ObserverAdapter.getInstance().unregister((ISubject) mAudioContext, mInstance);
			mAudioContext = null;
		}
		
		this.mAudioModel = mAudioModel;
		this.mAudioView = mAudioView;
		
		// Both arguments are dereferenced here, so they must be non-null.
		this.mAudioModel.setContext(context);
		this.mAudioView.setContext(context);
		
		this.mAudioContext= context;
	}

	/**
	 * Video counterpart of initAudioPresenter, with the same order: unregister the old context,
	 * replace the pair, pass on the context.
	 */
	public void initVideoPresenter(IControllerModel mVideoModel, 
			IControllerView mVideoView,
			Context context) {
		if (mVideoContext!=null) {
			ObserverAdapter.getInstance().unregister((ISubject) mVideoContext, mInstance);
			mVideoContext = null;
		}
		
		this.mVideoModel = mVideoModel;
		this.mVideoView = mVideoView;
		
		this.mVideoModel.setContext(context);
		this.mVideoView.setContext(context);

		this.mVideoContext= context;
	}

	/**
	 * Picks the handler by the what code alone; a code between or beyond the two ranges, such as
	 * 100, reaches neither handler and is dropped.
	 */
	@Override
	public void listen(Message inMessage) {
		if (ExConstants.DEBUG) {
			debugInfo.logd(new Exception(), "inMessage.what:"+inMessage.what);
		}
		// audio messages are 10..44, video messages are 360..394
		if (inMessage.what>=10 &&
				inMessage.what<=44) {
			procAudioCommands(inMessage);
		} else if (inMessage.what>=360 &&
				inMessage.what<=394) {
			procVideoCommands(inMessage);
		}
	}

	/**
	 * This method is to handle video communication messages.
	 * 
	 * @param inMessage the received message
	 */
	private void procVideoCommands(Message inMessage) {
		// The message obj is read as a String; a failed cast is swallowed and leaves data null,
		// which is then passed to every parser lookup.
		String data = null;
		
		try {
			data = (String) inMessage.obj;
		} catch(Exception e) {}
		if (ExConstants.DEBUG) {
			debugInfo.logd(new Exception(), "data:"+data);
		}
		// Starts at 1, the success value; cases that store no model result keep it, so the error
		// branch after the switch runs only when a stored call returns something else, e.g.
		// RC_Out_Pause returning 0 turns waiting off and hands 0 to commErrorHandling.
		int ms_return = 1;
		Bundle bundle = inMessage.getData();
		if (mVideoView!=null&&mVideoModel!=null) {
			switch(inMessage.what) {
			// Model is initialised before the view, the pane is shown in the waiting state, and
			// the launch acknowledgement's result decides the error branch.
			case 360:{ // init controller
				mVideoModel.initControllerModel();
				mVideoView.initControllerView();
				mVideoView.showControlPane();
				mVideoView.updateWaitingUI(true);
				
				ms_return = mVideoModel.RC_Out_LaunchedACK();			
				break;}
			case 364:{ // play
				mVideoView.dismissDialog();
				mVideoModel.RC_Out_RP_To_Foreground();
				mVideoModel.RC_Out_Play();
				
				ms_return = mVideoModel.RC_Out_LaunchedACK();
				break;}
			case 362: // info
				ms_return=mVideoModel.RC_Out_Info(bundle);
				break;
			case 365:{ // pause
				
				mVideoView.dismissDialog();
				mVideoView.updateState(MediaParamsEntity.STATE.PAUSED);
				ms_return = mVideoModel.RC_Out_Pause();
				
				break;}
			case 367: // previous
			// Any value under PARAMS_KEY_NEXT_FROM_RP skips the foreground call; with an empty
			// list nothing is stopped or stepped, but the view is still reset to idle and
			// streaming is restarted.
			case 366:{ // next
				Integer fromRP = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_NEXT_FROM_RP");
				if (!mVideoModel.isEmptyList()) {
					if (fromRP==null) {
						mVideoModel.RC_Out_RP_To_Foreground();
					}
					
					mVideoView.dismissDialog();
					mVideoModel.RC_Out_Stop();
					if (inMessage.what==367) {
						if (!mVideoModel.reqPrevMedia()) {
						}
					} else if (inMessage.what==366) {
						if (!mVideoModel.reqNextMedia()) {
						}
					}
				}
				// reset the player UI and (re)start streaming
				mVideoView.dismissDialog();
				mVideoView.updateState(MediaParamsEntity.STATE.IDLE);
				mVideoView.updateWaitingUI(true);
				mVideoModel.startStreamingService();
				// Marks video as streaming so that a later audio player-finished does not stop the
				// shared file server.
				mVideoStreaming = true;
				break;}
			case 374: // volume
				ms_return=mVideoModel.RC_Out_SetVolume(bundle);			
				break;
			case 370:{ // stop
				mVideoView.updateState(MediaParamsEntity.STATE.STOPPED);
				ms_return = mVideoModel.RC_Out_Stop();
				break;}
			case 393:{ // close player
				mVideoModel.RC_Out_Close_Player();
				break;}
			// The view exits first, both sides save their state, a notification is shown, and only
			// then is the close sent.
			case 394:{ // exit
				mVideoView.exit();
				mVideoView.saveInstance();
				mVideoModel.saveInstance();
				mVideoView.showNotification();
				mVideoModel.RC_Out_Close();
				break;}
			case 380: // close
				ms_return=mVideoModel.RC_Out_Close();			
				break;			
			// All three codes share one path; the seek call's own result is not stored, and the
			// acknowledgement's result decides the error branch.
			case 368: // seek, fast backward, fast forward
			case 369:
			case 371:{
				mVideoView.dismissDialog();
				mVideoModel.RC_Out_RP_To_Foreground();
				
				mVideoModel.RC_Out_Seek(bundle);
				
				ms_return = mVideoModel.RC_Out_LaunchedACK();
				break;}
			// An arg1 of 1 brings the player forward before the view prepares media info from the
			// bundle.
			case 381:{ // surface ready
				if (inMessage.arg1==1) {
					mVideoModel.RC_Out_RP_To_Foreground();
				}
				mVideoView.prepareMediaInfo(bundle);

				break;}
			case 363:{ // window closed
				mVideoView.dismissDialog();
				mVideoView.updateState(MediaParamsEntity.STATE.IDLE);
				mVideoView.updateWaitingUI(true);
				mVideoModel.startStreamingService();
				mVideoStreaming = true;
				break;}
			case 382:{ // request play
				mVideoView.dismissDialog();
				ms_return = mVideoModel.RC_Out_Play_Data(bundle);
				break;}
			case 386: // communication error
				mVideoView.commErrorHandling(-1);
				
				break;
			case 384: // remote info figured out
				mVideoView.updateRemoteUIDependsInfo();

				break;
			// A finished view means no controller is showing, so a new controller activity is
			// started with the list; otherwise the live model takes the list.
			case 383:{ // dispatch
				if (mVideoView.isFinished()) {
					launchVideoController(RCMPCmdsParser.getStringFromData(data, "VIDEO_LIST"));
				} else {
					// The key's presence alone, with any value, brings the controller to the
					// foreground.
					Integer showRC = RCMPCmdsParser.getIntFromData(data, "RP_VIDEO_CMD_REQ_RC_TO_FOREGROUND");
					if (showRC !=null) {
						mVideoView.toFroeground();
					}
					mVideoView.dismissDialog();
					mVideoView.updateWaitingUI(true);
					
					mVideoModel.handleRemoteReq(RCMPCmdsParser.getStringFromData(data, "VIDEO_LIST"));
				}
				
				break;}
			case 385: // monitor volume
				mVideoModel.RC_Out_MonitorVolume(bundle);
				break;
			// Every field is optional and only the ones present are pushed to the view; state is
			// checked by validState first.
			case 376:{ // progress
				Integer progress 		= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_PROGRESS");
				Integer bufferPercent 	= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_BUFFERING_PERCENT");
				Integer volume 			= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VOLUME");
				Integer duration 		= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_DURATION");
				Integer state 			= validState(RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_STATE"));
				
				if (progress!=null) {
					mVideoView.updateProgress(progress);
				}
				if (bufferPercent!=null) {
					mVideoView.updateBufferPercent(bufferPercent);
				}
				if (volume!=null) {
					mVideoView.updateVolume(volume);
				}
				if (duration!=null) {
					mVideoView.updateDuration(duration);
				}
				if (state!=null) {
					// validState has already limited state to a valid ordinal, so this index stays
					// in bounds.
					mVideoView.updateState(MediaParamsEntity.STATE.values()[state]);
				}
				
				break;}
			case 372:{ // state
				Integer state = validState(RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_STATE"));
				
				if (state!=null) {
					mVideoView.updateState(MediaParamsEntity.STATE.values()[state]);
				}
				
				break;}
			case 377:{ // player finished
				mVideoView.cancelNotification();
				mVideoView.playerExited();
				
				mVideoStreaming = false;
				// Called after the flag is cleared so the check sees video as stopped; the server
				// stops only if audio is stopped too.
				releaseStreamingService();
				break;}
			// Waiting is turned off in every case, but the prepared, duration and size updates
			// happen only when width, height and duration are all present.
			case 373:{ // media prepared
				mVideoView.updateWaitingUI(false);
				
				Integer width = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VIDEO_WIDTH");
				Integer height = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VIDEO_HEIGHT");
				Integer duration = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_DURATION");
				
				if (width!=null&&
						height!=null&&
						duration!=null) {
					mVideoView.mediaPrepared();
					mVideoView.updateDuration(duration);
					mVideoView.updateUISize(width, height);		
				}
				
				break;}
			case 375:{ // media error
				mVideoView.updateWaitingUI(false);
				
				String errorInfo = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_ERRORINFO");
				Integer errorCode = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_ERRORCODE");
				
				// A missing error code is reported as -1.
				mVideoView.mediaError(errorInfo, errorCode!=null?errorCode:-1);

				break;}
				
			// Sleep saves both sides and shows a notification; wake up only cancels it.
			case 387:{ // sleep
				mVideoView.saveInstance();
				mVideoModel.saveInstance();
				mVideoView.showNotification();
				break;}
			case 388:{ // wake up
				mVideoView.cancelNotification();
				break;}
			// Restores view then model from saved state and acknowledges the launch again.
			case 389:{ // recreate
				mVideoView.restoreControllerView();
				mVideoModel.restoreControllerModel();
				
				ms_return = mVideoModel.RC_Out_LaunchedACK();
				break;}
			case 390:{ // to foreground
				mVideoView.toFroeground();
				break;}
			case 391:{ // save instance
				mVideoView.saveInstance();
				mVideoModel.saveInstance();
				break;}
			case 392:{ // search list
				mVideoView.onBack();
				break;}
			}
			
			// Waiting is turned off before the error is shown, so the view does not stay in the
			// waiting state.
			if (ms_return!=1) {
				mVideoView.updateWaitingUI(false);
				mVideoView.commErrorHandling(ms_return);
			}
		} else {
			// Without a model and view, a dispatch can still open the video controller from its
			// list.
			if (383==inMessage.what) {
				launchVideoController(RCMPCmdsParser.getStringFromData(data, "VIDEO_LIST"));
			}
		}
	}
	
	/**
	 * Returns state only if it is a valid STATE ordinal; null, negatives and values at or above
	 * values().length give null, e.g. with four constants both -1 and 4 return null and 2 returns
	 * 2.
	 */
	private static Integer validState(Integer state) {
		if (state==null||state<0||state>=MediaParamsEntity.STATE.values().length) {
			return null;
		}
		return state;
	}
	
	/**
	 * Stops the shared HTTP file server only when neither kind is streaming; its result is logged
	 * only in debug builds.
	 */
	private void releaseStreamingService() {
		if (!mVideoStreaming&&!mAudioStreaming) {
			int rt = RCMPApplication.mMyServiceProxy.stopHttpFileServer(null);
			if (ExConstants.DEBUG) {
				debugInfo.loge(new Exception(), "stop rt:"+rt);
			}
		}
	}
	
	/**
	 * This method is to handle audio communication messages.
	 * 
	 * @param inMessage the received message
	 */
	private void procAudioCommands(Message inMessage) {
		// Mirrors procVideoCommands with every code 350 lower (14 play versus 364, 33 dispatch
		// versus 383); there is no counterpart to video's 385 monitor volume, and the differences
		// are noted at their cases.
		String data = null;
		
		int ms_return = 1;
		try {
			data = (String) inMessage.obj;
		} catch(Exception e) {}

		Bundle bundle = inMessage.getData();
		if (mAudioView!=null&&mAudioModel!=null) {
			switch(inMessage.what) {
			case 10:{ // init controller
				// Unlike video, any current playback is stopped before the model is initialised.
				mAudioModel.RC_Out_Stop();
				mAudioModel.initControllerModel();
				mAudioView.initControllerView();
				mAudioView.showControlPane();
				mAudioView.updateWaitingUI(true);
				
				ms_return = mAudioModel.RC_Out_LaunchedACK();
				break;}
			case 14:{ // play
				mAudioView.dismissDialog();
				mAudioModel.RC_Out_RP_To_Foreground();
				mAudioModel.RC_Out_Play();
				
				ms_return = mAudioModel.RC_Out_LaunchedACK();
				break;}
			case 12: // info
				ms_return = mAudioModel.RC_Out_Info(bundle);			
				break;
			case 15:{ // pause
				mAudioView.dismissDialog();
				mAudioView.updateState(MediaParamsEntity.STATE.PAUSED);
				ms_return = mAudioModel.RC_Out_Pause();
				break;}
			case 17: // previous
			case 16:{ // next
				Integer fromRP = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_NEXT_FROM_RP");
				if (!mAudioModel.isEmptyList()) {
					if (fromRP==null) {
						mAudioModel.RC_Out_RP_To_Foreground();
					}
					
					mAudioModel.RC_Out_Stop();
					mAudioView.dismissDialog();
					if (inMessage.what==17) {
						if (!mAudioModel.reqPrevMedia()) {
						}
					} else if (inMessage.what==16) {
						if (!mAudioModel.reqNextMedia()) {
						}
					}
				}
				// reset the player UI and (re)start streaming
				mAudioView.dismissDialog();
				mAudioView.updateState(MediaParamsEntity.STATE.IDLE);
				mAudioView.updateWaitingUI(true);
				mAudioModel.startStreamingService();
				mAudioStreaming = true;
				break;}
			case 24: // volume
				ms_return = mAudioModel.RC_Out_SetVolume(bundle);
				break;
			case 20:{ // stop
				mAudioView.updateState(MediaParamsEntity.STATE.STOPPED);
				ms_return = mAudioModel.RC_Out_Stop();
				break;}
			case 43:{ // close player
				mAudioModel.RC_Out_Close_Player();
				break;}
			case 44:{ // exit
				mAudioView.exit();
				mAudioView.saveInstance();
				mAudioModel.saveInstance();
				mAudioView.showNotification();
				mAudioModel.RC_Out_Close();
				break;}
			case 30: // close
				ms_return = mAudioModel.RC_Out_Close();
				break;
			case 18: // seek, fast backward, fast forward
			case 19:
			case 21:{
				mAudioView.dismissDialog();
				mAudioModel.RC_Out_RP_To_Foreground();
				// Unlike video, the seek's own result decides the error branch and no
				// acknowledgement is sent.
				ms_return = mAudioModel.RC_Out_Seek(bundle);
				
				break;}
			case 31:{ // surface ready
				if (inMessage.arg1==1) {
					mAudioModel.RC_Out_RP_To_Foreground();
				}
				
				mAudioView.prepareMediaInfo(bundle);
				break;}
			case 32:{ // request play
				// Also refreshes the remote-dependent UI, and leaves any dialog open.
				ms_return = mAudioModel.RC_Out_Play_Data(bundle);
				mAudioView.updateRemoteUIDependsInfo();
				break;}
			case 36: // communication error
				mAudioView.commErrorHandling(-1);
				break;
			case 34: // remote info figured out
				mAudioView.updateRemoteUIDependsInfo();
				break;
			case 13: { // window closed
				mAudioView.dismissDialog();
				mAudioView.updateState(MediaParamsEntity.STATE.IDLE);
				mAudioView.updateWaitingUI(true);
				mAudioModel.startStreamingService();
				mAudioStreaming = true;
				break;}
			case 33:{ // dispatch
				if (mAudioView.isFinished()) {
					launchAudioController(RCMPCmdsParser.getStringFromData(data, "AUDIO_LIST"));
				} else {
					Integer showRC = RCMPCmdsParser.getIntFromData(data, "RP_AUDIO_CMD_REQ_RC_TO_FOREGROUND");
					if (showRC !=null) {
						mAudioView.toFroeground();
					}
					mAudioView.dismissDialog();
					mAudioView.updateWaitingUI(true);
					
					mAudioModel.handleRemoteReq(RCMPCmdsParser.getStringFromData(data, "AUDIO_LIST"));
				}
				
				break;}
			case 26:{ // progress
				Integer progress 		= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_PROGRESS");
				Integer bufferPercent 	= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_BUFFERING_PERCENT");
				Integer volume 			= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_VOLUME");
				Integer duration 		= RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_DURATION");
				Integer state 			= validState(RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_STATE"));
				
				if (progress!=null) {
					mAudioView.updateProgress(progress);
				}
				if (bufferPercent!=null) {
					mAudioView.updateBufferPercent(bufferPercent);
				}
				if (volume!=null) {
					mAudioView.updateVolume(volume);
				}
				if (duration!=null) {
					mAudioView.updateDuration(duration);
				}
				if (state!=null) {
					mAudioView.updateState(MediaParamsEntity.STATE.values()[state]);
				}
				break;}
			case 22:{ // state
				Integer state = validState(RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_STATE"));
				
				if (state!=null) {
					mAudioView.updateState(MediaParamsEntity.STATE.values()[state]);
				}
				
				break;}
			case 27:{ // player finished
				mAudioView.cancelNotification();
				mAudioView.playerExited();
				
				mAudioStreaming = false;
				releaseStreamingService();
				break;}
			case 23:{ // media prepared
				// Audio needs only a duration to count as prepared; there is no size update.
				mAudioView.updateWaitingUI(false);
				
				Integer duration = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_DURATION");
				if (duration!=null) {
					mAudioView.mediaPrepared();
					mAudioView.updateDuration(duration);
				}
				break;}
			case 25:{ // media error
				mAudioView.updateWaitingUI(false);
				
				String errorInfo = RCMPCmdsParser.getStringFromData(data, "PARAMS_KEY_ERRORINFO");
				Integer errorCode = RCMPCmdsParser.getIntFromData(data, "PARAMS_KEY_ERRORCODE");
				
				mAudioView.mediaError(errorInfo, errorCode!=null?errorCode:-1);
				break;}
				
			case 37:{ // sleep
				mAudioView.saveInstance();
				mAudioModel.saveInstance();
				mAudioView.showNotification();
				break;}
			case 38:{ // wake up
				mAudioView.cancelNotification();
				break;}
			case 39:{ // recreate
				mAudioView.restoreControllerView();
				mAudioModel.restoreControllerModel();
				
				ms_return = mAudioModel.RC_Out_LaunchedACK();
				break;}
			case 40:{ // to foreground
				mAudioView.toFroeground();
				break;}
			case 41:{ // save instance
				mAudioView.saveInstance();
				mAudioModel.saveInstance();
				break;}
			case 42:{ // search list
				mAudioView.onBack();
				break;}
			}
			
			if (ms_return!=1) {
				mAudioView.updateWaitingUI(false);
				mAudioView.commErrorHandling(ms_return);
			}
		} else {
			if (33==inMessage.what) {
				launchAudioController(RCMPCmdsParser.getStringFromData(data, "AUDIO_LIST"));
			}
		}
	}
	
	/**
	 * Splits the pipe-separated list into extras, e.g. "a|b|" becomes [a, b] because split drops
	 * trailing empty strings; a null or empty list starts nothing.
	 */
	private void launchVideoController(String newList) {
		String []	toBeStored = null;
		ArrayList<String> dataList = null;
		
		if (newList!=null&&newList.length()>0) {			
			toBeStored = newList.split("\\|");
			dataList = new ArrayList<String>();
            Collections.addAll(dataList, toBeStored);
			
			// The action string is picked by whether the app is the free edition.
			Intent intent = new Intent(
					CommonUtil.isFree(RCMPApplication.instance.mApp)?
							"com.galvalia.remotecontrol.mediaplayer.controller.video.free.VIEW":
							"com.galvalia.remotecontrol.mediaplayer.controller.video.pro.VIEW");
			intent.putStringArrayListExtra("MEDIADATA_LIST", dataList);
			// Required because the activity is started from the application object rather than
			// from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			RCMPApplication.instance.mApp.startActivity(intent);
		}
	}
	
	/**
	 * Audio counterpart of launchVideoController, with the same splitting rules and audio action
	 * strings.
	 */
	private void launchAudioController(String newList) {
		String []	toBeStored = null;
		ArrayList<String> dataList = null;
		
		if (newList!=null&&newList.length()>0) {			
			toBeStored = newList.split("\\|");
			dataList = new ArrayList<String>();
            Collections.addAll(dataList, toBeStored);
			
			Intent intent = new Intent(
					CommonUtil.isFree(RCMPApplication.instance.mApp)?
							"com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW":
							"com.galvalia.remotecontrol.mediaplayer.controller.audio.pro.VIEW");
			intent.putStringArrayListExtra("MEDIADATA_LIST", dataList);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			RCMPApplication.instance.mApp.startActivity(intent);
		}
	}

	/**
	 * Only drops the static reference; the old instance keeps its fields, and anyone still holding
	 * it can keep using it.
	 */
	public void exit() {
		mInstance = null;
	}
}
