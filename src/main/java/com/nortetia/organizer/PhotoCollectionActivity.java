/*
 * Lists the device's photo buckets, one cell per bucket showing its newest image's thumbnail and
 * its file count, and runs bucket-wide actions from a long-press menu. loadData reads the buckets
 * from dbHelper, builds a CollectionInfo for each with a per-bucket file_table query, and hands
 * the list to ImageAdapter. It then asks for thumbnails for buckets lacking a valid one, and
 * onRefreshThumbnail matches the returned paths back to entries by firstFilePath. The
 * collectionList field is shared by the adapter, both click listeners and the thumbnail callback;
 * onCreate picks which long-press menu applies.
 */
package com.nortetia.organizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class shows the photo collections on this device.
 */
public class PhotoCollectionActivity extends BaseOrganizerActivity {
	private static final String TAG = "PhotosActivity";
	private AdapterView<ImageAdapter> adapterView;
	/**
	 * Replaced as a whole on each loadData; the adapter holds the same list, so thumbnail paths
	 * patched in onRefreshThumbnail show up after notifyDataSetChanged.
	 */
	private List<CollectionInfo> collectionList;
	/**
	 * Set true only in onCreate for a client in LOCAL_MODE; it decides which position mapping
	 * ItemLongClickItemListener applies, so it must agree with the menu array chosen there.
	 */
	private boolean localContextMenu;

	/**
	 * One entry per bucket. firstFilePath is the most recently modified image in the bucket, and
	 * it is what gets sent for thumbnail generation when thumbnailPath is not valid. Both paths
	 * stay null for a bucket with no image rows.
	 */
	public class CollectionInfo {
		String bucket;
		String firstFilePath;
		String thumbnailPath;
		int count;
	}

	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private List<CollectionInfo> collectionList;

		public ImageAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Reports zero until changeSource has supplied a list.
		 */
		public int getCount() {
			return collectionList == null ? 0 : collectionList.size();
		}

		/**
		 * Returns the position itself, not the CollectionInfo; the listeners read entries from the
		 * activity's collectionList instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = android.view.LayoutInflater.from(context);

				convertView = inflater.inflate(R.layout.organizer_photo_collection_cell, null);
			}

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.item_image);
			TextView textView = (TextView) convertView
					.findViewById(R.id.item_text);

			// The placeholder is set before loading so a recycled cell starts from it instead of
			// the previous bucket's image. OutOfMemoryError is an Error, not an Exception, so it
			// needs its own catch to fall back to the placeholder.
			try {
				String thumbnail = collectionList.get(position).thumbnailPath;
				imageView.setImageResource(R.drawable.default_thumbnail_photo);
				GeneralUtil.setImageViewByFile(thumbnail, imageView);
			} catch (Exception e) {
				e.printStackTrace();
				imageView.setImageResource(R.drawable.default_thumbnail_photo);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				imageView.setImageResource(R.drawable.default_thumbnail_photo);
			}

			// Only the last path segment is shown, followed by the count. For example, bucket
			// "/sdcard/DCIM/Camera" with 12 images gives "Camera (12)".
			String bucketDisplayName = new File(collectionList.get(position).bucket)
					.getName() + " (" + collectionList.get(position).count + ")";

			textView.setText(bucketDisplayName);
			return convertView;
		}

		public void changeSource(List<CollectionInfo> collectionList) {
			this.collectionList = collectionList;
			
			notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int menuArray = 0;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizer_photo_collection);

		contentType = "image";
		setUserCategoryName(null);
		adapterView = (AdapterView) findViewById(R.id.photos_activity_listview);
		adapterView.setAdapter(new ImageAdapter(this));

		installItemClickListener(this);
		
		// A client's menu depends on the sync mode: LOCAL_MODE gets the two-action local menu,
		// SYNCED_MODE the remote menu, and any other mode the remote-cache menu. A server always
		// gets its own array. The switch statements in ItemLongClickItemListener assume the item
		// order of these arrays.
		boolean isClient = GeneralUtil.isClient(this);
		if (isClient) {
			if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) {
				menuArray = R.array.photo_collection_context_menu_items_client_local;
				localContextMenu = true;
			} else if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
				menuArray = R.array.photo_collection_context_menu_items_client_remote;
			} else {
				menuArray = R.array.photo_collection_context_menu_items_client_remote_cache;
			}
		} else {
			menuArray = R.array.photo_collection_context_menu_items_server;
		}
		
		installItemLongClickListener(this, menuArray);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		createOptionsMenuForContent(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isRefresh()) {
		}
	}
	
	@Override
	public void loadData(LoadDataReason reason) {
		super.loadData(reason);
		// Skips the work after destruction, so no query runs and no adapter is touched on a
		// finished activity.
		if (!isDestroyed) {
			collectionList = getCollectionInfoList();
			List<String> noThumbnailFiles = getNoThumbnailFiles(collectionList);
			adapterView.getAdapter().changeSource(collectionList);
			// A REFRESH_UI load only rebinds the list; every other reason also requests generation
			// of the missing thumbnails.
			if (reason != LoadDataReason.REFRESH_UI) {
				loadThumbnails(noThumbnailFiles);
			}
		}
	}
	
	/**
	 * Collects the newest file of each bucket whose thumbnail path fails validation, including
	 * buckets where it is null. These paths are the keys onRefreshThumbnail later matches on.
	 */
	private List<String> getNoThumbnailFiles(List<CollectionInfo> collectionList) {
		List<String> noThumbnailFiles = new ArrayList<String>();
		for (CollectionInfo ci : collectionList) {
			if (!FileUtil.filePathValid(ci.thumbnailPath)) {
				noThumbnailFiles.add(ci.firstFilePath);
			}
		}
		return noThumbnailFiles;
	}
	
