/*
 * Declares what a player model offers: volume, seek and transport control (play, pause, resume,
 * stop, prev, next), player setup, reset and release, rendering-surface callbacks, error and
 * completion callbacks, and queries for position, duration, state and video size. State is
 * reported as a plain int, not an enum.
 */
package com.spring.remotecontrolmediaplayer.player;

import android.content.Context;
import android.os.Bundle;

public interface IPlayerModel {

	public void setVolume(int value);
	public void initPlayer();
	public void resetPlayer();
	public void releasePlayer(boolean userrequest);
	public void seek(int value);
	public void play();
	public void resume();
	public int getCurrentPos();
	public int getDuration();
	public int getState();
	public boolean toggleScreen();
	public void setContext(Context context);
	public void updateControllerStatus(boolean enable);
	public void activityPaused();
	public void pause();
	public void stop();
	
	public void surfaceCreated();
	public void surfaceDestroyed();
	public void surfaceChanged(int width, int height);

	public int getWidth();	//视频宽度
	public int getHeight();	//视频高度
	public boolean prev();	//切换视频
	public boolean next();	//切换视频
	public void onError(String error,int extra);
	public void onComplete();
	
	public void startup();
	
	public void restorePlayerModel(Context context);
	public void prepared();
	
	/**
	 * The RP_Out_ group all return int; five take a Bundle carrying their data and the other five
	 * take no arguments.
	 */
	public int RP_Out_LaunchedACK();
	public int RP_Out_Eixted();
	public int RP_Out_RC_To_Foreground();
	public int RP_Out_Prepared(Bundle data);
	public int RP_Out_Error(Bundle params);
	public int RP_Out_Info(Bundle params);
	public int RP_Out_Next();
	public int RP_Out_Previous();
	public int RP_Out_STATECHANGED(Bundle state);
	public int RP_Out_VolumeChanged(Bundle volume);

}
