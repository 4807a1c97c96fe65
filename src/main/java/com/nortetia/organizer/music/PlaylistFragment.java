/*
 * Shows playlist names from the "playlist_table" of a database in a list, tracks which playlist is
 * selected, and offers a long-press menu to send, copy, export or delete a playlist's tracks.
 * onActivityCreated picks the local or phone-cache database from the sync mode and role, then
 * builds the adapter and calls loadData. loadData re-queries the names and passes the new list to
 * the adapter. Tapping a row stores its name in playlistName, tells the hosting activity, and
 * reloads so the highlight moves. playlistName is shared by the click handler, loadData, the
 * adapter's highlight and the saved instance state.
 */
package com.nortetia.organizer.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nortetia.organizer.AlertDialogBuilder;
import com.nortetia.organizer.BaseOrganizerActivity;
import com.nortetia.organizer.BaseOrganizerActivity.LoadDataReason;
import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.organizer.util.MediaStoreHelper;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends SherlockFragment {

	private static final String TAG = "PlaylistFragment";
	private ListView playlistListView;
	/**
	 * Replaced as a whole by each query; click and context-menu positions index into it, so it
	 * must match the list the adapter last received.
	 */
	private ArrayList<String> playlistList = new ArrayList<String>();
	private PlaylistAdapter adapter;
	/**
	 * Set in onAttach and also cast to OnMusicItemSelectListener and BaseOrganizerActivity
	 * elsewhere, so the host must implement both.
	 */
	private MusicTabActivity activity;
	/**
	 * Null until onActivityCreated, so any query before then throws NullPointerException.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Projection of the MediaStore playlist id and name columns, visible within the package.
	 */
	static final String[] STORE_AUDIO_CATEGORY_PLAYLIST = new String[] {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME
	};
	/**
	 * Name of the selected playlist; on clients loadData resets it to null or to the first name
	 * when it is no longer listed.
	 */
	private String playlistName;
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// On a client in multi-choice mode, the selection is cleared before switching
			// playlists.
			if(GeneralUtil.isClient(activity) && activity.getMultiChoiceInstance().isMultiChoice()) {
				activity.onDeselectAll(null);
			}
			
			playlistName = playlistList.get(position);
			Log.i("PlaylistFragment", "Select playlist: " + playlistName);
			OnMusicItemSelectListener itemSelectedListener = (OnMusicItemSelectListener)activity;
			itemSelectedListener.onPlaylistSelected(playlistList.get(position));
			// Reloading notifies the adapter, so getView repaints the highlight for the new
			// selection.
			loadData(LoadDataReason.INIT);
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.organizer_music_playlist_fragment, container, false);
		
		playlistListView = (ListView)view.findViewById(R.id.organizer_music_playlist_fragment_list);
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the host is not a MusicTabActivity.
		this.activity = (MusicTabActivity)activity;
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Local mode or the server role reads the local database; a client in any other mode reads
		// the phone cache database.
		if(SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE || GeneralUtil.isServer(activity)){
			dbHelper = DatabaseHelper.getLocalDatabase(activity);
		} else {
			dbHelper = DatabaseHelper.getPhoneCacheDatabase(activity);
		}
		
    	// Restored before loadData so the client check keeps the earlier selection if that name
    	// still exists.
    	if(savedInstanceState != null){
    		playlistName = savedInstanceState.getString("music_playlist_name");
    	}
		playlistList = getPlaylistList();
		adapter = new PlaylistAdapter(activity, playlistList);
		playlistListView.setAdapter(adapter);
		playlistListView.setOnItemClickListener(itemClickListener);
		// Long-pressing a row then calls onCreateContextMenu.
		registerForContextMenu(playlistListView);
		loadData(LoadDataReason.INIT);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("music_playlist_name", playlistName);
		super.onSaveInstanceState(outState);
	}
	
	private ArrayList<String> getPlaylistList() {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Takes all columns with no filter, groups by name so duplicate names give one row, and
		// sorts by name with localized collation; an empty table yields an empty list.
		Cursor cursor = db.query("playlist_table", null, null, null, 
				"name", null, "name COLLATE LOCALIZED ASC");
		while (cursor.moveToNext()) {
			// Throws IllegalArgumentException if the table has no name column.
			int colIdx = cursor.getColumnIndexOrThrow("name");
			String playlistName = cursor.getString(colIdx);
			list.add(playlistName);
		}
		cursor.close();
		return list;
	}
	
	public void loadData(LoadDataReason reason) {
		Log.d(TAG, "LoadData");
		
		playlistList = getPlaylistList();
		// Only clients keep a valid selection: for example, with names [A, B] and selection "C" or
		// null, the selection becomes "A"; an empty list makes it null.
		if(GeneralUtil.isClient(activity)) {
			if(playlistList.isEmpty()) {
				playlistName = null;
			} else {
				if(!playlistList.contains(playlistName)) {
					playlistName = playlistList.get(0);					
				}
			}
		}
		
		// Ensures changeSource has a target; an adapter made here is not attached to the ListView
		// by this method.
		if(adapter == null) {
			adapter = new PlaylistAdapter(activity, playlistList);
		}
		
		adapter.changeSource(playlistList);
	}

	/**
	 * Does not refresh the list; the highlight changes on the next getView.
	 */
	public void setPlaylistName(String playlistName) {
		this.playlistName = playlistName;
	}
	
	public String getPlaylistName() {
		return playlistName;
	}
	
	/**
	 * Caches the row's TextView so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView bucket;
	}
	
	private class PlaylistAdapter extends BaseAdapter {
		
		private Context context;
		private ArrayList<String> playlistList;
		
		public PlaylistAdapter(Context context, ArrayList<String> playlistList) {
			this.context = context;
			this.playlistList = playlistList;
		}
		
		/**
		 * notifyDataSetChanged makes the ListView call getCount and getView again with the new
		 * list.
		 */
		public void changeSource(ArrayList<String> playlistList) {
			this.playlistList = playlistList;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null list shows zero rows.
			return playlistList == null ? 0 : playlistList.size();
		}

		@Override
		public Object getItem(int position) {		// just return position
			return position;
		}
		
		@Override
		public long getItemId(int position) {		// just returns position
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewInstance = convertView;
			ViewHolder viewHolder;
			// Inflates a row and attaches its holder only when no recycled view is given.
			if (viewInstance == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				viewInstance = inflater.inflate(
						R.layout.organizer_music_left_panel_list_cell, null);
				viewHolder = new ViewHolder();
				viewHolder.bucket = (TextView) viewInstance
						.findViewById(R.id.organizer_music_left_panel_list_cell_text);
				viewInstance.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) viewInstance.getTag();
			}

			viewHolder.bucket.setText(playlistList.get(position));
			// Rows are highlighted only in client mode, and each row is reset to transparent so
			// recycled views lose an old highlight.
			if(GeneralUtil.isClient(context)) {
				if(playlistList.get(position).equals(playlistName)) {
					viewHolder.bucket.setBackgroundColor(getResources().getColor(R.color.abs__holo_blue_light));
				} else {
					viewHolder.bucket.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return viewInstance;
		}
	}
	
	/**
	 * Kept so onContextItemSelected can tell its own menu apart, since fragments sharing the
	 * activity also receive context item callbacks.
	 */
	ContextMenu.ContextMenuInfo contextMenuInfo;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// This local name leaves the selected playlist unchanged.
		String playlistName = playlistList.get(info.position);
		menu.setHeaderTitle(playlistName);
		Log.i("PlaylistFragment", "playlistName = " + playlistName);

		MenuInflater inflater = activity.getMenuInflater();
		// The server gets its own menu; a client hides copy-from-remote unless synced, hides
		// export in local mode and renames delete in cache mode.
		if(GeneralUtil.isServer(activity)) {
			inflater.inflate(R.menu.organizer_music_group_context_menu_server, menu);
		} else {
			inflater.inflate(R.menu.organizer_music_group_context_menu_client, menu);
			if(SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE){
				MenuItem mi = menu.findItem(R.id.organizer_music_group_context_menu_copy_from_remote);
				if(mi != null){
					mi.setVisible(false);
				}
			}
			
			if(SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE){
				MenuItem item = menu.findItem(R.id.organizer_music_group_context_menu_export);
				if(item != null) {
					item.setVisible(false);
				}
			}else if(SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE){
				MenuItem item = menu.findItem(R.id.organizer_music_group_context_menu_delete);
				if(item != null){
					item.setTitle(R.string.delete_cache);
				}
			}
		}
		contextMenuInfo = menuInfo;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bRet = false;
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    // Identity comparison; for menus this fragment did not build it returns false so others
	    // can handle the item.
	    if(contextMenuInfo == info){
	    	bRet = true;
	    	final BaseOrganizerActivity organizerActivity = (BaseOrganizerActivity)activity;
	    	final String playlistName = playlistList.get(info.position);
	    	// Track paths are fetched for every action, delete included.
	    	List<String> playlistTrack = dbHelper.getPlaylistTracks(playlistName);
	    	
	    	if (item.getItemId() == R.id.organizer_music_group_context_menu_send_to_remote) {
	    		// Outside synced mode the track list is stored as pending operation 2 and the user
	    		// is asked to sync; in synced mode the files are sent at once.
	    		if(SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE){
	    			organizerActivity.pendingOperation = new BaseOrganizerActivity.PendingOperation();
	    			organizerActivity.pendingOperation.operation = 2;
		    		organizerActivity.pendingOperation.list = playlistTrack;
		    		organizerActivity.triggerRequireSyncDialog(true);
		    	}else{
		    		organizerActivity.sendFileToClient(playlistTrack, false, true, FileExtraInfo.FILE_TYPE_AUDIO);
		    	}
	        } else if (item.getItemId() == R.id.organizer_music_group_context_menu_copy_from_remote) {
	        	if(SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE){
	        		organizerActivity.triggerCacheModeDialog(true);
		    	}else{
		    		organizerActivity.copyFileFromServer(playlistTrack, false, true);
		    	}
	        } else if (item.getItemId() == R.id.organizer_music_group_context_menu_export) {
	        	organizerActivity.exportFiles(playlistTrack);
	        } else if (item.getItemId() == R.id.organizer_music_group_context_menu_delete) {
	        	// The confirmation message depends on the sync mode.
	        	AlertDialog.Builder builder = new AlertDialogBuilder(activity);
	    		builder.setTitle(R.string.delete);
	    		if(SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE){
	    			builder.setMessage(R.string.delete_msg_local);
	    		}else if(SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE){
		    		builder.setMessage(R.string.delete_msg_sync);
		    	}else{
		    		builder.setMessage(R.string.delete_msg_cache);
		    	}
	    		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// Local or server: the data version is raised by one before removal, for
	    				// example 7 becomes 8, then the playlist is also removed from MediaStore
	    				// and the activity reloads.
	    				if(SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE || GeneralUtil.isServer(activity)){
	    					long version = dbHelper.getDataVersion();
		    				dbHelper.removePlaylist(playlistName , false, ++version);
		    				MediaStoreHelper.removePlaylist(playlistName, activity);
		    				MusicTabActivity musicActivity = (MusicTabActivity)activity;
		    				musicActivity.loadData(LoadDataReason.INIT);
	    				}
	    				
	    				// A synced client asks the remote side to delete; a cache client reloads
	    				// only if cached data was removed, otherwise it shows a dialog; a server
	    				// signals the deletion to clients.
	    				if(GeneralUtil.isClient(activity)){	    					
	    					if(SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE){
	    						organizerActivity.triggerDeleteRemoteDialog(true);
	    						SyncManager.client().deleteRemotePlaylist(playlistName);
	    					}else if(SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE){
	    						MusicTabActivity musicActivity = (MusicTabActivity)activity;
	    						if(dbHelper.removeCachePlaylist(activity, playlistName)){
	    							musicActivity.loadData(LoadDataReason.INIT);
	    						}else{
	    							activity.showNoCachedFilesDialog(activity);
	    						}
	    					}
	    				} else if(GeneralUtil.isServer(activity)) {
	    					SyncManager.server().sendDeletedPlaylistSignal(playlistName);
	    				}
	    			}
	    		});
	    		// Choosing no only dismisses the dialog.
	    		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    			}
	    		});
	    		builder.show();
	        }
	    }
	    // True only when the item came from this fragment's menu.
	    return bRet;
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		super.onDestroyView();
	}

}
