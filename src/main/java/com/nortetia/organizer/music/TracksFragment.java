/*
 * Lists audio rows from either the device's own database or its phone cache copy, optionally
 * narrowed to one artist, album or playlist, and acts on them through the host MusicTabActivity.
 * The host sets the filter kind with setArguments before onActivityCreated, and the filter value
 * with setFilterWithoutLoading or changeFilter; onActivityCreated then picks the database and
 * adapter columns, and loadData queries, swaps the adapter's cursor and asks the activity to fetch
 * missing thumbnails. That one cursor is shared by the adapter, the view binder, the click
 * listener and the context menu, and each of them moves it to the row it needs before reading.
 * Context menu actions route play, send, copy, export and delete through the activity and
 * SyncManager, according to sync mode and whether the device is server or client. Checkbox
 * selection lives in the activity's MultiChoice, keyed by file path, and onSelectedStateChange
 * redraws the list when it changes.
 */
package com.nortetia.organizer.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nortetia.organizer.AlertDialogBuilder;
import com.nortetia.organizer.BaseOrganizerActivity;
import com.nortetia.organizer.BaseOrganizerActivity.LoadDataReason;
import com.nortetia.organizer.BaseOrganizerActivity.PendingOperation;
import com.nortetia.organizer.MultiChoice;
import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.SyncManager.MODE;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.organizer.util.MediaStoreHelper;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TracksFragment extends SherlockFragment implements MultiChoice.Listener
{
    private static final String TAG = "TracksFragment";
    /**
     * Filter kinds accepted by setArguments; the artist and album values double as the file_table
     * column names in loadData's where clause, and the playlist value as the column in the joined
     * playlist query.
     */
    public static final String FILTER_OPTION_PLAYLIST = "playlist_id";
    public static final String FILTER_OPTION_ARTIST = "artist";
    public static final String FILTER_OPTION_ALBUM = "album";
    /**
     * Source columns mapped in order to the cover, name, info and cache-indicator views; only the
     * album list puts duration in the info slot, the other three put the artist there.
     */
    private static final String[] ALBUM_TRACK_ADAPTER_COLUMNS = { "thumbnail", "title", "duration", "path" };
    private static final String[] ARTIST_TRACK_ADAPTER_COLUMNS = { "thumbnail", "title", FILTER_OPTION_ARTIST, "path" };
    private static final String[] PLAYLIST_TRACK_ADAPTER_COLUMNS = { "thumbnail", "title", FILTER_OPTION_ARTIST, "path" };
    private static final String[] ALL_TRACK_ADAPTER_COLUMNS = { "thumbnail", "title", FILTER_OPTION_ARTIST, "path" };
    private ListView trackList;
    private View albumPanel;
    /**
     * Filter kind; null or any value other than the three constants falls through to listing all
     * audio rows, both in onActivityCreated and in loadData.
     */
    private String filter_option;
    private DatabaseHelper dbHelper;
    private MySimpleCursorAdapter adapter;
    /**
     * Artist or album name, or a playlist id as decimal text (the delete handler parses it with
     * Long.parseLong); the setters turn null into an empty string so it can be bound as a query
     * argument.
     */
    private String filter_value = "";
    public static final String KEY_SAVED_FILTER_OPTION = "saved_filter_option";
    public static final String KEY_SAVED_FILTER_VALUE = "saved_filter_value";

    /**
     * Set by the cast in onAttach, so attaching to any other activity type throws
     * ClassCastException.
     */
    private MusicTabActivity activity;
    
    /**
     * Stores only the filter kind; onActivityCreated reads it once to choose the adapter columns
     * and the album panel visibility, so it has to be set before that point.
     */
    public void setArguments(String option)
    {
        this.filter_option = option;
    }
    
    /**
     * Stores the value without querying; the next onResume or loadData call uses it.
     */
    public void setFilterWithoutLoading(String option_value)
    {
        this.filter_value = option_value;
        if(this.filter_value == null)
        {
            this.filter_value = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.organizer_music_tracks_fragment, container, false);
        this.trackList = (ListView) view.findViewById(R.id.organizer_music_track_list);
        this.albumPanel = view.findViewById(R.id.organizer_music_tracks_fragment_album_panel);
        // A saved state overrides whatever setArguments and the filter setters stored, so a
        // recreated fragment shows the filter it had when saved.
        if(savedInstanceState != null)
        {
            this.filter_option = savedInstanceState.getString(KEY_SAVED_FILTER_OPTION);
            this.filter_value = savedInstanceState.getString(KEY_SAVED_FILTER_VALUE);
            Log.d(TAG, String.format("Restore the tracks fragment, filter_option = %s, filter_value = %s", this.filter_option, this.filter_value));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.d(TAG, String.format("Save the tracks fragment, filter_option = %s, filter_value = %s", this.filter_option, this.filter_value));
        // Both keys are read back in onCreateView when the fragment is recreated.
        outState.putString(KEY_SAVED_FILTER_OPTION, this.filter_option);
        outState.putString(KEY_SAVED_FILTER_VALUE, this.filter_value);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        this.activity = (MusicTabActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, String.format("onActivityCreated: filter_option = %s", this.filter_option));
        // Local mode, or running as the server, reads the device's own database; a client in any
        // other mode reads the phone cache database.
        if((SyncManager.i().getMode() == MODE.LOCAL_MODE) || (GeneralUtil.isServer(this.activity) == true))
        {
            this.dbHelper = DatabaseHelper.getLocalDatabase(this.activity);
        }
        else
        {
            this.dbHelper = DatabaseHelper.getPhoneCacheDatabase(this.activity);
        }
        // Each filter kind uses the same cell layout and target views and differs only in the
        // source column list; the adapter starts without a cursor until loadData supplies one.
        if(FILTER_OPTION_ARTIST.equals(this.filter_option) == true)
        {
            this.adapter = new MySimpleCursorAdapter(this.activity, R.layout.organizer_music_common_list_cell_checkbox, null, ARTIST_TRACK_ADAPTER_COLUMNS, new int[] { R.id.organizer_music_common_list_cell_cover, R.id.organizer_music_common_list_cell_name, R.id.organizer_music_common_list_cell_info,
                    R.id.organizer_music_common_list_cell_cache_indicator }, 0);
        }
        else if(FILTER_OPTION_ALBUM.equals(this.filter_option) == true)
        {
            this.adapter = new MySimpleCursorAdapter(this.activity, R.layout.organizer_music_common_list_cell_checkbox, null, ALBUM_TRACK_ADAPTER_COLUMNS, new int[] { R.id.organizer_music_common_list_cell_cover, R.id.organizer_music_common_list_cell_name, R.id.organizer_music_common_list_cell_info,
                    R.id.organizer_music_common_list_cell_cache_indicator }, 0);
        }
        else if(FILTER_OPTION_PLAYLIST.equals(this.filter_option) == true)
        {
            this.adapter = new MySimpleCursorAdapter(this.activity, R.layout.organizer_music_common_list_cell_checkbox, null, PLAYLIST_TRACK_ADAPTER_COLUMNS, new int[] { R.id.organizer_music_common_list_cell_cover, R.id.organizer_music_common_list_cell_name,
                    R.id.organizer_music_common_list_cell_info, R.id.organizer_music_common_list_cell_cache_indicator }, 0);
        }
        else
        {
            this.adapter = new MySimpleCursorAdapter(this.activity, R.layout.organizer_music_common_list_cell_checkbox, null, ALL_TRACK_ADAPTER_COLUMNS, new int[] { R.id.organizer_music_common_list_cell_cover, R.id.organizer_music_common_list_cell_name,
                    R.id.organizer_music_common_list_cell_info, R.id.organizer_music_common_list_cell_cache_indicator }, 0);
        }
        // The binder handles the thumbnail, duration and path columns; for title and artist it
        // returns false and the adapter falls back to its default text binding.
        this.adapter.setViewBinder(new trackCellViewBinder());
        this.trackList.setAdapter(this.adapter);
        this.trackList.setOnItemClickListener(this.itemClickListener);
        // Registering the list is what makes a long press call onCreateContextMenu.
        registerForContextMenu(this.trackList);

        // The album header panel shows only for the album filter on a non-server device; the null
        // checks cover layouts that lack the panel.
        if(FILTER_OPTION_ALBUM.equals(this.filter_option) && (GeneralUtil.isServer(this.activity) == false))
        {
            if(this.albumPanel != null)
            {
                this.albumPanel.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(this.albumPanel != null)
            {
                this.albumPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume requeries with INIT unless the activity's isRefresh returns true.
        if(this.activity.isRefresh() == false)
        {
            loadData(LoadDataReason.INIT);
        }
    }

    /**
     * REFRESH_UI only redraws rows from the current cursor; any other reason runs a new query
     * chosen by filter_option, hands it to changeCursor (which closes the previous cursor) and
     * then looks for missing thumbnails.
     */
    public void loadData(LoadDataReason reason)
    {
        Cursor c = null;
        Log.i(TAG, String.format("loadData: filter_option = %s, filter_value = %s", this.filter_option, this.filter_value));
        if(reason == LoadDataReason.REFRESH_UI)
        {
            this.adapter.notifyDataSetChanged();
        }
        else
        {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            // COLLATE LOCALIZED makes Android's SQLite sort titles by the device locale's rules.
            String orderBy = "title" + " COLLATE LOCALIZED ASC";
            // For the playlist filter, filter_value holds the playlist id used to fetch the entries.
            if(FILTER_OPTION_ARTIST.equals(this.filter_option) == true)
            {
                // The value is bound as an argument, but the column name is filter_option itself;
                // for example artist "X" gives "type=? AND artist=?" with arguments {"audio",
                // "X"}.
                String whereClause = "type" + "=? AND " + this.filter_option + "=?";
                String[] whereArgs = { "audio", this.filter_value };
                c = db.query("file_table", null, whereClause, whereArgs, null, null, orderBy);
            }
            else if(FILTER_OPTION_ALBUM.equals(this.filter_option) == true)
            {
                String whereClause = "type" + "=? AND " + this.filter_option + "=?";
                String[] whereArgs = { "audio", this.filter_value };
                c = db.query("file_table", null, whereClause, whereArgs, null, null, orderBy);
                // The album header takes its artist text from the first matching row of this new
                // cursor.
                setAlbumPanelInfo(c);
            }
            else if(FILTER_OPTION_PLAYLIST.equals(this.filter_option) == true)
            {
                // Builds "SELECT * FROM file_table,playlist_entry_table WHERE
                // file_id=file_table._id AND playlist_id=? ORDER BY title COLLATE LOCALIZED ASC",
                // joining each playlist entry to its file row so the path and title columns come
                // from file_table.
                String query = String.format("SELECT * FROM %s,%s WHERE %s=%s AND ", "file_table", "playlist_entry_table", "file_id", "file_table._id") + FILTER_OPTION_PLAYLIST + "=?";
                query += (" ORDER BY " + orderBy);
                String[] selectionArgs = { this.filter_value };
                c = db.rawQuery(query, selectionArgs);
            }
            else
            {
                // No filter: every row whose type is audio.
                String whereClause = "type" + "=?";
                String[] whereArgs = { "audio" };
                c = db.query("file_table", null, whereClause, whereArgs, null, null, orderBy);
            }
            Log.i(TAG, "track count= " + c.getCount());
            if(this.adapter != null)
            {
                this.adapter.changeCursor(c);
            }
            if(reason != LoadDataReason.REFRESH_UI)
            {
                startFetchThumbnail();
            }
        }
    }

    /**
     * Walks the adapter's current cursor from the first row and returns each path in display
     * order; it expects loadData to have supplied a cursor, and leaves that cursor past the last
     * row, so other readers must reposition it before reading.
     */
    public ArrayList<String> getFilePathList()
    {
        ArrayList<String> path_list = new ArrayList<String>();
        Cursor c = this.adapter.getCursor();
        c.moveToFirst();
        while(c.isAfterLast() == false)
        {
            final int path_index = c.getColumnIndex("path");
            String path = c.getString(path_index);
            path_list.add(path);
            c.moveToNext();
        }
        return path_list;
    }

    /**
     * Collects the paths of tracks whose thumbnail file is missing and passes them to the activity
     * in a single loadThumbnails call; it returns early when there is no adapter or the cursor is
     * empty.
     */
    private void startFetchThumbnail()
    {
        if(this.adapter == null)
        {
            return;
        }
        Cursor c = this.adapter.getCursor();
        if(c == null || c.getCount() == 0)
        {
            return;
        }
        // Position -1 puts the cursor before the first row so the moveToNext loop starts at row 0.
        c.moveToPosition(-1);
        List<String> no_thumbnail_files = new ArrayList<String>();
        ArrayList<String> thum_list = new ArrayList<String>();
        while(c.moveToNext() == true)
        {
            final int filePathIndx = c.getColumnIndex("path");
            final int thumnailIndx = c.getColumnIndex("thumbnail");
            final String filePath = c.getString(filePathIndx);
            String thumbnailFilePath = this.activity.getFinalThumbnailPath(c.getString(thumnailIndx));
            // Check if this thumnail file is already in the thumbnail dir.
            if((FileUtil.filePathExist(thumbnailFilePath) == false) && (thum_list.indexOf(thumbnailFilePath) == -1))
            {
                no_thumbnail_files.add(filePath);
                // There may be more than one track which has the same 
                // thumbnail, we need to add only one of them.
                if(TextUtils.isEmpty(thumbnailFilePath) == false)
                {
                    thum_list.add(thumbnailFilePath);
                }
            }
        }
        this.activity.loadThumbnails(no_thumbnail_files);
    }
    
    /**
     * Sets the album header title to the filter value and its artist line to the first row's
     * artist; an empty result returns before touching the views, so the previous header text
     * stays.
     */
    private void setAlbumPanelInfo(Cursor c)
    {
        c.moveToFirst();
        int track_number = c.getCount();
        if(track_number == 0)
        {
            return;
        }

        View view = this.getView();
        ImageView cover = (ImageView) view.findViewById(R.id.organizer_music_tracks_fragment_album_panel_cover);
        // The cover view is used as the sign that this layout has the panel; the title and artist
        // views are then looked up and used without their own null checks.
        if(cover != null)
        {
            TextView title_view = (TextView) view.findViewById(R.id.organizer_music_tracks_fragment_album_panel_title);
            TextView artist_view = (TextView) view.findViewById(R.id.organizer_music_tracks_fragment_album_panel_artist);
            title_view.setText(this.filter_value);
            final int artist_index = c.getColumnIndexOrThrow("artist");
            artist_view.setText(c.getString(artist_index));
        }
    }

    /**
     * Same null handling as setFilterWithoutLoading, followed by an immediate INIT requery.
     */
    public void changeFilter(String option_value)
    {
        this.filter_value = option_value;
        if(this.filter_value == null)
        {
            this.filter_value = "";
        }
        loadData(LoadDataReason.INIT);
    }

    public String getFilterValue()
    {
        return this.filter_value;
    }

    /**
     * Returns 0 before the first load and after onDestroyView has cleared the cursor.
     */
    public int getTrackNumber()
    {
        if((this.adapter == null) || (this.adapter.getCursor() == null))
        {
            return 0;
        }
        return this.adapter.getCursor().getCount();
    }

    /**
     * The menu info from the last menu this fragment built; onContextItemSelected compares against
     * it by identity.
     */
    ContextMenuInfo contextMenuInfo;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        Cursor c = this.adapter.getCursor();
        // Moves the shared cursor to the long-pressed row to read its title for the menu header.
        c.moveToPosition(info.position);
        final int titleColumn = c.getColumnIndexOrThrow("title");
        final String title = c.getString(titleColumn);
        menu.setHeaderTitle(title);
        Log.i(TAG, "title = " + title);
        MenuInflater inflater = activity.getMenuInflater();
        // Server and client devices inflate different menus; on a client, copy-from-remote is
        // hidden unless synced, export is hidden in local mode, and in cache mode the delete item
        // is relabeled with the delete_cache string.
        if(GeneralUtil.isServer(activity) == true)
        {
            inflater.inflate(R.menu.organizer_music_track_context_menu_server, menu);
        }
        else
        {
            inflater.inflate(R.menu.organizer_music_track_context_menu_client, menu);
            if(SyncManager.i().getMode() != MODE.SYNCED_MODE)
            {
                MenuItem mi = menu.findItem(R.id.organizer_music_track_context_menu_copy_from_remote);
                if(mi != null)
                {
                    mi.setVisible(false);
                }
            }
            if(SyncManager.i().getMode() == MODE.LOCAL_MODE)
            {
                final MenuItem item = menu.findItem(R.id.organizer_music_track_context_menu_export);
                if(item != null)
                {
                    item.setVisible(false);
                }
            }
            else
            {
                if(SyncManager.i().getMode() == MODE.CACHE_MODE)
                {
                    final MenuItem item = menu.findItem(R.id.organizer_music_track_context_menu_delete);
                    if(item != null)
                    {
                        item.setTitle(R.string.delete_cache);
                    }
                }
            }
        }
        this.contextMenuInfo = menuInfo;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // Context item selections are offered to every fragment in the activity, so a menu not
        // built by this fragment returns false and the selection passes on.
        if(this.contextMenuInfo != info)
        {
            return false;
        }
        final BaseOrganizerActivity organizerActivity = this.activity; 
        // The row is read again at the stored position because the cursor may have moved while the
        // menu was open.
        Cursor c = this.adapter.getCursor();
        c.moveToPosition(info.position);
        final int filePathColumn = c.getColumnIndexOrThrow("path");
        final String filePath = c.getString(filePathColumn);
        if(item.getItemId() == R.id.organizer_music_track_context_menu_play)
        {
            organizerActivity.openSingleFile(filePath, true);
        }
        else if(item.getItemId() == R.id.organizer_music_track_context_menu_send_to_remote)
        {
            List<String> list = new ArrayList<String>();
            list.add(filePath);
            // Outside synced mode the request is saved in the activity's pendingOperation and a
            // sync prompt is shown instead of sending; in synced mode the file is sent at once.
            if(SyncManager.i().getMode() != MODE.SYNCED_MODE)
            {
                organizerActivity.pendingOperation = new PendingOperation();
                organizerActivity.pendingOperation.operation = 2;
                organizerActivity.pendingOperation.list = list;
                organizerActivity.triggerRequireSyncDialog(true);
            }
            else
            {
                organizerActivity.sendFileToClient(list, false, true, FileExtraInfo.FILE_TYPE_AUDIO);
            }
        }
        else if(item.getItemId() == R.id.organizer_music_track_context_menu_copy_from_remote)
        {
            // Unlike send and play, nothing is queued here without a sync; only the cache mode
            // prompt is shown.
            if(SyncManager.i().getMode() != MODE.SYNCED_MODE)
            {
                organizerActivity.triggerCacheModeDialog(true);
            }
            else
            {
                List<String> list = new ArrayList<String>();
                list.add(filePath);
                organizerActivity.copyFileFromServer(list, false, true);
            }
        }
        else if(item.getItemId() == R.id.organizer_music_track_context_menu_play_in_remote)
        {
            List<String> list = new ArrayList<String>();
            list.add(filePath);
            if(SyncManager.i().getMode() != MODE.SYNCED_MODE)
            {
                organizerActivity.pendingOperation = new PendingOperation();
                organizerActivity.pendingOperation.operation = 1;
                organizerActivity.pendingOperation.list = list;
                organizerActivity.triggerRequireSyncDialog(true);
            }
            else
            {
                organizerActivity.sendFileToClient(list, true, true, FileExtraInfo.FILE_TYPE_AUDIO);
            }
        }
        else if(item.getItemId() == R.id.organizer_music_track_context_menu_export)
        {
            List<String> list = new ArrayList<String>();
            list.add(filePath);
            organizerActivity.exportFiles(list);
        }
        else if(item.getItemId() == R.id.organizer_music_track_context_menu_delete)
        {
            // The message depends on the sync mode; the deletion itself runs only if the user
            // confirms with the positive button.
            AlertDialog.Builder builder = new AlertDialogBuilder(activity);
            builder.setTitle(R.string.delete);
            if(SyncManager.i().getMode() == MODE.LOCAL_MODE)
            {
                builder.setMessage(R.string.delete_msg_local);
            }
            else if(SyncManager.i().getMode() == MODE.SYNCED_MODE)
            {
                builder.setMessage(R.string.delete_msg_sync);
            }
            else
            {
                builder.setMessage(R.string.delete_msg_cache);
            }
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // On a local-mode or server device the change is written under data version
                    // current plus one; with the playlist filter only the playlist membership is
                    // removed, both in the database and through MediaStoreHelper, otherwise the
                    // file row itself is removed.
                    if(SyncManager.i().getMode() == MODE.LOCAL_MODE || GeneralUtil.isServer(activity))
                    {
                        final long version = dbHelper.getDataVersion() + 1;
                        if(FILTER_OPTION_PLAYLIST.equals(filter_option))
                        {
                            long musicID = dbHelper.getFileLongInfo(filePath, "_id");
                            dbHelper.removePlaylistEntry(Long.parseLong(filter_value), musicID, version);
                            MediaStoreHelper.removePlaylistMember(dbHelper.getPlaylistNameFromID(Long.parseLong(filter_value)), filePath, activity);
                        }
                        else
                        {
                            dbHelper.removeFileByPath(filePath, true, version);
                        }
                        loadData(LoadDataReason.INIT);
                    }
                    // Then by role: a synced client shows the delete-remote dialog and asks the
                    // remote side to delete; a cache-mode client deletes its cached copy or, if
                    // none exists, shows a notice; a server sends a deleted signal for the path. A
                    // client in local mode matches none of these branches, so only the database
                    // removal above applies.
                    if(GeneralUtil.isClient(activity))
                    {
                        if(SyncManager.i().getMode() == MODE.SYNCED_MODE)
                        {
                            organizerActivity.triggerDeleteRemoteDialog(true);
                            List<String> list = new ArrayList<String>();
                            list.add(filePath);
                            SyncManager.client().deleteRemoteItems(list);
                        }
                        else
                            if(SyncManager.i().getMode() == MODE.CACHE_MODE)
                            {
                                // The cache path is checked on disk first so the notice appears
                                // when nothing has been cached for this track.
                                final String cacheFile = SyncManager.client().getCacheFilePath(filePath);
                                if(new File(cacheFile).exists() == true)
                                {
                                    FileUtil.deleteCacheFile(filePath);
                                    loadData(LoadDataReason.INIT);
                                }
                                else
                                {
                                    activity.showNoCachedFilesDialog(activity);
                                }
                            }
                    }
                    else if(GeneralUtil.isServer(activity))
                    {
                        List<String> list = new ArrayList<String>();
                        list.add(filePath);
                        SyncManager.server().sendDeletedSignal(list);
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });
            builder.show();
        }
        // Any item that got past the identity check counts as handled, including ids not matched
        // above.
        return true;
    }
    
    @Override
    public void onDestroyView()
    {
        // Passing null to changeCursor closes the current cursor along with the view, and later
        // calls such as getTrackNumber then see no cursor.
        if(this.adapter != null)
        {
            this.adapter.changeCursor(null);
        }
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Keeps its own reference to the current cursor so getView can read the row's path before the
     * base class binds it, and wires each row's checkbox to the activity's MultiChoice selection,
     * which is keyed by file path.
     */
    private class MySimpleCursorAdapter extends SimpleCursorAdapter
    {
        private Cursor cursor;
        
        public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
            this.cursor = c;
        }

        @Override
        public void changeCursor(Cursor c)
        {
            super.changeCursor(c);
            this.cursor = c;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Log.d(TAG, "MySimpleCursorAdapter: position = " + position);
            // The path is read here so the checkbox listener below can capture the path itself
            // rather than a position, since the shared cursor will have moved by the time the box
            // is clicked.
            cursor.moveToPosition(position);
            final int filePathColumn = cursor.getColumnIndex("path");
            final String filePath = cursor.getString(filePathColumn);
            View v = super.getView(position, convertView, parent);
            CheckBox c = (CheckBox) v.findViewById(R.id.music_checkbox);
            if(c != null)
            {
                // The checked state is restored from MultiChoice on every bind, so recycled rows
                // never keep another track's tick.
                c.setChecked(activity.getMultiChoiceInstance().isChecked(filePath));
                // A new listener is attached on every bind so a recycled view toggles the path of
                // the row it now shows.
                c.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.getMultiChoiceInstance().onItemCheckedStateChanged(filePath);
                    }
                });
            }
            return v;
        }
    }

    /**
     * Returns true for the columns it binds itself, and false for the rest so SimpleCursorAdapter
     * applies its default text binding.
     */
    private class trackCellViewBinder implements SimpleCursorAdapter.ViewBinder
    {
        // This method is called by SimpleCursorAdapter#bindView().
        @Override
        public boolean setViewValue(View view, Cursor c, int columnIndex)
        {
            boolean result_ok = false;
            // Indexes are looked up on each call; a column missing from the cursor gives -1, which
            // never matches a real columnIndex, so its branch is simply skipped.
            final int thumnailColumn = c.getColumnIndex("thumbnail");
            c.getColumnIndex("title");
            c.getColumnIndex(FILTER_OPTION_ARTIST);
            final int Duration = c.getColumnIndex("duration");
            final int filePathColumn = c.getColumnIndex("path");
            if(columnIndex == Duration)
            {
                // The value is split as a count of seconds; for example 3725 gives hour 1, min 2,
                // second 5 and shows "01:02:05", while 125 gives "02:05" with the hour part left
                // out.
                long tick = c.getLong(Duration);
                long hour = tick / 3600;
                long min = (tick - hour * 3600) / 60;
                long second = (tick - hour * 3600 - min * 60);
                String duration_string;
                if(hour > 0)
                {
                    duration_string = String.format("%02d:%02d:%02d", hour, min, second);
                }
                else
                {
                    duration_string = String.format("%02d:%02d", min, second);
                }
                TextView tv = (TextView) view;
                tv.setText(duration_string);
                result_ok = true;
            }
            else if(columnIndex == thumnailColumn)
            {
                // In album view the per-row cover is hidden rather than bound.
                if(FILTER_OPTION_ALBUM.equals(filter_option))
                {
                    view.setVisibility(View.GONE);
                    result_ok = true;
                }
                else
                {
                    ImageView iv = (ImageView) view;
                    String thumnail_uri = c.getString(thumnailColumn);
                    // The default image is set first, then setImageViewByFile is given the
                    // thumbnail file path resolved by the activity.
                    iv.setImageResource(R.drawable.default_thumbnail_album);
                    String thumnail_path = activity.getFinalThumbnailPath(thumnail_uri);
                    GeneralUtil.setImageViewByFile(thumnail_path, iv);
                    result_ok = true;
                }
            }
            else if(columnIndex == filePathColumn)
            {
                // The path column drives the cache indicator: visible on a client outside local
                // mode when a cached copy exists, invisible but still taking up space when it does
                // not, and gone on a server or in local mode.
                ImageView iv = (ImageView) view;
                String path = c.getString(filePathColumn);
                if((GeneralUtil.isClient(activity) == true) && (SyncManager.i().getMode() != MODE.LOCAL_MODE))
                {
                    String clientCacheDirPath = SyncManager.client().getCacheFilePath(path);
                    if(FileUtil.filePathValid(clientCacheDirPath))
                    {
                        if(iv != null)
                        {
                            iv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(iv != null)
                        {
                            iv.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else
                {
                    if(iv != null)
                    {
                        iv.setVisibility(View.GONE);
                    }
                }
                result_ok = true;
            }
            return result_ok;
        }
    }
    
    OnItemClickListener itemClickListener = new OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The name is read only for logging; the file that opens comes from the cursor row at
            // the clicked position.
            TextView tv = (TextView) view.findViewById(R.id.organizer_music_common_list_cell_name);
            String track_name = tv.getText().toString();
            Log.i(TAG, "Select track: " + track_name);

            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The adapter's cursor sits on whichever row was bound or asked for last.
            adapter.getCursor().moveToPosition(position);
            int path_index = adapter.getCursor().getColumnIndexOrThrow("path");
            String path = adapter.getCursor().getString(path_index);
            activity.openSingleFile(path, true);
        }
    };

    /**
     * MultiChoice.Listener callback: redraws the rows so the checkboxes match the new selection,
     * and rebuilds the options menu.
     */
    @Override
    public void onSelectedStateChange()
    {
        this.adapter.notifyDataSetChanged();
        this.activity.supportInvalidateOptionsMenu();
    }

}
