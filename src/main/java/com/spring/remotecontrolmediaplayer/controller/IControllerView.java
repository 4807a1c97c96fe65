/*
 * Declares the view side of one controller, which the presenter drives from incoming messages:
 * playback updates, waiting and dialog state, notifications, lifecycle saves and restores.
 * isFinished decides whether a dispatch starts a new controller activity, and commErrorHandling
 * receives -1 or any model result other than 1.
 */
package com.spring.remotecontrolmediaplayer.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;

import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;

/**
 *
 * View
 */

public interface IControllerView {
	void setContext(Context context);
	void restoreControllerView();
	void saveInstance();
	void initControllerView();
	boolean isFinished();
	void cbCreateOptionsMenu(Menu menu);
	void commErrorHandling(int ms_return);
	void mediaError(String errorInfo, int errorCode);
	void prepareMediaInfo(Bundle dataBundle);
	void updateDuration(int duration);
	void updateProgress(int progress);
	void updateBufferPercent(int percent);
	void updateVolume(int volume);
	void updateState(MediaParamsEntity.STATE state);
	void updateUISize(int width, int height);
	void mediaPrepared();
	void playerExited();
	
	void updateRemoteUIDependsInfo();
	void showControlPane();
	void updateWaitingUI(boolean isWaiting);
	void onBack();
	void dismissDialog();
	void toFroeground();
	void showNotification();
	void cancelNotification();
	void releaseView();
	void showSearchView();
	void exit();
}
