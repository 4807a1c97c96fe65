/*
 * Shows the videos recorded in the local database as a grid or a list, whichever view the layout
 * provides, and lets the user open one or mark several through the shared multi-choice helper.
 * loadData reads the video rows into four index-aligned string lists, hands them to VideoAdapter,
 * and then requests thumbnails for files whose thumbnail file is missing. A thumbnail refresh
 * reloads the lists without requesting thumbnails again. Selection is keyed by file path, and each
 * selection change rebinds the rows and rebuilds the options menu.
 */
package com.nortetia.organizer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.R;

import java.util.ArrayList;
import java.util.List;

public class VideoListActivity extends BaseOrganizerActivity implements MultiChoice.Listener {
    private VideoAdapter adapter;
    private ListView listView;
    private GridView gridView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizer_video_list);
		contentType = "video";
		setUserCategoryName(null);
		// Initialize with NULL representing the list is empty yet
		adapter = new VideoAdapter( this, null, null, null, null );
		
		// The layout defines either a grid or a list. listView stays null when the grid is found,
		// and the click handler and getView test which view is set to choose between the selection
		// frame and the checkbox. Only the grid gets a long-click handler, so list rows are
		// selected through their checkboxes.
		gridView = (GridView) findViewById(R.id.videos_activity_gridview);
		if (gridView != null) {
		    gridView.setAdapter(adapter);
	        installItemLongClickListener(this, gridView);
	        installItemClickListener(this, gridView);
		} else {
		    listView = (ListView)findViewById(R.id.videos_activity_listview);
	        listView.setAdapter(adapter);
	        installItemClickListener(this, listView);
		}
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		createOptionsMenuForContent(menu);
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if (isRefresh()) {
            
        }
    }
	
	@Override
	protected void onRefreshThumbnail(Message msg) {
	    // Reloads with REFRESH_UI, which makes loadData skip loadThumbnails, so a finished
	    // thumbnail does not start another round of thumbnail loading.
	    if (!isDestroyed) {
    	    loadData(LoadDataReason.REFRESH_UI);
    	    super.onRefreshThumbnail(msg);
	    }
	}
	
	@Override
	protected void loadData(LoadDataReason reason) {
		super.loadData(reason);
		// If the activity is about to be closed, the following routine should not be run
		if (!isDestroyed) {
    		// All four lists are filled in one loop, so index i in each list belongs to the same
    		// video. Durations become strings here and are formatted later by
    		// FileUtil.convertDuration in getView.
    		List<DatabaseHelper.VideoInfo> videoList = dbHelper.getVideoInfo();
    		
    		ArrayList<String> titles = new ArrayList<String>();
    		ArrayList<String> durations = new ArrayList<String>();
    		ArrayList<String> fileList = new ArrayList<String>();
    		ArrayList<String> thumbnails = new ArrayList<String>();
    		for (DatabaseHelper.VideoInfo vi : videoList) {
    			titles.add(vi.title);
    			durations.add(String.valueOf(vi.duration));
    			fileList.add(vi.filePath);
    			thumbnails.add(getFinalThumbnailPath(vi.thumbnail));
    		}
    		// Replaces the adapter's lists with the new ones and redraws; the old lists are
    		// dropped rather than edited.
    		adapter.changeSource(thumbnails, titles, durations, fileList);
            multiChoiceInstance.registerListener(this);
            
            // Only loads other than a UI refresh look for videos without a thumbnail; see
            // onRefreshThumbnail.
            if (reason != LoadDataReason.REFRESH_UI) {
    	        List<String> noThumbnailFiles = getNoThumbnailVideoFiles();
    	        loadThumbnails(noThumbnailFiles);
            }
		}
	}
	
	/**
	 * Lists the paths of video rows in file_table whose thumbnail file does not exist on disk.
	 * Each thumbnail path is requested once: if two rows name the same missing thumbnail, only the
	 * first row's path is returned. Empty thumbnail paths are never recorded, so every row with an
	 * empty one is returned.
	 */
	private List<String> getNoThumbnailVideoFiles() {
	    ArrayList<String> list = new ArrayList<String>();
	    
        String selection = "type=?";
        String[] selectionArgs = { "video" };

        Cursor cursor = db.query("file_table", new String[] {"path", "thumbnail"}, 
                selection, selectionArgs, null, null, null);
        ArrayList<String> thum_list = new ArrayList<String>();
        
        while (cursor.moveToNext()) {
            String filePath = cursor.getString(0);
            String thumbnail = getFinalThumbnailPath(cursor.getString(1));
            if (!FileUtil.filePathExist(thumbnail) && thum_list.indexOf(thumbnail) == -1) {
                list.add(filePath);
                if (!TextUtils.isEmpty(thumbnail)) {
                    thum_list.add(thumbnail);
                }
            }
        }
        cursor.close();
        return list;
	}
	
	private void installItemClickListener(final Context parentContext, AbsListView view) {
	    // In grid multi-choice mode, a tap toggles the tapped file and shows or hides its frame at
	    // once. Otherwise, including a list in multi-choice mode, the tap opens the file. position
	    // indexes the adapter's fileList, which lines up with the rows shown.
	    view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (multiChoiceInstance.isMultiChoice() && gridView != null) {
                    String filePath = adapter.fileList.get(position);
                    ImageView selectionView = (ImageView) view.findViewById(R.id.organizer_video_list_cell_selection_frame);
                    multiChoiceInstance.onItemCheckedStateChanged(filePath);
                    if (multiChoiceInstance.isChecked(filePath)) {
                        selectionView.setVisibility(View.VISIBLE);
                    } else {
                        selectionView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    String filePath = adapter.fileList.get(position);
                    openSingleFile(filePath, true);
                }
            }
        });
	}
	
	private void installItemLongClickListener(Context parentContext, AbsListView view) {
	    // Toggles the pressed file's selection and sets its frame to match. Returning true
	    // consumes the press, so no item click follows it.
	    view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView selectionView = (ImageView) view.findViewById(R.id.organizer_video_list_cell_selection_frame);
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
	
	/**
	 * Holds the child views of one cell and is stored as the cell's tag, so a recycled cell skips
	 * the findViewById lookups.
	 */
	private class ViewHolder {
	    TextView title;
	    TextView duration;
	    ImageView thumbnail;
	    CheckBox checkBox;
	}
	
	/**
	 * Binds the lists to cells by position. The lists are public because the click handlers read
	 * fileList by position.
	 */
	private class VideoAdapter extends BaseAdapter {
		/*************************************************************
		 * thumbnails, titles, durations and fileList share the same
		 * index: the entries at one index describe one video.
		 *************************************************************/
		public ArrayList<String> thumbnails;
		public ArrayList<String> titles;
		public ArrayList<String> durations;
		public ArrayList<String> fileList;
		private Context context;		
		
		public VideoAdapter(
				Context context, 		
				ArrayList<String> thumbnails, 		
				ArrayList<String> titles,
				ArrayList<String> durations,
				ArrayList<String> fileList) {			
			
			this.context = context;
			this.thumbnails = thumbnails;
			this.titles = titles;
			this.durations = durations;
			this.fileList = fileList;
		}
		
		public void changeSource(ArrayList<String> thumbnails,
                ArrayList<String> titles, ArrayList<String> durations,
                ArrayList<String> fileList) {
			this.thumbnails = thumbnails;
            this.titles = titles;
            this.durations = durations;
            this.fileList = fileList;
            notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Counts by titles alone, which relies on all four lists having the same length. A
			// null list before the first changeSource gives an empty view.
			return titles == null ? 0 : titles.size();
		}

		@Override
		public Object getItem(int position) {
			// The position itself stands for the item; callers look up data in the lists by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    ViewHolder viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);	
				convertView = inflater.inflate(R.layout.organizer_video_list_cell, null);
				viewHolder = new ViewHolder();
				viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.file_checkbox);
				viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.organizer_video_list_cell_thumbnail);
				viewHolder.title = (TextView) convertView.findViewById(R.id.file_title);
				viewHolder.duration = (TextView) convertView.findViewById(R.id.file_info);
				convertView.setTag(viewHolder);
			} else {
			    viewHolder = (ViewHolder)convertView.getTag();
			}
			
			viewHolder.title.setText(titles.get(position));
			viewHolder.duration.setText(FileUtil.convertDuration(durations.get(position)));
	        // The default image is set first so that a recycled cell never keeps the previous
	        // row's picture when this row's thumbnail is missing, invalid or fails to decode. The
	        // bitmap is decoded from the file on every bind.
	        viewHolder.thumbnail.setImageResource(R.drawable.default_thumbnail_video);
			String thumbnail = thumbnails.get(position);			
			if (thumbnail != null && FileUtil.filePathValid(thumbnail)) {
			    Bitmap bm = BitmapFactory.decodeFile(thumbnail);
			    if (bm != null) {
			        viewHolder.thumbnail.setImageBitmap(bm);
			    }
			}

            // Only grid cells show the selection frame, and it is looked up directly rather than
            // kept in the ViewHolder.
            if (gridView != null) {
                ImageView selectionView = (ImageView) convertView.findViewById(R.id.organizer_video_list_cell_selection_frame);
                if (multiChoiceInstance.isChecked(fileList.get(position))) {
                    selectionView.setVisibility(View.VISIBLE);
                } else {
                    selectionView.setVisibility(View.INVISIBLE);
                }
            }
            ImageView cacheIndicator = (ImageView) convertView.findViewById(R.id.organizer_video_list_cell_cache_indicator);
            // In client mode with a sync mode other than local, the indicator shows whether a
            // cached copy of the file exists: INVISIBLE keeps its space when there is no copy. In
            // other modes GONE removes it from the layout. The null checks allow a cell layout
            // without the indicator.
            if (GeneralUtil.isClient(VideoListActivity.this) && SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE) {
                String filePath = fileList.get(position);
                if (FileUtil.filePathValid(SyncManager.client().getCacheFilePath(filePath))) {
                    if (cacheIndicator != null) {
                        cacheIndicator.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (cacheIndicator != null) {
                        cacheIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (cacheIndicator != null) {
                    cacheIndicator.setVisibility(View.GONE);
                }
            }
            // List rows show selection with the checkbox. The listener is replaced on every bind
            // and captures this call's position, so a recycled checkbox toggles the row it now
            // shows.
            if (listView != null) {
                viewHolder.checkBox.setChecked(multiChoiceInstance.isChecked(fileList.get(position)));
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        multiChoiceInstance.onItemCheckedStateChanged(fileList.get(position));
                    }
                });
            }
			return convertView;
		}
	}
	
	@Override
	public void onSelectedStateChange() {
	    // Rebinds every visible cell so frames and checkboxes follow the new selection, and
	    // rebuilds the menu to match.
	    adapter.notifyDataSetChanged();
	    supportInvalidateOptionsMenu();
	}
	
	@Override
    public void onSelectAll(MenuItem item) {
        // Reads the paths from the database again rather than from the adapter, so the selection
        // covers every video row at the time of the call; the base class then finishes the
        // select-all.
        List<DatabaseHelper.VideoInfo> videoList = dbHelper.getVideoInfo();
        ArrayList<String> fileList = new ArrayList<String>();
        for (DatabaseHelper.VideoInfo vi : videoList) {
            fileList.add(vi.filePath);
        }
        multiChoiceInstance.stuffSelectedItemList(fileList);
        super.onSelectAll(item);
    }
}
