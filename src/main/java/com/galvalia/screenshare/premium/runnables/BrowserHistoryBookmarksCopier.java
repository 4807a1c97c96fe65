package com.galvalia.screenshare.premium.runnables;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;
import android.util.Log;

import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.Constants;

/**
 * Copies the history and bookmarks of the system browser into the browser's own store; urls the
 * store already holds are left as they are. Run on its own thread. Systems without a readable
 * system browser store copy nothing. The progress dialog, when given, is dismissed at the end.
 */
public class BrowserHistoryBookmarksCopier implements Runnable {

    private static final String TAG = "BrowserHistoryBookmarksCopier";

    private Context mContext;
    private ProgressDialog mProgressDialog;

    public BrowserHistoryBookmarksCopier(Context context, ProgressDialog progressDialog) {
        mContext = context;
        mProgressDialog = progressDialog;
    }

    @Override
    public void run() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(Browser.BOOKMARKS_URI, new String[] {
                    Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL, Browser.BookmarkColumns.VISITS,
                    Browser.BookmarkColumns.DATE, Browser.BookmarkColumns.CREATED, Browser.BookmarkColumns.BOOKMARK,
                    Browser.BookmarkColumns.FAVICON }, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    BookmarksProviderWrapper.insertRawRecord(cr, c.getString(0), c.getString(1), c.getInt(2),
                            c.getLong(3), c.getLong(4), c.getInt(5) == 1, c.getBlob(6));
                }
            }
        } catch (Exception e) {
            // No system browser store, or no permission to read it.
            if (Constants.DEBUG_ALL) Log.e(TAG, "copy failed: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }
}
