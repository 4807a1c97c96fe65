/*
 * Bridges the remote media-player command link and the app's observer bus. Byte commands arrive
 * through the service proxy callback. RCMPCmdsParser turns each into a command index, which is
 * split into an audio or a video group, mapped to a numeric message code and broadcast through
 * ObserverAdapter. Received thumbnail files and connection-loss events are broadcast the same way,
 * and outgoing commands are built by the parser and sent through the proxy. Connection setup runs
 * in an AsyncTask that enables and polls the app connection, and mIsConnected and mLostReason are
 * shared between that background loop and the state callbacks.
 */
package com.spring.remotecontrolmediaplayer.communication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.controller.ControllerPresenter;
import com.spring.remotecontrolmediaplayer.player.PlayerPresenter;
import com.spring.remotecontrolmediaplayer.util.CommonUtil;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;
import com.spring.remotecontrolmediaplayer.util.debugInfo;
import com.galvalia.screenshare.ScreenShareServiceProxy;

/**
 * The suppression covers the anonymous inner Handler in mHandler, which keeps an implicit
 * reference to this object.
 */
@SuppressLint("HandlerLeak")
public class RCMPCommunication implements ScreenShareServiceProxy.IScreenShareServiceCallbackListener, ISubject
{	
	private static final String TAG = "RCMPCommunication";
	/**
	 * Every send, connection check and enable request in this class goes through this proxy.
	 */
	private MyServiceProxy mService;
	private Context mContext = null;
	/**
	 * Starts as a task that has never run and has no listener, so the status check in
	 * makeAppConnection sees PENDING rather than null on the first call.
	 */
	private AppConnTask mTask = new AppConnTask(null);
	/**
	 * Last reason reported by an app connection state change. createAppConnection sets it to -1
	 * before its loop and calls enableAppConnection again whenever it then holds -1 or 6.
	 */
	private int mLostReason = 0;
	
	/**
	 * Registers this object as both the callback listener and the handler target on the proxy, so
	 * the proxy must be non-null. It then subscribes one presenter to this subject: the controller
	 * presenter in a server build, the player presenter otherwise.
	 */
	public RCMPCommunication(Context context, MyServiceProxy service)
	{
		mContext = context;
		mService = service;
		
		mService.setCallbackListener(this);
		mService.setCallbackHandler(mHandler);
		
		ObserverAdapter.getInstance().register(this, ExConstants.IS_SERVER ? ControllerPresenter.getInstance()
				: PlayerPresenter.getInstance());
	}
	
	public void procCMDsData(byte[] buffer)
	{
	    // The index is range-checked before values() is indexed, so a buffer the parser cannot map
	    // is logged and dropped instead of throwing. An index whose CMDType is neither audio nor
	    // video is ignored silently.
	    int iIndex = RCMPCmdsParser.getCMDIndex(buffer);
	    if (iIndex < 0 || iIndex >= RCMPCmdsParser.RCMP_COMMANDS.values().length)
	    {
	        if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "unknown command index:" + iIndex);
	        return;
	    }
	    RCMPCmdsParser.RCMP_COMMANDS type = RCMPCmdsParser.RCMP_COMMANDS.values()[iIndex];
	    if (ExConstants.DEBUG) debugInfo.logi(new Exception(), "getCMDIndex:" + type);
	    if (ExConstants.DEBUG) debugInfo.logi(new Exception(), "data:" + new String(buffer));
	    
