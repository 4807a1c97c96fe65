package com.galvalia.screenshare.premium.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.galvalia.screenshare.premium.model.items.BookmarkItem;

import java.io.ByteArrayOutputStream;

/**
 * Static access to the bookmarks and history kept by BookmarksContentProvider. A history record
 * has visits > 0; a bookmark has bookmark = 1; one row can be both.
 */
public class BookmarksProviderWrapper {

    public enum BookmarksSource {
        INTERNAL
    }

    public static final String URL_SUGGESTION_ID = "_id";
    public static final String URL_SUGGESTION_TITLE = "URL_SUGGESTION_TITLE";
    public static final String URL_SUGGESTION_URL = "URL_SUGGESTION_URL";
    public static final String URL_SUGGESTION_TYPE = "URL_SUGGESTION_TYPE";

    public static final int URL_SUGGESTION_TYPE_BOOKMARK = 1;
    public static final int URL_SUGGESTION_TYPE_HISTORY = 2;

    private static final int MAX_URL_SUGGESTIONS = 20;

    private static final Uri CONTENT_URI = BookmarksContentProvider.CONTENT_URI;

    private static final String ID = BookmarksContentProvider.COLUMN_ID;
    private static final String TITLE = BookmarksContentProvider.COLUMN_TITLE;
    private static final String URL = BookmarksContentProvider.COLUMN_URL;
    private static final String VISITS = BookmarksContentProvider.COLUMN_VISITS;
    private static final String DATE = BookmarksContentProvider.COLUMN_DATE;
    private static final String CREATED = BookmarksContentProvider.COLUMN_CREATED;
    private static final String BOOKMARK = BookmarksContentProvider.COLUMN_BOOKMARK;
    private static final String FAVICON = BookmarksContentProvider.COLUMN_FAVICON;

    /** Columns of the cursors returned by getStockBookmarks and getStockHistory. */
    public static final String[] PROJECTION = new String[] { ID, TITLE, URL, VISITS, DATE, CREATED, BOOKMARK, FAVICON };

    /** Bookmark sort modes, in the order of the sort dialog of BookmarkListFragment. */
    private static final String[] BOOKMARKS_SORT_ORDERS = new String[] {
            VISITS + " DESC, " + TITLE + " COLLATE NOCASE",
            TITLE + " COLLATE NOCASE",
            DATE + " DESC",
            CREATED + " DESC" };

    private static BookmarksSource mBookmarksSource = BookmarksSource.INTERNAL;

    /**
     * The internal store is the only source there is.
     */
    public static void setBookmarksSource(BookmarksSource source) {
        mBookmarksSource = source;
    }

    /**
     * Bookmarks, sorted by mode 0 most used, 1 title, 2 last visit, 3 creation (any other value).
     */
    public static Cursor getStockBookmarks(ContentResolver contentResolver, int sortMode) {
        String order = (sortMode >= 0 && sortMode < BOOKMARKS_SORT_ORDERS.length)
                ? BOOKMARKS_SORT_ORDERS[sortMode] : BOOKMARKS_SORT_ORDERS[3];
        return contentResolver.query(CONTENT_URI, PROJECTION, BOOKMARK + " = ?", new String[] { "1" }, order);
    }

    /**
     * History records, most recent visit first.
     */
    public static Cursor getStockHistory(ContentResolver contentResolver) {
        return contentResolver.query(CONTENT_URI, PROJECTION, VISITS + " > ?", new String[] { "0" }, DATE + " DESC");
    }

