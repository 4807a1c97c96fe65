/*
 * Asks the system media scanner to index one file with a given MIME type and/or a list of files,
 * connecting first and scanning once the service calls back. The requests wait in fields until
 * onMediaScannerConnected issues them, and pendingScans counts outstanding results so the
 * connection is closed after the last one.
 */
package com.nortetia.organizer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.nortetia.screensharesuite.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanner {

	private static final String TAG = "MediaScanner";
	
	private MediaScannerConnection mediaScanConn;
	
	private MediaSannerClient client = new MediaSannerClient();
	
	private String filePath;
	
	private String fileType;
	
	private List<String> filePathList;
	
	private final AtomicInteger pendingScans = new AtomicInteger();
	
	public MediaScanner(Context context) {
		mediaScanConn = new MediaScannerConnection(context, client);
	}
	
	public void scanFile(String filepath, String fileType) {
		this.filePath = filepath;
		this.fileType = fileType;
		mediaScanConn.connect();
		Log.d(TAG, "start scan media ...");
	}
	
	public void scanFiles(List<String> filePathList) {
		this.filePathList = filePathList;
		mediaScanConn.connect();
	}
	
	private class MediaSannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

		@Override
		public void onMediaScannerConnected() {
			// Counts every scan about to be issued, e.g. one single file plus a list of three
			// gives 4, and the fourth onScanCompleted disconnects.
			pendingScans.set((filePath != null ? 1 : 0) + (filePathList != null ? filePathList.size() : 0));
			if (filePath != null) {
				mediaScanConn.scanFile(filePath, fileType);				
			}
			if (filePathList != null) {
				for (String file : filePathList) {
					mediaScanConn.scanFile(file, null);
				}
			}
			// Clearing the queued requests keeps a later connect from scanning them again.
			filePath = null;
			fileType = null;
			filePathList = null;
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.d(TAG, "scan media completed...");
			// Disconnects once every queued scan has reported completion.
			if (pendingScans.decrementAndGet() <= 0) {
				mediaScanConn.disconnect();
			}
		}
		
	}
}
