/*
 * sUriMatcher maps each URI to a whole-table or single-row request. whereFor and whereArgs turn a
 * row URI into an _id condition placed ahead of the caller's selection, so query, update and
 * delete share one path to the table. Each insert, and each update or delete that changes rows,
 * notifies CONTENT_URI. Every query cursor watches that same URI, so a change to any row refreshes
 * all open cursors.
 */
package com.galvalia.screenshare.premium.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.galvalia.screenshare.premium.utils.Constants;

/**
 * The browser's own bookmarks and history store, one SQLite table in which a row is a url with
 * its visit count and last visit date (history) and a bookmark flag with its creation date.
 * Served at Constants.BOOKMARK_CONTENTPROVIDER_AUTH: content://AUTH/bookmarks and
 * content://AUTH/bookmarks/ID.
 */
public class BookmarksContentProvider extends ContentProvider {

    private static final String DATABASE_NAME = "bookmarks.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_BOOKMARKS = "bookmarks";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_VISITS = "visits";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_BOOKMARK = "bookmark";
    public static final String COLUMN_FAVICON = "favicon";

    public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.BOOKMARK_CONTENTPROVIDER_AUTH
            + "/" + TABLE_BOOKMARKS);

    /**
     * Returned by getType: the dir type for the table URI, the item type for a single row.
     */
    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvalia.bookmark";
    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvalia.bookmark";

    private static final int BOOKMARKS = 1;
    private static final int BOOKMARK_ID = 2;

    /**
     * With NO_MATCH, an unknown URI matches -1 and falls to the default branches, which throw.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(Constants.BOOKMARK_CONTENTPROVIDER_AUTH, TABLE_BOOKMARKS, BOOKMARKS);
        // "#" matches only digits, so bookmarks/abc is an unknown URI.
        sUriMatcher.addURI(Constants.BOOKMARK_CONTENTPROVIDER_AUTH, TABLE_BOOKMARKS + "/#", BOOKMARK_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // url is NOT NULL, so an insert without it fails. The counters and bookmark default to
            // 0, so a new row is neither history nor bookmark until they are set. AUTOINCREMENT
            // keeps deleted ids from being reused.
            db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_TITLE + " TEXT, "
                    + COLUMN_URL + " TEXT NOT NULL, "
                    + COLUMN_VISITS + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_DATE + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_CREATED + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_BOOKMARK + " INTEGER NOT NULL DEFAULT 0, "
                    + COLUMN_FAVICON + " BLOB);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the database lazily, on the first getReadableDatabase
        // or getWritableDatabase call, not here.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case BOOKMARKS:
                return CONTENT_TYPE;
            case BOOKMARK_ID:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] where = whereFor(uri, selection, selectionArgs);
        Cursor c = mDbHelper.getReadableDatabase().query(TABLE_BOOKMARKS, projection, where[0],
                whereArgs(where, selectionArgs), null, null, sortOrder);
        // Even a single-row query watches the whole-table URI, which is the one every write
        // notifies.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added only through the table URI; a row URI throws.
        if (sUriMatcher.match(uri) != BOOKMARKS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = mDbHelper.getWritableDatabase().insert(TABLE_BOOKMARKS, null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example a missing url; the caller then
        // gets null and no notification is sent.
        if (rowId < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] where = whereFor(uri, selection, selectionArgs);
        int count = mDbHelper.getWritableDatabase().update(TABLE_BOOKMARKS, values, where[0],
                whereArgs(where, selectionArgs));
        // Observers are notified only when a row actually changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = whereFor(uri, selection, selectionArgs);
        int count = mDbHelper.getWritableDatabase().delete(TABLE_BOOKMARKS, where[0],
                whereArgs(where, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Returns the where clause for the uri, and for an item uri its row id as a second element;
     * the id goes in as a parameter before the caller's arguments.
     */
    private static String[] whereFor(Uri uri, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case BOOKMARKS:
                return new String[] { selection };
            case BOOKMARK_ID:
                // Example: bookmarks/7 with selection "visits = ?" and args {"0"} gives "_id = ?
                // AND (visits = ?)" with {"7", "0"}; the parentheses keep an OR in the caller's
                // selection from escaping the id condition.
                String where = COLUMN_ID + " = ?";
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                return new String[] { where, uri.getLastPathSegment() };
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] whereArgs(String[] where, String[] selectionArgs) {
        // One element means the table URI; the caller's arguments pass through unchanged, null
        // included.
        if (where.length == 1) {
            return selectionArgs;
        }
        // Null arguments count as none, so the id is the only parameter.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = where[1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }
}
