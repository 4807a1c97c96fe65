/*
 * Shows the details and a thumbnail of one photo file, and lets the user step to the previous or
 * next file in the same folder with buttons or horizontal flings. Stepping acts only on the server
 * side: the chosen path goes out through SyncManager, and only a successful send makes it the
 * shown photo. Messages can also bring a new path. Every refresh goes through showPhoto, which
 * starts an UpdateUIAsyncTask unless one is already running. That task reads the file under
 * mItemLock in the background, then fills the views on the UI thread, or finishes the activity
 * when the path cannot be placed in the folder list.
 */
package com.nortetia.organizer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhotoRemoteCtlActivity extends BaseOrganizerActivity implements View.OnClickListener
{
	private static final String TAG = "PhotoRemoteCtlActivity";
	private LinearLayout 		photoArea;
	private GestureDetector 	mGestureDetector;
	private ImageButton 		remoteCtlPre = null;
	private ImageButton 		remoteCtlNext = null;
	/**
	 * Paths of the files in the shown photo's folder; navigation picks neighbours by index here,
	 * and the background task may replace it under mItemLock.
	 */
	private List<String>		list;
	
	private TextView 			photoName;
	private TextView 			photoFormat;
	private TextView 			photoPixel;
	private TextView 			photoSize;
	private TextView 			photoTime;
	private ImageView 			photoThumbnail;
	
	private Object				mUpdateUILock = new Object();
	/**
	 * Non-null while a refresh task is pending; showPhoto starts nothing while it is set.
	 */
	private UpdateUIAsyncTask   mUpdateUIAsyncTask = null;
	private Object				mBitmapLock = new Object();
	/**
	 * Bitmap currently placed in photoThumbnail; it is recycled only through releaseCurrentBitmap,
	 * under mBitmapLock.
	 */
	private Bitmap				currentBitmap = null;
	
	/**
	 * Full path of the displayed photo; its parent directory selects the folder for list.
	 */
	private String				mPhotoInfo;
	private Object				mItemLock = new Object(); // album list lock
	/**
	 * Lets super.finish run once, since finish can be reached both from the task's failure path
	 * and from normal closing.
	 */
	private boolean				mFinished = false;		 
	
	/**
	 * Passes the path as the "photoInfo" extra; any exception from starting the activity is
	 * printed and dropped.
	 */
	public static void open(Context ctx, String photoInfo) {
		Log.i(TAG, "open, photoInfo = "+photoInfo);
		
		try{
			Intent i = new Intent(ctx, PhotoRemoteCtlActivity.class);
			i.putExtra("photoInfo", photoInfo);
			ctx.startActivity(i);
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);// hide title
        setContentView(R.layout.organizer_photo_remote_ctl);

        
        Intent i = getIntent();
        if(i!=null){
        	// get param
        	mPhotoInfo = i.getStringExtra("photoInfo");
	        
        	// find view
			photoName = (TextView) findViewById(R.id.photoName); 
			photoFormat = (TextView) findViewById(R.id.photoFormat); 
			photoPixel = (TextView) findViewById(R.id.photoPixel); 
			photoSize = (TextView) findViewById(R.id.photoSize); 
			photoTime = (TextView) findViewById(R.id.photoTime); 
			photoThumbnail = (ImageView) findViewById(R.id.photoThumbnail);
			
			// The parent directory names the folder, e.g. "/sdcard/DCIM/a.jpg" gives
			// "/sdcard/DCIM".
			String bucketName = new File(mPhotoInfo).getParent();
			list = getFileListInBucket(bucketName);
	        
	        remoteCtlPre = (ImageButton) findViewById(R.id.remoteCtlPre);
	        remoteCtlPre.setOnClickListener(this);
	        
	        remoteCtlNext = (ImageButton) findViewById(R.id.remoteCtlNext);
	        remoteCtlNext.setOnClickListener(this);
	        
	        mGestureDetector = new GestureDetector(this, new PhotoOnGestureListener());
			photoArea = (LinearLayout) findViewById(R.id.photoArea);
			photoArea.setOnTouchListener(new PhotoOnTouchListener());
			// Being long-clickable makes the view consume the down event, so the later move and up
			// events still reach the gesture detector although onDown returns false.
			photoArea.setLongClickable(true);
			
			// Keeps the path stored at the top of the server's UI hierarchy equal to what is
			// shown.
			if(GeneralUtil.isServer(this)){
				SyncManager.server().getUiHierarchy().top().setFilePath(mPhotoInfo);
			}
			
			showPhoto();
        }else{
        	this.finish();
        }
    }

	@Override
	public void onClick(View v) {
		try{
			synchronized (mItemLock) {
				if (v.getId() == R.id.remoteCtlPre) {
					showPrePhoto();
				}else if (v.getId() == R.id.remoteCtlNext) {
					showNextPhoto();
				}
			}
		}catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	@Override
	public void finish() {
		Log.i(TAG, "finish, enter");
		// Cancelling first means the pending task's onPostExecute will not run after finishing;
		// the image view is cleared before recycling so it never draws a recycled bitmap.
		synchronized (mUpdateUILock) {
			stopUIUpdate();
		}
		synchronized (mBitmapLock) {
			if (photoThumbnail != null) {
				photoThumbnail.setImageBitmap(null);
			}
			releaseCurrentBitmap();
		}
		if (mFinished) {
			Log.e(TAG, "finish, has been called");
		} else {
			mFinished = true;
			super.finish();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1502 carries a new path in msg.obj. Code 1002 goes to the base class first, then on
		// a server the path is re-read from the UI hierarchy and the view is refreshed. Other
		// codes return the base result.
		switch(msg.what){
		case 1502:
			synchronized(mItemLock){
				onReceivedPhotoInfo((String)msg.obj);
			}
			break;
		case 1002:
			super.handleMessage(msg);
			synchronized(mItemLock){
				if(GeneralUtil.isServer(this)){
					mPhotoInfo = SyncManager.server().getUiHierarchy().top().getFilePath();
				}
			}
			showPhoto();
			break;
		default:
			return super.handleMessage(msg);
		}
		return true;
	}

	@Override
	protected void onAppConnectionLost() {
		super.onAppConnectionLost();
	}
	
	private class PhotoOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);

		}
	}
	
	private class PhotoOnGestureListener implements GestureDetector.OnGestureListener {
		private static final int FLING_MIN_DISTANCE = 100;
		private static final int FLING_MIN_VELOCITY = 200;
		/**
		 * Blocks nested handling while one fling is being processed.
		 */
		private boolean doit = false;

		@Override  
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
			try{
				if(!doit){
					doit = true; 
					// A right-to-left move of over 100 px at more than 200 px/s goes forward; e.g.
					// x 400 to 250 at 600 px/s gives the next photo. An upward move does nothing.
					if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY){
						// right to left  
						showNextPhoto();				  
					}else if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY){
						// left to right  
						showPrePhoto();  
					}else if(e1.getY() - e2.getY() > 50){
						//upwards
						
					} 
					doit = false; 
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;  
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
	private void stopUIUpdate(){
		try{
			if(mUpdateUIAsyncTask!=null){
				mUpdateUIAsyncTask.cancel(true);
				mUpdateUIAsyncTask = null;
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
	}
	
	private void showPrePhoto(){
		synchronized (mItemLock) {
			// If the path is absent, indexOf gives -1, so item is -2 and clamps to 0. At the first
			// photo it also clamps to 0, so the first photo is sent again.
			int item = list.indexOf(mPhotoInfo) - 1;
			if(item<0){
				item = 0;
			}
			if(list.size() == 0){
				Log.e(TAG, "onClick, list size is 0");
			}else{
				showNextPhotoOnRemote(item);
			}
		}
	}
	
	private void showNextPhoto(){
		synchronized (mItemLock) {
			// Clamps to the last photo at the end of the list. An absent path gives -1 + 1 = 0,
			// the first photo. For an empty list the clamps give 0, but the size check stops the
			// lookup.
			int item = list.indexOf(mPhotoInfo);
			item++;
			if(item>=list.size())
				item = list.size()-1;
			if(item<0)
				item = 0;
			if(list.size() == 0){
				Log.e(TAG, "onClick, list size is 0");
			}else{
				showNextPhotoOnRemote(item);
			}
		}
	}
	
	/**
	 * Does nothing on a client. On a failed send, only the hierarchy records the new path;
	 * mPhotoInfo keeps the old one, and a sync dialog is requested.
	 */
	private void showNextPhotoOnRemote(int item) {
		if(GeneralUtil.isServer(this)){
			String path = list.get(item);
			boolean bFlag = SyncManager.server().sendRemoteCtlNext(path);
			if (bFlag) {
				mPhotoInfo = path;
				if(GeneralUtil.isServer(this)){
					SyncManager.server().getUiHierarchy().top().setFilePath(mPhotoInfo);
				}
				showPhoto();
			} else {
				if(GeneralUtil.isServer(this)){
					SyncManager.server().getUiHierarchy().top().setFilePath(path);
				}
				triggerRequireSyncDialog(true);
			}
		}
	}
	
	/**
	 * With inJustDecodeBounds set, decodeFile only fills outWidth, outHeight and outMimeType and
	 * allocates no pixels; width and height are -1 if decoding fails.
	 */
	private BitmapFactory.Options getBitmapRounds(String filepath){
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		//just measure the photo boundary
		options.inJustDecodeBounds=true; 
		BitmapFactory.decodeFile(filepath, options);
		return options;
	}
	
	private void onReceivedPhotoInfo(String info) {
		Log.i(TAG, "onReceivedPhotoInfo, info = " + info);
		// A null path or the one already shown leads to no refresh.
		if (info == null) {
			Log.e(TAG, "onReceivedPhotoInfo, invalid photoInfo");
		} else if (mPhotoInfo!=null && mPhotoInfo.equals(info)) {
			Log.e(TAG, "onReceivedPhotoInfo, already displayed");
		} else {
			mPhotoInfo = info;
			if(GeneralUtil.isServer(this)){
				SyncManager.server().getUiHierarchy().top().setFilePath(mPhotoInfo);
			}
			showPhoto();
		}
	}
	
	private void showPhoto(){
		synchronized (mUpdateUILock) {
			if (mUpdateUIAsyncTask == null) {
                UpdateUIAsyncTask uTask = new UpdateUIAsyncTask();
                uTask.execute();
				mUpdateUIAsyncTask = uTask;
			}
		}
	}
	
    private class UpdateUIAsyncTask extends AsyncTask<Void, Void, Boolean> {

    	private String strName=""; 
    	private String strSize="";
    	private String strTime="";
    	private String strFormat="";
    	private String strPixel="";
    	private Bitmap bmThumbnail = null;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Holds mItemLock for the whole read, so mPhotoInfo and list cannot change midway;
			// UI-thread handlers that take this lock wait until it ends.
			synchronized (mItemLock) {
				return showPhotoMeta();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false or missing result closes the activity.
			if (result==null || !result) {
				mUpdateUIAsyncTask = null;
				PhotoRemoteCtlActivity.this.finish();
			} else {
				photoName.setText(strName);
				photoSize.setText(strSize);
				photoTime.setText(strTime);
				photoFormat.setText(strFormat);
				photoPixel.setText(strPixel);
				// The new bitmap is set before the old one is recycled, so the view never holds a
				// recycled bitmap.
				synchronized (mBitmapLock) {
					if(bmThumbnail!=null)
						photoThumbnail.setImageBitmap(bmThumbnail);
					else
						photoThumbnail.setImageBitmap(null);
					releaseCurrentBitmap();
					currentBitmap = bmThumbnail;
				}
				
				// strPixel stays empty only on the missing-file branch, so that case shows the
				// name guessed from the path plus a file-not-exist dialog.
				if(TextUtils.isEmpty(strPixel)){
					PhotoRemoteCtlActivity.this.triggerFileNotExistDialog();
				}
				
				mUpdateUIAsyncTask = null;
				

			}
		}
		
		private boolean showPhotoMeta() {
			try {				
				if(!TextUtils.isEmpty(mPhotoInfo)){
					File f = new File(mPhotoInfo);
					if(!f.exists() || !f.isFile()){
						Log.e(TAG, "showPhotoMeta, the file does not exist");
						// Guesses name and format from the path, e.g. "/x/IMG_1.jpeg" gives
						// "IMG_1" and "JPEG", without the format label used below; a path ending
						// in "/" leaves both empty.
						if(!mPhotoInfo.endsWith("/")){
							int idx = mPhotoInfo.lastIndexOf('/');
							String name = mPhotoInfo.substring(idx+1);
							int idxDot = name.lastIndexOf('.');
							// Requiring idxDot > 0 keeps names like ".hidden" whole rather than
							// treating them as extension only.
							if(idxDot>0){
								strName = name.substring(0, idxDot);
								strFormat = name.substring(idxDot+1).toUpperCase(Locale.US);
							}else{
								strName = name;
							}
						}
					}else{
						
						int currentItem = 0;
						
						// With an empty list currentItem stays 0, so no reload is tried and the
						// size check below finishes; a path absent from a non-empty list triggers
						// one reload of the folder.
						if(list.size()>0){
							currentItem = list.indexOf(mPhotoInfo);
						}
						
						if(currentItem==-1){
							Log.e(TAG, "showPhotoMeta, invalid mPhotoInfo, try to reload list");
					        String bucketName = new File(mPhotoInfo).getParent();
							list = getFileListInBucket(bucketName);
						}
						
						if(list.size()<=0){
							Log.e(TAG, "showPhotoMeta, the file list is empty, finish");
							return false;
						}

						currentItem = list.indexOf(mPhotoInfo);
						if(currentItem==-1){
							Log.e(TAG, "showPhotoMeta, invalid mPhotoInfo, finish");
							return false;
						}

				        
						String filename = f.getName();
						String name = filename;
						String format = "";
						int idx = filename.lastIndexOf('.');
						if(idx>0){
							name = filename.substring(0, idx);
							format = filename.substring(idx+1).toUpperCase(Locale.US);
						}else{
							name = filename;
						}
						long size = convertBytesToKB(f.length());
						
						String time = formatDateTime(f.lastModified());
						
						Log.i(TAG, "showPhotoMeta, name = " + name + ", size = " + size + ", time = " + time);
						
						strName = name;
						strSize = size+" KB";
						strTime = time;						
						
						// strPixel becomes "-1x-1" when the file cannot be decoded as an image. A
						// missing extension falls back to the MIME subtype, e.g. "image/png" gives
						// "PNG".
						BitmapFactory.Options ops = getBitmapRounds(mPhotoInfo);
						if(ops!=null){
							Log.i(TAG, "showPhotoMeta, MimeType = "+ops.outMimeType+", width = " + ops.outWidth + ", height = " + ops.outHeight);
							strPixel = ops.outWidth+"x"+ops.outHeight;
							if(TextUtils.isEmpty(format) && !TextUtils.isEmpty(ops.outMimeType)){
								int idxMime = ops.outMimeType.indexOf('/');
								if(idxMime>0){
									format = ops.outMimeType.substring(idxMime+1).toUpperCase(Locale.US);
								}else{
									format = ops.outMimeType;
								}
							}
						}
						strFormat = getString(R.string.photo_remote_format)+": "+format;
						
						// The thumbnail path comes from the local database; if FileUtil rejects
						// it, bmThumbnail stays null and the view is cleared.
						String thumbnail = DatabaseHelper.getLocalDatabase(PhotoRemoteCtlActivity.this).getThumbnailOfFile(mPhotoInfo, true);
						
						Log.i(TAG, "showPhotoMeta, thumbnail = "+thumbnail);
						
						getThumbnailBitmap(thumbnail);
					}
				}else{
					return false;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace(System.err);
				return false;
			}
		}
		
		private void getThumbnailBitmap(String thumbnail) {
			if (FileUtil.filePathValid(thumbnail)) {
				bmThumbnail = BitmapFactory.decodeFile(thumbnail);
			}
		}
    }

	/**
	 * Recycling frees the pixel memory, so callers clear any view showing this bitmap first and
	 * hold mBitmapLock.
	 */
	private void releaseCurrentBitmap() {
		if (currentBitmap != null) {
			currentBitmap.recycle();
			currentBitmap = null;
			System.gc();
			System.gc();
			System.gc();
		}
	}    
    
	/**
	 * Rounds up: 1024 bytes give 1 KB, 1025 give 2 KB, 0 gives 0.
	 */
	private long convertBytesToKB(long length) {
		long size = length / 1024;
		if (length % 1024 > 0) {
			size++;
		}
		return size;
	}

	private String formatDateTime(long time) {
		String dateTime = "";

		try {
			Date timeDate = new Date(time);
			// 24-hour time, then month, day and year without leading zeros on month and day; a
			// formatting failure returns the empty string.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss, M/d/yyyy", Locale.US);
			dateTime = format.format(timeDate);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		return dateTime;
	}
	
}
