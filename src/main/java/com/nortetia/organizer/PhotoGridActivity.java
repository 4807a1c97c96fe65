/*
 * Shows the image files of one storage bucket as a grid of square thumbnails, lets the user open
 * one or select several, and marks files with a local cached copy when running as a sync client.
 * loadData reads file paths and thumbnail paths from the database in the same order and hands them
 * to PhotoAdapter as two parallel lists, where the same index means the same photo. It then asks
 * for thumbnails that are missing on disk. onRefreshThumbnail patches entries of the adapter's
 * thumbnail list in place and redraws. Selection state lives in multiChoiceInstance, which both
 * click listeners and getView read.
 */
package com.nortetia.organizer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGridActivity extends BaseOrganizerActivity implements MultiChoice.Listener {	
	private static final String TAG = "PhotoActivity";
	
	public static final String FILTER_OPTION_BUCKET_NAME = "bucket"; //current bucket name	
	
	private GridView gridView;
	private PhotoAdapter adapter;	
	private String bucketName;
	private String bucketDisplayName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizer_photo_grid);
		
		// The extra holds a directory path, and the title uses only its last segment, e.g.
		// "/sdcard/DCIM/Camera" gives "Camera".
		bucketName = getIntent().getStringExtra(FILTER_OPTION_BUCKET_NAME);
		bucketDisplayName = new File(bucketName).getName();
		// In server mode the bucket being browsed is recorded on the top entry of the sync UI
		// hierarchy.
		if (GeneralUtil.isServer(this)) {
			SyncManager.server().getUiHierarchy().top().setBucket(bucketName);
		}
		setActivityTitleName(bucketDisplayName);
		contentType = "image";
		setUserCategoryName(bucketName);
		
		gridView=(GridView)findViewById(R.id.photo_activity_gridview);
		// The adapter starts with null lists, so getCount is 0 until loadData supplies data.
		adapter = new PhotoAdapter(this, null, null);
		gridView.setAdapter(adapter);
		installItemLongClickListener(this, gridView);
		installItemClickListener(this, gridView);
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
	protected void onStop() {
		// Frees the bitmaps held in the adapter's bitmap list when the activity leaves the screen.
		if(adapter!=null) {
			Log.i(TAG,"onStop, recycleBmList");
			adapter.recycleBmList();
		}
		super.onStop();
	}
	
	@Override
	protected void loadData(LoadDataReason reason) {
		super.loadData(reason);
		
		if(isDestroyed) return;
		
		// A UI refresh only redraws the existing cells with the lists already held, with no new
		// database query.
		if (reason == LoadDataReason.REFRESH_UI) {
			adapter.notifyDataSetChanged();
			return;
		}
		
		// Closes the screen when the database no longer has this bucket as a valid photo bucket.
		if (!dbHelper.hasValidPhotoBucket(bucketName)) {
			finish();
			return;
		}
		
		// Both queries use the same filter and ordering, so index i of the path list and index i
		// of the thumbnail list refer to the same row.
		ArrayList<String> fileList = getPhotoList("path");
		ArrayList<String> thumbnailList = getPhotoList("thumbnail");
		
		// Stored thumbnail values are turned into final paths before the adapter sees them,
		// because getView and onRefreshThumbnail compare and decode these final paths.
		ArrayList<String> finalThumbnailList = new ArrayList<String>();
		for(String thumbnail : thumbnailList) {
			finalThumbnailList.add(getFinalThumbnailPath(thumbnail));
		}
		
		thumbnailList = finalThumbnailList;
		adapter.changeSource(fileList,thumbnailList);
		multiChoiceInstance.registerListener(this); 
		
		// Collects files whose thumbnail file is missing and requests thumbnails for them after
		// the grid already shows the current data.
		List<String> noThumbnailFiles = getNoThumbnailFiles();
		loadThumbnails(noThumbnailFiles);
	}

	@Override
	protected void onRefreshThumbnail(Message msg) {
		if(isDestroyed) return;
		// The message carries two parallel lists, where entry i of thumbnail_list belongs to entry
		// i of file_list.
		List<String> fileList = msg.getData().getStringArrayList("file_list");
		List<String> thumbList = msg.getData().getStringArrayList("thumbnail_list");
		PhotoAdapter adapter = (PhotoAdapter)gridView.getAdapter();
		if(fileList!=null) {
			for(int i=0; i<fileList.size(); i++) {
				String orgFilePath = fileList.get(i);
				String thumbnailPath = thumbList.get(i);
				// Pairs with an empty or null path on either side are skipped.
				if(orgFilePath==null||orgFilePath.length()==0||thumbnailPath==null||thumbnailPath.length()==0)
					continue;
					
				// Matches by original file path, so a result for a file not in the current grid
				// (index -1) is ignored.
				int index = adapter.fileList.indexOf(orgFilePath);
				if(index!=-1) {
					thumbnailPath = getFinalThumbnailPath(thumbnailPath);
					// The adapter entry is replaced only when the new thumbnail path passes
					// FileUtil.filePathValid, so a failed result keeps the previous value.
					if(FileUtil.filePathValid(thumbnailPath)) {
						adapter.thumbnailList.set(index,thumbnailPath);
					}
				}
			}

			loadData(LoadDataReason.REFRESH_UI);
		
			super.onRefreshThumbnail(msg);
		}
	}
	
	/**
	 * Returns the given column for every image in this bucket, most recently modified first, or
	 * null rather than an empty list when no row matches.
	 */
	public ArrayList<String> getPhotoList(String column) {
		ArrayList<String> list = new ArrayList<String>();
		
		String table = "file_table";
		String selection = "type=? AND bucket=?";
		String[] selectionArgs = { "image", bucketName};
		String orderBy = "last_modified_time DESC";
		
		Cursor cursor=db.query(table, null, selection, selectionArgs, null
				, null, orderBy); 
		
		if(cursor.moveToFirst()){
			int cursorCount = cursor.getCount();
			for(int i=0;i<cursorCount;i++){
				int columnIndex = cursor.getColumnIndexOrThrow(column);
				String value = cursor.getString(columnIndex);
				list.add(value);
				cursor.moveToNext();
			}
		} else {
			list = null;
		}
		
		cursor.close();
		return list;
	}
	
	/**
	 * Returns paths of images whose final thumbnail file does not exist, in the same newest-first
	 * order. A non-empty missing thumbnail path is recorded after first use, so if two rows share
	 * the missing path "t1" only the first file is listed. Rows with an empty thumbnail are never
	 * recorded, so each of them is listed.
	 */
	public ArrayList<String> getNoThumbnailFiles() {
		ArrayList<String> list = new ArrayList<String>();
		
		String table = "file_table";
		String selection = "type=? AND bucket=?";
		String[] selectionArgs = { "image", bucketName};
		String orderBy = "last_modified_time DESC";
		
		String[] columns = new String[2];
		columns[0] = "path";
		columns[1] = "thumbnail";
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null
				, null, orderBy); 
		ArrayList<String> thum_list = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String filePath = cursor.getString(0);
			String thumbnail = getFinalThumbnailPath(cursor.getString(1));
			if(FileUtil.filePathExist(thumbnail)==false) {
				if(thum_list.indexOf(thumbnail)==-1) {
					list.add(filePath);
					if(TextUtils.isEmpty(thumbnail)==false) {
						thum_list.add(thumbnail);
					}
				}
			}
		}
		cursor.close();
		return list;
	}
	
	private void installItemClickListener(Context context, GridView gridView) {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// In selection mode a tap toggles the photo and shows or hides its frame directly
            	// on the tapped cell, without redrawing the grid. Outside selection mode the tap
            	// opens the file.
            	if (multiChoiceInstance.isMultiChoice()) {
                	PhotoAdapter adapter = (PhotoAdapter) parent.getAdapter();
                	String filePath = adapter.fileList.get(position); 
                	SquareLinearLayout cellLayout = (SquareLinearLayout) view;
                	ImageView selectionView = (ImageView) cellLayout.findViewById(R.id.organizer_photo_grid_cell_selection_frame); 
                	multiChoiceInstance.onItemCheckedStateChanged(filePath);
                	if (multiChoiceInstance.isChecked(filePath)) {
                		selectionView.setVisibility(View.VISIBLE);
                	} else {
                		selectionView.setVisibility(View.INVISIBLE);
                	}  	            		
            	} else {
                	PhotoAdapter adapter = (PhotoAdapter) parent.getAdapter();
                	String filePath = adapter.fileList.get(position); 
                	openSingleFile(filePath, true);
            	}
            }
        });
	}

	private void installItemLongClickListener(Context context, AbsListView absListView) {
		// A long press toggles selection in any mode. Returning true consumes the event, so the
		// click listener does not also run for the same press.
		absListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {           
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	SquareLinearLayout cellLayout = (SquareLinearLayout) view;
            	ImageView selectionView = (ImageView) cellLayout.findViewById(R.id.organizer_photo_grid_cell_selection_frame);    	         
            	PhotoAdapter adapter = (PhotoAdapter) parent.getAdapter();
            	String filePath = adapter.fileList.get(position);           	           	     
            	multiChoiceInstance.onItemCheckedStateChanged(filePath);
            	if (multiChoiceInstance.isChecked(filePath)) {
            		selectionView.setVisibility(View.VISIBLE);
            	} else {
            		selectionView.setVisibility(View.INVISIBLE);
            	}            	           	 
            	return true;
            }
        });
	}
		

	@Override
	public void onSelectedStateChange() {
		// Redraws every cell so its selection frame matches the new state, and rebuilds the menu
		// so its actions follow the selection.
		adapter.notifyDataSetChanged(); 
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onSelectAll(MenuItem item) {		
		// Selects all images of the bucket by path from a fresh query, not only those the adapter
		// currently shows.
		multiChoiceInstance.stuffSelectedItemList(getPhotoList("path"));
		super.onSelectAll(item);
	}
	
	class SquareImageView extends ImageView {
		 
	    public SquareImageView(Context context) {
	        super(context);
	    }
	 
	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        // Forces the height to equal the measured width, giving a square view.
	        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	    }
	}
	
	class SquareLinearLayout extends RelativeLayout {
		SquareLinearLayout(Context context) {
	        super(context);
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    	// Width is taken only from an EXACTLY spec. AT_MOST and UNSPECIFIED leave it 0.
	    	int originalWidthMeasureSpec = widthMeasureSpec;
	        int width = 0;	        
	        switch (MeasureSpec.getMode(originalWidthMeasureSpec)) {
	        case MeasureSpec.EXACTLY:
	            width = MeasureSpec.getSize(originalWidthMeasureSpec);
	            break;
	        case MeasureSpec.AT_MOST:
	        case MeasureSpec.UNSPECIFIED:
	            break;
	        }
	        
	        // An unbounded height is limited to the exact width
	        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
	        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
	        }
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        // The cell always ends up square. For example, an EXACTLY width of 240 and an
	        // unspecified height yield an AT_MOST 240 height spec and a final size of 240 by 240.
	        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	    }
	}
	
	/**
	 * Supplies grid cells from two parallel path lists indexed by grid position, with bmList sized
	 * to match the thumbnail list.
	 */
	private class PhotoAdapter extends BaseAdapter {
		private Context context;
		private BitmapFactory.Options decodeOption;
		public ArrayList<String> fileList;
		public ArrayList<String> thumbnailList;
		private ArrayList<Bitmap> bmList=new ArrayList<Bitmap>();
		
		public PhotoAdapter(Context context, ArrayList<String> fileList, ArrayList<String> thumbnailList) {
			this.context = context;
			this.thumbnailList = thumbnailList;
			this.fileList = fileList;
			decodeOption = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4, halving thumbnail memory at the cost of
			// no alpha channel.
			decodeOption.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		
		private void recycleBmList(){
			// Locks bmList so the recycle loop and clear do not interleave with the refill in
			// changeSource.
			synchronized(bmList){
		    	for(int i=0;i<bmList.size();i++){
		    		if(bmList.get(i)!=null){
		    			if(!bmList.get(i).isRecycled()){
		    				bmList.get(i).recycle();
		    				bmList.set(i, null);
		    			}
		    		}
		    	}
		    	bmList.clear(); 
			}
	    }
				
		public void changeSource(ArrayList<String> fileList, ArrayList<String> thumbnailList) {
			this.fileList = fileList;
			this.thumbnailList = thumbnailList;
			// Old bitmaps are released before the list is refilled with one null slot per
			// thumbnail, so bmList.get(position) in getView is in range for every position.
			recycleBmList();
			synchronized(bmList){
				for(int i=0;i<thumbnailList.size();i++){
					bmList.add(null);
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public final int getCount() {	
			// The count follows the thumbnail list, which must stay the same length as fileList
			// for the lookups in getView.
			return (thumbnailList == null) ? 0 : thumbnailList.size();
		}

		@Override
		public final Object getItem(int position) {
			return position;
		}

		@Override
		public final long getItemId(int position) {
			return position;		
		}	
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SquareLinearLayout cellLayout;
			// A recycled cell is reused as is. Only a new cell inflates the cell layout and fills
			// the square wrapper with it.
			if (convertView == null) {
				Log.d(TAG, "Create a new cell for grid");
				cellLayout = new SquareLinearLayout(context);  
				RelativeLayout.LayoutParams lp;
			    RelativeLayout rl = (RelativeLayout)getLayoutInflater().inflate(R.layout.organizer_photo_grid_cell, null);
			    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				cellLayout.addView(rl, lp);				
			} else {
				cellLayout = (SquareLinearLayout)convertView;
			}
							
			ImageView imageView = (ImageView)cellLayout.findViewById(R.id.organizer_photo_grid_cell_thumbnail);
			ImageView cacheIndicator = (ImageView)cellLayout.findViewById(R.id.organizer_photo_grid_cell_cache_indicator);
			ImageView selectionView = (ImageView)cellLayout.findViewById(R.id.organizer_photo_grid_cell_selection_frame);
									
			String filePath = fileList.get(position);
			String thumbnail = thumbnailList.get(position);
			
			// Decodes the thumbnail from disk when its path is valid and the slot holds no bitmap.
			// If decoding returns null, throws, or runs out of memory, the default photo icon is
			// shown and the tag cleared.
			if(FileUtil.filePathValid(thumbnail)) {
				try {
					if(bmList.get(position)==null){
    					Log.i(TAG,"getView, create thumbnail bitmap");
						Bitmap bm = BitmapFactory.decodeFile(thumbnail,decodeOption);
						if(bm!=null){
						    imageView.setImageBitmap(bm);
						    // The tag holds the position when a real thumbnail is displayed and
						    // null when the placeholder is shown.
						    imageView.setTag(position);
		    			}else{
		    				imageView.setImageResource(R.drawable.default_thumbnail_photo);
					        imageView.setTag(null);
		    			}
					}else{
						Log.i(TAG,"getView, use cached thumbnail bitmap");
						imageView.setImageBitmap(bmList.get(position));
					    imageView.setTag(position);
					}
				} catch (Exception e) {
					e.printStackTrace();
					imageView.setImageResource(R.drawable.default_thumbnail_photo);
			        imageView.setTag(null);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					imageView.setImageResource(R.drawable.default_thumbnail_photo);
			        imageView.setTag(null);
				}
			} else {
				imageView.setImageResource(R.drawable.default_thumbnail_photo);
		        imageView.setTag(null);	        
			}
			
			// The cache marker appears only for a client that is not in local mode, visible when a
			// cached copy of the file exists and invisible otherwise. In every other case it is
			// removed from layout with GONE.
			if (GeneralUtil.isClient(PhotoGridActivity.this) && SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE) {											
				if (FileUtil.filePathValid(SyncManager.client().getCacheFilePath(filePath))) {
					if(cacheIndicator!=null){
						cacheIndicator.setVisibility(View.VISIBLE);
					}
				} else {
					if(cacheIndicator!=null){
						cacheIndicator.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				if(cacheIndicator!=null){
					cacheIndicator.setVisibility(View.GONE);
				}
			}
					
            // The selection frame is set on every bind, because a recycled cell may still show the
            // previous photo's state.
            if (multiChoiceInstance.isChecked(filePath)) {
            	selectionView.setVisibility(View.VISIBLE);
        	} else {
        		selectionView.setVisibility(View.INVISIBLE);
        	}  
			return cellLayout;
		}
	}
}
