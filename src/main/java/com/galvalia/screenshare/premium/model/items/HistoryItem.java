package com.galvalia.screenshare.premium.model.items;

import android.graphics.Bitmap;

/**
 * A history record as read from the bookmarks provider: its row id, title, url, whether the row
 * is also a bookmark, and its favicon (null when none was stored).
 */
public class HistoryItem {

    private long mId;
    private String mTitle;
    private String mUrl;
    private boolean mIsBookmark;
    private Bitmap mFavicon;

    public HistoryItem(long id, String title, String url, boolean isBookmark, Bitmap favicon) {
        mId = id;
        mTitle = title;
        mUrl = url;
        mIsBookmark = isBookmark;
        mFavicon = favicon;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isBookmark() {
        return mIsBookmark;
    }

    public Bitmap getFavicon() {
        return mFavicon;
    }
}