	@Override
	protected void onRefreshThumbnail(Message msg) {
		if (!isDestroyed) {
			List<String> fileList = msg.getData().getStringArrayList("file_list");
			List<String> thumbList = msg.getData().getStringArrayList("thumbnail_list");
			// file_list and thumbnail_list are read as parallel lists, so entry i of one belongs
			// to entry i of the other. Pairs where either side is null or empty are skipped.
			for (int i = 0; i < fileList.size(); i++) {
				int index = 0;
				String orgFilePath = fileList.get(i);
				String thumbnailPath = thumbList.get(i);
				if (orgFilePath == null || orgFilePath.length() == 0
						|| thumbnailPath == null || thumbnailPath.length() == 0) {
					continue;
				}
				// Linear search where index counts the entries passed before a match. With three
				// entries matching at the third, index reaches 2 and the loop breaks. With no
				// match, the third increment hits 3 == size and index becomes -1.
				for (CollectionInfo ci : collectionList) {
					if (orgFilePath.equals(ci.firstFilePath)) {
						break;
					}
					if (++index == collectionList.size()) {
						index = -1;
						break;
					}
				}
				// The size check also covers an empty list: the loop never runs, index stays 0,
				// and 0 < 0 rejects it.
				if (index != -1 && index < collectionList.size()) {
					thumbnailPath = getFinalThumbnailPath(thumbnailPath);
					// Only a valid final path replaces the stored one, so a bad result keeps the
					// previous value.
					if (FileUtil.filePathValid(thumbnailPath)) {
						collectionList.get(index).thumbnailPath = thumbnailPath;
					}
				}
			}

			// A single refresh after all pairs are applied, rather than one per matched bucket.
			adapterView.getAdapter().notifyDataSetChanged();
			super.onRefreshThumbnail(msg);
		}
	}