        if (RCMPCmdsParser.CMDType.getType(iIndex) == RCMPCmdsParser.CMDType.AUDIO_COMMAND)
            procAudioRemoteCommands(iIndex, buffer);
        else if (RCMPCmdsParser.CMDType.getType(iIndex) == RCMPCmdsParser.CMDType.VIDEO_COMMAND)
            procVideoRemoteCommands(iIndex, buffer);
	}
	
	/**
	 * Within this class it becomes true only when createAppConnection leaves its loop, and
	 * procServiceState clears it. makeAppConnection reads it to skip an unforced reconnect.
	 */
	public boolean mIsConnected = false;
	
	// Maps a received video command to the message code passed on to the observers.
	private void procVideoRemoteCommands(int iIndex, byte[] buffer)
	{
	    Message message = Message.obtain();
	    RCMPCmdsParser.RCMP_COMMANDS type = RCMPCmdsParser.RCMP_COMMANDS.values()[iIndex];
        switch(type)
        {
            case RC_VIDEO_PLAY_DATA_INDEX:
                message.what = 3091;
                break;
                
            case RC_VIDEO_LAUNCHED_ACK_INDEX:
                message.what = 3115;
                break;
                
            case RC_VIDEO_PLAY_INDEX:
                message.what = 3092;
                break;
                
            case RC_VIDEO_PAUSE_INDEX:
                message.what = 3093;
                break;
                
            case RC_VIDEO_STOP_INDEX:
                message.what = 3098;
                break;
                
            case RC_VIDEO_SEEK_INDEX:
                message.what = 3099;
                break;
                
            case RC_VIDEO_INFO_INDEX:
                message.what = 3100;
                break;
                
            case RC_VIDEO_VOLUME_REQ_INDEX:
                message.what = 3102;
                break;
                
            case RC_VIDEO_HB_REQ_INDEX:
                message.what = 3104;
                break;
                
            case RC_VIDEO_HB_ACK_INDEX:
                message.what = 3103;
                break;
                
            case RC_VIDEO_MONITOR_VOLUME_INDEX:
                message.what = 3124;
                break;
                
            case RC_VIDEO_REQ_RP_TO_FOREGROUND_INDEX:
                message.what = 3130;
                break;
      
            case RC_VIDEO_INFO_TO_RP_INDEX:
                message.what = 3131;
                break;
                
            case RC_VIDEO_REQ_RP_EXIT_INDEX:
                message.what = 3133;
                break;

            case RC_VIDEO_CLOSE_INDEX:
                message.what = 3126;
                break;
                
            /** REMOTE PLAYER Send To Player End **/

            /***********************************************/
            /** Player Send To REMOTE PLAYER Begin **/
            /***********************************************/

            case RP_VIDEO_STATE_INDEX:
                message.what = 372;
                break;
                
            case RP_VIDEO_PREPARED_INDEX:
                message.what = 373;
                break;
                
            case RP_VIDEO_ERROR_INDEX:
                message.what = 375;
                break;
                
            case RP_VIDEO_NEXT_INDEX:
                message.what = 366;
                break;
                
            case RP_VIDEO_PREVIOUS_INDEX:
                message.what = 367;
                break;
                
            case RP_VIDEO_PLAYINFO_INDEX:
                message.what = 376;
                break;
                
            case RP_VIDEO_HB_REQ_INDEX:
                message.what = 379;
                break;
                
            case RP_VIDEO_HB_ACK_INDEX:
                message.what = 378;
                break;
                
            case RP_VIDEO_REQURL_INDEX:
                message.what = 383;
                break;
                
            case RP_VIDEO_LAUNCHED_ACK_INDEX:
                message.what = 384;
                break;
                
            case RP_VIDEO_REQ_RC_TO_FOREGROUND_INDEX:
                message.what = 390;
                break;
                
            case RP_VIDEO_EXIT_INDEX:
                message.what = 377;
                break;
                
            // Commands outside both the RC_ and RP_ video groups return here without notifying
            // anyone.
            default:
                    return;
        }
        
        // The whole raw command, decoded with the platform default charset, travels as message.obj
        // so that each observer reads its own fields. The value 1 is passed to ObserverAdapter
        // unchanged.
        message.obj = new String(buffer);
        if (ExConstants.DEBUG) debugInfo.logi(new Exception(), "data:" + (String)message.obj);
        notify(message, 1);
	}
	
	// Maps a received audio command to the message code passed on to the observers.
	private void procAudioRemoteCommands(int iIndex, byte[] buffer)
    {
	    Message message = Message.obtain();
	    RCMPCmdsParser.RCMP_COMMANDS type = RCMPCmdsParser.RCMP_COMMANDS.values()[iIndex];
        switch(type)
        {
            case RC_AUDIO_PLAY_DATA_INDEX:
                message.what = 1041;
                break;
                
            case RC_AUDIO_LAUNCHED_ACK_INDEX:
                message.what = 1071;
                break;
                
            case RC_AUDIO_PLAY_INDEX:
                message.what = 1042;
                break;
                
            case RC_AUDIO_PAUSE_INDEX:
                message.what = 1043;
                break;
                
            case RC_AUDIO_STOP_INDEX:
                message.what = 1054;
                break;
                
            case RC_AUDIO_SEEK_INDEX:
                message.what = 1055;
                break;
                
            case RC_AUDIO_INFO_INDEX:
                message.what = 1056;
                break;
                
            case RC_AUDIO_VOLUME_REQ_INDEX:
                message.what = 1058;
                break;
                
            case RC_AUDIO_HB_REQ_INDEX:
                message.what = 1060;
                break;
                
            case RC_AUDIO_HB_ACK_INDEX:
                message.what = 1059;
                break;
                
            case RC_AUDIO_MONITOR_VOLUME_INDEX:
                message.what = 1074;
                break;
                
            case RC_AUDIO_REQ_RP_TO_FOREGROUND_INDEX:
                message.what = 1080;
                break;
      
            case RC_AUDIO_INFO_TO_RP_INDEX:
                message.what = 1081;
                break;
                
            case RC_AUDIO_REQ_RP_EXIT_INDEX:
                message.what = 1083;
                break;

            case RC_AUDIO_CLOSE_INDEX:
                message.what = 1076;
                break;
                
            /** REMOTE PLAYER Send To Player End **/

            /***********************************************/
            /** Player Send To REMOTE PLAYER Begin **/
            /***********************************************/

            case RP_AUDIO_STATE_INDEX:
                message.what = 22;
                break;
                
            case RP_AUDIO_PREPARED_INDEX:
                message.what = 23;
                break;
                
            case RP_AUDIO_ERROR_INDEX:
                message.what = 25;
                break;
                
            case RP_AUDIO_NEXT_INDEX:
                message.what = 16;
                break;
                
            case RP_AUDIO_PREVIOUS_INDEX:
                message.what = 17;
                break;
                
            case RP_AUDIO_PLAYINFO_INDEX:
                message.what = 26;
                break;
                
            case RP_AUDIO_HB_REQ_INDEX:
                message.what = 29;
                break;
                
            case RP_AUDIO_HB_ACK_INDEX:
                message.what = 28;
                break;
                
            case RP_AUDIO_REQURL_INDEX:
                message.what = 33;
                break;
                
            case RP_AUDIO_LAUNCHED_ACK_INDEX:
                message.what = 34;
                break;
                
            case RP_AUDIO_REQ_RC_TO_FOREGROUND_INDEX:
                message.what = 40;
                break;
                
            case RP_AUDIO_EXIT_INDEX:
                message.what = 27;
                break;
                
            // Commands outside both the RC_ and RP_ audio groups return here without notifying
            // anyone.
            default:
                    return;
        }
        message.obj = new String(buffer);
        if (ExConstants.DEBUG) debugInfo.logi(new Exception(), "data:" + (String) message.obj);
        if (ExConstants.DEBUG) debugInfo.logi(new Exception(), "msg.what:" + message.what);
        notify(message, 1);
    }
	
	/**
	 * Builds the wire bytes with RCMPCmdsParser, logs them as text, and returns the proxy's
	 * sendData status unchanged.
	 */
	public int sendCommand(int type, Bundle bundle)
	{
        byte [] sendMsg = RCMPCmdsParser.buildCommand(type, bundle);
        
        if (ExConstants.DEBUG) debugInfo.logi(new Exception(), new String(sendMsg));
        
        return mService.sendData(sendMsg);
	}
	
	/**
	 * Handles connection-check results that onCallbackCalled re-posts. It runs on the looper of
	 * the thread that created this object.
	 */
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();

            if (null == bundle)
                return;

            switch (msg.what)
            {
                // application connection check result
                case 4:
                {
                    // On the server side, a result of 0 only triggers a debug log of a fresh
                    // connection check, and no state is changed here.
                    int error = bundle.getInt("result");
                    if (ExConstants.IS_SERVER)
                    {
                        if (error == 0 && ExConstants.DEBUG)
                            debugInfo.loge(new Exception(), "RCMPApplicayion.instance.mMyServiceProxy.checkAppConnection():"
                                + RCMPApplication.mMyServiceProxy.checkAppConnection());
                    }
                    break;
                }
                
                default:
                    break;
            }
        }
	};
	
	@Override
	public void onCallbackCalled(Message msg)
	{   
		// Message codes that have no case below, such as 5, pass through the switch with no
		// effect.
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "message.what:" + msg.what);
		
		switch (msg.what)
		{	
			// command data from the remote side
			case 1:
			{
			    Bundle rev = msg.getData();
		        byte[] buffer = rev.getByteArray("data");
		        
		        procCMDsData(buffer);
		        break;
			}
			
			// received file
			case 2:
			{
				procFileReceived(msg.getData());
				break;
			}
			
			// service state change
			case 3:
			{
				procServiceState(msg.getData());
				break;
			}
			
			// application connection check
			case 4:
			{
				
				if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "message:" + msg);
				// Re-posting moves the check result from the caller's thread onto mHandler's
				// looper thread.
				mHandler.sendMessage(msg);
				break;
			}
			
			// application connection state change
			case 6:
			{
				procAppConnState(msg.getData());
				break;
			}
		}
	}
	
	/**
	 * state is read as a progress percentage: only 100 or above leads to a notification, and only
	 * when extraInfo names one of the two thumbnail tags. For example, state 100 with
	 * VIDEO_THUMBNAIL_EXTRA notifies code 3114 with the file path as obj.
	 */
	private void procFileReceived(Bundle bundle)
	{
		int state = bundle.getInt("state");
		String filePath = bundle.getString("filePath");
		String extraInfo = bundle.getString("extraInfo");
		
		// Without both a path and a tag there is nothing to route, so the event is dropped.
		if (filePath == null || extraInfo == null)
			return;
		
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "progress:" + state);
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "extra:" + extraInfo);
		
		if (state >= 100)
		{	
			if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "filePath:" + filePath);
			
			Message message = Message.obtain();
			if (extraInfo.equals("VIDEO_THUMBNAIL_EXTRA")) {
			    message.what = 3114;
			}
            else if (extraInfo.equals("AUDIO_THUMBNAIL_EXTRA"))
                message.what = 1070;
            else
                return;
            
			message.obj = new String(filePath);
			notify(message, 1);
		}		
	}

	private void procAppConnState(Bundle bundle)
	{
		// Missing keys default to 0, which counts as a non-connected state and as reason 0.
		int oldState = bundle.getInt("oldState", 0);
		int newState = bundle.getInt("newState", 0);
		int reason = bundle.getInt("reason", 0);
		
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), String.format("App connection state changed: from %d to %d, reason = %d", 
				oldState, newState, reason) );
				
		// For any state other than connected (2), remember the reason; if the last state was
		// connected, notify the upper layer regarding the disconnection.
		if (newState != 2)
		{
			// Example: a change from 2 to 0 with reason 6 stores 6 and then broadcasts the loss. A
			// later createAppConnection pass sees 6 and calls enableAppConnection again instead of
			// only polling.
			mLostReason = reason;
			if (oldState == 2)
			{
				broadcastServiceConnLost();
			}
		}
	}

	/**
	 * Only changes across state 3 matter. Leaving it, for example from 3 to 1, clears the flag and
	 * broadcasts the loss. Entering it also leaves the flag false, so a later successful
	 * createAppConnection still has to set it.
	 */
	private void procServiceState(Bundle bundle)
	{   
		int oldState = bundle.getInt("oldState");
		int newState = bundle.getInt("newState");
		
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), String.format("onStateChanged: from %d to %d", oldState, newState));
		
		// state 3 is the connected state of the service
		if (newState != 3 && oldState == 3)
		{
			Log.w(TAG, "Service connection lost");
			mIsConnected = false;
			broadcastServiceConnLost();
		}
		else if (newState == 3 && oldState != 3)
		{
			mIsConnected = false;
		}
	}
	
	/**
	 * Sends two separate notifications, one from the video code range and one from the audio
	 * range, chosen by IS_SERVER, so observers of either media type learn of the loss.
	 */
	public void broadcastServiceConnLost()
	{
	    Message message = Message.obtain();
        message.what = ExConstants.IS_SERVER ? 386 : 3125;
        notify(message, 1);
        if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "");
	    
        // A fresh Message is obtained because the first one has already been handed to notify.
        message = Message.obtain();
        message.what = ExConstants.IS_SERVER ? 36 : 1075;
        notify(message, 1);
        if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "");
	}
	
	public void makeAppConnection()
	{
		makeAppConnection(false, null);
	}
	
	/**
	 * There are three outcomes. If the proxy already reports a connection, the listener gets ok at
	 * once. If mIsConnected is set and the call is not forced, nothing happens and the listener is
	 * not called. Otherwise a new AppConnTask starts, unless one is still running, in which case
	 * this request and its listener are dropped.
	 */
	public void makeAppConnection(boolean isForce, ConnectionListener listener)
	{
		if (ExConstants.DEBUG) debugInfo.logd(new Exception(), "mIsConnected:" + mIsConnected);
		
		if(mService.checkAppConnection())
		{
            if (listener != null)
                listener.onConnectionResult("ok");
        }
		else if (mIsConnected && !isForce)
		{
            if (isForce && mIsConnected && listener != null)
                listener.onConnectionResult("ok");
        }
		else if (mTask.getStatus() != AsyncTask.Status.RUNNING)
		{
            // An AsyncTask instance can be executed only once, so each attempt needs a new object,
            // which carries this call's listener.
            mTask = null;
            mTask = new AppConnTask(listener);

            mTask.execute("");
        }
		
	}
	
	/**
	 * Logs the requested URL and the reserved value and returns true without downloading anything.
	 */
	@Override
	public boolean onHttpDownloadFile(String aURL, String aReserve3)
	{
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "url:" + aURL);
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "reserved:" + aReserve3);
		return true;
	}
	
	// Creates the connection to the remote application in the background
	private class AppConnTask extends AsyncTask<String, Integer, String> 
	{	
		/**
		 * May be null, in which case the result is only logged.
		 */
		ConnectionListener mListener = null;
		
		public AppConnTask(ConnectionListener listener)
		{
			mListener = listener;
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			// Runs the blocking retry loop off the main thread. The result is "ok", "failed" or
			// "timeout".
			return createAppConnection();
		}

		@Override
		protected void onPostExecute(String result)
		{
			// onPostExecute runs on the main thread, so the listener is called there.
			if (ExConstants.DEBUG) debugInfo.logd(new Exception(), "result:" + result);
			
			if (mListener != null)
				mListener.onConnectionResult(result);
		}
	}
	
	@Override
	public boolean attach(IObserver inObserver) {
		// Registration is held by the shared ObserverAdapter and keyed by this subject, the same
		// store the constructor uses.
		return ObserverAdapter.getInstance().register(this, inObserver);
	}
	
	@Override
	public boolean detach(IObserver inObserver) {
		return ObserverAdapter.getInstance().unregister(this, inObserver);
	}
	
	@Override
	public void notify(Message inMessage, int inWho) {
		// Delivery is left entirely to ObserverAdapter, which receives this subject, the message
		// and the value inWho.
		ObserverAdapter.getInstance().notify(this, inMessage, inWho);
	}
	
	/**
	 * Blocking loop that allows up to 20 attempts. Each attempt may call enableAppConnection and
	 * then sleeps 1.5 s while still unconnected, so "timeout" arrives on the 21st pass after about
	 * 30 s of sleeping. Any enable status other than 1 or -10 aborts with "failed". Must not run
	 * on the main thread.
	 */
	public String createAppConnection()
	{   
		// The intent action depends on whether CommonUtil reports the running app as the free
		// build. NEW_TASK is added because the intent is built with a non-activity context in
		// hand.
		Intent intent = new Intent(CommonUtil.isFree(RCMPApplication.instance.mApp) ? "com.galvalia.remotecontrol.mediaplayer.dummy.free.VIEW" :
				"com.galvalia.remotecontrol.mediaplayer.dummy.pro.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int connCounter = 0;
		// -1 forces the enable call on the first pass.
		mLostReason = -1;
		
		if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "mService.checkAppConnection() = " + mService.checkAppConnection());
		
		while (!mService.checkAppConnection())
		{
			connCounter++;
			
			if (connCounter <= 20)
			{			
				try
				{
				    // (re)enable the connection on the first attempt or after lost reason 6
				    if (mLostReason == -1 || mLostReason == 6)
				    {   
				        // Reset to 0 so later passes only poll, unless a state callback stores
				        // reason 6 in the meantime (the answer may come before the call returns).
				        mLostReason = 0;
				        Log.d(TAG, "call enableAppConnection");
				        int status = mService.enableAppConnection(intent, "", "");
				        if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "enableAppConnection = " +  status);
						
						if (status != 1 && status != -10)
						{
							if (ExConstants.DEBUG) debugInfo.loge(new Exception(), "createAppConnection Failed! Error Code = " + status);
							return "failed";
						}
				    }
					
					// The extra check skips the sleep when enabling connected at once, so the
					// while condition ends the loop immediately.
					if (!mService.checkAppConnection())
						Thread.sleep(1500);
				} 
				catch (InterruptedException e)
				{
					// An interrupted sleep still uses up an attempt, because connCounter was
					// already increased.
					continue;
				}
			}
			else
			{
				return "timeout";
			}
		}
		
		// Reached only once the proxy reports a connection, which makes later unforced
		// makeAppConnection calls take no action.
		mIsConnected = true;
		
		return "ok";
	}
	
	/**
	 * Receives "ok", "failed" or "timeout" from AppConnTask on the main thread, or "ok" directly
	 * from makeAppConnection when a connection already exists.
	 */
	public interface ConnectionListener
	{
		public void onConnectionResult(String result);
	}
}
