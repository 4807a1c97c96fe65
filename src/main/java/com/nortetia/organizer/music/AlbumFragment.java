/*
 * Shows one row per album, grouped from the audio rows of file_table, in a list or grid, and
 * handles taps and a long-press menu per album. onCreateView must set albumList and
 * onActivityCreated must pick the database and build the adapter before onResume calls loadData,
 * which swaps in a fresh cursor and, except for UI-only refreshes, asks the activity for
 * thumbnails missing on disk. The adapter cursor is shared by binding, thumbnail scanning and the
 * context menu, each of which repositions it. Menu actions send, copy, export or delete every
 * track of the chosen album, depending on sync mode and whether this device is server or client.
 */
package com.nortetia.organizer.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nortetia.organizer.AlertDialogBuilder;
import com.nortetia.organizer.BaseOrganizerActivity;
import com.nortetia.organizer.BaseOrganizerActivity.LoadDataReason;
import com.nortetia.organizer.BaseOrganizerActivity.PendingOperation;
import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends SherlockFragment {

	private final static String TAG = "AlbumFragment";
	/**
	 * Either a ListView or a GridView, depending on the inflated layout; typed as AbsListView so
	 * both share the click listener and context menu.
	 */
	private AbsListView albumList; 
	/**
	 * Set in onAttach; the cast fails if the host activity is not a MusicTabActivity.
	 */
	private MusicTabActivity activity;
	private DatabaseHelper dbHelper;
	private SimpleCursorAdapter adapter;
	/**
	 * Last tapped album, saved and restored under the "music_album_name" key.
	 */
	private String albumName;
	
	/**
	 * Cursor columns bound, in order, to the name, info and cover views; the binder handles all
	 * three itself.
	 */
	static final String[] ALBUMS_ADAPTER_COLUMNS = {"album", "artist", "thumbnail"};
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.organizer_music_album_fragment, container, false);
        
		albumList = (AbsListView)view.findViewById(R.id.organizer_music_album_list);
		
		return view;
	}
	
	public void onAttach(Activity activity) {
		this.activity = (MusicTabActivity)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 
		super.onActivityCreated(savedInstanceState);

		// A device that is not the server and not in local mode reads the phone cache database;
		// the server, or any device in local mode, reads the local one.
		if (SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE
				&& (!GeneralUtil.isServer(activity))) {
			dbHelper = DatabaseHelper.getPhoneCacheDatabase(activity);
		} else {
			dbHelper = DatabaseHelper.getLocalDatabase(activity);
		}
		
		// On first creation albumName stays as set by setAlbumName, or null.
		if (savedInstanceState != null) {
			albumName = savedInstanceState.getString("music_album_name");
		}
		
		// Starts with no cursor; loadData supplies one.
		adapter = new SimpleCursorAdapter(activity, R.layout.organizer_music_album_item_cell, null,
				ALBUMS_ADAPTER_COLUMNS, new int[] { R.id.organizer_music_common_list_cell_name,
						R.id.organizer_music_common_list_cell_info,
						R.id.organizer_music_common_list_cell_cover}, 0); 
		adapter.setViewBinder(new AlbumsViewBinder());
		
		// Only ListView and GridView get the adapter; any other AbsListView subclass would show no
		// rows.
		if (albumList instanceof ListView) {
			((ListView)albumList).setAdapter(adapter);
		} else if (albumList instanceof GridView) {
			((GridView)albumList).setAdapter(adapter);
		}
		
		albumList.setOnItemClickListener(itemClickListener);
		 
		// A long press on a row then calls onCreateContextMenu with an AdapterContextMenuInfo for
		// that row.
		registerForContextMenu(albumList);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		outState.putString("music_album_name", albumName);
		
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onResume() {
		
		super.onResume();
        
		// While the activity reports a refresh, no load happens here and the adapter keeps its
		// current cursor.
		if (!activity.isRefresh()) {
			loadData(LoadDataReason.INIT);
		}
	}

	public void loadData(LoadDataReason loadReason) {
		Log.d(TAG, "LoadData");
		
		// GROUP BY album makes each album one row; with all columns selected, SQLite takes artist,
		// thumbnail and path from one row of each group.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selection = "type=?";
		String[] selectionArgs = {"audio"};
		String groupBy = "album";
		String having = null;
		String orderBy = "album COLLATE LOCALIZED ASC"; 
		Cursor c = db.query("file_table", null, selection, selectionArgs, groupBy, having, orderBy);
        
        // adapter is only null before onActivityCreated; changeCursor closes the cursor it
        // replaces.
        if (adapter != null) {
        	adapter.changeCursor(c);
        }
        
        // REFRESH_UI reloads rows without a thumbnail request; INIT and any other reason also scan
        // for missing thumbnails.
        if (loadReason != LoadDataReason.REFRESH_UI) {
        	startFetchThumbnail();
        }
	}
	
	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}
	
	public String getAlbumName() {
		return albumName;
	}
	
	public void onDestroy() {
        
		// changeCursor(null) closes the current cursor; onDestroyView does the same, so whichever
		// runs second finds nothing to close.
		if (adapter != null) {
        	adapter.changeCursor(null);
        }
        
        Log.i(TAG, "onDestroy");
        
		super.onDestroy();
	}

	private class AlbumsViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			
			// Looked up on every bind; getColumnIndexOrThrow fails if the query stops returning
			// any of these three columns.
			int thumbnailColumnIndex = cursor.getColumnIndexOrThrow("thumbnail");
			int albumColumnIndex = cursor.getColumnIndexOrThrow("album");
			int artistColumnIndex = cursor.getColumnIndexOrThrow("artist");
			
			// Returning true tells SimpleCursorAdapter the view is bound; false for any other
			// column leaves it to the default binding.
			if (columnIndex == thumbnailColumnIndex) {
								
				ImageView iView = (ImageView)view;
				// The default cover goes in first so a recycled cell does not keep the previous
				// album's image if setImageViewByFile leaves the view unchanged.
				iView.setImageResource(R.drawable.default_thumbnail_album);
				
				String thumbnailPath = cursor.getString(thumbnailColumnIndex);
				
				// The stored path is mapped through the activity, the same mapping
				// startFetchThumbnail uses to test whether the file exists.
				thumbnailPath = activity.getFinalThumbnailPath(thumbnailPath);
				
				GeneralUtil.setImageViewByFile(thumbnailPath, iView);
            
            	return true;
            } else if (columnIndex == albumColumnIndex) {
            	String albumName = cursor.getString(columnIndex);
            	
            	TextView nameTV = (TextView)view;
            	nameTV.setText(albumName);
            	                
                return true;
            } else if (columnIndex == artistColumnIndex) {
            	String artistName = cursor.getString(columnIndex);
            	
            	TextView nameTV = (TextView)view;
            	nameTV.setText(artistName);
                
                return true;
            }
            return false; 
		}
    	
    }
	    
	/**
	 * Reads the album name back from the tapped cell's name view rather than the cursor, keeps it
	 * for saved state, then passes it to the activity.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        
    	@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
    		
    		TextView tv = (TextView)v.findViewById(R.id.organizer_music_common_list_cell_name);
            albumName = tv.getText().toString();
        	
            Log.i(TAG, "Select album: " + albumName);
            
            activity.onAlbumSelected(albumName);
		}
    	
    };
    
    /**
     * Collects the path of each album row whose mapped thumbnail file is missing and hands the
     * list to the activity; for example three albums with one cover absent give a one-element
     * list. With every cover present an empty list is still passed, but an empty or absent cursor
     * returns before any call.
     */
    private void startFetchThumbnail() {
		
    	if (adapter == null) {
    		return;
    	}
    	
    	Cursor c = adapter.getCursor();
		if (c == null || c.getCount() == 0) {
			return;
		}
		
		// Rewinds because binding and the context menu move the shared cursor; position -1 lets
		// the first moveToNext land on row 0.
		c.moveToPosition(-1);
		
		List<String> list = new ArrayList<String>();
		
		while (c.moveToNext()) {
			
			// Because of GROUP BY, path is one track of the album, so one file stands for the
			// whole album in the request.
			int filePathIndex = c.getColumnIndex("path");
			int thumbnailIndex = c.getColumnIndex("thumbnail");
				
			String filePath = c.getString(filePathIndex);
			String thumbnailPath = activity.getFinalThumbnailPath(c.getString(thumbnailIndex));
			
			if (!FileUtil.filePathExist(thumbnailPath)) {
				list.add(filePath);
			}
		}
		
		activity.loadThumbnails(list);
	}
    
    /**
     * Menu info of the last context menu this fragment built; onContextItemSelected compares
     * against it by identity.
     */
    ContextMenuInfo contextMenuInfo;
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Moves the shared cursor to the pressed row to read its album for the menu header.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		Cursor c = adapter.getCursor();
		c.moveToPosition(info.position);
        
		int albumNameIndex = c.getColumnIndexOrThrow("album");
        String albumName = c.getString(albumNameIndex);
        
		menu.setHeaderTitle(albumName);
		
	    Log.i(TAG, "albumName = " + albumName);
	    
		MenuInflater inflater = activity.getMenuInflater();
		
		// The server gets its own menu; a client's menu is trimmed by mode: copy-from-remote shows
		// only in synced mode, export is hidden in local mode, and delete takes the delete_cache
		// title in cache mode.
		if (GeneralUtil.isServer(activity)) {
			inflater.inflate(R.menu.organizer_music_group_context_menu_server, menu);
		} else {
			inflater.inflate(R.menu.organizer_music_group_context_menu_client, menu);
			
			if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
				MenuItem mi = menu.findItem(R.id.organizer_music_group_context_menu_copy_from_remote);
	        	
				// findItem returns null if the inflated menu has no such item, so each change is
				// guarded.
				if (mi != null) {
					mi.setVisible(false);
				}
			}
			
			if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) {
				MenuItem mi = menu.findItem(R.id.organizer_music_group_context_menu_export);
				
				if (mi != null) {
					mi.setVisible(false);
				}
			} else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE) {
				MenuItem mi = menu.findItem(R.id.organizer_music_group_context_menu_delete);
				
				if (mi != null) {
					mi.setTitle(R.string.delete_cache);
				}
			}
			
		}
		
		contextMenuInfo = menuInfo;
	}
	
	public boolean onContextItemSelected(android.view.MenuItem item) {
        
		AdapterView.AdapterContextMenuInfo info =
           (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        
        // A different info object means the item came from another menu, so false lets the
        // activity offer it elsewhere.
        if (contextMenuInfo == info ) {
	        
        	final BaseOrganizerActivity organizerActivity = (BaseOrganizerActivity)activity;
        	
        	Cursor c = adapter.getCursor();
    		c.moveToPosition(info.position);
            
    		int albumNameIndex = c.getColumnIndexOrThrow("album");
            final String albumName = c.getString(albumNameIndex);
            
	        // All track paths of the album are fetched once, before the action is known, and
	        // shared by every branch.
	        final List<String> list = dbHelper.getAlbumTracks(albumName);
	        
	        if (item.getItemId() == R.id.organizer_music_group_context_menu_send_to_remote) {
        		if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
        			// Outside synced mode the send is stored as pending operation 2 with the track
        			// list, and the activity shows the sync dialog instead of sending.
        			organizerActivity.pendingOperation = new PendingOperation();
        			organizerActivity.pendingOperation.operation = 2;
        			organizerActivity.pendingOperation.list = list;
        			
        			organizerActivity.triggerRequireSyncDialog(true);
        		} else {
        			organizerActivity.sendFileToClient(list, false, true, FileExtraInfo.FILE_TYPE_AUDIO);
        		}
	        } else if (item.getItemId() == R.id.organizer_music_group_context_menu_copy_from_remote) {
        		if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
        			
        			// Copying needs synced mode; otherwise only the cache-mode dialog is shown and
        			// the track list goes unused.
        			organizerActivity.triggerCacheModeDialog(true);
        		} else {
        			organizerActivity.copyFileFromServer(list, false, true);
        		}
	        } else if (item.getItemId() == R.id.organizer_music_group_context_menu_export) {
	        	
	        	organizerActivity.exportFiles(list);
	        } else if (item.getItemId() == R.id.organizer_music_group_context_menu_delete) {
	        	
				AlertDialog.Builder builder = new AlertDialogBuilder(activity);
				builder.setTitle(R.string.delete);
				
				// Message picked by mode: local, synced, and the cache text for any other mode.
				if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) {
					builder.setMessage(R.string.delete_msg_local);
				} else if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
					builder.setMessage(R.string.delete_msg_sync);
				} else {
					builder.setMessage(R.string.delete_msg_cache);
				}
				
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// In local mode or on the server the album is removed locally under the
						// next data version, current plus one; a current version of 7 stamps the
						// removal as 8.
						if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE
								|| GeneralUtil.isServer(activity)) {
							long version = dbHelper.getDataVersion() + 1;
							dbHelper.removeAlbum(albumName, true, version);
							
							loadData(LoadDataReason.INIT);
						} 
						
						// A client then acts by mode: synced mode shows the remote-delete dialog
						// and asks the server to delete the album, while cache mode clears cached
						// files and reloads, or shows the no-cached-files dialog when
						// removeCacheAlbum returns false. A local-mode client does nothing further
						// here. The server instead sends a deleted-album signal.
						if (GeneralUtil.isClient(activity)) {
							
							if(SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
								organizerActivity.triggerDeleteRemoteDialog(true);
								SyncManager.client().deleteRemoteAlbum(albumName);
							} else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE) {
								
								if(dbHelper.removeCacheAlbum(activity, albumName)) {
									loadData(LoadDataReason.INIT);
								} else {
									activity.showNoCachedFilesDialog(activity);
								}
							}
						} else if (GeneralUtil.isServer(activity)) {
							SyncManager.server().sendDeletedAlbumSignal(albumName);
						}
					}});
				builder.setNegativeButton(R.string.no, null);
				builder.show();
	        }
	        
	        // True for any item from this fragment's menu, even an id that matches no branch.
	        return true;
       }
	    
       return false;
    }
    @Override
	public void onDestroyView() {
        
        // Closes the cursor along with the view; a later onActivityCreated builds a new adapter.
        if (adapter != null) {
        	adapter.changeCursor(null);
        }
        
        Log.i(TAG, "onDestroyView");
        
		super.onDestroyView();
	}
}