	/**
	 * Runs one file_table query per bucket, so the cost grows with the number of buckets.
	 */
	private List<CollectionInfo> getCollectionInfoList() {
		ArrayList<CollectionInfo> collectionList = new ArrayList<CollectionInfo>();
		List<DatabaseHelper.BucketInfo> bucketInfoList = dbHelper
				.getPhotoBucketList();

		for (int i = 0; i < bucketInfoList.size(); i++) {
			CollectionInfo ci = new CollectionInfo();
			ci.bucket = bucketInfoList.get(i).bucket;
			ci.count = bucketInfoList.get(i).count;

			getBucketThumbnail(ci.bucket, ci);

			collectionList.add(ci);
		}

		return collectionList;
	}

	// get a thumbnail from bucket

	private void getBucketThumbnail(String bucket, CollectionInfo ci) {
		String table = "file_table";
		String[] columns = { "path", "thumbnail" };
		String selection = "type=? AND bucket=?";
		String selectionArgs[] = { "image", bucket };
		String orderBy = "last_modified_time DESC";
		// Newest first by last_modified_time; only the first row is read, giving the bucket's most
		// recent image.
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null,
				null, orderBy);

		// With no matching image rows, firstFilePath and thumbnailPath are left null.
		if (!cursor.moveToFirst()) {
			cursor.close();

			return;
		}
		ci.firstFilePath = cursor.getString(0);
		ci.thumbnailPath = getFinalThumbnailPath(cursor.getString(1));
		cursor.close();
	}

	/**
	 * Maps a menu position to an action. There are three mappings: local client (open, delete),
	 * remote client (open, copy, export, delete) and server (open, open remotely, send, delete).
	 * Out-of-range positions do nothing.
	 */
	private class ItemLongClickItemListener implements DialogInterface.OnClickListener {
		String bucketName = null;
		private ItemLongClickItemListener(String bucketName) {
			this.bucketName = bucketName;
		}
		@Override
		public void onClick(DialogInterface dialog, int position) {
			Log.i(TAG, "bucketName = " + bucketName + "  position = " + position);
            // Client status is checked again at click time, while localContextMenu keeps the value
            // set in onCreate.
            boolean isClient = GeneralUtil.isClient(PhotoCollectionActivity.this);
            if (isClient) {
        		if (localContextMenu) {
        			switch (position) {
					case 0:
						openCollection(bucketName);
						break;
					case 1:
						deleteCollection(bucketName);
						break;
					default:
						break;
					}
        		} else {
        			switch (position) {
					case 0:
						openCollection(bucketName);
						break;
					case 1:
						copyCollection(bucketName);
						break;
					case 2:
						exportCollection(bucketName);
						break;
					case 3:
						deleteCollection(bucketName);
						break;
					default:
						break;
					}
        		}
            } else {
    			switch (position) {
				case 0:
					openCollection(bucketName);
					break;
				case 1:
					openCollectionInRemoteDevice(bucketName);
					break;
				case 2:
					sendCollectionToRemoteDevice(bucketName);
					break;
				case 3:
					deleteCollection(bucketName);
					break;
				default:
					break;
				}
            }
		}
	}

	private void installItemLongClickListener(final Context context, final int itemsId) {
		adapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, final int position, long id) {
				// The bucket name is captured at long-press time and passed to the dialog
				// listener, so the action targets that bucket even if the list is reloaded while
				// the dialog is open.
				String bucketName = collectionList.get(position).bucket;

				AlertDialog.Builder builder = new AlertDialogBuilder(PhotoCollectionActivity.this);
				builder.setTitle(bucketName);
				builder.setItems(itemsId, new ItemLongClickItemListener(bucketName));
				contextDialog = builder.create();
				contextDialog.show();
				return true;
			}
		});
	}

	private void installItemClickListener(Context context) {
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Buckets with a count of zero do not open the grid.
				if (collectionList.get(position).count == 0) {
					return;
				}

				String bucketName = collectionList.get(position).bucket;

				openCollectionInGrid(bucketName);
			}
		});
	}
	
	private void openCollectionInGrid(String bucketName) {
        Intent intent = new Intent();
        intent.setClass(this, PhotoGridActivity.class);
        intent.putExtra("bucket", bucketName);

		startActivity(intent);
	}

	/**
	 * Opens only the newest photo of the bucket; an empty bucket does nothing.
	 */
	private void openCollection(String bucketName) {
        String[] photoList = getPhotoList(bucketName, "path");
		if (photoList.length != 0) {
			openSingleFile(photoList[0], true);
		}
	}

	private void openCollectionInRemoteDevice(String bucketName) {
        String[] photoList = getPhotoList(bucketName, "path");
		List<String> list = new ArrayList<String>();
		if (photoList.length != 0) {
			list.add(photoList[0]);
			// Outside synced mode the single-file list is kept as a PendingOperation with
			// operation code 1, and the sync dialog is shown instead of sending.
			if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
				sendFileToClient(list, true, true,
						FileExtraInfo.FILE_TYPE_PHOTO);
			} else {
				pendingOperation = new PendingOperation();
				pendingOperation.operation = 1;
				pendingOperation.list = list;
				triggerRequireSyncDialog(true);
			}
		}
	}
	
	private void copyCollection(String bucketName) {
		Log.i(TAG, "Copy photo collection files from server");
		// Copying works only in synced mode; otherwise the cache-mode dialog is shown and nothing
		// is copied.
		if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
			triggerCacheModeDialog(true);
			return;
		}
		{
	        String[] photoList = getPhotoList(bucketName, "path");
			if (photoList.length != 0) {
				List<String> list = new ArrayList<String>();
				for (String photo : photoList) {
					list.add(photo);
				}
				copyFileFromServer(list, false, true);
			}
		}
	}
	
	private void sendCollectionToRemoteDevice(String bucketName) {
        String[] photoList = getPhotoList(bucketName, "path");
		if (photoList.length != 0) {
			List<String> list = new ArrayList<String>();
			for (String photo : photoList) {
				list.add(photo);
			}
			// Same deferral as openCollectionInRemoteDevice, but with operation code 2 and every
			// photo of the bucket.
			if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
				pendingOperation = new PendingOperation();
				pendingOperation.operation = 2;
				pendingOperation.list = list;
				triggerRequireSyncDialog(true);
			} else {
				sendFileToClient(list, false, true,
						FileExtraInfo.FILE_TYPE_PHOTO);
			}
		}
	}
	
	/**
	 * Unlike the open, send and copy actions, an empty bucket still calls exportFiles, with an
	 * empty list.
	 */
	private void exportCollection(String bucketName) {
        String[] filePathList = getPhotoList(bucketName, "path");
		List<String> list = new ArrayList<String>();
		for (String photo : filePathList) {
			list.add(photo);
		}
		exportFiles(list);
	}
	
	private void deleteCollection(String bucketName) {
        String[] filePathList = getPhotoList(bucketName, "path");
		List<String> list = new ArrayList<String>();
		for (String photo : filePathList) {
			list.add(photo);
		}
		delete(list);
	}

	/**
	 * Returns one value of the named column for each image row of the bucket, newest first, or an
	 * empty array when the bucket has none. All columns are queried, so any file_table column name
	 * works; an unknown name makes getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	private String[] getPhotoList(String bucketName, String column) {
		// get a photo list of same collection order by last modified time
		String table = "file_table";
		String selection = "type=? AND bucket=?";
		String selectionArgs[] = { "image", bucketName };
		String orderBy = "last_modified_time DESC";
		Cursor cursor = db.query(table, null, selection, selectionArgs, null,
				null, orderBy);

		if (cursor.moveToFirst()) {
			// The array is sized from the row count, and the loop advances the cursor once per
			// slot after the initial moveToFirst.
			int fileCount = cursor.getCount();
			String value;
			String[] list = new String[fileCount];
			for (int i = 0; i < fileCount; i++) {
				int columnIndex = cursor.getColumnIndexOrThrow(column);
				value = cursor.getString(columnIndex);

				list[i] = value;

				cursor.moveToNext();
			}
			cursor.close();
			return list;
		}
		cursor.close();
		return new String[0];
	}
}
