/*
 * Keeps a local SQLite catalogue of the device's images, videos, music, playlists, documents and
 * user-defined file collections in step with MediaStore and the storage folders, and exchanges
 * rows with a separate sync database file. A refresh pass first scans the sources into pending
 * lists and checks stored rows against the disk, then writes all additions, updates and removals
 * inside one transaction on the shared writable database, stamping each write with the next data
 * version. A shared cancel flag is polled between steps. createSyncingDB exports rows newer than a
 * given version to a fresh file, and updateFromSyncDB merges such a file back by row id.
 */
package com.nortetia.organizer.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nortetia.organizer.util.FileUtil;
import com.nortetia.screensharesuite.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Thread, but refresh calls run() directly, so a pass runs on the caller's thread and
 * refresh blocks until the pass finishes or returns early on cancel. The pending lists below are
 * plain fields of the instance, so one instance should not run two passes at once.
 */
public class DatabaseFactory extends Thread {
    private static final String TAG = "DatabaseFactory";
    
    public static final String PREFERENCES_BOOKMARKS_SORT_MODE = "BookmarksSortMode";
    
    private boolean refreshFlag = false;
    /**
     * Polled before every phase of run() and at the top of every scan, validate and import loop.
     * run() dereferences it without a null check, so it has to be set before run() executes, which
     * refresh does before calling run().
     */
    private FileUtil.CancelFlag cancelFlag;
    
    /**
     * refresh reports success only while this is 0.
     */
    private int initErrorId = 0;
    
    private Context context;
    private ContentResolver resolver;
    private DatabaseHelper dbHelper;
    /**
     * Writable database obtained once in the constructor. The apply phase of run() and
     * updateFromSyncDB each wrap their writes in a transaction on it, while createSyncingDB only
     * reads from it and writes to a separate file.
     */
    private SQLiteDatabase db;
    
    /**
     * Pending additions gathered by the scan phase of run(). Each list mixes brand-new files and
     * stored files whose size or modified time changed; the import phase tells the two apart
     * through changedFiles.
     */
    private List<ImageVideoItem> newImages = new ArrayList<ImageVideoItem>();
    private List<AudioItem> newAudios = new ArrayList<AudioItem>();
    private List<ImageVideoItem> newVideos = new ArrayList<ImageVideoItem>();
    private List<PlaylistItem> newPlaylists = new ArrayList<PlaylistItem>();
    private List<FileItem> newUserFiles = new ArrayList<FileItem>();
    private List<FileItem> newDocuments = new ArrayList<FileItem>();
    private List<BookmarkItem> newBookmarks = new ArrayList<BookmarkItem>();
    
    /**
     * Stored rows whose file no longer exists on disk, queued by the validate methods and removed
     * by applyRemovedFiles.
     */
    private List<RemovedFileItem> removedFiles = new ArrayList<RemovedFileItem>();
    /**
     * Paths recorded by isChanged. The import methods check membership here to choose an update
     * method over an add method, so the scans have to fill it before any import runs, and it must
     * be cleared between passes.
     */
    private List<String> changedFiles = new ArrayList<String>();
    /**
     * Local playlist_table ids for which no MediaStore playlist with the same name exists.
     */
    private List<Long> removedPlaylists = new ArrayList<Long>();
    /**
     * Local playlist entries whose file row is gone or whose file path is no longer among the
     * members of the matching MediaStore playlist.
     */
    private List<RemovedPlaylistMember> removedPlaylistMember = new ArrayList<RemovedPlaylistMember>();
    
    /**
     * Opens the writable database immediately through the helper, so run() and the sync methods
     * can use db without opening it again.
     */
    public DatabaseFactory(Context context, ContentResolver resolver, DatabaseHelper dbHelper) {
        this.context = context;
        this.resolver = resolver;
        this.dbHelper = dbHelper;
        this.db = this.dbHelper.getWritableDatabase();
    }
    
    /**
     * Runs a full pass synchronously with the given cancel flag, then reports success as
     * initErrorId being zero. A cancelled pass returns early from run() and is judged by the same
     * test, so a caller that needs to tell cancellation apart from completion has to check the
     * flag itself.
     */
    public boolean refresh(FileUtil.CancelFlag cf) {
        this.refreshFlag = true;
        this.cancelFlag = cf;
        run();
        return (this.initErrorId == 0);
    }
    
