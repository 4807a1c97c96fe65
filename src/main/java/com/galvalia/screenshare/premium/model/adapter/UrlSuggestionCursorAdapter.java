/*
 * Adds one thing to the stock cursor adapter's binding: after the superclass fills a suggestion
 * row, getView reads that row's type column and sets the row's icon to the bookmark or history
 * drawable.
 */
package com.galvalia.screenshare.premium.model.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.suite.browser.R;

/**
 * Adapter of the url bar's suggestions (cursors of BookmarksProviderWrapper.getUrlSuggestions):
 * binds title and url as given and shows in AutocompleteImageView whether the suggestion is a
 * bookmark or a history record.
 */
public class UrlSuggestionCursorAdapter extends SimpleCursorAdapter {

    /**
     * The constructor without a flags argument is deprecated in the platform, hence the suppressed
     * warning.
     */
    @SuppressWarnings("deprecation")
    public UrlSuggestionCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // CursorAdapter.getView moves the cursor to position before binding, so the cursor read
        // below is already on this row.
        View view = super.getView(position, convertView, parent);

        ImageView icon = (ImageView) view.findViewById(R.id.AutocompleteImageView);
        // A layout without AutocompleteImageView gets only the text binding.
        if (icon != null) {
            Cursor c = getCursor();
            int typeIndex = c.getColumnIndex(BookmarksProviderWrapper.URL_SUGGESTION_TYPE);
            // A missing type column (index -1) or any type other than bookmark shows the history
            // icon; both branches set an icon because a recycled convertView would otherwise keep
            // the previous row's one.
            if (typeIndex >= 0 && c.getInt(typeIndex) == BookmarksProviderWrapper.URL_SUGGESTION_TYPE_BOOKMARK) {
                icon.setImageResource(R.drawable.browser_ic_btn_bookmarks);
            } else {
                icon.setImageResource(R.drawable.browser_ic_btn_history);
            }
        }
        return view;
    }
}
