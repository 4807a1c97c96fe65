/*
 * Declares the model side of one controller: the presenter sets its context, steps through its
 * list, passes remote requests, and sends commands through the RC_Out methods, whose int results
 * count as success only when equal to 1.
 */
package com.spring.remotecontrolmediaplayer.controller;

import android.content.Context;
import android.os.Bundle;

/**
 *
 * Model
 */

public interface IControllerModel {
	void setContext(Context context);
	void restoreControllerModel();
	void saveInstance();
	void releaseModel();
	void initControllerModel();
	
	boolean isEmptyList();
	boolean reqPrevMedia();
	boolean reqNextMedia();
	void handleRemoteReq(String newList);
	
	int RC_Out_SetVolume(Bundle dataBundle);
	int RC_Out_Seek(Bundle dataBundle);
	int RC_Out_Play_Data(Bundle dataBundle);
	int RC_Out_Play();
	int RC_Out_Pause();
	int RC_Out_Stop();
	int RC_Out_Close();
	int RC_Out_Info(Bundle dataBundle);
	int RC_Out_LaunchedACK();
	int RC_Out_Close_Player();
	int RC_Out_MonitorVolume(Bundle dataBundle);
	void startStreamingService();
	
	int RC_Out_RP_To_Foreground();
}
