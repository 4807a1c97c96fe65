/*
 * Declares the view side of the player: setup, release and context restore, plus update hooks that
 * push duration, seek and volume positions, buffering percent, waiting and prepared status,
 * thumbnails, size, playback state and errors into the UI. It also routes menu creation and touch
 * events through cb-prefixed callbacks, and covers notifications, control panes, foreground and
 * exit handling.
 */
package com.spring.remotecontrolmediaplayer.player;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;

import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;

public interface IPlayerView {
    public void initPlayerView();
    public void releaseView();
    public void restorePlayerView(Context context);
    public void setContext(Context context);
    public void updateDuration(int duration);
    public void updateSeekBar(int currentPosSec);
    public void updateVolumeBar(int currentPosSec);
    public void updateWaitingUI(boolean toEnable);
    public void updateBufferingPercent(int bufferingPercent);
    public void updatePrepared();
    public void updateRemoteUIDependsInfo();	//更新远程控制界面的要显示的一些信息.
    public void updateThumbnail(String thumbPath);
    public void updateUISize(int width, int height);
    /**
     * Takes the MediaParamsEntity.STATE enum, whereas IPlayerModel.getState returns state as an
     * int.
     */
    public void updateState(MediaParamsEntity.STATE state);
    public void updateErrorInfo(String error, int extra);
    public void commErrorHandling(final int what);
    public void updateToggleTips(boolean force);
    
    public void cbCreateOptionsMenu(Menu men);
	public boolean cbOnTouchEvent(final MotionEvent event);
	
	public void toFroeground();
	public void onExit();
    
    public void showControlPane();
    public void refreshInfoPane();
    
	public void showNotification();
    public void cancelNotification();
    
    public void exit();
    public void backgroundPlayData(String msg);
	public boolean isLastItem();
	public void monitorVolume(int direction);
	public void updateUI(Bundle data);
	public void updateRCSeekStatus();
	
}
