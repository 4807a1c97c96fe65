/*
 * Runs a keyword search over the organizer's local database and shows the hits as a list of
 * titles, info lines and thumbnails. onCreate reads the keyword, the search type and the category
 * from the search intent, turns the keyword into a LIKE pattern and attaches an adapter that
 * starts with no rows. The first loadData call starts startSearch, which fills the row lists on a
 * worker thread, then on the UI thread hands them to the adapter and asks for missing media
 * thumbnails. The row lists are read by the same position: clicks open filePathList at the clicked
 * index, and onRefreshThumbnail maps a path back to its row with indexOf.
 */
package com.nortetia.organizer;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.organizer.util.SimpleThreadTask;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseOrganizerActivity {
	/**
	 * Keys read from the SearchManager.APP_DATA bundle of the search intent; the type picks the
	 * query branch in searchAllFiles.
	 */
	protected static final String SEARCH_TYPE = "search_type";
	protected static final String SEARCH_USER_CATEGORY = "search_user_category";

	private static final String TAG = "SearchActivity";

	private String mimeType = "";
	private String userCategoryName = "";

	/**
	 * Worker that runs doSearch; onDestroy cancels and joins it, and the search loops poll its
	 * cancel flag after each row.
	 */
	SimpleThreadTask searchThread = null;
	private ProgressDialog progressDialog;

	private ListView listView;
	private TextView emptyView;
	private String queryString;
	/**
	 * The keyword wrapped in % wildcards, bound into every LIKE clause.
	 */
	private String queryMatch;
	/**
	 * Row data shown by SearchAdapter; null until doSearch replaces them with new lists, and
	 * loadData uses a null filePathList to mean no search has run yet.
	 */
	private ArrayList<String> titleList, infoList;
	private ArrayList<ThumbnailInfo> thumbnailList;
	private ArrayList<String> filePathList;
	/**
	 * Extensions split out of every collection_table row in onCreate.
	 */
	private ArrayList<String> filterList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.organizer_search);
		this.listView = (ListView) findViewById(R.id.search_activity_listview);
		this.emptyView = (TextView) findViewById(R.id.search_activity_emptyview);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			queryString = intent.getStringExtra(SearchManager.QUERY);
			getSupportActionBar().setTitle(
					"Search for \"" + queryString + "\"");
			// For the keyword "cat" this gives "%cat%", which matches any value containing "cat";
			// a % or _ typed by the user also acts as a LIKE wildcard.
			queryMatch = "%" + queryString + "%";
			Bundle appSearchData = intent
					.getBundleExtra(SearchManager.APP_DATA);
			mimeType = appSearchData.getString(SEARCH_TYPE);
			userCategoryName = appSearchData.getString(SEARCH_USER_CATEGORY);
			Log.i(TAG,
					String.format(
							"Search keyword = %s, type = %s, userCategoryName = %s",
							queryString, mimeType, userCategoryName));
			// Each extensions value is split on single spaces, so "jpg png" adds "jpg" and "png";
			// repeated values from several collections are all kept, and two spaces in a row add
			// an empty string.
			filterList = new ArrayList<String>();
			{
				String table = "collection_table";
				String[] columns = new String[] {
					"extensions"
				};
				Cursor cursor = db.query(table, columns, null, null, null,
						null, null);
				// On an empty table moveToFirst leaves the cursor after the last row, so the loop
				// body never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int extensionIndex = cursor
							.getColumnIndexOrThrow("extensions");
					String exts = cursor.getString(extensionIndex);
					String[] split = exts.split(" ");
					for (String s : split) {
						filterList.add(s);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			// The three lists are still null here, so getCount reports 0 rows until startSearch
			// passes the real lists through changeSource.
			SearchAdapter adapter = new SearchAdapter(this, titleList, infoList,
					thumbnailList);
			this.listView.setEmptyView(emptyView);
			this.listView.setAdapter(adapter);
			installItemOnClickListener();
		}
	}

	/**
	 * Returning false without calling super keeps the search key from opening a new search UI
	 * while results are shown.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Shows a modal, non-cancellable progress dialog and runs the search off the UI thread; the
	 * dialog is dismissed only when the results are handed to the adapter or in onDestroy.
	 */
	protected void startSearch() {
		String title = getString(R.string.search);
		String msg = getString(R.string.searching);
		progressDialog = ProgressDialog.show(this, title, msg, true);
		progressDialog.setCancelable(false);

		searchThread = new SimpleThreadTask(){
			@Override
			public void run() {
				doSearch();
				// A cancelled search stops here so the result lists are never pushed to an adapter
				// whose activity is being torn down.
				if(isCancelled()){
					Log.d(TAG,"Searching is cancelled.");
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity can be destroyed between the worker posting this runnable
						// and the UI thread running it, so the dialog and adapter are touched only
						// while it is alive.
						if(!isDestroyed){
							progressDialog.dismiss();
							SearchAdapter adapter = (SearchAdapter) listView.getAdapter();
							// The adapter swaps in the new list objects built by doSearch and
							// redraws; the thumbnail request then runs over the same rows.
							adapter.changeSource(titleList, infoList, thumbnailList);
							startFetchThumbnail();
						}
					}
				});
			}
		};

		searchThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.i(TAG, "onDestroy");
		// join blocks the UI thread until the worker next checks its cancel flag, which the search
		// loops do after each row.
		if (searchThread != null && searchThread.isAlive()) {
			searchThread.cancel();
			try {
				searchThread.join();
				Log.d(TAG,"Searching is stopped");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Dismissing here keeps a still-open progress dialog from outliving the activity window.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void doSearch() {
		// Fresh lists on each run; once assigned, filePathList is no longer null, so later
		// loadData calls refresh instead of searching again.
		filePathList = new ArrayList<String>();
		titleList = new ArrayList<String>();
		thumbnailList = new ArrayList<ThumbnailInfo>();
		infoList = new ArrayList<String>();

		searchAllFiles();

		if(searchThread.isCancelled()){
		}
	}

	/**
	 * Collects the paths of photo, video and audio rows that have no existing thumbnail file and
	 * passes them to loadThumbnails; thumbnailList index i is read against filePathList index i,
	 * so both lists must hold the same rows in the same order.
	 */
	protected void startFetchThumbnail() {
		if (thumbnailList != null) {
			List<String> noThumbnailFiles = new ArrayList<String>();
			for (int i = 0; i < thumbnailList.size(); i++) {
				ThumbnailInfo ti = thumbnailList.get(i);
				if ((ti.defaultResourceID == R.drawable.default_thumbnail_photo
						|| ti.defaultResourceID == R.drawable.default_thumbnail_video
						|| ti.defaultResourceID == R.drawable.default_thumbnail_audio)
						&& ti.thumbnailPath == null) {
					noThumbnailFiles.add(filePathList.get(i));
				}
			}
			loadThumbnails(noThumbnailFiles);
		}
	}

	private void installItemOnClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// The type is looked up again in file_table by path on the UI thread; only rows
				// stored as "bookmark" get the false flag, and any other type, or no match (null),
				// gets true.
				String filePath = filePathList.get(i);
				String type = getFileType(filePath);
				if ("bookmark".equals(type)) {
					openSingleFile(filePath, false);
				} else {
					openSingleFile(filePath, true);
				}
			}
		});
	}

	/**
	 * Picks an icon from the file path with the first FileUtil check that matches, in the order
	 * shown; a path matching none of them gets the generic user-file icon.
	 */
	private int getDefaultThumbnailByDocumentType(String filePath) {
		int thumbnailID = R.drawable.organizer_file_user_icon;
		if (FileUtil.isPdfFile(filePath)) {
			thumbnailID = R.drawable.organizer_file_pdf_icon;
		} else if (FileUtil.isDocFile(filePath)) {
			thumbnailID = R.drawable.organizer_file_word_icon;
		} else if (FileUtil.isPptFile(filePath)) {
			thumbnailID = R.drawable.organizer_file_ppt_icon;
		} else if (FileUtil.isRrfFile(filePath)) {
			thumbnailID = R.drawable.organizer_file_rtf_icon;
		} else if (FileUtil.isTxtFile(filePath)) {
			thumbnailID = R.drawable.organizer_file_txt_icon;
		} else if (FileUtil.isXlsFile(filePath)) {
			thumbnailID = R.drawable.organizer_file_xls_icon;
		}
		return thumbnailID;
	}

	// ////////////////////////////////////////////////////////////////////////
	// for search all files.
	// ////////////////////////////////////////////////////////////////////////

	private void searchAllFiles() {
		// Builds one file_table query whose WHERE clause depends on mimeType, then walks the rows
		// and appends to the row lists; the "user_document" type goes to a join query instead.
		String table = "file_table";
		String selection = null;
		String[] selectionArgs = null;
		// COLLATE LOCALIZED is Android's locale-aware collation, so titles sort by the device
		// language.
		String orderBy = "title COLLATE LOCALIZED ASC";

		// For example mimeType "audio" with keyword "rock" binds "audio", "%rock%", "%rock%",
		// "%rock%" to the four placeholders in order.
		if ("image".equals(mimeType)) {
			selection = "type=? AND (title LIKE ? OR bucket_display LIKE ?)";
			selectionArgs = new String[] {
					"image", queryMatch, queryMatch
			};
		} else if ("audio".equals(mimeType)) {
			selection = "type=? AND (title LIKE ? OR album LIKE ? OR artist LIKE ?)";
			selectionArgs = new String[] {
					"audio", queryMatch, queryMatch, queryMatch
			};
		} else if ("video".equals(mimeType)) {
			selection = "type=? AND (title LIKE ? OR bucket_display LIKE ?)";
			selectionArgs = new String[] {
					"video", queryMatch, queryMatch
			};
		} else if ("document".equals(mimeType)) {
			selection = "type=? AND (title LIKE ? OR bucket_display LIKE ?)";
			selectionArgs = new String[] {
					"document", queryMatch, queryMatch
			};
		} else if ("user_document".equals(mimeType)) {
			searchUserCategoryFiles();
			return;
		} else if ("bookmark".equals(mimeType)) {
			selection = String.format("%s=? AND %s LIKE ?", "type",
					"title");
			selectionArgs = new String[] {
					"bookmark", queryMatch
			};
		} else {
			// Any other mimeType, including an empty one, searches every row type across all four
			// text columns with no type filter.
			selection = "title LIKE ? OR bucket_display LIKE ? OR album LIKE ? OR artist LIKE ?";
			selectionArgs = new String[] {
					queryMatch, queryMatch, queryMatch, queryMatch
			};
		}

		// Passing null columns selects every column, so each index lookup below reads from the
		// full row.
		Cursor cursor = db.query(table, null, selection, selectionArgs, null,
				null, orderBy);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int filePathColumnIndex = cursor
					.getColumnIndex("path");
			int typeColumnIndex = cursor.getColumnIndex("type");
			int titleColumnIndex = cursor.getColumnIndex("title");
			int bucketDisplayColumnIndex = cursor
					.getColumnIndex("bucket_display");
			int thumbnailColumnIndex = cursor
					.getColumnIndex("thumbnail");
			int albumColumnIndex = cursor.getColumnIndex("album");
			int artistColumnIndex = cursor
					.getColumnIndex("artist");
			int durationColumnIndex = cursor
					.getColumnIndex("duration");

			// bookmarkPath holds the same path column. Bookmark rows use it both as the open target
			// and as the info line.
			int pathColumn = cursor.getColumnIndexOrThrow("path");
			String bookmarkPath = cursor.getString(pathColumn);
			String filePath = cursor.getString(filePathColumnIndex);
			String type = cursor.getString(typeColumnIndex);
			String title = cursor.getString(titleColumnIndex);
			String bucketDisplay = cursor.getString(bucketDisplayColumnIndex);
			String thumbnail = cursor.getString(thumbnailColumnIndex);
			String album = cursor.getString(albumColumnIndex);
			String artist = cursor.getString(artistColumnIndex);
			String duration = cursor.getString(durationColumnIndex);

			// The info line depends on the type: bucket_display for images and documents, "album -
			// artist" for audio (e.g. "Live - Band"), a formatted duration for video, and the path
			// itself for bookmarks; a row of any other type adds nothing to these three lists.
			if (type.equals("image")) {
				filePathList.add(filePath);
				titleList.add(title);
				infoList.add(bucketDisplay);
			} else if (type.equals("audio")) {
				filePathList.add(filePath);
				titleList.add(title);
				infoList.add(album + " - " + artist);
			} else if (type.equals("video")) {
				filePathList.add(filePath);
				titleList.add(title);
				infoList.add(FileUtil.convertDuration(duration));
			} else if (type.equals("bookmark")) {
				filePathList.add(bookmarkPath);
				titleList.add(title);
				infoList.add(bookmarkPath);
			} else if (type.equals("document")) {
				filePathList.add(filePath);
				titleList.add(title);
				infoList.add(bucketDisplay);
			} else if (type.equals("user_document")) {
				filePathList.add(filePath);
				titleList.add(title);
				infoList.add(bucketDisplay);
			}

			// add thumbnail to list
			addThumbnailToSearchList(filePath, thumbnail, type);
			// Checking per row lets a cancel from onDestroy end the scan after the current row;
			// the cursor is closed before returning.
			if (searchThread.isCancelled()) {
				cursor.close();
				return;
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * A stored thumbnail is kept only if its resolved path names an existing file; otherwise
	 * thumbnailPath stays null, which makes photo, video and audio rows candidates for
	 * startFetchThumbnail, and an unmatched type leaves defaultResourceID at 0.
	 */
	private void addThumbnailToSearchList(String filePath, String thumbnail,
			String type) {
		ThumbnailInfo ti = new ThumbnailInfo();
		if (thumbnail != null) {
			thumbnail = getFinalThumbnailPath(thumbnail);
		}

		if (thumbnail != null && new File(thumbnail).exists()) {
			ti.thumbnailPath = thumbnail;
		}

		if (type.equals("image")) {
			ti.defaultResourceID = R.drawable.default_thumbnail_photo;
		} else if (type.equals("audio")) {
			ti.defaultResourceID = R.drawable.default_thumbnail_audio;
		} else if (type.equals("video")) {
			ti.defaultResourceID = R.drawable.default_thumbnail_video;
		} else if (type.equals("bookmark")) {
			ti.defaultResourceID = R.drawable.organizer_file_bookmark;
		} else if (type.equals("document")) {
			ti.defaultResourceID = getDefaultThumbnailByDocumentType(filePath);
		} else if (type.equals("user_document")) {
			ti.defaultResourceID = getDefaultThumbnailByDocumentType(filePath);
		}
		thumbnailList.add(ti);
	}

	private void searchUserCategoryFiles() {
		// A null or empty category yields no rows at all rather than searching every category.
		if (userCategoryName == null || userCategoryName.length() == 0) {
			return;
		}

		String fileTableID = "file_table._id";
		String fileTableTitle = "file_table.title";
		String fileTableBucketDisplay = "file_table.bucket_display";

		String EntryCID = "collection_entry_table.collection_id";
		String EntryFID = "collection_entry_table.file_id";

		String CollectionID = "collection_table._id";
		String CollectionName = "collection_table.category_name";

		String orderBy = "title COLLATE LOCALIZED ASC";

		// Produces a SELECT * over the three tables joined by file id and collection id, filtered
		// by exact category name and a LIKE match on title or bucket_display.
		String sql = SQLiteQueryBuilder
				.buildQueryString(
						false,
						"file_table,collection_table,collection_entry_table",
						null,
						// where =
						String.format("%s=%s AND %s=%s AND %s=? AND (%s LIKE ? OR %s LIKE ?)",
								fileTableID, EntryFID, EntryCID, CollectionID,
								CollectionName, fileTableTitle,
								fileTableBucketDisplay),
						null, null, orderBy, null);
		// Arguments bind in placeholder order: the category name, then the LIKE pattern twice.
		Cursor c = db.rawQuery(sql, new String[] {
				userCategoryName, queryMatch, queryMatch
		});

		// A fresh cursor sits before the first row, so moveToNext visits every row and does
		// nothing on an empty result.
		while (c.moveToNext()) {
			int filePathColumnIndex = c
					.getColumnIndexOrThrow("path");
			String filePath = c.getString(filePathColumnIndex);
			// A path already listed is skipped, so a file reached through more than one matching
			// row appears once.
			if (!filePathList.contains(filePath)) {
				filePathList.add(filePath);
				int titleColumnIndex = c
						.getColumnIndexOrThrow("title");
				int bucketDisplayColumnIndex = c
						.getColumnIndexOrThrow("bucket_display");
				String title = c.getString(titleColumnIndex);
				String bucketDisplay = c.getString(bucketDisplayColumnIndex);

				titleList.add(title);
				infoList.add(bucketDisplay);

				ThumbnailInfo ti = new ThumbnailInfo();
				// Only a document icon is set and no thumbnail path, so startFetchThumbnail, which
				// looks for photo, video and audio defaults, requests nothing for these rows.
				ti.defaultResourceID = getDefaultThumbnailByDocumentType(filePath);
				thumbnailList.add(ti);
			}

			if (searchThread.isCancelled()) {
				c.close();
				return;
			}
		}
		c.close();
	}

	/**
	 * Returns the type of the first file_table row with this exact path, or null when no row has
	 * it.
	 */
	private String getFileType(String filePath) {
		String type = null;
		String table = "file_table";
		String[] columns = new String[] {
				"type"
		};
		String selection = "path=?";
		String[] selectionArgs = new String[] {
				filePath
		};
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null,
				null, null);

		if (cursor.moveToFirst()) {
			int typeColumnIndex = cursor.getColumnIndexOrThrow("type");
			type = cursor.getString(typeColumnIndex);
		}
		cursor.close();
		return type;
	}

	@Override
	protected void loadData(LoadDataReason reason) {
		super.loadData(reason);

		if(isDestroyed){
			return;
		}
		// The first call searches; later calls re-request missing thumbnails and redraw the
		// current rows.
		if (filePathList == null) {
			startSearch();
		} else {
			startFetchThumbnail();
			SearchAdapter adapter = (SearchAdapter) this.listView.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onRefreshThumbnail(Message msg) {
		if(isDestroyed){
			return;
		}
		Bundle data = msg.getData();
		List<String> fileList = data
				.getStringArrayList("file_list");
		List<String> thumbList = data
				.getStringArrayList("thumbnail_list");
		for (int i = 0; i < fileList.size(); i++) {
			String orgFilePath = fileList.get(i);
			String thumbnailPath = thumbList.get(i);

			// Pairs with a null or empty path on either side are ignored.
			if (orgFilePath == null || orgFilePath.length() == 0
					|| thumbnailPath == null || thumbnailPath.length() == 0) {
				continue;
			}
			// indexOf finds the first row with this path; a path not in the results is skipped,
			// and the resolved thumbnail is stored only if FileUtil accepts it as a valid path.
			int index = filePathList.indexOf(orgFilePath);
			if (index != -1) {
				thumbnailPath = getFinalThumbnailPath(thumbnailPath);
				if (FileUtil.filePathValid(thumbnailPath)) {
					ThumbnailInfo ti = thumbnailList.get(index);
					ti.thumbnailPath = thumbnailPath;
				}
			}
		}
		// One redraw after the whole batch instead of one per updated row.
		SearchAdapter adapter = (SearchAdapter) this.listView.getAdapter();
		adapter.notifyDataSetChanged();
		super.onRefreshThumbnail(msg);
	}

	/**
	 * Holds references to the activity's row lists, not copies, so changes to those lists appear
	 * on the next redraw.
	 */
	private class SearchAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> titleList;
		private ArrayList<String> infoList;
		private ArrayList<ThumbnailInfo> thumbnailList;

		public SearchAdapter(Context context, ArrayList<String> titleList,
				ArrayList<String> infoList, ArrayList<ThumbnailInfo> thumbnailList) {
			this.context = context;
			this.titleList = titleList;
			this.infoList = infoList;
			this.thumbnailList = thumbnailList;
		}

		public void changeSource(ArrayList<String> titleList,
				ArrayList<String> infoList, ArrayList<ThumbnailInfo> thumbnailList) {
			this.titleList = titleList;
			this.infoList = infoList;
			this.thumbnailList = thumbnailList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return titleList == null ? 0 : titleList.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself; rows are identified only by index.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// New row views are inflated once and their child views cached in a ViewHolder tag, so
			// recycled views skip the findViewById calls.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.organizer_search_item,
						null);

				viewHolder = new ViewHolder();
				viewHolder.thumbnailImageView = (ImageView) convertView
						.findViewById(R.id.search_item_thumbnail);
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.search_item_title);
				viewHolder.infoTextView = (TextView) convertView
						.findViewById(R.id.search_item_info);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.titleTextView.setText(titleList.get(position));
			// show cache state
			ImageView cacheIndicator = (ImageView)convertView.findViewById(R.id.cache_indicator);
			// In client mode outside LOCAL_MODE the indicator shows when a cached copy of the file
			// exists and is INVISIBLE (still taking space) when not; in any other mode it is GONE.
			if(GeneralUtil.isClient(SearchActivity.this) && SyncManager.i().getMode()!= SyncManager.MODE.LOCAL_MODE){
				// Reads the activity's filePathList by position, not a list held by the adapter.
				String filePath = filePathList.get(position);
				if(FileUtil.filePathValid(SyncManager.client().getCacheFilePath(filePath))){
					if (cacheIndicator != null) {
						cacheIndicator.setVisibility(View.VISIBLE);
					}
				}else{
					if (cacheIndicator != null) {
						cacheIndicator.setVisibility(View.INVISIBLE);
					}
				}
			}else{
				if (cacheIndicator != null) {
					cacheIndicator.setVisibility(View.GONE);
				}
			}
			if (infoList != null) {
				viewHolder.infoTextView.setText(infoList.get(position));
			}
			// The size check guards rows beyond thumbnailList; when setImageViewByFile returns
			// null, including when thumbnailPath is null, the type's default drawable is shown.
			if (thumbnailList != null && thumbnailList.size() > position) {
				ThumbnailInfo ti = thumbnailList.get(position);
				if (GeneralUtil.setImageViewByFile(ti.thumbnailPath,
						viewHolder.thumbnailImageView) == null) {
					viewHolder.thumbnailImageView
							.setImageResource(ti.defaultResourceID);
				}
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView titleTextView;
		TextView infoTextView;
		ImageView thumbnailImageView;
	}

	/**
	 * Per-row image choice: defaultResourceID is a drawable fallback, and thumbnailPath is set
	 * only once a thumbnail file has been found or delivered.
	 */
	public class ThumbnailInfo {
		public int defaultResourceID;
		public String thumbnailPath;
	}
}
