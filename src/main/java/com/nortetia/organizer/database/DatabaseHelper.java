/*
 * Keeps an SQLite catalogue of media files, documents, bookmarks, playlists and user categories in
 * one of three database files: organizer.db and phone.db through shared static helpers, and
 * sync.db through a new helper on each call. Add, update and remove calls write the caller's
 * version into each touched row's _version, and setDataVersion then raises the single row of
 * data_version_table. Removals leave a row in delete_action_table naming the table and the removed
 * _id. New rows take their _id from getNewID, one counter shared by all tables of a database.
 * Thumbnails are made on demand as JPEG files, and their paths are stored back through
 * updateFileTable.
 */
package com.nortetia.organizer.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.screensharesuite.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One helper per database file. The file name given to the constructor sets isCacheDB, which
 * changes only how deleteContentFile finds files on disk.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    /**
     * File names resolved through Context.getDatabasePath; each static getter below opens one of
     * them.
     */
    public static final String LOCAL_DATABASE_NAME = "organizer.db";
    public static final String CACHE_DATABASE_FILENAME = "phone.db";
    public static final String SYNCING_DATABASE_FILENAME = "sync.db";
    /**
     * Shared helpers for organizer.db and phone.db, created lazily by their getters; sync.db has
     * no shared helper.
     */
    private static DatabaseHelper localDBHelper;
    private static DatabaseHelper cacheDBHelper;
    /**
     * Guards getNoThumbnail so that only one thread at a time creates the placeholder file and its
     * folder.
     */
    private Object mNoThumbLock = new Object();
    public static final int DATABASE_VERSION_1 = 1;

    private Context context;
    /**
     * Floor for setDataVersion: a version at or below this value is never written.
     */
    private long latestSetVersion = 0;

    /**
     * True only when this helper opened phone.db by its absolute path. deleteContentFile then maps
     * each catalogue path to its cached copy before deleting.
     */
    private boolean isCacheDB = false;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        // Compares against the absolute path, which is the form getPhoneCacheDatabase passes; a
        // relative name for the same file leaves this false.
        isCacheDB = context.getDatabasePath(CACHE_DATABASE_FILENAME).getAbsolutePath().equals(name);
    }

    /**
     * Runs once, when the file has no schema yet, on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Create the database file structure.");
        db.execSQL(FileTable.CREATE_TABLE_SQL);
        db.execSQL(PlaylistTable.CREATE_TABLE_SQL);
        db.execSQL(PlaylistEntryTable.CREATE_TABLE_SQL);
        db.execSQL(CollectionTable.CREATE_TABLE_SQL);
        db.execSQL(CollectionEntryTable.CREATE_TABLE_SQL);
        db.execSQL(DataVersionTable.CREATE_TABLE_SQL);
        db.execSQL(DeleteActionTable.CREATE_TABLE_SQL);
        db.execSQL(IDTable.CREATE_TABLE_SQL);

        // data_version_table is meant to hold exactly this one row: the getters read only the
        // first row and the setters update without a where clause. The database id starts as the
        // creation time in milliseconds.
        ContentValues rowValues = new ContentValues();
        rowValues.put("_version", 0);
        rowValues.put("database_id", new Date().getTime());
        db.insert("data_version_table", null, rowValues);

        // Most lookups in this class select on file_table.path, and this index serves them.
        String indexSQL = String.format("CREATE INDEX %s ON %s (%s);", "file_name_index", "file_table", "path");
        db.execSQL(indexSQL);
    }

    /**
     * The getters here all open with DATABASE_VERSION_1, so no upgrade step is defined.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Checks only that the file exists without opening it, so onCreate is not triggered.
     */
    public static boolean isLocalDatabaseExist(Context context) {
        File f = context.getDatabasePath(LOCAL_DATABASE_NAME);
        return f.exists();
    }

    /**
     * Lazily creates the shared helper for organizer.db; the Context passed on the first call is
     * kept for the lifetime of the instance.
     */
    public static DatabaseHelper getLocalDatabase(Context context) {
        if (localDBHelper == null) {
            String path = context.getDatabasePath(LOCAL_DATABASE_NAME).getAbsolutePath();
            localDBHelper = new DatabaseHelper(context, path, null, DATABASE_VERSION_1);
        }
        return localDBHelper;
    }

    /**
     * Unlike the other getters, returns a new helper every time, each with its own connection to
     * sync.db.
     */
    public static DatabaseHelper getSyncingDatabase(Context context) {
        String path = context.getDatabasePath(SYNCING_DATABASE_FILENAME).getAbsolutePath();
        DatabaseHelper syncDBHelper = new DatabaseHelper(context, path, null, DATABASE_VERSION_1);
        return syncDBHelper;
    }

    /**
     * Lazily created shared helper for phone.db; the absolute path passed here is what makes
     * isCacheDB true for it.
     */
    public static DatabaseHelper getPhoneCacheDatabase(Context context) {
        if (cacheDBHelper == null) {
            String path = context.getDatabasePath(CACHE_DATABASE_FILENAME).getAbsolutePath();
            cacheDBHelper = new DatabaseHelper(context, path, null, DATABASE_VERSION_1);
        }
        return cacheDBHelper;
    }

    /**
     * Reads database_id from the first row of data_version_table; returns 0 and logs when that row
     * is missing. clearDB also sets it to 0, so 0 can mean either case.
     */
    public long getDatabaseID() {
        long databaseID = 0;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("data_version_table", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int index = c.getColumnIndex("database_id");
            databaseID = c.getLong(index);
        } else {
            Log.e(TAG, "Can not get database'ID, return default " + databaseID);
        }
        c.close();

        return databaseID;
    }

    /**
     * Updates every row of data_version_table, which onCreate leaves as one row; logs when no row
     * exists.
     */
    public void setDatabaseID(long id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues rowValues = new ContentValues();
        rowValues.put("database_id", id);
        int number = db.update("data_version_table", rowValues, null, null);
        if (number == 0) {
            Log.e(TAG, "Can not set the Database ID");
        }
    }

    /**
     * Highest version written so far, read from the first row of data_version_table; 0 for a fresh
     * or cleared database, or when the row is missing.
     */
    public long getDataVersion() {
        long dataVersion = 0;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("data_version_table", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            int index = c.getColumnIndex("_version");
            dataVersion = c.getLong(index);
        } else {
            Log.e(TAG, "Can not get database's data version, return default " + dataVersion);
        }
        c.close();
        return dataVersion;
    }

    public void setDataVersion(long version) {
        // The row is written only when the version is greater than latestSetVersion and than the
        // stored version; any other value leaves the stored data version unchanged.
        if (latestSetVersion < version) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues rowValues = new ContentValues();
            rowValues.put("_version", version);
            // The where clause keeps the stored value from going down: with 7 stored,
            // setDataVersion(5) matches no row and 7 stays, while setDataVersion(9) writes 9.
            db.update("data_version_table", rowValues, "_version<?", new String[] { String.valueOf(version) });
        }
    }

    /**
     * Hands out ids from the one-row counter in id_table. With an empty table it inserts 0, writes
     * 1 and returns 1; the next call reads 1, writes 2 and returns 2.
     */
    public long getNewID() {
        long id = 0L;
        SQLiteDatabase db = getWritableDatabase();
        String[] columns = {"_id"};
        Cursor c = db.query("id_table", columns, null, null, null, null, null);
        if (c.moveToFirst()) {
            id = c.getLong(0);
        } else {

            // First use, or after clearDB emptied id_table: seed the counter at 0 so the update
            // below has a row to change.
            ContentValues rowValues = new ContentValues();
            rowValues.put("_id", 0);
            db.insert("id_table", null, rowValues);
        }
        c.close();
        long newID = id + 1;
        ContentValues rowValues = new ContentValues();
        rowValues.put("_id", newID);
        // No where clause, because the counter is a single row; every row would be set if there
        // were more.
        db.update("id_table", rowValues, null, null);

        return 1 + id;
    }

    /**
     * Every row created through this class takes its _id from here, so _id values do not repeat
     * across the file, playlist and collection tables of one database.
     */
    public void setEntryID(ContentValues cv) {
        cv.put("_id", getNewID());
    }

    /**
     * Copies size and modification time from the file on disk, and also stores the modification
     * time as create_time; getModifiedFiles relies on that to notice later changes. Returns false
     * without changing cv when no file exists at the path.
     */
    boolean setFileGeneralInfomation(String filePath, ContentValues cv) {
        File f = new File(filePath);
        if (!f.exists()) {
            return false;
        }
        cv.put("last_modified_time", f.lastModified());
        cv.put("create_time", f.lastModified());
        cv.put("size", f.length());
        cv.put("path", filePath);

        return true;
    }

    /**
     * File name without its last extension: "song.final.mp3" gives "song.final". A name with no
     * dot, or whose last dot is its first character like ".nomedia", is kept whole.
     */
    String getTitleFromFilePath(String filePath) {
        File f = new File(filePath);
        String title = f.getName();
        int endIndex = title.lastIndexOf(".");
        if (endIndex != -1 && endIndex != 0) {
            title = title.substring(0, endIndex);
        }

        return title;
    }

    /**
     * Parent directory path, used as the bucket; null for a path with no parent, such as a bare
     * file name.
     */
    String getBucketFromFilePath(String filePath) {
        File f = new File(filePath);
        return f.getParent();
    }

    /**
     * Inserts an image or video row unless the path is already catalogued, in which case it
     * returns true and leaves the existing row as it is. The id is drawn before the file on disk
     * is checked, so a missing file still advances the id counter.
     */
    public boolean addImageVideoFile(String title, String bucket, String bucketDisplay, boolean isVideo,
            long dateTaken, int width, int height, long duration, String filePath, String mimeType, String thumbnail, long version) {
        /*检查数据库中是否已经存在要加入的文件*/
        Cursor c = findFile(filePath);
        if (c.getCount() > 0) {
            c.close();
            /*已经存在仍算添加成功*/
            return true;
        } else {
            c.close();
        }
        ContentValues rowValues = new ContentValues();
        setEntryID(rowValues);

        /*文件大小，修改时间等基本信息设置*/
        if (!setFileGeneralInfomation(filePath, rowValues)) {
            return false;
        }

        // Must run after setFileGeneralInfomation, because a dateTaken of 0 is replaced by the
        // create_time that step put into rowValues.
        if (!setupImageVideoContentValue(rowValues, title, bucket, bucketDisplay, isVideo, dateTaken, width, height, duration, filePath, mimeType, thumbnail)) {
            return false;
        }
        rowValues.put("_version", version);
        /*添加到数据表中*/
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert("file_table", null, rowValues);
        if (id != -1) {
            // The stored data version moves only for inserts that succeeded.
            setDataVersion(version);
        }

        return id != -1;
    }

    /**
     * Rewrites the catalogued row for this path from the disk file and the given fields. Returns
     * false when the path is not in file_table or the file no longer exists; the data version is
     * raised only when at least one row changed.
     */
    public boolean updateImageVideo(String title, String bucket, String bucketDisplay, boolean isVideo,
            long dateTaken, int width, int height, long duration, String filePath, String mimeType, String thumbnail, long version) {
        String selection = "path=?";
        String[] selectionArgs = {filePath};
        Cursor c = findFile(filePath);
        if (c.getCount() == 0) {
            Log.e(TAG, String.format("Can not update the image/video file: %s, no such file in database.", filePath));
            c.close();

            return false;
        }
        // The cursor's row is not read; the cursor is only closed on each exit below.
        c.moveToFirst();

        ContentValues rowValues = new ContentValues();
        /*文件大小，修改时间等基本信息设置*/
        if (!setFileGeneralInfomation(filePath, rowValues)) {
            c.close();
            return false;
        }

        if (!setupImageVideoContentValue(rowValues, title, bucket, bucketDisplay, isVideo, dateTaken, width, height, duration, filePath, mimeType, thumbnail)) {
            c.close();
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        rowValues.put("_version", version);
        long row = db.update("file_table", rowValues, selection, selectionArgs);
        if (row > 0) {
            setDataVersion(version);
        }
        c.close();

        return row != -1;
    }

    /**
     * Fills the image and video columns, taking title and bucket from the path when they are null.
     * bucket_display and thumbnail are left out of rowValues when null, so an update keeps their
     * stored values. Always returns true.
     */
    protected boolean setupImageVideoContentValue(ContentValues rowValues, String title, String bucket, String bucketDisplay, boolean isVideo,
            long dateTaken, int width, int height, long duration, String filePath, String mimeType, String thumbnail) {
        if (title != null) {
            rowValues.put("title", title);
        } else {
            rowValues.put("title", getTitleFromFilePath(filePath));
        }

        if (bucket != null) {
            rowValues.put("bucket", bucket);
        } else {
            rowValues.put("bucket", getBucketFromFilePath(filePath));
        }

        if (bucketDisplay != null) {
            rowValues.put("bucket_display", bucketDisplay);
        }
        // Thumbnail generation and the photo and video queries select on this type value.
        rowValues.put("type", isVideo ? "video" : "image");
        // Example: dateTaken 0 for a file last modified at 5000 ms stores 5000; any non-zero
        // dateTaken is stored as given.
        rowValues.put("date_taken", dateTaken == 0 ? rowValues.getAsLong("create_time") : dateTaken);
        rowValues.put("width", width);
        rowValues.put("height", height);
        rowValues.put("duration", duration);
        if (mimeType != null) {
            rowValues.put("mime_type", mimeType);
        } else {
            rowValues.put("mime_type", FileUtil.getMIMEType(filePath));
        }

        if (thumbnail != null) {
            rowValues.put("thumbnail", thumbnail);
        }

        return true;
    }

    /**
     * Same flow as addImageVideoFile for audio: an existing path counts as success, the id is
     * drawn first, and the data version is raised only after a successful insert.
     */
    public boolean addMusicFile(String title, String album, String artist, long duration, int track, String filePath, String mimeType, String thumbnail, String bucket, String bucketDisplay,
            long version) {
        /*检查数据库中是否已经存在要加入的文件*/
        Cursor c = findFile(filePath);
        if (c.getCount() > 0) {
            c.close();
            /*已经存在仍算添加成功*/
            return true;
        } else {
            c.close();
        }
        ContentValues rowValues = new ContentValues();
        setEntryID(rowValues);

        /*文件大小，修改时间等基本信息设置*/
        if (!setFileGeneralInfomation(filePath, rowValues)) {
            return false;
        }

        if (!setupMusicContentValue(rowValues, title, album, artist, duration, track, filePath, mimeType, thumbnail, bucket, bucketDisplay)) {
            return false;
        }

        /*添加到数据表中*/
        SQLiteDatabase db = getWritableDatabase();
        rowValues.put("_version", version);
        long id = db.insert("file_table", null, rowValues);
        if (id != -1) {
            setDataVersion(version);
        }

        return id != -1;
    }

    /**
     * Updates the audio row for this path. Unlike updateImageVideo, album, artist, bucket and
     * bucket_display are written even when null, which clears stored values.
     */
    public boolean updateMusicFile(String title, String album, String artist, long duration, int track, String filePath, String mimeType, String thumbnail, String bucket, String bucketDisplay,
            long version) {
        Cursor c = findFile(filePath);
        if (c.getCount() == 0) {
            Log.e(TAG, String.format("Can not update the music file: %s, no such file in database.", filePath));
            c.close();

            return false;
        }
        c.close();

        ContentValues rowValues = new ContentValues();
        /*文件大小，修改时间等基本信息设置*/
        if (!setFileGeneralInfomation(filePath, rowValues)) {
            return false;
        }

        if (!setupMusicContentValue(rowValues, title, album, artist, duration, track, filePath, mimeType, thumbnail, bucket, bucketDisplay)) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        String selection = "path=?";
        String[] selectionArgs = {filePath};

        rowValues.put("_version", version);
        long row = db.update("file_table", rowValues, selection, selectionArgs);
        if (row > 0) {
            setDataVersion(version);
        }

        return row != -1;
    }

    /**
     * Fills the audio columns. Title falls back to the file name; album, artist, bucket and
     * bucket_display are stored as given, nulls included; an empty thumbnail is stored as SQL NULL
     * rather than an empty string. Always returns true.
     */
    public boolean setupMusicContentValue(ContentValues rowValues, String title, String album, String artist, long duration, int track, String filePath, String mimeType, String thumbnail,
            String bucket, String bucketDisplay) {
        if (title != null) {
            rowValues.put("title", title);
        } else {
            rowValues.put("title", getTitleFromFilePath(filePath));
        }

        rowValues.put("type", "audio");
        rowValues.put("album", album);
        rowValues.put("artist", artist);
        rowValues.put("duration", duration);
        rowValues.put("track", track);
        if (mimeType != null) {
            rowValues.put("mime_type", mimeType);
        } else {
            rowValues.put("mime_type", FileUtil.getMIMEType(filePath));
        }

        if (thumbnail != null && thumbnail.length() != 0) {
            rowValues.put("thumbnail", thumbnail);
        } else {
            rowValues.putNull("thumbnail");
        }

        rowValues.put("bucket", bucket);
        rowValues.put("bucket_display", bucketDisplay);

        return true;
    }

    /**
     * Inserts a row of type "document"; an existing path counts as success and is not updated.
     */
    public boolean addDocumentFile(String title, String bucket, String bucketDisplay, String filePath, String mimeType, long version) {
        Cursor c = findFile(filePath);
        if (c.getCount() > 0) {
            c.close();
            /*已经存在仍算添加成功*/
            return true;
        } else {
            c.close();
        }
        ContentValues rowValues = new ContentValues();
        setEntryID(rowValues);

        /*文件大小，修改时间等基本信息设置*/
        if (!setFileGeneralInfomation(filePath, rowValues)) {
            return false;
        }
        if (!setupDocumentContentValue(rowValues, title, bucket, bucketDisplay, filePath, mimeType)) {
            return false;
        }
        /*类型*/
        rowValues.put("type", "document");

        SQLiteDatabase db = getWritableDatabase();
        rowValues.put("_version", version);
        long id = db.insert("file_table", null, rowValues);
        if (id != -1) {
            setDataVersion(version);
        }

        return id != -1;
    }

    /**
     * Same as addDocumentFile but stores type "user_document". getDocuments and getModifiedFiles
     * select only "document" when no category name is given, so these rows are reached through the
     * category join.
     */
    public boolean addDocumentFileByCollection(String title, String bucket, String bucketDisplay, String filePath, String mimeType, long version) {
        Cursor c = findFile(filePath);
        if (c.getCount() > 0) {
            c.close();
            // 已经存在仍算添加成功
            return true;
        } else {
            c.close();
        }
        ContentValues rowValues = new ContentValues();
        setEntryID(rowValues);

        // 文件大小，修改时间等基本信息设置
        if (!setFileGeneralInfomation(filePath, rowValues)) {
            return false;
        }
        if (!setupDocumentContentValue(rowValues, title, bucket, bucketDisplay, filePath, mimeType)) {
            return false;
        }
        /* 类型 */
        rowValues.put("type", "user_document");

        SQLiteDatabase db = getWritableDatabase();
        rowValues.put("_version", version);
        long id = db.insert("file_table", null, rowValues);
        if (id != -1) {
            setDataVersion(version);
        }

        return id != -1;
    }

    /**
     * Rewrites title, bucket, bucket_display, mime type, size and times of an existing document
     * row. type is not written, so both document kinds keep theirs.
     */
    public boolean updateDocumentFile(String title, String bucket, String bucketDisplay, String filePath, String mimeType, long version) {
        Cursor c = findFile(filePath);
        if (c.getCount() == 0) {
            Log.e(TAG, String.format("Can not update the document file: %s, no such file in database.", filePath));
            c.close();

            return false;
        }
        c.moveToFirst();
        c.close();

        ContentValues rowValues = new ContentValues();
        /*文件大小，修改时间等基本信息设置*/
        if (!setFileGeneralInfomation(filePath, rowValues)) {
            return false;
        }

        if (!setupDocumentContentValue(rowValues, title, bucket, bucketDisplay, filePath, mimeType)) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        String selection = "path=?";
        String[] selectionArgs = {filePath};

        rowValues.put("_version", version);
        long row = db.update("file_table", rowValues, selection, selectionArgs);
        if (row > 0) {
            setDataVersion(version);
        }

        return row != -1;
    }

    /**
     * Always writes all four columns. bucket_display falls back to the last part of the bucket:
     * "/sdcard/Docs/a.pdf" gives bucket "/sdcard/Docs" and display "Docs".
     */
    protected boolean setupDocumentContentValue(ContentValues rowValues, String title, String bucket, String bucketDisplay, String filePath, String mimeType) {
        rowValues.put("title", title == null ? getTitleFromFilePath(filePath) : title);
        if (bucket == null) {
            bucket = getBucketFromFilePath(filePath);
        }
        rowValues.put("bucket", bucket);
        rowValues.put("bucket_display", bucketDisplay == null ? (new File(bucket)).getName() : bucketDisplay);
        rowValues.put("mime_type", mimeType == null ? FileUtil.getMIMEType(filePath) : mimeType);
        return true;
    }

    /**
     * Applies caller-given columns to the row with this path and adds _version into cv itself.
     * Returns true only when a row changed, and raises the data version only then.
     */
    public boolean updateFileTable(String filePath, ContentValues cv, long version) {
        String whereClause = "path=?";
        String[] whereArgs = {filePath};
        SQLiteDatabase db = getWritableDatabase();
        cv.put("_version", version);
        int rows = db.update("file_table", cv, whereClause, whereArgs);
        if (rows > 0) {
            setDataVersion(version);
        } else {
            Log.e(TAG, "Failed to update File table!");
        }

        return rows > 0;
    }

    /**
     * A bookmark is a file_table row whose path holds the URL. When the URL is already stored, the
     * row is rewritten through updateBookmark only if the title differs; either way the call
     * reports success.
     */
    public boolean addBookmark(String title, String url, long version) {
        Cursor c = findFile(url);
        if (c.getCount() > 0) {
            c.moveToFirst();
            int titleColumn = c.getColumnIndexOrThrow("title");
            String t = c.getString(titleColumn);
            if (!t.equals(title)) {
                updateBookmark(title, url, version);
            }
            c.close();
            /*已经存在仍算添加成功*/
            return true;
        } else {
            c.close();
        }
        ContentValues rowValues = new ContentValues();
        setEntryID(rowValues);

        setupBookmarkContentValue(rowValues, title, url);
        rowValues.put("_version", version);
        SQLiteDatabase db = getWritableDatabase();
        long id = db.insert("file_table", null, rowValues);
        if (id != -1) {
            setDataVersion(version);
        }

        return id != -1;
    }

    public boolean updateBookmark(String title, String url, long version) {
        String whereClause = "path=?";
        String[] whereArgs = {url};
        SQLiteDatabase db = getWritableDatabase();
        ContentValues rowValues = new ContentValues();
        setupBookmarkContentValue(rowValues, title, url);
        rowValues.put("_version", version);
        int rows = db.update("file_table", rowValues, whereClause, whereArgs);
        if (rows > 0) {
            setDataVersion(version);
        } else {
            Log.e(TAG, "Failed to update bookmark table!");
        }

        return rows > 0;
    }

    /**
     * Bookmarks have no file on disk, so size and both times are fixed at 0; getModifiedFiles
     * skips rows whose create_time is 0.
     */
    public void setupBookmarkContentValue(ContentValues cv, String title, String url) {
        cv.put("path", url);
        cv.put("title", title);
        cv.put("create_time", 0);
        cv.put("last_modified_time", 0);
        cv.put("size", 0);
        cv.put("type", "bookmark");
    }

    /**
     * Finds the playlist by name or creates it, then adds fileID to it at the given order. Pass
     * fileID -1 to only make sure the playlist exists. An empty or null name returns false; an
     * entry already present returns true without changing its order.
     */
    public boolean addPlaylist(String playlistName, long fileID, int order, long version) {
        if (playlistName == null || playlistName.length() == 0) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        String selection = "name=?";
        String[] selectionArgs = {playlistName};
        Cursor c = db.query("playlist_table", null, selection, selectionArgs, null, null, null);
        long playlistID = 0L;
        if (!c.moveToFirst()) {
            ContentValues rowValues = new ContentValues();
            setEntryID(rowValues);

            rowValues.put("name", playlistName);
            rowValues.put("_version", version);
            // insert returns the new row's rowid, which is then used as the playlist id for the
            // entry below.
            playlistID = db.insert("playlist_table", null, rowValues);
            if (playlistID == -1L) {
                Log.e(TAG, "Can not insert playlist database");
                c.close();
                return false;
            } else {
                setDataVersion(version);
            }
        } else {
            int idColIndex = c.getColumnIndex("_id");
            playlistID = c.getLong(idColIndex);
        }
        c.close();

        if (fileID == -1) {
            return true;
        }
        /*文件是否已经包含在列表中*/
        selection = String.format("%s=? AND %s=?", "playlist_id", "file_id");
        // One entry per playlist and file pair: adding the same file again is reported as success.
        String[] args = {String.valueOf(playlistID), String.valueOf(fileID)};
        c = db.query("playlist_entry_table", null, selection, args, null, null, null);
        if (c.moveToFirst()) {
            Log.w(TAG, String.format("The database already have record for music(%s) in playlist(%d)", playlistName, fileID));
            c.close();

            return true;
        }

        ContentValues rowValues = new ContentValues();
        setEntryID(rowValues);

        rowValues.put("playlist_id", playlistID);
        rowValues.put("file_id", fileID);
        rowValues.put("play_order", order);
        rowValues.put("_version", version);

        long id = db.insert("playlist_entry_table", null, rowValues);
        if (id != -1) {
            setDataVersion(version);
        }
        c.close();

        return id != -1;
    }

    /**
     * Creates a user category with this name and extensions string unless one with that name
     * exists. An existing category is left unchanged, extensions included, and the call still
     * returns true; false comes only from a failed insert.
     */
    public boolean addNewCategory(String collectionName, String extensions, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = "category_name=?";
        String[] selectionArgs = {collectionName};
        Cursor c = db.query("collection_table", null, selection, selectionArgs, null, null, null);
        long collectionID = 0L;
        if (!c.moveToFirst()) {
            ContentValues rowValues = new ContentValues();
            setEntryID(rowValues);

            rowValues.put("category_name", collectionName);
            rowValues.put("extensions", extensions);
            rowValues.put("_version", version);

            collectionID = db.insert("collection_table", null, rowValues);
            if (collectionID == -1L) {
                Log.e(TAG, "Can not insert collection database");
                c.close();
                return false;
            } else {
                setDataVersion(version);
            }
        } else {
            int idColIndex = c.getColumnIndex("_id");
            collectionID = c.getLong(idColIndex);
        }
        c.close();

        return true;
    }

    /**
     * Adds a file to a user category at the given order; an existing pair returns true without
     * changing its order. Neither id is checked against its own table.
     */
    public boolean addUserCategoryFiles(long categoryID, long fileID, int order, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = String.format("%s=? AND %s=?", "collection_id", "file_id");
        String[] selectionArgs = {String.valueOf(categoryID), String.valueOf(fileID)};
        Cursor c = db.query("collection_entry_table", null, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            Log.w(TAG, String.format("The database already have record for file(%d) in category(%d)", fileID, categoryID));
            c.close();

            return true;
        } else {
            ContentValues rowValues = new ContentValues();
            setEntryID(rowValues);

            rowValues.put("collection_id", categoryID);
            rowValues.put("file_id", fileID);
            rowValues.put("collection_order", order);
            rowValues.put("_version", version);

            long id = db.insert("collection_entry_table", null, rowValues);
            if (id != -1) {
                setDataVersion(version);
            }
            c.close();
            if (id == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an open cursor over all columns of rows with this path; the caller must close it. A
     * null path is searched as the empty string.
     */
    public Cursor findFile(String filePath) {
        filePath = filePath == null ? "" : filePath;
        SQLiteDatabase db = getWritableDatabase();
        String selection = "path=?";
        String[] selectionArgs = {filePath};
        Cursor c = db.query("file_table", null, selection, selectionArgs, null, null, null);

        return c;
    }

    /**
     * Deletes the category row and records the deletion, then removes and records every entry of
     * that category. When no row had that id, the entries are left alone.
     */
    public void removeUserCategory(long categoryID, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(categoryID)};
        int removed = db.delete("collection_table", where, whereArgs);
        if (removed > 0) {
            addDeleteAction("collection_table", categoryID, version);
            removeUserFileEntry(categoryID, -1, version);
        } else {
            Log.w(TAG, "Nothing user category is removed");
        }

    }

    /**
     * Renames a category and stamps it with the version; the data version is raised only when a
     * row changed.
     */
    public void renameUserCategoryByID(String newName, long categoryID, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id=?";
        String[] whereArgs = {String.valueOf(categoryID)};
        ContentValues rowValues = new ContentValues();
        rowValues.put("category_name", newName);
        rowValues.put("_version", version);
        int updated = db.update("collection_table", rowValues, where, whereArgs);
        if (updated <= 0) {
            Log.w(TAG, "Nothing user category is updated!");
        } else {
            setDataVersion(version);
        }
    }

    /**
     * Finds the category id by name and removes it inside one transaction. removeUserCategory and
     * the calls it makes use the same database object, so their deletes and delete-action inserts
     * join this transaction. A missing name is logged and the transaction still commits.
     */
    public void removeUserCategoryByName(String name, long version) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        String where = "category_name=?";
        String[] whereArgs = {name};
        Cursor cursor = db.query("collection_table", new String[] { "_id" }, where, whereArgs, null, null, null);
        if (!cursor.moveToNext()) {
            Log.e(TAG, "the category is not exist!");
        } else {
            removeUserCategory(cursor.getLong(0), version);
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same lookup and transaction pattern as removeUserCategoryByName, renaming instead; when two
     * categories share the name, only the first one found is renamed.
     */
    public void renameUserCategory(String newName, String categoryName, long version) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        String where = "category_name=?";
        String[] whereArgs = {categoryName};
        Cursor cursor = db.query("collection_table", new String[] { "_id" }, where, whereArgs, null, null, null);
        if (!cursor.moveToNext()) {
            Log.e(TAG, "the category is not exist!");
        } else {
            renameUserCategoryByID(newName, cursor.getLong(0), version);
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes one category entry by its own _id and records it in delete_action_table.
     */
    public void removeUserFileEntryByID(long entryID, long version) {
        SQLiteDatabase db = getWritableDatabase();
        int removed = db.delete("collection_entry_table", "_id=?", new String[]{String.valueOf(entryID)});
        if (removed > 0) {
            addDeleteAction("collection_entry_table", entryID, version);
        } else {
            Log.d(TAG, "Nothing user file entry is removed");
        }
    }

    /**
     * -1 works as a wildcard: categoryID -1 removes the file from every category, fileID -1
     * empties the category, and otherwise one pair is removed. For example removeUserFileEntry(-1,
     * 42, v) deletes every row with file_id 42.
     */
    public void removeUserFileEntry(long categoryID, long fileID, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String where, whereArgs[];
        //remove the entry by file for all category.
        if (categoryID == -1) {
            where = "file_id=?";
            whereArgs = new String[] {String.valueOf(fileID)};
        } else if (fileID == -1) {
            //remove the entry by category for all file
            where = "collection_id=?";
            whereArgs = new String[] {String.valueOf(categoryID)};
        } else {
            //remove the entry for one file from target category
            where = "collection_id=? AND file_id=?";
            whereArgs = new String[] {String.valueOf(categoryID), String.valueOf(fileID)};
        }
        // The ids are read before the delete, because each removed _id must be logged and the rows
        // are gone afterwards.
        Cursor cursor = db.query("collection_entry_table", new String[] { "_id" }, where, whereArgs, null, null, null);
        List<Long> idList = new ArrayList<>();
        while(cursor.moveToNext()) {
            idList.add(cursor.getLong(0));
        }
        cursor.close();
        int removed = db.delete("collection_entry_table", where, whereArgs);
        if (removed > 0) {
            for (Long id : idList) {
                addDeleteAction("collection_entry_table", id, version);
            }
            return;
        }
        Log.v(TAG, "Nothing user file entry is removed");
    }

    /**
     * Deletes the file row by id and logs the delete action. The category and playlist entry
     * cleanup runs even when no file row was deleted.
     */
    public void removeFile(long fileID, String filePath, boolean delete, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(fileID)};
        int removed = db.delete("file_table", whereClause, whereArgs);
        if (removed > 0) {
            addDeleteAction("file_table", fileID, version);
        } else {
            Log.w(TAG, "Nothing file is removed");
        }
        // The file's links to user categories and playlists go with it.
        removeUserFileEntry(-1, fileID, version);
        removePlaylistEntry(-1, fileID, version);
        /*删除实际文件*/
        if(delete) {
            deleteContentFile(filePath);
        }

    }

    /**
     * Removes the file from disk. In the phone cache database the catalogue path is first mapped
     * to its cached copy through SyncManager; otherwise the path is used as given. Returns true
     * when nothing is there or the delete succeeds, and false only when File.delete fails.
     */
    public boolean deleteContentFile(String filePath) {
        File file;
        if(isCacheDB){
            String cacheFile = SyncManager.client().getCacheFilePath(filePath);
            file = new File(cacheFile);
        } else {
            file = new File(filePath);
        }
        if (file.isFile() && file.exists()) {
            boolean res = file.delete();
            if(!res) {
                Log.w(TAG, "Can not delete the file: " + file.getAbsolutePath());
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the path to its row id and hands off to removeFile; logs and returns when the path
     * is not catalogued.
     */
    public void removeFileByPath(String filePath, boolean delete, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "path=?";
        String[] whereArgs = {filePath};
        Cursor c = db.query("file_table", null, whereClause, whereArgs, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            Log.e(TAG, "Can not remove, entry is not exist!");
            return;
        }
        int id_index = c.getColumnIndex("_id");
        int type_index = c.getColumnIndex("type");
        long entry_id = c.getLong(id_index);
        c.getString(type_index);
        c.close();

        removeFile(entry_id, filePath, delete, version);
    }

    /**
     * Removes a playlist by name. Track paths are collected first, because getPlaylistTracks joins
     * through the playlist and entry rows that removal deletes. With delete set, each track file
     * is deleted from disk, but the file rows stay in file_table. Returns false when no playlist
     * has that name.
     */
    public boolean removePlaylist(String playlistName, boolean delete, long version) {
        Log.d(TAG, "Remove playlist: " + playlistName);
        List<String> files = getPlaylistTracks(playlistName);
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("playlist_table", new String[]{"_id"}, String.format("%s=?", "name"),
                new String[]{playlistName}, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return false;
        }
        long playlistID = c.getLong(0);
        c.close();
        removePlaylist(playlistID, version);
        if(delete) {
            for (String filePath : files) {
                deleteContentFile(filePath);
            }
        }
        return true;
    }

    /**
     * Deletes the playlist row and records it, then removes and records every entry of that
     * playlist; nothing else is touched when no row matched.
     */
    public void removePlaylist(long id, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "_id=?";
        String[] whereArgs = {String.valueOf(id)};
        int removed = db.delete("playlist_table", whereClause, whereArgs);
        if ( removed > 0) {
            addDeleteAction("playlist_table", id, version);
            removePlaylistEntry(id, -1, version);
        } else {
            Log.w(TAG, "Nothing playlist is removed");
        }
    }

    /**
     * -1 is a wildcard, as in removeUserFileEntry: musicID -1 clears the whole playlist,
     * playlistID -1 removes the file from every playlist, and two real ids remove one pair. The
     * musicID check comes first, so with both -1 the clause becomes playlist_id=-1.
     */
    public void removePlaylistEntry(long playlistID, long musicID, long version) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause;
        String[] whereArgs;
        if (musicID == -1) {
            whereClause = "playlist_id=?";
            whereArgs = new String[] {String.valueOf(playlistID)};
        } else if (playlistID == -1) {
            // the file's entries in every playlist
            whereClause = "file_id=?";
            whereArgs = new String[] {String.valueOf(musicID)};
        } else {
            whereClause = "playlist_id=? AND file_id=?";
            whereArgs = new String[] {String.valueOf(playlistID), String.valueOf(musicID)};
        }

        // Entry ids are gathered before the delete so each one can be written to
        // delete_action_table.
        Cursor c = db.query("playlist_entry_table", null, whereClause, whereArgs, null, null, null);
        List<Long> idList = new ArrayList<>();
        int id_index = c.getColumnIndex("_id");
        while(c.moveToNext()){
            idList.add(c.getLong(id_index));
        }
        c.close();

        int removed = db.delete("playlist_entry_table", whereClause, whereArgs);
        if (removed > 0) {
            for (Long id : idList){
               addDeleteAction("playlist_entry_table", id, version);
            }
            return;
        }
        Log.w(TAG, "Nothing entry is removed");
    }

    /**
     * Returns the playlist name for an id, or null when none matches; the id is formatted straight
     * into the where clause as a number rather than bound as an argument.
     */
    public String getPlaylistNameFromID(long playlistID) {
        SQLiteDatabase db = getWritableDatabase();
        String where = String.format("%s=%d", "_id", playlistID);
        Cursor c = db.query("playlist_table", new String[]{"name"}, where, null, null, null, null);
        String name = null;
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();

        return name;
    }

    /**
     * Records that entry_id was removed from table at this version, then raises the data version.
     * The removal methods call this after their delete succeeds.
     */
    public void addDeleteAction(String table, long entry_id, long version) {
        SQLiteDatabase db  = getWritableDatabase();

        ContentValues rowValues = new ContentValues();
        rowValues.put("action_table_name", table);
        rowValues.put("action_entry_key", entry_id);
        rowValues.put("_version", version);

        if (db.insert("delete_action_table", null, rowValues) != -1) {
            setDataVersion(version);
        } else {
            Log.e(TAG, "Can not write the deleting acion to Delete Action Table!");
        }
    }

    //从文件数据表中获取制定的文件缩略图路径，没有则生成并插入数据表
    public String getThumbnailOfFile(String file, boolean generateThumbnail) {
        // Returns null when the file is unreadable, not catalogued, or when any exception occurs.
        // A stored thumbnail is returned when FileUtil.filePathExist accepts it; otherwise a new
        // one is generated only if generateThumbnail is set.
        String thumbnail = null;
        try {
            File f = new File(file);
            if (!f.exists() || !f.canRead()) {
                Log.e(TAG, "The file can not accessable! Can not get thumbnail of it.");
                return thumbnail;
            }
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.query("file_table", new String[]{"thumbnail", "type"}, "path=?", new String[]{file}, null, null, null);
            if (!c.moveToFirst()) {
                c.close();
                return thumbnail;
            }

            thumbnail = c.getString(0);
            String type = c.getString(1);
            c.close();

            boolean hasThumbnail = false;
            if (FileUtil.filePathExist(thumbnail)) {
                hasThumbnail = true;
            }

            if (!hasThumbnail && generateThumbnail) {
                // Generation stamps the row with the current data version, so the thumbnail write
                // marks the row without raising the stored data version.
                long version = getDataVersion();
                thumbnail = generateThumbnail(type, file, version);
            } else if (!hasThumbnail) {
                thumbnail = null;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            thumbnail = null;
        }

        return thumbnail;
    }

    /**
     * Dispatches on the row's type; any other type, such as document or bookmark, gets null and
     * nothing is written.
     */
    public String generateThumbnail(String type, String filePath, long version) {
        Log.d(TAG, String.format("Generate thumbnail of file: %s(%s)", filePath, type));
        String thumbnail = null;

        if (type.equals("image")) {
            thumbnail = generateImageThumbnail(filePath, version);
        } else if (type.equals("video")) {
            thumbnail = generateVideoThumbnail(filePath, version);
        } else if (type.equals("audio")) {
            thumbnail = generateAudioThumbnail(filePath, version);
        }

        return thumbnail;
    }

    /**
     * Looks the path up in MediaStore to get its album id, then asks the album art provider for
     * that album's image file. If no art file is found, the row gets the placeholder path. A path
     * missing from MediaStore returns null and leaves the row as it is.
     */
    public String generateAudioThumbnail(String filePath, long version) {
        String thumbnailPath = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String selection = String.format("%s=?", MediaStore.Audio.Media.DATA);
            String[] selectionArgs = {filePath};
            Cursor c = resolver.query(uri, new String[]{MediaStore.Audio.Media.ALBUM_ID}, selection, selectionArgs, null);
            if (!c.moveToFirst()) {
                c.close();
                return thumbnailPath;
            }

            // Album art content URI with the album id appended, for example .../albumart/12 for
            // album 12.
            uri = Uri.parse("content://media/external/audio/albumart");
            int albumIdColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
            long albumID = c.getLong(albumIdColumn);
            uri = ContentUris.withAppendedId(uri, albumID);

            c.close();

            String[] projection = {"_data"};

            c = resolver.query(uri, projection, null, null, null);
            if (c.moveToFirst()) {
                int dataColumn = c.getColumnIndexOrThrow("_data");
                thumbnailPath = c.getString(dataColumn);
            }
            c.close();

            if (thumbnailPath != null) {
                updateThumbnail(filePath, thumbnailPath, version);
            } else {
                Log.e(TAG, "generateAudioThumbnail, cannot generate thumbnail");
                thumbnailPath = getNoThumbnail();
                updateThumbnail(filePath, thumbnailPath, version);
            }
        } catch (IOException e) {
            Log.w(TAG, "Can not generate the audio thumbnail");
            e.printStackTrace();
        }

        return thumbnailPath;
    }

    /**
     * Takes a micro-size frame with ThumbnailUtils and saves it as a JPEG at quality 50. The row
     * is updated only when compression succeeds, but the path is returned either way. A null frame
     * stores and returns the placeholder path; any exception returns null.
     */
    public String generateVideoThumbnail(String filePath, long version) {
        String thumbnailPath = null;
        try {
            //创建缩略图
             Bitmap bm = ThumbnailUtils.createVideoThumbnail(filePath,
                 MediaStore.Images.Thumbnails.MICRO_KIND);
            if (bm != null) {
                // Each thumbnail gets a new file named by the current millisecond count in the
                // thumbnails folder of the app's external files directory; an older thumbnail file
                // for the same source is not removed.
                thumbnailPath = context.getExternalFilesDir(null) + "/thumbnails/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                //保存临时文件
                File file = new File(thumbnailPath);
                // Creates the thumbnails folder on first use, since the FileOutputStream below
                // needs it to exist.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);
                boolean compress = bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
                if (compress) {
                    updateThumbnail(filePath, thumbnailPath, version);
                }

                out.flush();
                out.close();
                bm.recycle();
                System.gc();
                System.gc();
                System.gc();
            }else {
                Log.e(TAG, "generateVideoThumbnail, cannot generate thumbnail");
                thumbnailPath = getNoThumbnail();
                updateThumbnail(filePath, thumbnailPath, version);
            }

        } catch (Exception e) {
            Log.w(TAG, "Can not generate the image thumbnail");
            e.printStackTrace();
            thumbnailPath = null;
        }

        return thumbnailPath;
    }
    /**
     * Decodes the image downsampled to about 256 pixels on its longer side and saves it the same
     * way as video thumbnails. When the decode gives no bitmap, the row gets the placeholder path,
     * but null is returned, unlike generateVideoThumbnail.
     */
    public String generateImageThumbnail(String filePath, long version) {
        String thumbnailPath = null;

        BitmapFactory.Options option = new BitmapFactory.Options();
        // The first pass reads only the dimensions. outWidth and outHeight stay -1 when the file
        // cannot be decoded as an image, and then no row is written.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, option);
        if (option.outHeight == -1 || option.outWidth == -1) {
            /*非图片文件*/
            Log.e(TAG, "Can not decode the image file, can not generate thumbnail of it");
            return thumbnailPath;
        }
        int longerSide = option.outHeight > option.outWidth ? option.outHeight : option.outWidth;
        // Integer division, and BitmapFactory rounds the sample size down to a power of two. A
        // 4000x3000 image gives 4000/256 = 15, used as 8, so the bitmap is 500x375; a 300-pixel
        // longer side gives 1, a full-size decode.
        option.inSampleSize = longerSide > 256 ? longerSide / 256 : 1;
        option.inJustDecodeBounds = false;
        try {
            Bitmap bm = BitmapFactory.decodeFile(filePath, option);
            if (bm != null) {
                thumbnailPath = context.getExternalFilesDir(null) + "/thumbnails/" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                //保存临时文件
                File file = new File(thumbnailPath);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);

                boolean compress = bm.compress(Bitmap.CompressFormat.JPEG, 50, out);
                if (compress) {
                    updateThumbnail(filePath, thumbnailPath, version);
                }

                out.flush();
                out.close();
                bm.recycle();
            } else {
                Log.w(TAG, "Can not generate the image thumbnail");
                thumbnailPath = getNoThumbnail();
                updateThumbnail(filePath, thumbnailPath, version);
                thumbnailPath = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Can not generate the image thumbnail");
            e.printStackTrace();
            thumbnailPath = null;
        }

        return thumbnailPath;
    }

    /**
     * Placeholder path shared by every file without a thumbnail. The empty file is created once,
     * so the stored path points at an existing file.
     */
    private String getNoThumbnail() throws IOException {
        synchronized (mNoThumbLock) {
            String path = context.getExternalFilesDir(null) + "/thumbnails/nothumbnail.jpg";
            File file = new File(path);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return path;
        }
    }

    /**
     * A null or empty thumbnail clears the column. The write goes through updateFileTable, so it
     * stamps the row with this version and raises the data version only when the path matched.
     */
    public void updateThumbnail(String originalFilePath, String thumbnail, long version) {
        ContentValues cv = new ContentValues();
        if (thumbnail != null && thumbnail.length() != 0) {
            cv.put("thumbnail", thumbnail);
        } else {
            cv.putNull("thumbnail");
        }

        updateFileTable(originalFilePath, cv, version);
    }

    /**
     * Stored bucket for the path, or null when the path is not catalogued or its bucket is NULL.
     */
    public String getBucketOfFile(String filePath) {
        String bucket = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("file_table", new String[]{"bucket"}, "path=?", new String[]{filePath}, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
        } else {
            bucket = c.getString(0);
            c.close();
        }

        return bucket;
    }

    /**
     * tableName is placed into the SQL text unchanged and must name a table with an _id column.
     */
    public boolean isItemExist(String tableName, long itemID) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(tableName, new String[] { "_id"}, "_id=?", new String[]{ String.valueOf(itemID)}, null, null, null);
        if(!c.moveToFirst()) {
            c.close();
            return false;
        }

        c.close();
        return true;
    }

    /**
     * Returns "" when either argument is empty, when the path is not catalogued, or when the
     * stored value is NULL, so callers cannot tell these cases apart. column is placed into the
     * SQL text unchanged.
     */
    public String getFileStringInfo(String filePath, String column) {
        String value = "";
        if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(column)) {
            return value;
        }
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("file_table", new String[]{column}, "path=?", new String[]{filePath}, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
        } else {
            value = c.getString(0);
            c.close();
            if (value == null) {
                value = "";
            }
        }

        return value;
    }

    /**
     * Returns 0 when the path is not catalogued; column is placed into the SQL text unchanged.
     */
    public long getFileLongInfo(String filePath, String column) {
        long value = 0;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("file_table", new String[]{column}, "path=?", new String[]{filePath}, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
        } else {
            value = c.getLong(0);
            c.close();
        }

        return value;
    }

    /**
     * Resolves the path to its file id first; a path that is not catalogued returns false without
     * querying the entries.
     */
    public boolean isFileInCategory(long categoryID, String filePath) {
        Cursor c = findFile(filePath);
        long fileID = -1;
        if (c.moveToFirst()) {
            fileID = c.getLong(c.getColumnIndex("_id"));
        }
        c.close();
        if (fileID == -1) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        String selection = String.format("%s=? AND %s=?", "collection_id", "file_id");
        String[] selectionArgs = {String.valueOf(categoryID), String.valueOf(fileID)};
        c = db.query("collection_entry_table", null, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            c.close();

            return true;
        }

        c.close();

        return false;
    }

    /**
     * Lists one column of documents in a bucket, sorted by title. With a category name it joins
     * file_table, collection_entry_table and collection_table and keeps any file type in that
     * category; without one it keeps only rows of type "document". A null bucket is matched as the
     * empty string, and column is prefixed with file_table. and placed into the SQL unchanged.
     */
    public ArrayList<String> getDocuments(String bucketName, String userCategoryName, String column) {
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        bucketName = bucketName == null ? "" : bucketName;
        Cursor c = null;
        String sql = null;
        String outColumn = "file_table." + column;
        String fileTableID = "file_table._id";
        String EntryCID = "collection_entry_table.collection_id";
        String EntryFID = "collection_entry_table.file_id";
        String CollectionID = "collection_table._id";
        String CollectionName = "collection_table.category_name";
        String orderBy = "title COLLATE LOCALIZED ASC";
        if (userCategoryName != null && userCategoryName.length() > 0) {
            // The join conditions are plain column equalities written into the SQL; only the
            // category name and the bucket are bound as arguments, in that order.
            sql = SQLiteQueryBuilder.buildQueryString(false,
                    "file_table,collection_table,collection_entry_table",
                    new String[]{outColumn},
                    String.format("%s=%s AND %s=%s AND %s=? AND %s=?",
                            fileTableID, EntryFID,
                            EntryCID, CollectionID,
                            CollectionName, "bucket"
                    ), null, null, orderBy, null);

            c = db.rawQuery(sql, new String[] { userCategoryName, bucketName});
        } else {
            sql = SQLiteQueryBuilder.buildQueryString(false,
                    "file_table",
                    new String[]{outColumn},
                    String.format("%s=? AND %s=?", "type", "bucket"
                    ), null, null, orderBy, null);

            c = db.rawQuery(sql, new String[] { "document", bucketName });
        }

        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();

        return list;
    }

    /**
     * Returns paths whose cached copy has a different modification time from the one recorded as
     * create_time. Rows with create_time 0, such as bookmarks, and cache files that do not exist,
     * for which File.lastModified gives 0, are skipped. Example: create_time 5000 and a cache file
     * time of 9000 lists the path; equal times do not.
     */
    public ArrayList<String> getModifiedFiles(String userCategoryName){
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = null;
        String sql = null;
        String fileTableID = "file_table._id";
        String EntryCID = "collection_entry_table.collection_id";
        String EntryFID = "collection_entry_table.file_id";
        String CollectionID = "collection_table._id";
        String CollectionName = "collection_table.category_name";
        String orderBy = "title COLLATE LOCALIZED ASC";
        if (userCategoryName != null && userCategoryName.length() > 0) {
            sql = SQLiteQueryBuilder.buildQueryString(false,
                    "file_table,collection_table,collection_entry_table",
                    new String[]{"path", "create_time"},
                    String.format("%s=%s AND %s=%s AND %s=?",
                            fileTableID, EntryFID,
                            EntryCID, CollectionID,
                            CollectionName
                    ), null, null, orderBy, null);

            c = db.rawQuery(sql, new String[] { userCategoryName });
        } else {
            sql = SQLiteQueryBuilder.buildQueryString(false,
                    "file_table",
                    new String[]{"path", "create_time"},
                    String.format("%s=?", "type"
                    ), null, null, orderBy, null);

            // Without a category, only type "document" rows are checked, so "user_document" rows
            // are reached only through a category name.
            c = db.rawQuery(sql, new String[] { "document" });
        }

        while (c.moveToNext()) {
            String filePath = c.getString(0);
            String cacheFilePath = SyncManager.client().getCacheFilePath(filePath);
            long createTime = c.getLong(1);
            long modifiedTime = new File(cacheFilePath).lastModified();
            if (createTime != modifiedTime && createTime != 0 && modifiedTime != 0) {
                list.add(filePath);
            }
        }
        c.close();

        return list;
    }

    //获取专辑专辑包含的所有音频文件路径列表
    public List<String> getAlbumTracks(String albumName) {
        // Paths of audio rows whose album equals albumName exactly, sorted by title; reads through
        // the readable database.
        List<String> list = new ArrayList<>();
        String selection = "type=? AND album=?";
        String[] args = {"audio", albumName};
        String orderBy = "title COLLATE LOCALIZED ASC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("file_table", new String[]{"path"}, selection, args, null, null, orderBy);
        while (c.moveToNext()){
            list.add(c.getString(0));
        }
        c.close();

        return list;
    }

    //获取艺术家所有专辑包含的所有音频文件路径列表
    public List<String> getArtistTracks(String artistName){
        // Paths of audio rows by this artist across all albums, sorted by title.
        List<String> list = new ArrayList<>();
        String selection = "type=? AND artist=?";
        String[] args = {"audio", artistName};
        String orderBy = "title COLLATE LOCALIZED ASC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("file_table", new String[]{"path"}, selection, args, null, null, orderBy);
        while (c.moveToNext()){
            list.add(c.getString(0));
        }
        c.close();

        return list;
    }

    //获取播放列表所有节目的路径
    public List<String> getPlaylistTracks(String playlistName) {
        // Paths of the files in a named playlist, sorted by title rather than by play_order.
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String fileTableID = "file_table._id";
        String EntryPID = "playlist_entry_table.playlist_id";
        String EntryFID = "playlist_entry_table.file_id";
        String PlaylistID = "playlist_table._id";
        String PlaylistName = "playlist_table.name";

        String orderBy = "title COLLATE LOCALIZED ASC";
        String sql = SQLiteQueryBuilder.buildQueryString(false,
                "file_table,playlist_table,playlist_entry_table",
                new String[]{"path"},
                String.format("%s=%s AND %s=%s AND %s=?",
                        fileTableID, EntryFID,
                        EntryPID, PlaylistID,
                        PlaylistName
                ), null, null, orderBy, null);
        Cursor c = db.rawQuery(sql, new String[]{playlistName});
        while (c.moveToNext()){
            String filePath = c.getString(0);
            list.add(filePath);
        }
        c.close();

        return list;
    }

    /**
     * Playlist id for a name, or -1 when no playlist has that name.
     */
    public long getPlaylistIDByName(String playlistName){
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("playlist_table", new String[]{"_id"},
                "name=?", new String[]{playlistName},
                null, null, null);
        long playlistID = 0;
        if(!c.moveToFirst()){
            c.close();
            return -1;
        } else {
            playlistID = c.getLong(0);
        }
        c.close();

        return playlistID;
    }


    /**
     * A photo bucket with its image count, built by getPhotoBucketList. It is an inner class, so
     * code outside this helper creates it through a DatabaseHelper instance.
     */
    public class BucketInfo {

        public BucketInfo(String bucket, int count) {
            this.bucket = bucket;
            this.count = count;
        }
        public String bucket;
        public int count;
    }

    //获取视频文件相关信息
    public class VideoInfo {
        /**
         * Filled by getVideoInfo from the path, thumbnail, duration and title columns; thumbnail
         * may be null.
         */
        public String filePath;
        public String title;
        public String thumbnail;
        public long duration;
    }
    //获取视频文件路径、缩略图及时长
    public List<VideoInfo> getVideoInfo() {
        // All video rows sorted by title, with their stored thumbnail path, which is neither
        // checked nor generated here.
        List<VideoInfo> list = new ArrayList<>();
        String selection = "type=?";
        String[] selectionArgs = {"video"};
        String orderBy = "title COLLATE LOCALIZED ASC";
        String[] columns = {"path", "thumbnail", "duration", "title" };
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("file_table", columns, selection, selectionArgs,  null, null, orderBy);
        while (cursor.moveToNext()) {
            VideoInfo vi = new VideoInfo();
            vi.filePath = cursor.getString(0);
            vi.thumbnail = cursor.getString(1);
            vi.duration = cursor.getLong(2);
            vi.title = cursor.getString(3);

            list.add(vi);
        }
        cursor.close();

        return list;
    }

    //删除专辑
    public boolean removeAlbum(String albumName, boolean delete, long version) {
        // Removes every audio row of the album by path, deleting files from disk when delete is
        // set; always returns true, even for an unknown album.
        Log.d(TAG, "Remove album: " + albumName);
        List<String> files = getAlbumTracks(albumName);
        for (String filePath : files) {
            removeFileByPath(filePath, delete, version);
        }
        return true;
    }

    //删除缓存专辑
    public boolean removeCacheAlbum(Context context, String albumName){
        // Deletes cached copies of the album's tracks, but only when at least one exists, and
        // returns whether one did. Database rows are not changed. FileUtil.deleteCacheFile
        // receives the catalogue path rather than the mapped cache path, because the reassignment
        // in the first loop stays local to it.
        Log.d(TAG, "Remove cache album: " + albumName);
        List<String> files = getAlbumTracks(albumName);
        boolean hasExists = false;
        for (String filePath : files) {
            filePath = SyncManager.client().getCacheFilePath(filePath);
            if(new File(filePath).exists()){
                hasExists = true;
                break;
            }
        }
        if(hasExists) {
            for (String filePath : files) {
                FileUtil.deleteCacheFile(filePath);
            }
            return hasExists;
        }
        return hasExists;
    }

    //删除艺术家
    public boolean removeArtist(String artistName, boolean delete, long version) {
        // Like removeAlbum, for every audio row by the artist.
        Log.d(TAG, "Remove artist: " + artistName);
        List<String> files = getArtistTracks(artistName);
        for (String filePath : files) {
            removeFileByPath(filePath, delete, version);
        }
        return true;
    }

    //删除艺术家缓存的所有专辑
    public boolean removeCacheArtist(Context context, String artistName){
        // Same rule as removeCacheAlbum, applied to all of the artist's tracks.
        Log.d(TAG, "Remove cache artist: " + artistName);
        List<String> files = getArtistTracks(artistName);
        boolean hasExists = false;
        for (String filePath : files) {
            filePath = SyncManager.client().getCacheFilePath(filePath);
            if(new File(filePath).exists()){
                hasExists = true;
                break;
            }
        }
        if(hasExists) {
            for (String filePath : files) {
                FileUtil.deleteCacheFile(filePath);
            }
            return hasExists;
        }
        return hasExists;
    }

    //删除缓存播放列表
    public boolean removeCachePlaylist(Context context, String playlistName) {
        // Same rule as removeCacheAlbum, applied to the playlist's tracks; the playlist and its
        // entries stay in the database.
        Log.d(TAG, "Remove cache playlist: " + playlistName);
        List<String> files = getPlaylistTracks(playlistName);
        boolean hasExists = false;
        for (String filePath : files) {
            filePath = SyncManager.client().getCacheFilePath(filePath);
            if(new File(filePath).exists()){
                hasExists = true;
                break;
            }
        }
        if(hasExists) {
            for (String filePath : files) {
                FileUtil.deleteCacheFile(filePath);
            }
            return hasExists;
        }
        return hasExists;
    }

    /**
     * True when file_table has any row; playlists and categories alone do not count.
     */
    public boolean hasData() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("file_table", new String[]{"_id"}, null, null, null, null, null);
        int count = c.getCount();
        c.close();

        return count > 0;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.d(TAG, "onOpen the database :" + db.getPath());

        super.onOpen(db);
    }

    //获取所有图片文件的bucket信息和对应每个bucket下的文件数量信息
    public List<BucketInfo> getPhotoBucketList() {
        // Counts image rows per bucket and bucket_display pair, ordered by display name. A bucket
        // stored with two display names yields two entries, and the display name itself is not
        // returned.
        List<BucketInfo> bucketList = new ArrayList<>();
        String[] columns = {"bucket", "bucket_display", "COUNT(*)"};
        String selection = "type=?";
        String[] selectionArgs = {"image"};
        String group = String.format("%s, %s", "bucket", "bucket_display");
        String orderBy = "bucket_display COLLATE LOCALIZED ASC";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query("file_table", columns, selection, selectionArgs, group, null, orderBy);
        while (cursor.moveToNext()) {
            int bucketNameColumn = cursor.getColumnIndexOrThrow("bucket");
            int countColumn = cursor.getColumnIndexOrThrow("COUNT(*)");
            String bucketName = cursor.getString(bucketNameColumn);
            int count = cursor.getInt(countColumn);
            bucketList.add(new BucketInfo(bucketName, count));
        }
        cursor.close();

        return bucketList;
    }

    /**
     * True when at least one image row has exactly this bucket.
     */
    public boolean hasValidPhotoBucket(String bucket) {
        String selection = String.format("%s=? AND %s=?", "type", "bucket");
        String[] selectionArgs = {"image", bucket};
        Cursor cursor = getWritableDatabase().query("file_table", null, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();

        return count > 0;
    }

    /**
     * True when a category with this name exists.
     */
    public boolean hasValidUserCategory(String categoryName){
        String selection = String.format("%s=?", "category_name");
        String[] selectionArgs = {categoryName};
        Cursor cursor = getWritableDatabase().query("collection_table", null, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();

        return count > 0;
    }

    /**
     * Category names in table order; on an empty table moveToFirst leaves isAfterLast true, so the
     * loop ends at once and the list is empty.
     */
    public ArrayList<String> getUserCategoryList(){
        ArrayList<String> list = new ArrayList<>();
        String table = "collection_table";
        SQLiteDatabase db = getWritableDatabase();
        Cursor collectionCursor = db.query(table, null, null , null, null, null, null);
        collectionCursor.moveToFirst();
        while(!collectionCursor.isAfterLast()) {
            int CCategoryName = collectionCursor.getColumnIndexOrThrow("category_name");
            String ChildCategoryName = collectionCursor.getString(CCategoryName);
            list.add(ChildCategoryName);

            collectionCursor.moveToNext();
        }
        collectionCursor.close();

        return list;
    }

    /**
     * Empties every table except data_version_table, whose row is reset directly with database_id
     * and _version set to 0. The version is written with a plain update because setDataVersion
     * never lowers it. With id_table empty, the next getNewID starts again at 1, and no delete
     * actions are recorded.
     */
    public void clearDB(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("file_table", null, null);
        db.delete("playlist_table", null, null);
        db.delete("playlist_entry_table", null, null);
        db.delete("collection_table", null, null);
        db.delete("collection_entry_table", null, null);
        db.delete("delete_action_table", null, null);
        db.delete("id_table", null, null);

        setDatabaseID(0);
        ContentValues rowValues = new ContentValues();
        rowValues.put("_version", 0);
        db.update("data_version_table", rowValues, null, null);
    }
}
