/*
 * Reads the whole history into five lists on each notifyDataChanged and serves the expandable list
 * from them. notifyDataChanged computes today's midnight and three earlier bounds, walks the
 * cursor from BookmarksProviderWrapper.getStockHistory, decodes each favicon and files each item
 * under the first bound its date reaches. Group and child views read only mGroups.
 */
package com.galvalia.screenshare.premium.model.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalia.screenshare.premium.model.items.HistoryItem;
import com.galvalia.screenshare.premium.providers.BookmarksContentProvider;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.suite.browser.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The history grouped by the date of the last visit: today, yesterday, the last seven days, the
 * last month and older; all five groups are always there, empty or not. A child row shows the
 * favicon, title, url and a star CheckBox whose tag is the record's Long id and whose listener is
 * the one given.
 */
public class HistoryExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * These group indexes must match the order of GROUP_TITLES and of the bounds from
     * getGroupLimits, because getGroupOf returns one index that is used for both.
     */
    private static final int GROUP_TODAY = 0;
    private static final int GROUP_YESTERDAY = 1;
    private static final int GROUP_LAST_SEVEN_DAYS = 2;
    private static final int GROUP_LAST_MONTH = 3;
    private static final int GROUP_OLDER = 4;

    private static final int[] GROUP_TITLES = new int[] {
            R.string.browser_HistoryListActivity_Today,
            R.string.browser_HistoryListActivity_Yesterday,
            R.string.browser_HistoryListActivity_LastSevenDays,
            R.string.browser_HistoryListActivity_LastMonth,
            R.string.browser_HistoryListActivity_Older };

    private Context mContext;
    private LayoutInflater mInflater;
    private CompoundButton.OnCheckedChangeListener mBookmarkStarChangeListener;
    private int mFaviconSize;
    private List<List<HistoryItem>> mGroups = new ArrayList<List<HistoryItem>>();

    public HistoryExpandableListAdapter(Context context, CompoundButton.OnCheckedChangeListener bookmarkStarChangeListener,
            ContentResolver contentResolver, int faviconSize) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mBookmarkStarChangeListener = bookmarkStarChangeListener;
        mFaviconSize = faviconSize;
        // Loads the history during construction, so the adapter is already filled before it is
        // first attached.
        notifyDataChanged(contentResolver);
    }

    /**
     * Reads the history again. The list is redrawn by notifyDataSetChanged.
     */
    public void notifyDataChanged(ContentResolver contentResolver) {
        List<List<HistoryItem>> groups = new ArrayList<List<HistoryItem>>();
        // One empty list per title, so all five groups exist even when the cursor is null or
        // empty.
        for (int i = 0; i < GROUP_TITLES.length; i++) {
            groups.add(new ArrayList<HistoryItem>());
        }

        long[] limits = getGroupLimits();
        Cursor c = BookmarksProviderWrapper.getStockHistory(contentResolver);
        // A null cursor leaves every group empty; the finally block closes the cursor even if
        // reading a row throws.
        if (c != null) {
            try {
                int idIndex = c.getColumnIndex(BookmarksContentProvider.COLUMN_ID);
                int titleIndex = c.getColumnIndex(BookmarksContentProvider.COLUMN_TITLE);
                int urlIndex = c.getColumnIndex(BookmarksContentProvider.COLUMN_URL);
                int dateIndex = c.getColumnIndex(BookmarksContentProvider.COLUMN_DATE);
                int bookmarkIndex = c.getColumnIndex(BookmarksContentProvider.COLUMN_BOOKMARK);
                int faviconIndex = c.getColumnIndex(BookmarksContentProvider.COLUMN_FAVICON);
                while (c.moveToNext()) {
                    Bitmap favicon = null;
                    // A null blob leaves favicon null, and the row later shows the default icon;
                    // decodeByteArray returns null for data it cannot decode, with the same
                    // result.
                    byte[] data = c.getBlob(faviconIndex);
                    if (data != null) {
                        favicon = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    // The bookmark column counts as bookmarked only when it is exactly 1.
                    HistoryItem item = new HistoryItem(c.getLong(idIndex), c.getString(titleIndex),
                            c.getString(urlIndex), c.getInt(bookmarkIndex) == 1, favicon);
                    // For example, a visit at 09:00 today is at or after today's midnight and goes
                    // to group 0. One at 23:00 two days ago falls before yesterday's midnight but
                    // not before the seven-day bound, so it goes to group 2.
                    groups.get(getGroupOf(c.getLong(dateIndex), limits)).add(item);
                }
            } finally {
                c.close();
            }
        }
        // Assigned after the loop, so the old groups stay in use until the new ones are complete.
        mGroups = groups;
    }

    /**
     * Start times of today, yesterday, seven days ago and one month ago.
     */
    private static long[] getGroupLimits() {
        // Calendar.getInstance uses the default time zone, so the day boundaries follow local
        // time.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_YEAR, -1);
        long yesterday = day.getTimeInMillis();
        // Going back six more days from yesterday puts the bound at midnight seven days before
        // today: on the 10th it is the 3rd at 00:00, so a visit on the 3rd lands in the seven-day
        // group.
        day.add(Calendar.DAY_OF_YEAR, -6);
        long lastSevenDays = day.getTimeInMillis();
        // The month bound is taken from today's midnight again, not from the seven-day bound.
        // Calendar.add clamps the day of the month, so from 31 March it gives the last day of
        // February.
        day.setTimeInMillis(today);
        day.add(Calendar.MONTH, -1);
        long lastMonth = day.getTimeInMillis();
        return new long[] { today, yesterday, lastSevenDays, lastMonth };
    }

    /**
     * Bounds are checked newest first with >=, so a date exactly at a midnight belongs to the more
     * recent group. Future dates go to today, and anything before the month bound, including 0,
     * goes to older.
     */
    private static int getGroupOf(long date, long[] limits) {
        if (date >= limits[0]) {
            return GROUP_TODAY;
        } else if (date >= limits[1]) {
            return GROUP_YESTERDAY;
        } else if (date >= limits[2]) {
            return GROUP_LAST_SEVEN_DAYS;
        } else if (date >= limits[3]) {
            return GROUP_LAST_MONTH;
        }
        return GROUP_OLDER;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).get(childPosition).getId();
    }

    /**
     * Child ids are the history record ids and group ids are fixed positions, which is what allows
     * this to return true.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        // The title carries the child count: for example, a title of Today with three items shows
        // 'Today (3)'.
        title.setText(mContext.getString(GROUP_TITLES[groupPosition]) + " (" + getChildrenCount(groupPosition) + ")");
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.browser_history_row, parent, false);
        }
        HistoryItem item = (HistoryItem) getChild(groupPosition, childPosition);

        TextView title = (TextView) view.findViewById(R.id.HistoryRow_Title);
        title.setText(item.getTitle());
        TextView url = (TextView) view.findViewById(R.id.HistoryRow_Url);
        url.setText(item.getUrl());

        ImageView thumbnail = (ImageView) view.findViewById(R.id.HistoryRow_Thumbnail);
        Bitmap favicon = item.getFavicon();
        if (favicon != null) {
            // Scaling builds a new bitmap on each bind; a size of 0 or less keeps the decoded
            // size.
            if (mFaviconSize > 0) {
                favicon = Bitmap.createScaledBitmap(favicon, mFaviconSize, mFaviconSize, true);
            }
            thumbnail.setImageBitmap(favicon);
        } else {
            thumbnail.setImageResource(R.drawable.browser_ic_default_favicon);
        }

        CheckBox star = (CheckBox) view.findViewById(R.id.HistoryRow_BookmarkStar);
        // The listener is taken off while the recycled box is set, so only user taps reach it.
        star.setOnCheckedChangeListener(null);
        // The same listener is set on every star, so the tag is what lets it tell which record a
        // star belongs to.
        star.setTag(Long.valueOf(item.getId()));
        star.setChecked(item.isBookmark());
        star.setOnCheckedChangeListener(mBookmarkStarChangeListener);

        return view;
    }
}