    public static BookmarkItem getStockBookmarkById(ContentResolver contentResolver, long id) {
        BookmarkItem result = null;
        Cursor c = contentResolver.query(ContentUris.withAppendedId(CONTENT_URI, id),
                new String[] { TITLE, URL }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    result = new BookmarkItem(c.getString(0), c.getString(1));
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Saves a bookmark. With id -1 the row of the same url is reused when there is one, else a
     * new row is made; any other id updates that row's title and url.
     */
    public static void setAsBookmark(ContentResolver contentResolver, long id, String title, String url,
            boolean isBookmark) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(TITLE, title);
        values.put(URL, url);
        values.put(BOOKMARK, isBookmark ? 1 : 0);

        if (id == -1) {
            Cursor c = contentResolver.query(CONTENT_URI, new String[] { ID, BOOKMARK }, URL + " = ?",
                    new String[] { url }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                        if (isBookmark && c.getInt(1) == 0) {
                            values.put(CREATED, now);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }

        if (id == -1) {
            if (isBookmark) {
                values.put(CREATED, now);
            }
            contentResolver.insert(CONTENT_URI, values);
        } else {
            contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
        }
    }

    /**
     * Sets or clears the bookmark flag of a row (a history record when called from the history
     * list). A new bookmark gets the current time as its creation date.
     */
    public static void toggleBookmark(ContentResolver contentResolver, long id, boolean bookmark) {
        ContentValues values = new ContentValues();
        values.put(BOOKMARK, bookmark ? 1 : 0);
        if (bookmark) {
            values.put(CREATED, System.currentTimeMillis());
        }
        contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
    }

    /**
     * Removes a bookmark. A row that is also a history record stays, without its bookmark flag.
     */
    public static void deleteStockBookmark(ContentResolver contentResolver, long id) {
        Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
        if (contentResolver.delete(uri, VISITS + " = ?", new String[] { "0" }) == 0) {
            ContentValues values = new ContentValues();
            values.put(BOOKMARK, 0);
            contentResolver.update(uri, values, null, null);
        }
    }

    /**
     * Removes a history record. A row that is also a bookmark stays, with its visits cleared.
     */
    public static void deleteHistoryRecord(ContentResolver contentResolver, long id) {
        Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
        if (contentResolver.delete(uri, BOOKMARK + " = ?", new String[] { "0" }) == 0) {
            ContentValues values = new ContentValues();
            values.put(VISITS, 0);
            values.put(DATE, 0);
            contentResolver.update(uri, values, null, null);
        }
    }

    /**
     * Clears the history, the bookmarks or both; a row that belongs to the other kind keeps that
     * part.
     */
    public static void clearHistoryAndOrBookmarks(ContentResolver contentResolver, boolean clearHistory,
            boolean clearBookmarks) {
        if (clearHistory && clearBookmarks) {
            contentResolver.delete(CONTENT_URI, null, null);
        } else if (clearHistory) {
            contentResolver.delete(CONTENT_URI, BOOKMARK + " = ?", new String[] { "0" });
            ContentValues values = new ContentValues();
            values.put(VISITS, 0);
            values.put(DATE, 0);
            contentResolver.update(CONTENT_URI, values, null, null);
        } else if (clearBookmarks) {
            contentResolver.delete(CONTENT_URI, BOOKMARK + " = ? AND " + VISITS + " = ?", new String[] { "1", "0" });
            ContentValues values = new ContentValues();
            values.put(BOOKMARK, 0);
            contentResolver.update(CONTENT_URI, values, null, null);
        }
    }

    /**
     * Records a visit of url: the row of that url gets one more visit, the current date and the
     * title; a url not seen before gets a new row. The history is kept under the url shown, so
     * the original url (which differs only after a redirect) is not recorded.
     */
    public static synchronized void updateHistory(ContentResolver contentResolver, String title, String url,
            String originalUrl) {
        long now = System.currentTimeMillis();
        Cursor c = contentResolver.query(CONTENT_URI, new String[] { ID, VISITS }, URL + " = ?",
                new String[] { url }, null);
        long id = -1;
        int visits = 0;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    visits = c.getInt(1);
                }
            } finally {
                c.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put(VISITS, visits + 1);
        values.put(DATE, now);
        if (title != null) {
            values.put(TITLE, title);
        }
        if (id == -1) {
            values.put(URL, url);
            if (title == null) {
                values.put(TITLE, url);
            }
            contentResolver.insert(CONTENT_URI, values);
        } else {
            contentResolver.update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
        }
    }

    /**
     * Stores a page's favicon as PNG in the rows of its url and of its original url. The icon may
     * come before the page's visit is recorded (both are written on threads of their own): the url
     * then gets a row without visits, which the visit's record takes up.
     */
    public static synchronized void updateFavicon(ContentResolver contentResolver, String url, String originalUrl,
            Bitmap favicon) {
        if (favicon == null || (url == null && originalUrl == null)) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        favicon.compress(Bitmap.CompressFormat.PNG, 100, os);
        ContentValues values = new ContentValues();
        values.put(FAVICON, os.toByteArray());
        if (contentResolver.update(CONTENT_URI, values, URL + " = ? OR " + URL + " = ?",
                new String[] { url == null ? originalUrl : url, originalUrl == null ? url : originalUrl }) == 0) {
            values.put(URL, url == null ? originalUrl : url);
            contentResolver.insert(CONTENT_URI, values);
        }
    }

    /**
     * The stored favicon of url, scaled to size x size pixels, or null when there is none.
     */
    public static Drawable getFavicon(ContentResolver contentResolver, String url, int size) {
        if (url == null) {
            return null;
        }
        Bitmap icon = null;
        Cursor c = contentResolver.query(CONTENT_URI, new String[] { FAVICON },
                URL + " = ? AND " + FAVICON + " IS NOT NULL", new String[] { url }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    byte[] data = c.getBlob(0);
                    icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            } finally {
                c.close();
            }
        }
        if (icon == null) {
            return null;
        }
        if (size > 0 && (icon.getWidth() != size || icon.getHeight() != size)) {
            icon = Bitmap.createScaledBitmap(icon, size, size, true);
        }
        return new BitmapDrawable(null, icon);
    }

    /**
     * Bookmarks and history records whose url or title contains pattern, bookmarks first then by
     * visits, at most 20, with columns _id, URL_SUGGESTION_TITLE, URL_SUGGESTION_URL and
     * URL_SUGGESTION_TYPE (1 bookmark, 2 history). A null pattern gives no rows. The internal
     * store is the only one, so lookInWeaveBookmarks changes nothing.
     */
    public static Cursor getUrlSuggestions(ContentResolver contentResolver, String pattern,
            boolean lookInWeaveBookmarks) {
        MatrixCursor result = new MatrixCursor(new String[] { URL_SUGGESTION_ID, URL_SUGGESTION_TITLE,
                URL_SUGGESTION_URL, URL_SUGGESTION_TYPE });
        if (pattern == null) {
            return result;
        }
        String like = "%" + pattern + "%";
        Cursor c = contentResolver.query(CONTENT_URI, new String[] { ID, TITLE, URL, BOOKMARK },
                "(" + URL + " LIKE ? OR " + TITLE + " LIKE ?) AND (" + BOOKMARK + " = ? OR " + VISITS + " > ?)",
                new String[] { like, like, "1", "0" },
                BOOKMARK + " DESC, " + VISITS + " DESC, " + DATE + " DESC");
        if (c != null) {
            try {
                while (c.moveToNext() && result.getCount() < MAX_URL_SUGGESTIONS) {
                    result.addRow(new Object[] { c.getLong(0), c.getString(1), c.getString(2),
                            c.getInt(3) == 1 ? URL_SUGGESTION_TYPE_BOOKMARK : URL_SUGGESTION_TYPE_HISTORY });
                }
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Adds a record copied from another store, unless a row of the same url exists. Returns
     * whether it was added.
     */
    public static boolean insertRawRecord(ContentResolver contentResolver, String title, String url, int visits,
            long date, long created, boolean bookmark, byte[] favicon) {
        if (url == null) {
            return false;
        }
        Cursor c = contentResolver.query(CONTENT_URI, new String[] { ID }, URL + " = ?", new String[] { url }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return false;
                }
            } finally {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(TITLE, title);
        values.put(URL, url);
        values.put(VISITS, visits);
        values.put(DATE, date);
        values.put(CREATED, created);
        values.put(BOOKMARK, bookmark ? 1 : 0);
        if (favicon != null) {
            values.put(FAVICON, favicon);
        }
        return contentResolver.insert(CONTENT_URI, values) != null;
    }
}
