/*
 * Defines the Bundle keys and playback states used to pass media parameters, plus static helpers
 * that read a value from a Bundle or put a string or int into one and return that same Bundle for
 * chaining.
 */
package com.spring.remotecontrolmediaplayer.entity;

import android.os.Bundle;

public class MediaParamsEntity {
	public static final int FLAG_SELFHANDLE = 1;
	public static final int EVENT_COMM_DATA_RECEIVED = 0;
	
	public final static String 
								PARAMS_KEY_URL = "PARAMS_KEY_URL",
								PARAMS_KEY_ALBUM = "PARAMS_KEY_ALBUM",
								PARAMS_KEY_ARTIST = "PARAMS_KEY_ARTIST",
								PARAMS_KEY_FORMAT = "PARAMS_KEY_FORMAT",
								PARAMS_KEY_SIZE = "PARAMS_KEY_SIZE",
								PARAMS_KEY_TITLE = "PARAMS_KEY_TITLE",
								PARAMS_KEY_DURATION = "PARAMS_KEY_DURATION",
								PARAMS_KEY_STATE = "PARAMS_KEY_STATE",
								PARAMS_KEY_LASTITEM = "PARAMS_KEY_LASTITEM",
								PARAMS_KEY_VIDEO_WIDTH = "PARAMS_KEY_VIDEO_WIDTH",
								PARAMS_KEY_VIDEO_HEIGHT = "PARAMS_KEY_VIDEO_HEIGHT",
								PARAMS_KEY_BUFFERING_PERCENT = "PARAMS_KEY_BUFFERING_PERCENT",
								PARAMS_KEY_ERRORCODE = "PARAMS_KEY_ERRORCODE",
								PARAMS_KEY_EXTINFO = "PARAMS_KEY_EXTINFO",
								PARAMS_KEY_ERRORINFO = "PARAMS_KEY_ERRORINFO",
								PARAMS_KEY_SEEK = "PARAMS_KEY_SEEK",
								PARAMS_KEY_PROGRESS = "PARAMS_KEY_PROGRESS",
								PARAMS_KEY_NEXT_FROM_RP = "PARAMS_KEY_NEXT_FROM_RP",
								PARAMS_KEY_VOLUME = "PARAMS_KEY_VOLUME",
								PARAMS_KEY_VOLUME_MONITOR = "PARAMS_KEY_VOLUME_MONITOR",
								PARAMS_KEY_LOCALPATH = "PARAMS_KEY_LOCALPATH";
	
	/**
	 * Declaration order fixes ordinal() and the order of values(), from IDLE at 0 to ERROR at 9.
	 * Inserting or moving a constant shifts the ordinals of the ones after it.
	 */
	public enum STATE {
		IDLE,
		INIT,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		COMPLETED,
		END,
		ERROR
	}
	
	public static Object getParam(Bundle data, String key) {
		// An absent key and a key mapped to null both give null, so null alone doesn't say which
		// case occurred. A null Bundle throws NullPointerException here.
		if(data.containsKey(key))
			return data.get(key);
		return null;
	}
	
	/**
	 * Modifies and returns the passed bundle, so calls nest. For example,
	 * buildIntData(buildStringData(b, PARAMS_KEY_URL, u), PARAMS_KEY_VOLUME, 5) leaves both keys
	 * in b. Reusing a key replaces its earlier value.
	 */
	public static Bundle buildStringData(Bundle bundle, String key, String data) {
		bundle.putString(key, data);
		return bundle;
	}
	
	/**
	 * Same chaining contract as buildStringData. The value is stored as an int, so reading it back
	 * needs getInt.
	 */
	public static Bundle buildIntData(Bundle bundle, String key, int data) {
		bundle.putInt(key, data);
		return bundle;
	}
}
