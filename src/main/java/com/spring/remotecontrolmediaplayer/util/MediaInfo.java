/*
 * Mutable holder for the current media item's metadata and playback values, read and written
 * through public fields. Text fields start as "Unknow", numbers at zero and state at IDLE.
 * infoReset clears only the per-item metadata and the thumbnail, keeping url, duration, position,
 * volume and state. clean resets more, but leaves volumepercent, lastItem and notificationShowing
 * unchanged.
 */
package com.spring.remotecontrolmediaplayer.util;

import android.graphics.Bitmap;

import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;

public class MediaInfo {
	public String url;
	public int width;
	public int height;
	public String errorInfo;
	public int duration; // milliseconds based.
	public int curPositon;
	public int bufferingPercent;
	public boolean lastItem;
	public boolean notificationShowing;
	public String title;
	public String format;
	public String artist;
	public String album;
	public String size;
	public int volume;
	public float volumepercent;
	public MediaParamsEntity.STATE state;
	public Bitmap thumbnail;

	public boolean resuming;
	public boolean localdata;

	public MediaInfo() {
		url = "";
		width = 0;
		height = 0;
		errorInfo = "";
		duration = 0;
		curPositon = 0;
		bufferingPercent = 0;
		title = "Unknow";
		format = "Unknow";
		artist = "Unknow";
		album = "Unknow";
		size = "Unknow";
		volume = 0;
		volumepercent = 0;
		state = MediaParamsEntity.STATE.IDLE;
		thumbnail = null;
		resuming = false;
		localdata = false;
		lastItem = false;
		notificationShowing = false;
	}

	public void infoReset() {
		title = "Unknow";
		format = "Unknow";
		artist = "Unknow";
		album = "Unknow";
		size = "Unknow";
		width = 0;
		height = 0;
		localdata = false;
		// recycle frees the bitmap's pixel memory. The isRecycled guard prevents a second recycle,
		// and nulling the field makes later readers see no thumbnail.
		if (thumbnail != null && !thumbnail.isRecycled()) {
			thumbnail.recycle();
			thumbnail = null;
		}
	}

	public void clean() {
		url = "";
		width = 0;
		height = 0;
		errorInfo = "";
		duration = 0;
		curPositon = 0;
		bufferingPercent = 0;
		title = "Unknow";
		format = "Unknow";
		artist = "Unknow";
		album = "Unknow";
		size = "Unknow";
		volume = 0;
		state = MediaParamsEntity.STATE.IDLE;
		if (thumbnail != null && !thumbnail.isRecycled()) {
			thumbnail.recycle();
			thumbnail = null;
		}
		resuming = false;
		localdata = false;
	}
}
