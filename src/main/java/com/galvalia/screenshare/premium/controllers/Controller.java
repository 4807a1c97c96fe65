/*
 * Process-wide singleton that holds the shared web view list, the preferences and the download
 * list. It seeds the download list from files in the download folder and lets callers add,
 * restart, finish, clear and remove items. When useBluetoothTunnel is true and the network is
 * down, downloads are serialised: a new item starts only if none is running, and onFinished starts
 * the next startable item. Methods that touch the download list are synchronized on the instance.
 */
package com.galvalia.screenshare.premium.controllers;

import android.content.SharedPreferences;

import com.galvalia.screenshare.premium.activity.BrowserApplication;
import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.utils.IOUtils;
import com.galvalia.screenshare.premium.view.SpdWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Controller class should be singleton
 */
public final class Controller {
	// List of views
	private List<SpdWebView> mWebViewList;
	// List of downloads
	private List<DownloadItem> mDownloadList = new ArrayList<DownloadItem>();
	// User preferences
	private SharedPreferences mPreferences;
	
	/**
	 * Holder idiom: INSTANCE is built when getInstance is first called, and the JVM makes that
	 * initialisation thread-safe.
	 */
	private static final class ControllerHolder {
        private static final Controller INSTANCE = new Controller();
    }
	
    public static Controller getInstance() {
        return ControllerHolder.INSTANCE;
    }
    
    private Controller() {
    }
    
    public synchronized void initWithLocalFiles() {
    	File folder = IOUtils.getDownloadFolder();
		File[] files = folder != null ? folder.listFiles() : null;
		if (files != null) {
			for (File fl : files) {
				// Passes the absolute path as the url, so a file already in the list, matched by
				// name or path, is not added twice.
				if (!hasDownloadItem(fl.getName(), fl.getAbsolutePath())) {
					DownloadItem item = new DownloadItem(fl.getName(), fl.getAbsolutePath());
					mDownloadList.add(item);
				}
			}
		}
    }
    
    public synchronized boolean hasDownloadItem(String fileName, String url) {
    	for (DownloadItem item : mDownloadList) {
			// A case-insensitive match on either the file name or the url counts as a duplicate.
			if (fileName.equalsIgnoreCase(item.getFileName()) || url.equalsIgnoreCase(item.getUrl())) {
				return true;
			}
		}
    	
    	return false;
    }
    
    public List<SpdWebView> getWebViewList() {
		return mWebViewList;
	}
	public void setWebViewList(List<SpdWebView> mWebViewList) {
		this.mWebViewList = mWebViewList;
	}
    
	public SharedPreferences getPreferences() {
		return mPreferences;
	}
	public void setPreferences(SharedPreferences mPreferences) {
		this.mPreferences = mPreferences;
	}

	/**
	 * Returns the live list itself, so changes made by callers skip the synchronized methods.
	 */
	public List<DownloadItem> getDownloadList() {
		return mDownloadList;
	}
	
	/**
	 * Gives true for an empty list; otherwise every item must be finished and neither paused nor
	 * aborted.
	 */
	public synchronized boolean fileDownloadAllSucceed() {
		for (DownloadItem item : mDownloadList) {
			if (!item.isFinished() || item.isPaused() || item.isAborted()) {
				return false;
			}
		}
		
		return true;
	}
	
	public synchronized boolean isDulplicatedUrl(String url) {
		// A null or empty url never counts as a duplicate.
		if (url == null || url.length() <= 0) {
			 return false;
		}
		
		for (DownloadItem item : mDownloadList) {
			if (url.equalsIgnoreCase(item.getUrl())) {
				return true;
			}
		}
		
		return false;
	}

	// Downloads go through the remote device when running as a client connected to a phone/tablet
	boolean useBluetoothTunnel() {
		return (!BrowserApplication.mRunAsMaster && BrowserApplication.instance.mScreenShareService.checkAppConnection() && 
				BrowserApplication.instance.mScreenShareService.getRemoteDeviceType() == 1);
	}
	
	public synchronized void addToDownload(DownloadItem item) {
    	if (item != null) {
    		// Inserting at the front keeps the newest item first, and getFirstValidItem scans from
    		// the front.
    		mDownloadList.add(0, item);
    		
    		if (useBluetoothTunnel() && !MainActivity.INSTANCE.isNetworkUp()) {
    			if (!isAItemDownloading()) {
    				item.startDownload();
    			}
    		}
    		else {
    			item.startDownload();
    		}
    	}
    }
    
	protected synchronized DownloadItem getFirstValidItem() {
    	for (DownloadItem item : mDownloadList) {
    		if (item.canStart()) {
    			return item;
    		}
		}
		
		return null;
    }
	
	protected synchronized boolean isAItemDownloading() {
		for (DownloadItem item : mDownloadList) {
			if (item.isDownloading()) {
				return true;
			}
		}
		
		return false;
	}
	
    
    // Signal from a download item in order to update controller
    public synchronized void onFinished(DownloadItem item, int result) {
    	item.onFinished(result);
    	
    	// In tunnel mode with no network, a finished item frees the single slot, so the first
    	// startable item in the list is started next.
    	if (useBluetoothTunnel() && !MainActivity.INSTANCE.isNetworkUp() && !isAItemDownloading()) {
    		DownloadItem mCurrentItem = getFirstValidItem();
    		if (mCurrentItem != null) {
    			mCurrentItem.startDownload();
    		}
    	}
    }
    
	public synchronized void restartDownload(DownloadItem item) {
		item.restartDownload();
		
		if (useBluetoothTunnel() && !MainActivity.INSTANCE.isNetworkUp()) {
			if (!isAItemDownloading()) {
				item.startDownload();
			}
		}
		else {
			item.startDownload();
		}
	}
	
	public synchronized void clearCompletedDownloads() {
		List<DownloadItem> newList = new ArrayList<DownloadItem>();
		
		for (DownloadItem item : mDownloadList) {
			// Keeps the items that fileDownloadAllSucceed would fail on and drops those that
			// finished cleanly.
			if (!item.isFinished() || item.isPaused() || item.isAborted()) {
				newList.add(item);
			}
		}
		
		mDownloadList.clear();
		mDownloadList.addAll(newList);
	}
	
	
	public synchronized void removeDownloadItem(DownloadItem item) {
		deleteItemFile(item);
		mDownloadList.remove(item);
	}
	
	public synchronized void cancelUnfinishedDownloadItem() {
		for (DownloadItem item : mDownloadList) {
			deleteItemFile(item);
		}
		
		mDownloadList.clear();
	}
	
	/**
	 * Aborts a download that is still running, then deletes the partial local file only if the
	 * item is paused or aborted. Exceptions are printed and swallowed so that callers iterating
	 * the list carry on.
	 */
	protected void deleteItemFile(DownloadItem item) {
		try {
			if (!item.isFinished()) {
				item.abortDownload();
			}
			
			if (item.isPaused() || item.isAborted()) {
				item.deleteLocalFile();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
