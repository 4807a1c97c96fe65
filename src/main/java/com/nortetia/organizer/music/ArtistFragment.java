/*
 * Lists the distinct artists found among audio rows of file_table, reports the tapped artist to
 * the hosting MusicTabActivity, and offers a per-artist context menu to send, copy, export or
 * delete that artist's tracks. onAttach stores the activity and onCreateView finds the list view.
 * onActivityCreated then picks the database by sync mode and device role, and it must run before
 * any query. The selected name in artistName is shared by the click handler, row highlighting,
 * saved state and loadData. loadData re-queries and pushes the new list into the adapter.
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
import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends SherlockFragment {
	
	private static final String TAG = "ArtistFragment";
	private ListView artistsListView;
	private ArrayList<String> artistList = new ArrayList<String>();
	/**
	 * Name of the selected artist, or null until one is tapped, restored from saved state or
	 * picked by loadData on a client.
	 */
	private String artistName;
    private ArtistAdapter adapter;
	private MusicTabActivity activity;

    /**
     * Assigned only in onActivityCreated; getArtistList dereferences it, so nothing may query
     * before that callback.
     */
    private DatabaseHelper dbHelper;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.organizer_music_artist_fragment, container, false);
		artistsListView = (ListView)view.findViewById(R.id.organizer_music_artist_fragment_list);
		return view;
	}
	
	@Override
	public void onAttach (Activity activity){
		// Throws ClassCastException if the host activity is not a MusicTabActivity; every later
		// call through activity relies on this cast.
		this.activity = (MusicTabActivity)activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
        // Local mode and the server side read the local database; a client in any other mode reads
        // the phone cache copy.
        if ((SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) ||
            GeneralUtil.isServer(activity)) {
            dbHelper = DatabaseHelper.getLocalDatabase(activity);
        } else {
            dbHelper = DatabaseHelper.getPhoneCacheDatabase(activity);
        }

		// Restores the selection so that row highlighting and loadData keep the same artist after
		// recreation.
		if (savedInstanceState != null){
			artistName = savedInstanceState.getString("music_artist_name");
		}
        artistList = getArtistList();

		adapter = new ArtistAdapter(activity, artistList);		
		artistsListView.setAdapter(adapter);

		
		artistsListView.setOnItemClickListener(itemClickListener);
        registerForContextMenu(artistsListView);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("music_artist_name", artistName);
	    super.onSaveInstanceState(outState);
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}
	
	public String getArtistName() {
		return artistName;
	}

	/**
	 * Caches the row's TextView in the view tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView bucket;
	}
	
	/**
	 * Holds its own reference to the list, so loadData must call changeSource for a new query
	 * result to show.
	 */
	private class ArtistAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> artistList;

		public ArtistAdapter(Context context, ArrayList<String> artistList){
			this.context = context;
			this.artistList = artistList;
		}

		/**
		 * A null source is allowed and makes getCount return 0, which onDestroyView uses to empty
		 * the list.
		 */
		public void changeSource(ArrayList<String> artistList) {
            this.artistList = artistList;
            notifyDataSetChanged();
        }

		public int getCount(){
			return (artistList==null)?0:artistList.size();
		}
		
		/**
		 * Returns the position index, not the artist name; callers read names from artistList
		 * directly.
		 */
		public Object getItem(int position){
			return position;
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder viewHolder;
			
			if (convertView == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.organizer_music_left_panel_list_cell, null);
				viewHolder = new ViewHolder();
				viewHolder.bucket = (TextView)convertView.findViewById(R.id.organizer_music_left_panel_list_cell_text);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.bucket.setText(artistList.get(position));
            // Only a client highlights the selected row and resets the rest to transparent, which
            // also clears highlight left on a recycled row; on the server the background is never
            // touched.
            if (GeneralUtil.isClient(context)) {
                if (artistList.get(position).equals(artistName)){
                    viewHolder.bucket.setBackgroundColor(getResources().getColor(R.color.abs__holo_blue_light));
                }else{
                    viewHolder.bucket.setBackgroundColor(Color.TRANSPARENT);
                }
            }
			return convertView;
		}
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
            // On a client, any active multi-choice selection is cleared before switching to
            // another artist.
            if (GeneralUtil.isClient(activity) &&
                activity.getMultiChoiceInstance().isMultiChoice()) {
                activity.onDeselectAll(null);
            }
			// The fragment's artistList is the same list the adapter was last given, so the
			// position maps to the tapped name.
			artistName = artistList.get(position);
			Log.i(TAG, "Select artist: " + artistName);
			OnMusicItemSelectListener l = (OnMusicItemSelectListener) activity;
			l.onArtistSelected(artistName);
            // Reloading redraws the rows so the highlight moves; on a client, loadData keeps this
            // name because it is in the new list.
            loadData(BaseOrganizerActivity.LoadDataReason.INIT);
		}	
	};
	
	@Override
	public void onResume(){		
		super.onResume();
        // No reload while the activity reports isRefresh as true.
        if(!activity.isRefresh()) {
            loadData(BaseOrganizerActivity.LoadDataReason.INIT);
        }
	}
	
	/**
	 * Grouping by artist yields one row per distinct artist among audio rows, sorted with the
	 * localized collator ascending; an empty table gives an empty list.
	 */
	public ArrayList<String> getArtistList(){		
		ArrayList<String> list = new ArrayList<String>();
		final String mediaSelection = "type=?";
		final String[] mediaParameters = new String[]{"audio"};		
		final String groupby = "artist";
		final String artistOrderBy = "artist COLLATE LOCALIZED ASC";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.query("file_table", 
								 null, 
								 mediaSelection, 
								 mediaParameters,
								 groupby, 
								 null, 
								 artistOrderBy);		
		while (cursor.moveToNext()){
			// The index is looked up again on every row, though it is the same each time;
			// getColumnIndexOrThrow throws if the query has no artist column.
			int displayNameColumn = cursor.getColumnIndexOrThrow("artist");
			String displayName = cursor.getString(displayNameColumn);			
			list.add(displayName);
		}
		cursor.close();

		return list;
	}
	
	/**
	 * On a client the selection is kept valid: with list [A, B, C] and artistName "D", artistName
	 * becomes "A"; with an empty list it becomes null. On the server artistName is left as it is.
	 */
	public void loadData(BaseOrganizerActivity.LoadDataReason reason) {
        Log.d(TAG, "LoadData");
        artistList = getArtistList();
        if (GeneralUtil.isClient(activity)) {
            if (artistList.isEmpty())
                artistName = null;
            else {
                if (!artistList.contains(artistName))
                    artistName = artistList.get(0);
            }
        }
        // An adapter created here is not set on the list view; only onActivityCreated attaches
        // one.
        if (adapter == null) {
            adapter = new ArtistAdapter(activity, artistList);
        }
        adapter.changeSource(artistList);
	}

    public String getCurrentArtistName() {
        return artistName;
    }

    /**
     * Set from the last onCreateContextMenu; onContextItemSelected compares it by reference so it
     * acts only on selections from this fragment's own menu.
     */
    ContextMenu.ContextMenuInfo contextMenuInfo;
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        // This local name shadows the field, so a long-press titles the menu without changing the
        // selection.
        String artistName = artistList.get(info.position);
        menu.setHeaderTitle(artistName);

        Log.i(TAG,"artistName = " + artistName);

        MenuInflater inflater = activity.getMenuInflater();
        if (GeneralUtil.isServer(activity)) {
            inflater.inflate(
                    R.menu.organizer_music_group_context_menu_server,
                    menu);
        }
        else {
            inflater.inflate(
                    R.menu.organizer_music_group_context_menu_client,
                    menu);
            // Copy-from-remote is shown only in synced mode; export is hidden in local mode, and
            // cache mode relabels delete as a cache deletion.
            if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
                MenuItem mi = menu.findItem(R.id.organizer_music_group_context_menu_copy_from_remote);
                if (mi != null) mi.setVisible(false);
            }
            if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) {
                MenuItem mi = menu.findItem(R.id.organizer_music_group_context_menu_export);
                if (mi != null) mi.setVisible(false);
            }
            else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE) {
                MenuItem mi = menu.findItem(R.id.organizer_music_group_context_menu_delete);
                if (mi != null) mi.setTitle(R.string.delete_cache);
            }
        }

        this.contextMenuInfo = menuInfo;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // For any other menu info this returns false, leaving the selection to other handlers.
        if(contextMenuInfo == info) {
            final BaseOrganizerActivity organizerActivity = activity;
            // The artist is taken from the long-pressed position, not from the current selection,
            // and its tracks are loaded before the item is checked.
            final String artistName = artistList.get(info.position);
            List<String> artistTracks = dbHelper.getArtistTracks(artistName);
            if (item.getItemId() ==
                    R.id.organizer_music_group_context_menu_send_to_remote) {
                // When not synced, the track list is stored as a pending operation with code 2 and
                // a sync prompt is shown instead of sending.
                if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
                    organizerActivity.pendingOperation = new BaseOrganizerActivity.PendingOperation();
                    organizerActivity.pendingOperation.operation = 2;
                    organizerActivity.pendingOperation.list = artistTracks;
                    organizerActivity.triggerRequireSyncDialog(true);
                }
                else
                    organizerActivity.sendFileToClient(artistTracks,
                                                       false,
                                                       true,
                                                       FileExtraInfo.FILE_TYPE_AUDIO);
            }
            else if (item.getItemId() == R.id.organizer_music_group_context_menu_copy_from_remote) {
                //group is just a copy of a list of tracks
                if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
                    organizerActivity.triggerCacheModeDialog(true);
                else
                    organizerActivity.copyFileFromServer(artistTracks, false, true);
            }
            else if (item.getItemId() == R.id.organizer_music_group_context_menu_export) {
                // Export takes the same artist track list as the other actions.
                organizerActivity.exportFiles(artistTracks);
            }
            else if(item.getItemId() == R.id.organizer_music_group_context_menu_delete) {
                // A confirmation dialog whose message depends on the sync mode; nothing is deleted
                // unless the user presses yes.
                AlertDialog.Builder builder = new AlertDialogBuilder(activity);
                builder.setTitle(R.string.delete);
                if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE)
                    builder.setMessage(R.string.delete_msg_local);
                else if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
                    builder.setMessage(R.string.delete_msg_sync);
                else
                    builder.setMessage(R.string.delete_msg_cache);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //if local mode or if server, need to update database
                        if ((SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) ||
                            GeneralUtil.isServer(ArtistFragment.this.activity)) {
                            // The data version is raised by one and passed to removeArtist; for
                            // example, version 7 records the removal at version 8.
                            long dataVer = dbHelper.getDataVersion();
                            dataVer += 1;
                            dbHelper.removeArtist(artistName, true, dataVer);
                            MusicTabActivity musicActivity = (MusicTabActivity)ArtistFragment.this.activity;
                            musicActivity.loadData(BaseOrganizerActivity.LoadDataReason.INIT);
                        }

                        // On a client, synced mode shows a dialog and asks the remote side to
                        // delete the artist, and cache mode removes only the cached files. A
                        // client in local mode does nothing here beyond the local removal above.
                        if (GeneralUtil.isClient(ArtistFragment.this.activity)) {
                            if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
                                organizerActivity.triggerDeleteRemoteDialog(true);
                                SyncManager.client().deleteRemoteArtist(artistName);
                            }
                            else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE) {
                                //remove from cache
                                MusicTabActivity musicActivity = (MusicTabActivity)ArtistFragment.this.activity;
                                // A false result shows the no-cached-files dialog instead of
                                // reloading.
                                if (dbHelper.removeCacheArtist(ArtistFragment.this.activity, artistName)) {
                                    musicActivity.loadData(BaseOrganizerActivity.LoadDataReason.INIT);
                                }
                                else {
                                    ArtistFragment.this.activity.showNoCachedFilesDialog(ArtistFragment.this.activity);
                                }
                            }
                        }
                        else if (GeneralUtil.isServer(ArtistFragment.this.activity)) {
                            // After deleting locally, the server signals the artist deletion
                            // through SyncManager.
                            SyncManager.server().sendDeletedArtistSignal(artistName);
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
            // Returns true for any item once the menu info matches, even an unrecognized id.
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Emptying the adapter source makes the list show no rows once the view is gone; a later
        // loadData supplies a new list.
        if (adapter != null)
            adapter.changeSource(null);
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

}