    @Override
    public void run() {
        // The pending lists are emptied before scanning, because the same instance may run several
        // passes and leftovers from an earlier pass would otherwise be written a second time.
        this.newImages.clear();
        this.newAudios.clear();
        this.newVideos.clear();
        this.newPlaylists.clear();
        this.newUserFiles.clear();
        this.newDocuments.clear();
        this.removedFiles.clear();
        this.changedFiles.clear();
        this.removedPlaylists.clear();
        this.removedPlaylistMember.clear();
        
        // Every write in this pass receives one more than the stored data version, for example a
        // stored 7 gives 8. The new value is only handed to the helper's write methods here; run()
        // does not save it back as the data version.
        long version = dbHelper.getDataVersion();
        version++;

        Log.d(TAG, "Scan the media modification");
        // Scan phase: only reads MediaStore, the file system and the local database, and fills
        // in-memory lists, so returning on cancel here leaves nothing in the database to undo.
        scanNewImages();
        if (cancelFlag.hasCancelled()) {
            return;
        }
        scanNewVideos();
        if (cancelFlag.hasCancelled()) {
            return;
        }
        scanNewAudios();
        if (cancelFlag.hasCancelled()) {
            return;
        }
        
        Log.d(TAG, "Scan new documents");
        // Documents are searched on every storage volume, each walk starting at depth 1, which
        // scanNewDocuments turns into a limit of eight folder levels below each volume root.
        String[] exPaths = getExternalPaths();
        int len = exPaths.length;
        for (int i = 0; i < len; i++) {
            scanNewDocuments(exPaths[i], 1);
            if (cancelFlag.hasCancelled()) {
                return;
            }
        }
        
        // Collection files are searched only under the primary external storage directory, not
        // under the other volumes listed above.
        scanNewUserFiles();
        if (cancelFlag.hasCancelled()) {
            return;
        }
        
        Log.d(TAG, "validate the files in the database");
        
        // Validate phase: queues stored rows whose files are gone. Nothing is deleted yet, so a
        // cancel here also leaves the database untouched.
        validateImages();
        if (cancelFlag.hasCancelled()) {
            return;
        }
        
        validateVideos();
        if (cancelFlag.hasCancelled()) {
            return;
        }

        validateMusic();
        if (cancelFlag.hasCancelled()) {
            return;
        }

        validateDocuments();
        if (cancelFlag.hasCancelled()) {
            return;
        }
        
        validateUserFiles();
        if (cancelFlag.hasCancelled()) {
            return;
        }
        
        Log.d(TAG, "Apply the media modification");
        
        // Apply phase: every write from here on belongs to one transaction. Each early return
        // calls endTransaction without setTransactionSuccessful, which rolls back all imports and
        // removals made so far in this pass.
        db.beginTransaction();
        
        Log.d(TAG, "Apply the new images");
        this.importNewImages(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }
        
        Log.d(TAG, "Apply the new videos");
        this.importNewVideos(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }

        Log.d(TAG, "Apply the new audios");
        this.importNewAudios(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }

        Log.d(TAG, "Apply the new documents");
        this.importNewDocuments(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }

        Log.d(TAG, "Apply the new user files");
        this.importNewUserFiles(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }
        
        Log.d(TAG, "Apply the new playlist");
        // Playlists are scanned only now, inside the transaction and after the music import, so
        // the path lookup in scanPlaylistMember runs against a file_table that already holds the
        // songs imported in this pass.
        this.scanNewPlaylists();
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }
        // Runs before importNewPlaylists, so it checks the playlists that were already in
        // playlist_table when the pass started, together with their stored entries.
        this.validatePlaylists();
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }
        this.importNewPlaylists(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }
        
        Log.d(TAG, "Apply the deleted files");
        this.applyRemovedFiles(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }
        
        Log.d(TAG, "Apply the deleted playlists");
        this.applyRemovedPlaylist(version);
        if (cancelFlag.hasCancelled()) {
            db.endTransaction();
            return;
        }
        
        Log.d(TAG, "Apply the deleted playlist members");
        // No cancel check follows this step, so once it starts the pass goes on to commit.
        this.applyRemovedPlaylistEntry(version);
        
        // Reached only when no earlier step saw the cancel flag; marking success before
        // endTransaction is what makes the whole pass permanent.
        db.setTransactionSuccessful();
        db.endTransaction();
        
        Log.d(TAG, "Apply is done");
    }
    
    /**
     * Lists the mount paths of the storage volumes through the StorageManager method
     * getVolumePaths, looked up by reflection on API 11 and later. Any exception there, or an
     * older platform, leaves paths null and falls back to a one-element array holding the primary
     * external storage directory, so the result is never null.
     */
    private String[] getExternalPaths() {
        String[] paths = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                StorageManager sm = (StorageManager) context
                        .getSystemService(Context.STORAGE_SERVICE);
                // hidden API, reached through reflection
                Method method = sm.getClass().getMethod("getVolumePaths");

                paths = (String[]) method.invoke(sm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (null == paths) {
            Log.i(TAG, "getExternalPaths, retry get external path");
            paths = new String[] { Environment.getExternalStorageDirectory()
                    .getAbsolutePath() };
        }
        
        // Each volume path is logged so the set of roots a pass searched can be seen in the log.
        for (String s : paths) {
            Log.i(TAG, "getExternalPaths, path = " + s);
        }
        
        return paths;
    }

    /**
     * Drops the references to the helper and database without closing either. After this the
     * instance should not be used again, since run() and both sync methods read these fields.
     */
    public void close() {
        db = null;
        dbHelper = null;
    }
    
    /**
     * One pending music row: tags from MediaStore, the duration in seconds, the parent folder path
     * as bucket and its last name segment as bucketDisplay. The scan passes thumbnailPath as null.
     */
    public class AudioItem {
        String title;
        String album;
        String artist;
        long duration;
        int track;
        String filePath;
        String mimeType;
        String thumbnailPath;
        String bucket;
        String bucketDisplay;
        
        public AudioItem(String title, String album, String artist, long duration, int track, String filePath, String mimeType, String thumbnailPath, String bucket, String bucketDisplay) {
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.duration = duration;
            this.track = track;
            this.filePath = filePath;
            this.mimeType = mimeType;
            this.thumbnailPath = thumbnailPath;
            this.bucket = bucket;
            this.bucketDisplay = bucketDisplay;
        }
    }
    
    /**
     * One pending image or video row, told apart by isVideo. The scans leave width and height at 0
     * for videos, duration at 0 for images, and thumbnailPath null for both.
     */
    public class ImageVideoItem {
        public String title;
        public String bucket;
        public String displayBucket;
        public boolean isVideo;
        public long dateTaken;
        public int width;
        public int height;
        public long duration;
        public String filePath;
        public String mimeType;
        public String thumbnailPath;
        
        public ImageVideoItem(String title, String bucket, String displayBucket, boolean isVideo, long datetime, int width, int height, long duration, String filePath, String mimeType, String thumbnailPath) {
            this.title = title;
            this.bucket = bucket;
            this.displayBucket = displayBucket;
            this.isVideo = isVideo;
            this.dateTaken = datetime;
            this.width = width;
            this.height = height;
            this.duration = duration;
            this.filePath = filePath;
            this.mimeType = mimeType;
            this.thumbnailPath = thumbnailPath;
        }
    }
    
    /**
     * A MediaStore playlist identified by name, with the local file ids of those members that
     * could be matched by path.
     */
    public class PlaylistItem {
        String playlistName;
        List<PlaylistMemberItem> memberList;
        
        public PlaylistItem(String name) {
            playlistName = name;
            memberList = new ArrayList<PlaylistMemberItem>();
        }
    }
    
    /**
     * Holds a file_table _id, not a MediaStore audio id; scanPlaylistMember creates one only when
     * that id is non-zero.
     */
    public class PlaylistMemberItem {
        long musicFID;
        
        public PlaylistMemberItem(long fid) {
            musicFID = fid;
        }
    }
    
    /**
     * Pending document or collection file. categoryID is -1 for files found by scanNewDocuments
     * and the collection_table _id for files found by a collection scan; title is the bare file
     * name.
     */
    public class FileItem {
        long categoryID;
        String title;
        String bucket;
        String bucketDisplay;
        String filePath;
        String mimeType;
        
        public FileItem(long cid, String title, String bucket, String bucketDisplay, String filePath, String mimeType) {
            this.categoryID = cid;
            this.title = title;
            this.bucket = bucket;
            this.bucketDisplay = bucketDisplay;
            this.filePath = filePath;
            this.mimeType = mimeType;
        }
    }
    
    /**
     * A title and URL pair held in newBookmarks.
     */
    public class BookmarkItem {
        String title;
        String url;
        
        public BookmarkItem(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }
    
    /**
     * file_table _id and the path it pointed to; both go to the helper when the row is removed.
     */
    public class RemovedFileItem {
        long fileID;
        String filePath;
        
        public RemovedFileItem(long id, String filePath) {
            this.fileID = id;
            this.filePath = filePath;
        }
    }
    
    /**
     * Identifies one playlist_entry_table row by local playlist id and file id.
     */
    public class RemovedPlaylistMember {
        long playlistID;
        long fileID;
        
        public RemovedPlaylistMember(long playlistID, long fileID) {
            this.playlistID = playlistID;
            this.fileID = fileID;
        }
    }
    
    /**
     * True when a stored file was modified since its row (from findFile, left open) was written:
     * its modified time or size differ. The path is kept, so the import updates the row instead
     * of adding one.
     */
    private boolean isChanged(Cursor row, String filePath) {
        File f = new File(filePath);
        // A row that cannot be read, or a file that no longer exists, counts as unchanged; missing
        // files are left to the validate methods. Either value differing is enough: the same size
        // with a different modification time still marks the file changed.
        boolean changed = row.moveToFirst() && f.exists()
                && (row.getLong(row.getColumnIndexOrThrow("last_modified_time")) != f.lastModified()
                || row.getLong(row.getColumnIndexOrThrow("size")) != f.length());
        if (changed) {
            changedFiles.add(filePath);
        }
        return changed;
    }

    /**
     * Opens and closes its own findFile cursor, for callers that have not looked the file up yet.
     * A path with no stored row gives false, because moveToFirst fails on the empty cursor.
     */
    private boolean isChanged(String filePath) {
        Cursor row = dbHelper.findFile(filePath);
        boolean changed = isChanged(row, filePath);
        row.close();
        return changed;
    }

    /**
     * Collects MediaStore images whose path is not yet in the local database, or whose file
     * changed since. Files already stored unchanged are skipped, so repeated passes add only new
     * files.
     */
    private void scanNewImages() {
        Log.d(TAG, "Scan new images");
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor c = resolver.query(mediaUri, null, null, null, null);
        
        // For an empty result isAfterLast is already true after moveToFirst, so the loop body
        // never runs and only close follows.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            // Column indexes are looked up again for every row. getColumnIndexOrThrow throws if
            // the provider lacks a column, and that exception leaves this method and run() without
            // closing the cursor.
            int titleCol = c
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE);
            int bucketCol = c
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int datetakenCol = c
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int dataCol = c
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int mimetypeCol = c
                    .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
            int width = 0;
            int height = 0;
            // WIDTH and HEIGHT are only read on API 16 and later; on earlier platforms every image
            // keeps 0 for both.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int widthCol = c
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH);
                int heightCol = c
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT);
                width = c.getInt(widthCol);
                height = c.getInt(heightCol);
            }
            
            String filePath = c.getString(dataCol);
            Cursor ourDBCursor = dbHelper.findFile(filePath);
            // A stored row is skipped only when isChanged finds its file unchanged. A changed row
            // falls through to the else branch with its path already recorded in changedFiles,
            // which makes importNewImages update the row instead of adding a second one.
            if (ourDBCursor.getCount() > 0 && !isChanged(ourDBCursor, filePath)) {
                ourDBCursor.close();
            } else {
                ourDBCursor.close();
                
                String title = c.getString(titleCol);
                String bucketDisplay = c.getString(bucketCol);
                long dateTaken = c.getLong(datetakenCol);
                String mimetype = c.getString(mimetypeCol);
                String bucket = "";
                
                // If DATA is null, new File throws NullPointerException and the row is skipped.
                // getParent returns null rather than throwing for a path without a folder, and
                // that null then becomes the bucket.
                try {
                    bucket = new File(filePath).getParent();
                } catch (Exception e) {
                    e.printStackTrace();
                    c.moveToNext();
                    continue;
                }
                
                ImageVideoItem newItem = new ImageVideoItem(title, bucket,
                        bucketDisplay, false, dateTaken, width,
                        height, 0, filePath, mimetype, null);
                newImages.add(newItem);
                Log.d(TAG, "found a new image file: " + newItem.filePath);
            }
            c.moveToNext();
        }
        
        c.close();
    }

    /**
     * Writes each pending image with the pass version, updating in place when its path is in
     * changedFiles and adding a row otherwise. Duration is passed as 0 and the video flag as false
     * whatever the item holds.
     */
    private void importNewImages(long version) {
        for (ImageVideoItem image : newImages) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            if (changedFiles.contains(image.filePath)) {
                dbHelper.updateImageVideo(image.title, image.bucket, image.displayBucket, false, image.dateTaken,
                        image.width, image.height, 0, image.filePath, image.mimeType, image.thumbnailPath, version);
                continue;
            }
            dbHelper.addImageVideoFile(image.title, image.bucket,
                    image.displayBucket, false, image.dateTaken, image.width,
                    image.height, 0, image.filePath, image.mimeType,
                    image.thumbnailPath, version);
        }
    }
    
    /**
     * Collects MediaStore audio files not yet stored locally, or changed since, matched by path.
     */
    private void scanNewAudios() {
        Log.d(TAG, "Scan new music");
        Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor c = resolver.query(mediaUri, null, null, null, null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            int titleCol = c
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
            int albumCol = c
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
            int artistCol = c
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
            int durationCol = c
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION);
            int trackCol = c
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TRACK);
            int dataCol = c
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
            int mimetypeCol = c
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.MIME_TYPE);
            
            // Matched against the local database by the full DATA path, the same key findFile uses
            // for images and videos.
            String filePath = c.getString(dataCol);
            Cursor ourDBCursor = dbHelper.findFile(filePath);
            // Same skip rule as for images: only a stored and unchanged file is passed over; a
            // changed one is queued and its path is already in changedFiles.
            if (ourDBCursor.getCount() > 0 && !isChanged(ourDBCursor, filePath)) {
                ourDBCursor.close();
            } else {
                ourDBCursor.close();
                
                String title = c.getString(titleCol);
                String album = c.getString(albumCol);
                String artist = c.getString(artistCol);
                // DURATION is in milliseconds and is read as an int, then integer division turns
                // it into whole seconds: 215999 becomes 215, and anything under 1000 becomes 0.
                long duration = c.getInt(durationCol);
                duration /= 1000;
                int track = c.getInt(trackCol);
                String mimetype = c.getString(mimetypeCol);
                String bucket = "";
                String bucketDisplay = "";

                // bucket is the folder path and bucketDisplay its last segment; a file at
                // /storage/Music/a.mp3 gives /storage/Music and Music. A path with no parent makes
                // the second new File receive null and throw, so that song is skipped.
                try {
                    File f = new File(filePath);
                    bucket = f.getParent();
                    f = new File(bucket);
                    bucketDisplay = f.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                    c.moveToNext();
                    continue;
                }

                // Missing or empty album and artist tags are stored as the literal text <unknown>,
                // so rows from this scan never carry a null or empty album or artist.
                if (null == album || album.equals("")) {
                    album = "<unknown>";
                }

                if (null == artist || artist.equals("")) {
                    artist = "<unknown>";
                }
                
                AudioItem newItem = new AudioItem(title, album, artist,
                        duration, track, filePath, mimetype, null, bucket,
                        bucketDisplay);
                newAudios.add(newItem);
                Log.d(TAG, "found a new music file: " + newItem.filePath);
            }
            c.moveToNext();
        }
        
        c.close();
    }

    /**
     * Same add-or-update choice as importNewImages, keyed on changedFiles and stamped with the
     * pass version; every field of the pending item is passed on unchanged.
     */
    private void importNewAudios(long version) {
        for (AudioItem audio : newAudios) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            if (changedFiles.contains(audio.filePath)) {
                dbHelper.updateMusicFile(audio.title, audio.album, audio.artist, audio.duration, audio.track,
                        audio.filePath, audio.mimeType, audio.thumbnailPath, audio.bucket, audio.bucketDisplay, version);
                continue;
            }
            dbHelper.addMusicFile(audio.title, audio.album, audio.artist,
                    audio.duration, audio.track, audio.filePath, audio.mimeType,
                    audio.thumbnailPath, audio.bucket, audio.bucketDisplay,
                    version);
        }
    }
    
    
    /**
     * Collects MediaStore videos not yet stored locally, or changed since. The MediaStore bucket
     * display name becomes displayBucket, and the parent path becomes bucket.
     */
    private void scanNewVideos() {
        Log.d(TAG, "Scan new video");
        Uri mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor c = resolver.query(mediaUri, null, null, null, null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            int idCol = c
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
            int titleCol = c
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE);
            int bucketCol = c
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
            int datetakenCol = c
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATE_TAKEN);
            int durationCol = c
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
            int dataCol = c
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
            int mimetypeCol = c
                    .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.MIME_TYPE);
            
            String filePath = c.getString(dataCol);
            Cursor ourDBCursor = dbHelper.findFile(filePath);
            // Same skip rule as the other media scans: a changed stored video is queued again with
            // its path in changedFiles.
            if (ourDBCursor.getCount() > 0 && !isChanged(ourDBCursor, filePath)) {
                ourDBCursor.close();
            } else {
                ourDBCursor.close();
                
                long id = c.getLong(idCol);
                String title = c.getString(titleCol);
                String bucket = c.getString(bucketCol);
                long dateTaken = c.getLong(datetakenCol);
                // DURATION is in milliseconds; integer division stores whole seconds, so 90500
                // becomes 90.
                long duration = c.getLong(durationCol) / 1000;
                String mimetype = c.getString(mimetypeCol);
                String bucketPath = "";
                
                // new File throws only when DATA is null, which skips this video; otherwise the
                // parent path becomes bucketPath, possibly null.
                try {
                    File f = new File(filePath);
                    bucketPath = f.getParent();
                } catch (Exception e) {
                    e.printStackTrace();
                    c.moveToNext();
                    continue;
                }
                
                ImageVideoItem newItem = new ImageVideoItem(title, bucketPath,
                        bucket, true, dateTaken, 0, 0, duration, filePath,
                        mimetype, null);
                newVideos.add(newItem);
                Log.d(TAG, "found a new video file: " + newItem.filePath);
            }
            c.moveToNext();
        }
        
        c.close();
    }
    
    /**
     * Passes the video flag as true and the scanned duration. Width and height reach the helper as
     * the 0 the scan stored.
     */
    private void importNewVideos(long version) {
        for (ImageVideoItem video : newVideos) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            if (changedFiles.contains(video.filePath)) {
                dbHelper.updateImageVideo(video.title, video.bucket, video.displayBucket, true, video.dateTaken,
                        video.width, video.height, video.duration, video.filePath, video.mimeType, video.thumbnailPath, version);
                continue;
            }
            dbHelper.addImageVideoFile(video.title, video.bucket,
                    video.displayBucket, true, video.dateTaken, video.width,
                    video.height, video.duration, video.filePath,
                    video.mimeType, video.thumbnailPath, version);
        }
    }

    /**
     * Adds every MediaStore playlist to newPlaylists, whether or not it is already stored locally,
     * and resolves its members through scanPlaylistMember. A playlist whose name is null or empty
     * is still collected here; importNewPlaylists leaves it out.
     */
    private void scanNewPlaylists() {
        Log.d(TAG, "Scan playlists");
        Uri playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor c = resolver.query(playlistURI, null, null, null, null);
        
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (this.cancelFlag.hasCancelled()) {
                break;
            }
            
            int playlistsNameColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
            String playlistName = c.getString(playlistsNameColumn);
            PlaylistItem newPlist = new PlaylistItem(playlistName);
            this.newPlaylists.add(newPlist);
            Log.d(TAG, "found a new playlist: " + playlistName);
            
            int playlistsIDColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
            long playlistID = c.getLong(playlistsIDColumn);
            scanPlaylistMember(playlistName, playlistID, newPlist);
            c.moveToNext();
        }
        c.close();
    }
    
    /**
     * For each member row, looks up the song's path in MediaStore by its audio id, then finds the
     * file_table _id with that path in the local database. musicFID stays 0 when either lookup
     * finds nothing, and a 0 leaves the member out, so a song that is not catalogued locally never
     * joins the playlist.
     */
    private void scanPlaylistMember(String name, long id, PlaylistItem plistItem) {
        long musicFID = 0;
        Uri playlistEntryURI = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        Cursor c = resolver.query(playlistEntryURI, null, null, null, null);
        
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (this.cancelFlag.hasCancelled()) {
                break;
            }
            
            int audioIDColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            long audioID = c.getLong(audioIDColumn);
            // Reset for each member so that an id found for the previous member cannot carry over
            // when this member's lookups fail.
            musicFID = 0;
            Uri audioURI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = { MediaStore.Audio.AudioColumns.DATA };
            String selection = MediaStore.Audio.AudioColumns._ID + "=?";
            String[] selectionArgs = { String.valueOf(audioID) };
            Cursor audioCursor = resolver.query(audioURI, projection, selection, selectionArgs, null);
            
            // No MediaStore row for this audio id leaves musicFID at 0, and the member is skipped
            // below.
            if (audioCursor.moveToFirst()) {
                int dataColumn = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
                String audioFileName = audioCursor.getString(dataColumn);
                
                // entries without a file path are skipped
                if (null == audioFileName || audioFileName.length() == 0) {
                    audioCursor.close();
                    c.moveToNext();
                    continue;
                }
                
                // get the file id in our database
                String tableName = "file_table";
                String[] projection2 = { "_id" };
                String selection2 = "path=?";
                String[] selectionArgs2 = { audioFileName };
                Cursor cursor2 = dbHelper.getWritableDatabase().query(tableName,
                        projection2, selection2, selectionArgs2, null, null,
                        null);
                
                if (cursor2.moveToFirst()) {
                    int idCol = cursor2.getColumnIndexOrThrow("_id");
                    musicFID = cursor2.getLong(idCol);
                }
                cursor2.close();
            }
            audioCursor.close();
            
            // 0 stands for no match, since the member is kept only when a file_table id was found.
            if (musicFID == 0) {
                c.moveToNext();
                continue;
            }
            
            PlaylistMemberItem newMember = new PlaylistMemberItem(musicFID);
            plistItem.memberList.add(newMember);
            Log.d(TAG, "found a new playlist member: " + musicFID);
            c.moveToNext();
        }
        c.close();
    }
    
    /**
     * Playlists with a null or empty name are skipped. Each remaining one is written with
     * addPlaylist first with file id -1, then once per matched member with that member's
     * file_table id, all with the pass version and 0 as the third argument.
     */
    private void importNewPlaylists(long version) {
        for (PlaylistItem pl : this.newPlaylists) {
            if (this.cancelFlag.hasCancelled()) {
                break;
            }
            
            if (TextUtils.isEmpty(pl.playlistName)) {
                continue;
            }
            
            this.dbHelper.addPlaylist(pl.playlistName, -1, 0, version);
            
            for (PlaylistMemberItem member : pl.memberList) {
                this.dbHelper.addPlaylist(pl.playlistName, member.musicFID, 0, version);
            }
        }
    }
    
    /**
     * Each collection_table row defines a category with a space-separated extension list, and the
     * whole primary external storage tree is walked once per category. For example an extensions
     * value of pdf txt splits into two entries, while two spaces in a row also yield an empty
     * entry between them.
     */
    private void scanNewUserFiles() {
        Log.d(TAG, "Scan new users file");
        
        String tableName = "collection_table";
        Cursor c = db.query(tableName, null, null, null, null, null, null);
        
        c.moveToFirst();
        while (!c.isAfterLast()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            // category_name is required by getColumnIndexOrThrow, while _id is read with
            // getColumnIndex, which returns -1 if the column is absent.
            int categoryNameColumn = c.getColumnIndexOrThrow("category_name");
            
            int categoryIDColumn = c.getColumnIndex("_id");
            
            String categoryName = c.getString(categoryNameColumn);
            long categoryID = c.getLong(categoryIDColumn);
            
            int extColumn = c.getColumnIndexOrThrow("extensions");
            String strExt = c.getString(extColumn);
            
            String[] exts = strExt.split(" ");
            String rootPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            scanOneUserCategoryFiles(rootPath, categoryID, exts);

            c.moveToNext();
        }
        
        c.close();
    }

    /**
     * Recursive walk with no depth limit. A file is queued when FileUtil.isUserFiles accepts it
     * for the category's extensions and it is either not yet linked to this category or its stored
     * row is out of date. An empty or null root, or one that is missing or unreadable, ends this
     * branch.
     */
    private void scanOneUserCategoryFiles(String rootPath, long categoryID, String[] exts) {
        if (null == rootPath || "".equals(rootPath)) {
            return;
        }
        
        File fRoot = new File(rootPath);
        if ((!fRoot.exists()) || (!fRoot.canRead())) {
            return;
        }
        
        File[] filelist = fRoot.listFiles();
        // listFiles returns null when the path cannot be listed, which ends this branch like a
        // missing folder.
        if (null == filelist) {
            return;
        }
        
        for (File f : filelist) {
            // Checked before any entry is handled, so a .nomedia file anywhere in the listing
            // stops this folder and its whole subtree, even entries listed before it.
            if (f.getName().equals(".nomedia")) {
                return;
            }
        }
        
        int count = filelist.length;
        for (int i = 0; i < count; i++) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            String filename = filelist[i].getName();
            // Hidden names and the Android, DCIM and LOST.DIR folders are passed over at every
            // level, not only at the root.
            if (filename.startsWith(".") ||
                     filename.equals("Android") ||
                     filename.equals("DCIM") ||
                     filename.equals("LOST.DIR"))

            {
                continue;
            }

            String filePath = filelist[i].getAbsolutePath();
            if (filelist[i].isDirectory()) {
                scanOneUserCategoryFiles(filePath, categoryID, exts);
            } else {
                // The order of the test matters: isChanged, which records the path in
                // changedFiles, is only consulted for files already linked to this category.
                if (FileUtil.isUserFiles(filePath, exts) &&
                        (!dbHelper.isFileInCategory(categoryID, filePath) || isChanged(filePath))) {
                    String bucket = "";
                    String bucketDisplay = "";

                    try {
                        File f = new File(filePath);
                        bucket = f.getParent();
                        f = new File(bucket);
                        bucketDisplay = f.getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    String mimetype = FileUtil.getMIMEType(filePath);
                    FileItem newItem = new FileItem(categoryID, filename, bucket,
                            bucketDisplay, filePath, mimetype);
                    newUserFiles.add(newItem);
                    Log.d(TAG, "found a new user file: " + filePath);
                }
            }
        }
    }
	
    /**
     * Changed files are updated here only when their stored type is user_document; new files go
     * through addDocumentFileByCollection. Either way the file's id is then looked up by path and
     * linked to its category, so an already stored file found for another category still gains the
     * new link.
     */
    private void importNewUserFiles(long version) {
        for (FileItem item : newUserFiles) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            if (changedFiles.contains(item.filePath)) {
                // a file that is also a picture, video, song or document was updated as that
                if ("user_document".equals(dbHelper.getFileStringInfo(item.filePath, "type"))) {
                    dbHelper.updateDocumentFile(item.title, item.bucket, item.bucketDisplay, item.filePath, item.mimeType, version);
                }
            } else {
                dbHelper.addDocumentFileByCollection(item.title, item.bucket,
                        item.bucketDisplay, item.filePath, item.mimeType,
                        version);
            }
            // -1 stands for no row found; the link below is only made when findFile returned a
            // row.
            long fileID = -1;
            
            Cursor cursor = dbHelper.findFile(item.filePath);
            if (cursor.moveToFirst()) {
                int idCol = cursor.getColumnIndexOrThrow("_id");
                fileID = cursor.getLong(idCol);
            }
            cursor.close();
            
            if (fileID != -1) {
                dbHelper.addUserCategoryFiles(item.categoryID, fileID, 0, version);
            }
        }
    }
    
    /**
     * Collects document files not yet stored locally, or changed since, under one storage root.
     */
    private void scanNewDocuments(String rootPath, int depth) {
        // Walks one storage root for files FileUtil.isDocumentFiles accepts, skipping the same
        // hidden and system folders as the collection scan. depth is raised before the check, so
        // with the start value 1 from run() the root runs at depth 2 and a folder at depth 11 is
        // refused: the root and eight levels of subfolders below it are searched.
        if (null == rootPath || "..".equals(rootPath) || ".".equals(rootPath)) {
            return;
        }
        depth += 1;
        if (depth > 10) {
            return;
        }
        
        File fRoot = new File(rootPath);
        if ((!fRoot.exists()) || (!fRoot.canRead())) {
            return;
        }

        File[] fileList = fRoot.listFiles();
        if (null == fileList) {
            return;
        }
        
        // As in the collection scan, a .nomedia entry ends this folder and every folder below it.
        for (File f : fileList) {
            if (f.getName().equals(".nomedia")) {
                return;
            }
        }
        
        int count = fileList.length;
        for (int i = 0; i < count; i++) {
            if (cancelFlag.hasCancelled()) {
                // Cancel returns instead of breaking; each caller in the recursion then sees the
                // flag at the top of its next iteration and returns too.
                return;
            }
            
            String fileName = fileList[i].getName();
            String bucket = fileList[i].getParent();
            String bucketDisplay = "";

            try {
                File f = new File(bucket);
                // getName of the parent gives the folder's last path segment, which becomes
                // bucketDisplay, e.g. Documents for a file directly inside /storage/Documents.
                bucketDisplay = f.getName();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            
            if (fileName.startsWith(".") ||
                    fileName.equals("Android") ||
                    fileName.equals("DCIM") ||
                    fileName.equals("LOST.DIR"))
            {
                continue;
            }
            
            String filePath = fileList[i].getAbsolutePath();
            
            if (fileList[i].isDirectory()) {
            	scanNewDocuments(filePath, depth);
            } else {
            	if (!FileUtil.isDocumentFiles(filePath)) {
            		// do nothing
            	} else {
                    // The row count is kept so isChanged runs only on an existing row. An
                    // unchanged stored document is skipped; a changed one is queued with its path
                    // already in changedFiles.
                    Cursor ourDBCursor = dbHelper.findFile(filePath);
                    int count2 = ourDBCursor.getCount();
                    boolean changed = count2 > 0 && isChanged(ourDBCursor, filePath);
                    ourDBCursor.close();
                    
                    if (count2 > 0 && !changed) {
                        continue;
                    }
                    
                    String mimetype = FileUtil.getMIMEType(filePath);
                    
                    // -1 as category id: documents found here are not tied to any collection.
                    FileItem newItem = new FileItem(-1, fileName, bucket, bucketDisplay, filePath, mimetype);
                    this.newDocuments.add(newItem);
                    Log.d(TAG, "found a new document file: " + filePath);
            	}
            }
        }
    }
    
    /**
     * Updates in place for paths in changedFiles and calls addDocumentFile for the rest, all with
     * the pass version.
     */
    private void importNewDocuments(long version) {
        for (FileItem fileItem : newDocuments) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            if (changedFiles.contains(fileItem.filePath)) {
                dbHelper.updateDocumentFile(fileItem.title, fileItem.bucket, fileItem.bucketDisplay,
                        fileItem.filePath, fileItem.mimeType, version);
                continue;
            }
            dbHelper.addDocumentFile(fileItem.title, fileItem.bucket,
                    fileItem.bucketDisplay, fileItem.filePath, fileItem.mimeType, version);
        }
    }
    
    /**
     * Queues every stored image row whose path no longer exists on disk. moveToNext starts from
     * before the first row, so each row is visited once and an empty result skips the loop.
     */
    private void validateImages() {
        String[] projection = { "_id", "path" };
        String selection = "type= ?";
        String[] selectionArgs = { "image" };
        Cursor c = db.query("file_table", projection, selection, selectionArgs, null, null, null);
        
        while (c.moveToNext()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            long id = c.getLong(0);
            String path = c.getString(1);
            File f = new File(path);
            if (!f.exists()) {
                removedFiles.add(new RemovedFileItem(id, path));
                Log.d(TAG, "One image file is not exist: " + path);
            }
        }
        c.close();
    }
    
    /**
     * Same existence check as validateImages, for rows of type audio.
     */
    private void validateMusic() {
        String[] projection = { "_id", "path" };
        String selection = "type= ?";
        String[] selectionArgs = { "audio" };
        Cursor c = db.query("file_table", projection, selection, selectionArgs, null, null, null);
        
        while (c.moveToNext()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            long id = c.getLong(0);
            String path = c.getString(1);
            File f = new File(path);
            if (!f.exists()) {
                Log.d(TAG, "One music file is not exist: " + path);
                removedFiles.add(new RemovedFileItem(id, path));
            }
        }
        c.close();
    }
    
    /**
     * Same existence check as validateImages, for rows of type video.
     */
    private void validateVideos() {
        String[] projection = { "_id", "path" };
        String selection = "type= ?";
        String[] selectionArgs = { "video" };
        Cursor c = db.query("file_table", projection, selection, selectionArgs, null, null, null);

        while (c.moveToNext()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }

            long id = c.getLong(0);
            String path = c.getString(1);
            File f = new File(path);
            if (!f.exists()) {
                Log.d(TAG, "One video file is not exist: " + path);
                removedFiles.add(new RemovedFileItem(id, path));
            }
        }
        c.close();
    }
    
    /**
     * Pairs each stored playlist with a MediaStore playlist of the same name. The local table is
     * queried with the MediaStore column names, so playlist_table is read through columns named
     * the same way. No match queues the playlist for removal; a match goes on to check its
     * entries. When several MediaStore playlists share a name, only the first row returned is
     * used.
     */
    private void validatePlaylists() {
        Uri playlistURI = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        
        String[] projection1 = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        Cursor ourPlaylistCursor = db.query("playlist_table", projection1, null, null, null, null, null);
        
        while (ourPlaylistCursor.moveToNext()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            long ourPlaylistID = ourPlaylistCursor.getLong(0);
            String ourPlaylistName = ourPlaylistCursor.getString(1);
            String[] projection2 = {MediaStore.Audio.Playlists._ID};
            String selection2 = MediaStore.Audio.Playlists.NAME + "=?";
            String[] selectionArgs2 = {ourPlaylistName};
            Cursor c = resolver.query(playlistURI, projection2, selection2, selectionArgs2, null);

            if (!c.moveToFirst()) {
                removedPlaylists.add(ourPlaylistID);
                Log.d(TAG, "One playlist is not exist: " + ourPlaylistName);
            } else {
                long androidPlaylistID = c.getLong(0);
                validatePlaylistEntry(ourPlaylistID, androidPlaylistID);
            }
            c.close();
        }
        ourPlaylistCursor.close();
    }
    
    /**
     * For each stored entry of the playlist, first reads the file row by id, and a missing row
     * queues the entry. Otherwise the file's path is searched among the members of the matched
     * MediaStore playlist, and when no member has that DATA value the entry is queued as well.
     */
    private void validatePlaylistEntry(long ourPlaylistID, long androidPlaylisID) {
        Uri playlistMembersURI = MediaStore.Audio.Playlists.Members.getContentUri("external", androidPlaylisID);
        
        String[] projection2 = {"playlist_id", "file_id"};
        String selection2 = "playlist_id=?";
        String[] selectionArgs2 = {String.valueOf(ourPlaylistID)};
        Cursor ourPlaylistEntryCursor = db.query("playlist_entry_table", projection2, selection2, selectionArgs2, null, null, null);
        
        while (ourPlaylistEntryCursor.moveToNext()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }
            
            // Column 1 of the projection is file_id; the playlist id is already known from the
            // argument.
            long fileID = ourPlaylistEntryCursor.getLong(1);
            
            // find the file itself
            String[] projection3 = {
            		"_id",
            		"path"
                };
            String selection3 = "_id=?";
            String[] selectionArgs3 = {String.valueOf(fileID)};
            Cursor fileCursor = db.query("file_table", projection3, selection3, selectionArgs3, null, null, null);
            
            if (!fileCursor.moveToFirst()) {
                removedPlaylistMember.add(new RemovedPlaylistMember(ourPlaylistID, fileID));
                Log.d(TAG, "One playlist member is not exist: " + fileID);
                fileCursor.close();
                continue;
            }
            
            String filePath = fileCursor.getString(1);
            fileCursor.close();
            
            String[] projection = {
                    MediaStore.Audio.Playlists.Members.AUDIO_ID,
                    MediaStore.Audio.AudioColumns.DATA};
            String selection = MediaStore.Audio.AudioColumns.DATA + "=?";
            String[] selectionArgs = {filePath};
            Cursor c = resolver.query(playlistMembersURI, projection, selection, selectionArgs, null);
            if (!c.moveToFirst()) {
                removedPlaylistMember.add(new RemovedPlaylistMember(ourPlaylistID, fileID));
                Log.d(TAG, "One playlist member is not exist: " + fileID);
            }
            c.close();
        }
        ourPlaylistEntryCursor.close();
    }
    
    /**
     * Same existence check as validateImages, for rows of type document.
     */
    private void validateDocuments() {
        String[] projection = { "_id", "path" };

        String selection = "type= ?";
        String[] selectionArgs = { "document" };

        Cursor c = db.query("file_table", projection, selection,
                selectionArgs, null, null, null);

        while (c.moveToNext()) {
            if (cancelFlag.hasCancelled()) {
                break;
            }

            long id = c.getLong(0);
            String path = c.getString(1);
            File f = new File(path);
            if (!f.exists()) {
                Log.d(TAG, "One document file is not exist: " + path);
                removedFiles.add(new RemovedFileItem(id, path));
            }
        }
        c.close();
    }
    
    /**
     * Collects the distinct file ids used by any collection entry first, grouping by file_id, and
     * closes that cursor before running the per-file queries. Ids with no file_table row are left
     * alone; ids whose path is gone from disk are queued for removal.
     */
    private void validateUserFiles() {
        String[] projection = {"file_id"};
        String groupBy = "file_id";
        Cursor c = db.query("collection_entry_table", projection, null, null, groupBy, null, null);
        
        List<Long> fileIDList = new ArrayList<Long>();
        while (c.moveToNext()) {
            fileIDList.add(c.getLong(0));
        }
        c.close();
        
        for (long fid  : fileIDList) {
            if (this.cancelFlag.hasCancelled()) {
                break;
            }
            
            String[] projection2 = {"_id", "path"};
            String selection2 = "_id=?";
            String[] selectionArgs2 = {String.valueOf(fid)};
            
            Cursor fileCursor = db.query("file_table", projection2, selection2, selectionArgs2, null, null, null);
            if (!fileCursor.moveToFirst()) {
                fileCursor.close();
                continue;
            }
            
            String filePath = fileCursor.getString(1);
            fileCursor.close();
            
            File f = new File(filePath);
            if (!f.exists()) {
                Log.d(TAG, "One user file is not exist: " + filePath);
                removedFiles.add(new RemovedFileItem(fid, filePath));
            }
        }
    }
    
    /**
     * For each missing file, removes its file row and then its collection entries, passing -1 as
     * the collection id; both calls carry the pass version. These loops have no cancel check, so a
     * started removal step runs over its whole list.
     */
    void applyRemovedFiles(long version) {
        for (RemovedFileItem fileItem : removedFiles) {
            dbHelper.removeFile(fileItem.fileID, fileItem.filePath, false, version);
            dbHelper.removeUserFileEntry(-1, fileItem.fileID, version);
        }
    }
    
    /**
     * Removes each playlist that no longer has a MediaStore counterpart, stamped with the pass
     * version.
     */
    void applyRemovedPlaylist(long version) {
        for (long removedPID : removedPlaylists) {
            dbHelper.removePlaylist(removedPID, version);
        }
    }
    
    /**
     * Removes each queued playlist entry by its playlist id and file id, stamped with the pass
     * version.
     */
    void applyRemovedPlaylistEntry(long version) {
        for (RemovedPlaylistMember pmItem : removedPlaylistMember) {
            dbHelper.removePlaylistEntry(pmItem.playlistID, pmItem.fileID, version);
        }
    }
    
    /**
     * Builds sync.db in the app's database folder from scratch: an existing file is deleted first,
     * and failing to delete it is the only path that returns false. Rows of six tables whose
     * _version is above the given version are copied with their _id intact, which lets
     * updateFromSyncDB match them back by id. The local database is only read; the copy runs in
     * one transaction on the new file, which is closed at the end.
     */
    public boolean createSyncingDB(long localDBVersion) {
        Log.i(TAG, "createSyncingDB for version: " + localDBVersion);
        // getDatabasePath only builds the path; the file itself is created when the helper below
        // opens it.
        File sdbFile = context.getDatabasePath("sync.db");
        if (sdbFile.exists()) {
            if (!sdbFile.delete()) {
                Log.e(TAG, "Can not delete the syncing db file.");
                return false;
            }
        }
        
        DatabaseHelper sdbHelper = new DatabaseHelper(context, sdbFile.getAbsolutePath(), null, 1);
        SQLiteDatabase sdb = sdbHelper.getWritableDatabase();
        sdb.beginTransaction();
        
        Cursor c = null;
        String[] columnNames;
        // The extra localDBVersion argument has no matching specifier and is ignored, so the
        // condition is just _version>? with the value bound below. For localDBVersion 5, rows
        // stamped 6 and higher are copied.
        String strCondition = String.format("%s>?", "_version",
                localDBVersion);
        String[] strConditionArgs = new String[] { String.valueOf(localDBVersion) };
        
        //
        // table: file
        // 
        c = db.query("file_table", null, strCondition, strConditionArgs, null, null, null);
        Log.i(TAG, "items need to sync in file table, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                // These numeric columns are copied as longs and every other column as text; a new
                // numeric column in file_table needs to be added to this list to keep its numeric
                // form in the copy.
                if (columnNames[i].equals("_id") ||
                    columnNames[i].equals("_version") ||
                    columnNames[i].equals("last_modified_time") ||
                    columnNames[i].equals("create_time") ||
                    columnNames[i].equals("size") ||
                    columnNames[i].equals("date_taken") ||
                    columnNames[i].equals("width") ||
                    columnNames[i].equals("height") ||
                    columnNames[i].equals("duration") ||
                    columnNames[i].equals("track"))
                {
                    contentValues.put(columnNames[i], c.getLong(i));
                }
                else
                {
                    contentValues.put(columnNames[i], c.getString(i));
                }
            }
            
            // A failed insert is logged and the row skipped; the method still commits and returns
            // true.
            if (-1 == sdb.insert("file_table", null, contentValues)) {
                Log.e(TAG, String.format("Failed to insert to SyncDB FileTable:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("path")));
            } else {
                Log.d(TAG, String.format("Insert to SyncDB File Table:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("path")));
            }
        }
        c.close();
        
        //
        // table playlist
        //
        c = db.query("playlist_table", null, strCondition, strConditionArgs, null, null, null);
        Log.i(TAG, "items need to sync in playlist table, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                // Only the id and version are numeric in playlist_table; the name and other
                // columns are copied as text.
                if (columnNames[i].equals("_id") ||
                    columnNames[i].equals("_version"))                
                {
                    contentValues.put(columnNames[i], c.getLong(i));
                }
                else
                {
                    contentValues.put(columnNames[i], c.getString(i));
                }
            }
            if (-1 == sdb.insert("playlist_table", null, contentValues)) {
                Log.e(TAG, String.format("Failed to insert to SyncDB Playlist Table:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("name")));
            } else {
                Log.d(TAG, String.format("Insert to SyncDB Playlist Table:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("name")));
            }
        }
        c.close();
        
        //
        // table playlist_entry
        // 
        c = db.query("playlist_entry_table", null, strCondition, strConditionArgs, null, null, null);
        Log.i(TAG, "item need to sync in playlist entry table, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                // The entry tables hold only numeric columns, so every value is copied as a long.
                contentValues.put(columnNames[i], c.getLong(i));
            }
            if (-1 ==  sdb.insert("playlist_entry_table", null, contentValues)) {
                Log.e(TAG, String.format("Failed to insert to SyncDB PlaylistEntry Table: (%d):playlistID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("playlist_id"), contentValues.getAsLong("file_id")));
            } else {
                Log.d(TAG, String.format("Insert to SyncDB PlaylistEntry Table: (%d):playlistID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("playlist_id"), contentValues.getAsLong("file_id")));
            }
        }
        c.close();
        
        //
        // table: collection
        //
        c = db.query("collection_table", null, strCondition, strConditionArgs, null, null, null);
        Log.i(TAG, "item need to sync in collection table, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equals("_id") ||
                        columnNames[i].equals("_version"))
                {
                    contentValues.put(columnNames[i], c.getLong(i));
                }
                else
                {
                    contentValues.put(columnNames[i], c.getString(i));
                }
            }
            long cid = contentValues.getAsLong("_id");
            if (-1  == sdb.insert("collection_table", null, contentValues)) {
                Log.e(TAG, String.format("Failed to insert to SyncDB CollectionTable: (%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("category_name")));
            } else {
                Log.d(TAG, String.format("Insert to SyncDB CollectionTable: (%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("category_name")));
            }
        }
        c.close();
        
        //
        // table: collection_entry
        // 
        c = db.query("collection_entry_table", null, strCondition, strConditionArgs, null, null, null);
        Log.i(TAG, "Item need to sync in collection entry table, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                contentValues.put(columnNames[i], c.getLong(i));
            }
            if (-1 ==sdb.insert("collection_entry_table", null, contentValues)) {
                Log.e(TAG, String.format("Failed to insert to SyncDB CollectionEntryTable Table: (%d):collectionID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("collection_id"), contentValues.getAsLong("file_id")));
            } else {
                Log.d(TAG, String.format("Insert to SyncDB CollectionEntryTable Table: (%d):collectionID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("collection_id"), contentValues.getAsLong("file_id")));
            }
        }
        c.close();
        
        // table delete action table
        c = db.query("delete_action_table", null, strCondition, strConditionArgs, null, null, null);
        Log.i(TAG, "Item need to sync in delete action table, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                // action_entry_key is the _id of the deleted row and stays numeric;
                // action_table_name stays text and is checked against isSyncedTable when the file
                // is merged back.
                if (columnNames[i].equals("_id") ||
                        columnNames[i].equals("_version") ||
                        columnNames[i].equals("action_entry_key"))
                {
                    contentValues.put(columnNames[i], c.getLong(i));
                }
                else
                {
                    contentValues.put(columnNames[i], c.getString(i));
                }
            }
            if (-1 == sdb.insert("delete_action_table", null, contentValues)) {
                Log.e(TAG, String.format("Failed to insert delete action: (%s:%d)", 
                        contentValues.getAsString("action_table_name"),
                        contentValues.getAsLong("action_entry_key")));
            } else {
                Log.d(TAG, String.format("Insert delete actioin: (%s:%d)", 
                        contentValues.getAsString("action_table_name"),
                        contentValues.getAsLong("action_entry_key")));
            }
        }
        c.close();
        
        // the sync database takes over the local data version and database id
        long localVersion = dbHelper.getDataVersion();
        Log.i(TAG, "sync database version = " + localVersion);
        // Copying the local version lets the receiving side continue numbering from the same point
        // after a merge.
        sdbHelper.setDataVersion(localVersion);
        
        long dbID = dbHelper.getDatabaseID();
        Log.i(TAG, "sync database id = " + dbID);
        sdbHelper.setDatabaseID(dbID);
        
        // Marked successful only after all six tables and both settings are written, so the new
        // file is committed as a whole.
        sdb.setTransactionSuccessful();
        sdb.endTransaction();
        
        sdbHelper.close();        
        return true;
    }
    
    /**
     * Merges every row of a sync database into the local one, not only newer rows: a row whose _id
     * already exists locally is overwritten with the incoming values, any other is inserted with
     * that _id. Deletions listed in delete_action_table are applied next, and the local data
     * version and database id are then replaced by the sync file's. Everything runs in one
     * transaction on the local database; single-row failures are logged and skipped, and the
     * method returns true.
     */
    public boolean updateFromSyncDB(String syncDBPath) {
        Log.i(TAG, "update from sync database");
        
        DatabaseHelper sdbHelper = new DatabaseHelper(context, syncDBPath, null, 1);
        SQLiteDatabase sdb = sdbHelper.getReadableDatabase();
        
        String[] columnNames;
        
        // start updating
        db.beginTransaction();
        
        //
        // update file table from phone
        //
        Cursor c = sdb.query("file_table", null, null, null, null, null, null);
        Log.i(TAG, "Update file table from phone, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equals("_id") ||
                    columnNames[i].equals("_version") ||
                    columnNames[i].equals("last_modified_time") ||
                    columnNames[i].equals("size") ||
                    columnNames[i].equals("date_taken") ||
                    columnNames[i].equals("width") ||
                    columnNames[i].equals("height") ||
                    columnNames[i].equals("duration") ||
                    columnNames[i].equals("track"))
                {
                    contentValues.put(columnNames[i], c.getLong(i));
                }
                else if (columnNames[i].equals("create_time"))
                {
                    // create_time is not taken from the incoming file; every merged file row gets
                    // 0.
                    contentValues.put(columnNames[i], 0);
                }
                else
                {
                    contentValues.put(columnNames[i], c.getString(i));
                }
            }
            
            long fileID = contentValues.getAsLong("_id");
            // Updating or inserting by _id keeps ids identical on both sides, which the merged
            // playlist and collection entries need because they refer to files and lists by id.
            if (dbHelper.isItemExist("file_table", fileID)) {
                String strWhere = "_id=?"; 
                String[] strWhereArgs = new String[] { String.valueOf(fileID) };
                if (db.update("file_table", contentValues, strWhere, strWhereArgs) <= 0) {
                    Log.e(TAG, String.format("Faile to Update file table:(%d)%s", fileID, contentValues.getAsString("path")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Update file table:(%d)%s", fileID, contentValues.getAsString("path")));
                }
            } else {
                if (-1 == db.insert("file_table", null, contentValues)) {
                    Log.e(TAG, String.format("Faile to insert file table:(%d)%s", fileID, contentValues.getAsString("path")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Insert file table:(%d)%s", fileID, contentValues.getAsString("path")));
                }
            }
        }
        c.close();
        
        //
        // table playlist from phone
        //
        c = sdb.query("playlist_table", null, null, null, null, null, null);
        Log.i(TAG, "Update playlist table from phone, count = " + c.getCount());
        columnNames = c.getColumnNames();        
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equals("_id") ||
                        columnNames[i].equals("_version"))
                {
                    contentValues.put(columnNames[i], c.getLong(i));
                }
                else
                {
                    contentValues.put(columnNames[i], c.getString(i));
                }
            }
            
            long playlistID = contentValues.getAsLong("_id");
            if (dbHelper.isItemExist("playlist_table", playlistID)) {
                String strWhere = "_id=?";
                String[] strWhereArgs = new String[] { String.valueOf(playlistID) };
                if (db.update("playlist_table", contentValues, strWhere, strWhereArgs) <= 0) {
                    Log.e(TAG, String.format("Failed to update Playlist Table:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("name")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Update Playlist Table:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("name")));
                }
            } else {
                if (-1 == db.insert("playlist_table", null, contentValues)) {
                    Log.e(TAG, String.format("Failed to insert Playlist Table:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("name")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Insert Playlist Table:(%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("name")));
                }
            }
        }
        c.close();
        
        //
        // table playlist_entry from phone
        //
        c = sdb.query("playlist_entry_table", null, null, null, null, null, null);
        Log.i(TAG, "Update playlist entry table from phone, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                // Entry rows are all numeric, so every value is read as a long, the same way
                // createSyncingDB wrote them.
                contentValues.put(columnNames[i], c.getLong(i));
            }
            
            long playlistEntryID = contentValues.getAsLong("_id");
            if (dbHelper.isItemExist("playlist_entry_table", playlistEntryID)) {
                String strWhere = "_id=?";
                String[] strWhereArgs = new String[] { String.valueOf(playlistEntryID) };
                if (db.update("playlist_entry_table", contentValues, strWhere, strWhereArgs) <= 0) {
                    Log.e(TAG, String.format("Failed to update PlaylistEntry Table: (%d):playlistID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("playlist_id"), contentValues.getAsLong("file_id")));
                    continue;
                }  else {
                    Log.d(TAG, String.format("Update PlaylistEntry Table: (%d):playlistID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("playlist_id"), contentValues.getAsLong("file_id")));
                }
            } else {
                if (-1 == db.insert("playlist_entry_table", null, contentValues)) {
                    Log.e(TAG, String.format("Failed to insert PlaylistEntry Table: (%d):playlistID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("playlist_id"), contentValues.getAsLong("file_id")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Insert PlaylistEntry Table: (%d):playlistID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("playlist_id"), contentValues.getAsLong("file_id")));
                }
            }
        }
        c.close();
        
        //
        // update collection table from phone
        //
        c = sdb.query("collection_table", null, null, null, null, null, null);
        Log.i(TAG, "Update collection table from phone, count = " + c.getCount());
        columnNames = c.getColumnNames();
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equals("_id") ||
                        columnNames[i].equals("_version"))
                {
                    contentValues.put(columnNames[i], c.getLong(i));
                }
                else
                {
                    contentValues.put(columnNames[i], c.getString(i));
                }
            }
            
            long categoryID = contentValues.getAsLong("_id");
            if (dbHelper.isItemExist("collection_table", categoryID)) {
                String strWhere =  "_id=?";
                String[] strWhereArgs = new String[] { String.valueOf(categoryID) };
                if (db.update("collection_table", contentValues, strWhere, strWhereArgs) <= 0) {
                    Log.e(TAG, String.format("Failed to Update CollectionTable: (%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("category_name")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Update CollectionTable: (%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("category_name")));
                }
            } else {
                if (-1 == db.insert("collection_table", null, contentValues)) {
                    Log.e(TAG, String.format("Failed to insert CollectionTable: (%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("category_name")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Insert CollectionTable: (%d):%s", contentValues.getAsLong("_id"), contentValues.getAsString("category_name")));
                }
            }
        }
        c.close();
        
        //
        // update collection_entry table from phone
        //
        c = sdb.query("collection_entry_table", null, null, null, null, null, null);
        Log.i(TAG, "Update collection entry table from phone, count = " + c.getCount());
        columnNames = c.getColumnNames();        
        while (c.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < columnNames.length; i++) {
                contentValues.put(columnNames[i], c.getLong(i));
            }
            
            long collectionEntryID = contentValues.getAsLong("_id");
            if (dbHelper.isItemExist("collection_entry_table", collectionEntryID)) {
                String strWhere = "_id=?";
                String[] strWhereArgs = new String[] { String.valueOf(collectionEntryID) };
                if (db.update("collection_entry_table", contentValues, strWhere, strWhereArgs) <= 0) {
                    Log.e(TAG, String.format("Failed update CollectionEntryTable Table: (%d):collectionID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("collection_id"), contentValues.getAsLong("file_id")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Update CollectionEntryTable Table: (%d):collectionID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("collection_id"), contentValues.getAsLong("file_id")));
                }
            } else {
                if (-1 == db.insert("collection_entry_table", null, contentValues)) {
                    Log.e(TAG, String.format("Failed insert CollectionEntryTable Table: (%d):collectionID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("collection_id"), contentValues.getAsLong("file_id")));
                    continue;
                } else {
                    Log.d(TAG, String.format("Insert CollectionEntryTable Table: (%d):collectionID=%d, fileID=%d", contentValues.getAsLong("_id"), contentValues.getAsLong("collection_id"), contentValues.getAsLong("file_id")));
                }
            }
        }
        c.close();
        
        // delete action table
        c = sdb.query("delete_action_table", null, null, null, null, null, null);
        Log.i(TAG, "perform delete acion table from phone, count = " + c.getCount());
        int table_index = c.getColumnIndex("action_table_name");
        int key_index = c.getColumnIndex("action_entry_key");
        while (c.moveToNext()) {
            String table_name = c.getString(table_index);
            long key = c.getLong(key_index);

            // The name read from the file is passed to delete as the table name, so only the five
            // tables in isSyncedTable may be targeted; any other name is logged and skipped.
            if (!isSyncedTable(table_name)) {
                Log.e(TAG, String.format("Can not delete item %d on unknown table %s", key, table_name));
                continue;
            }

            String strWhere;
            String[] strWhereArgs;
            strWhere = "_id=?";
            strWhereArgs = new String[1];
            strWhereArgs[0] = String.valueOf(key);
            
            // Each action deletes at most the row with that _id; when nothing matches, for example
            // a row that was never present here, the count is 0 and the action is only logged.
            int count = db.delete(table_name, strWhere, strWhereArgs);
            if (0 == count) {
                Log.e(TAG, String.format("Can not delete item %d on tablet %s", key, table_name));
                continue;
            } else {
                Log.d(TAG, String.format("Delete item %d on tablet %s", key, table_name));
            }
        }
        c.close();
        
        // Taken inside the same transaction as the merge, so the version and database id change
        // only when the whole merge commits.
        long version = sdbHelper.getDataVersion();
        dbHelper.setDataVersion(version);
        Log.i(TAG, "update version to: " + version);
        
        long dbID = sdbHelper.getDatabaseID();
        dbHelper.setDatabaseID(dbID);
        
        db.setTransactionSuccessful();
        db.endTransaction();
        
        sdbHelper.close();
        return true;
    }

    /**
     * Names the tables whose rows updateFromSyncDB may delete; delete_action_table itself is not
     * among them.
     */
    private static boolean isSyncedTable(String tableName) {
        return "file_table".equals(tableName) ||
                "playlist_table".equals(tableName) ||
                "playlist_entry_table".equals(tableName) ||
                "collection_table".equals(tableName) ||
                "collection_entry_table".equals(tableName);
    }

}
