package com.galvalia.screenshare.premium.model.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.galvalia.screenshare.premium.providers.BookmarksContentProvider;
import com.galvalia.screenshare.suite.browser.R;

/**
 * Adapter of the bookmark list: binds the columns given in from to the views in to and shows the
 * stored favicon, faviconSize pixels square, in BookmarkRow_Thumbnail (the default icon when
 * there is none). The cursor is queried again when the store changes.
 */
public class BookmarksCursorAdapter extends SimpleCursorAdapter {

    private int mFaviconSize;

    @SuppressWarnings("deprecation")
    public BookmarksCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int faviconSize) {
        super(context, layout, c, from, to);
        mFaviconSize = faviconSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.BookmarkRow_Thumbnail);
        if (thumbnail != null) {
            Bitmap favicon = null;
            Cursor c = getCursor();
            int index = c.getColumnIndex(BookmarksContentProvider.COLUMN_FAVICON);
            if (index >= 0) {
                byte[] data = c.getBlob(index);
                if (data != null) {
                    favicon = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
            if (favicon != null) {
                if (mFaviconSize > 0) {
                    favicon = Bitmap.createScaledBitmap(favicon, mFaviconSize, mFaviconSize, true);
                }
                thumbnail.setImageBitmap(favicon);
            } else {
                thumbnail.setImageResource(R.drawable.browser_ic_default_favicon);
            }
        }
        return view;
    }
}
