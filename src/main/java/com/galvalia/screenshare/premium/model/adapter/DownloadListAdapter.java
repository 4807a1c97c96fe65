/*
 * Backs a download list view with the caller's List<DownloadItem>, read by position on each call.
 * getView binds a row and records the row's progress bar, state text and button in three maps
 * keyed by item, so code that receives download events can find an item's views and update them
 * without rebuilding the list. When a row is recycled, any earlier item's entry that points at the
 * reused views is dropped first. The button asks Controller to restart or DownloadItem to pause,
 * then redraws.
 */
package com.galvalia.screenshare.premium.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.suite.browser.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows of the download list (layout browser_download_row). It keeps, per item shown, its progress
 * bar, state text and stop/start button so that download events can update a row in place
 * (getBarMap, getTitleMap, getButtonMap; null when the item has no row on screen). The button
 * pauses a running download and restarts a paused or aborted one.
 */
public class DownloadListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Kept by reference, not copied; getCount and getView see the list's current size and content.
     */
    private List<DownloadItem> mDownloads;

    /**
     * A view appears under at most one item, because getView removes its old key before putting
     * the new one. An item whose row scrolls off and is reused loses its entry.
     */
    private Map<DownloadItem, ProgressBar> mBarMap = new HashMap<DownloadItem, ProgressBar>();
    private Map<DownloadItem, TextView> mTitleMap = new HashMap<DownloadItem, TextView>();
    private Map<DownloadItem, ImageButton> mButtonMap = new HashMap<DownloadItem, ImageButton>();

    public DownloadListAdapter(Context context, List<DownloadItem> downloads) {
        mContext = context;
        mDownloads = downloads;
    }

    public ProgressBar getBarMap(DownloadItem item) {
        return mBarMap.get(item);
    }

    public TextView getTitleMap(DownloadItem item) {
        return mTitleMap.get(item);
    }

    public ImageButton getButtonMap(DownloadItem item) {
        return mButtonMap.get(item);
    }

    @Override
    public int getCount() {
        return mDownloads.size();
    }

    @Override
    public Object getItem(int position) {
        return mDownloads.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.browser_download_row, parent, false);
        }
        final DownloadItem item = mDownloads.get(position);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.DownloadRow_Thumbnail);
        TextView fileName = (TextView) view.findViewById(R.id.DownloadRow_FileName);
        TextView title = (TextView) view.findViewById(R.id.DownloadRow_Url);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.DownloadRow_ProgressBar);
        ImageButton button = (ImageButton) view.findViewById(R.id.DownloadRow_StopBtn);

        // A recycled row no longer belongs to the item it showed before.
        forget(mBarMap, bar);
        forget(mTitleMap, title);
        forget(mButtonMap, button);
        mBarMap.put(item, bar);
        mTitleMap.put(item, title);
        mButtonMap.put(item, button);

        thumbnail.setImageDrawable(ApplicationUtils.getNormalizedFavicon(mContext, item.getFileName()));
        fileName.setText(item.getSubFileName());
        title.setText(getStateText(item));
        // Progress is read as a percentage out of 100.
        bar.setMax(100);
        bar.setProgress(item.getProgress());

        if (item.isSucceed()) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setImageResource((item.isPaused() || item.isAborted())
                    ? R.drawable.browser_ic_download_start : R.drawable.browser_ic_download_stop);
        }
        // The listener is set again on every bind, so a recycled button acts on the item now
        // shown, which is captured as the final item.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A restart happens only when the item is not already downloading, so a second tap
                // during a restart doesn't start it twice; a pause happens only when the item is
                // not finished.
                if (item.isPaused() || item.isAborted()) {
                    if (!item.isDownloading()) {
                        Controller.getInstance().restartDownload(item);
                    }
                } else if (!item.isFinished()) {
                    item.pauseDownload();
                }
                // Redraws every row so the icon and state text follow the new state.
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Checks succeeded, paused, aborted and waiting in that order, and the first true one wins.
     * Anything else counts as in progress: for example, an item at 40 formats the progress string
     * with its url and 40.
     */
    private String getStateText(DownloadItem item) {
        if (item.isSucceed()) {
            return String.format(mContext.getString(R.string.browser_DownloadListActivity_Finished), item.getUrl());
        } else if (item.isPaused()) {
            return String.format(mContext.getString(R.string.browser_DownloadListActivity_Paused), item.getUrl());
        } else if (item.isAborted()) {
            return String.format(mContext.getString(R.string.browser_DownloadListActivity_Error),
                    item.getErrorMessage(), item.getUrl());
        } else if (item.isWaiting()) {
            return String.format(mContext.getString(R.string.browser_DownloadListActivity_Waiting), item.getUrl());
        }
        return String.format(mContext.getString(R.string.browser_DownloadListActivity_Progress), item.getUrl(),
                item.getProgress());
    }

    /**
     * Compares by identity, not equals, and removes through the iterator so the map can change
     * during the walk. It scans every entry, so its cost grows with the number of items bound.
     */
    private static <V> void forget(Map<DownloadItem, V> map, V view) {
        Iterator<Map.Entry<DownloadItem, V>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == view) {
                it.remove();
            }
        }
    }
}
