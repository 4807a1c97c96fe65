package com.galvalia.screenshare.premium.runnables;

import android.app.Activity;
import android.util.Log;

import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.Constants;

/**
 * Records a page visit in the history; run on its own thread.
 */
public class HistoryUpdater implements Runnable {

    private static final String TAG = "HistoryUpdater";

    private Activity mActivity;
    private String mTitle;
    private String mUrl;
    private String mOriginalUrl;

    public HistoryUpdater(Activity activity, String title, String url, String originalUrl) {
        mActivity = activity;
        mTitle = title;
        mUrl = url;
        mOriginalUrl = originalUrl;
    }

    @Override
    public void run() {
        try {
            BookmarksProviderWrapper.updateHistory(mActivity.getContentResolver(), mTitle, mUrl, mOriginalUrl);
        } catch (Exception e) {
            // A failed history write must not take the browser down.
            if (Constants.DEBUG_ALL) Log.e(TAG, "updateHistory failed: " + e.getMessage());
        }
    }
}
