/*
 * Writes a page's favicon into the bookmark store on a worker thread: the activity, url, original
 * url and bitmap captured by the constructor go to BookmarksProviderWrapper.updateFavicon through
 * the activity's content resolver.
 */
package com.galvalia.screenshare.premium.runnables;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.Constants;

/**
 * Stores a page's favicon with its history and bookmark rows; run on its own thread.
 */
public class FaviconUpdaterRunnable implements Runnable {

    private static final String TAG = "FaviconUpdaterRunnable";

    private Activity mActivity;
    private String mUrl;
    private String mOriginalUrl;
    private Bitmap mFavIcon;

    public FaviconUpdaterRunnable(Activity activity, String url, String originalUrl, Bitmap favicon) {
        mActivity = activity;
        mUrl = url;
        mOriginalUrl = originalUrl;
        mFavIcon = favicon;
    }

    @Override
    public void run() {
        try {
            // Any exception is caught, so a failed write ends only this task and does not throw
            // out of the thread; it is logged only when Constants.DEBUG_ALL is set.
            BookmarksProviderWrapper.updateFavicon(mActivity.getContentResolver(), mUrl, mOriginalUrl, mFavIcon);
        } catch (Exception e) {
            if (Constants.DEBUG_ALL) Log.e(TAG, "updateFavicon failed: " + e.getMessage());
        }
    }
}
