/*
 * Shows the controller's download list as a single-choice list, keeps its rows current as download
 * events arrive, and offers per-item actions through a long-press context menu and plain item
 * clicks. The adapter is built in onActivityCreated over Controller's download list. onResume
 * registers a receiver for ACTION_MENUSELECTED and subscribes to EventController, and onPause
 * undoes both, so menu broadcasts and download events are handled only between those two calls.
 * onDownloadEvent moves each event onto the UI thread, where it either refreshes the whole list or
 * patches the progress bar, title and button that the adapter maps to the item. mCurCheckPosition
 * is written by clicks, context actions and saved state.
 */
package com.galvalia.screenshare.premium.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.EventController;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.model.adapter.DownloadListAdapter;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;

public class DownloadingListFragment extends ListFragment implements IDownloadEventsListener {
    private static final String TAG = "DownloadingListFragment";
    private static final boolean DEBUG = Constants.DEBUG_ALL;
    /**
     * Broadcast action that FragmentDownloadTabs sends when its menu item is chosen on the first
     * tab; the receiver below answers it by clearing completed downloads.
     */
    public static final String ACTION_MENUSELECTED = "com.galvalia.screenshare.premium.menuselected0";

    /**
     * Context menu item ids, matched only in onContextItemSelected; any other id falls through to
     * the superclass there.
     */
    private static final int MENU_OPEN_FILE = 11;
    private static final int MENU_SHARE = 13;
    private static final int MENU_DELETE_ITEM = 14;
    private static final int MENU_STOP_DOWNLOAD = 15;
    private static final int MENU_RESTART_DOWNLOAD = 16;

    private DownloadListAdapter mAdapter;
    // Position of the last selected list item
    int mCurCheckPosition = -1;

    /**
     * Registered in onResume and unregistered in onPause, so it only acts while the fragment is
     * resumed.
     */
    private BroadcastReceiver mDownloadingFilesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_MENUSELECTED.equals(action)) {
                // We will clear completed downloads from the list
                Controller.getInstance().clearCompletedDownloads();
                // Without this the list would keep drawing rows for the downloads just removed
                // from the controller.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps mCurCheckPosition across configuration changes; the adapter
        // below is rebuilt for each new activity.
        this.setRetainInstance(true);

        if (DEBUG) {
            Log.e(TAG, "onActivityCreated");
        }

        // The adapter needs the activity as context, which is why it is created here and not in a
        // constructor.
        mAdapter = new DownloadListAdapter(getActivity(), Controller.getInstance().getDownloadList());
        setListAdapter(mAdapter);

        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setBackgroundResource(R.drawable.browser_settings_bg);
        // A zero (transparent) cache colour hint keeps the list from painting a solid colour over
        // the drawable background while scrolling.
        lv.setCacheColorHint(0);

        // A saved choice replaces the retained value; -1 means no row was selected, and in that
        // case the list is not scrolled.
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("curChoice", -1);
        }
        if (mCurCheckPosition >= 0) {
            lv.setSelection(mCurCheckPosition);
        }

        // Long-pressing a row now builds its menu in onCreateContextMenu.
        registerForContextMenu(lv);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key "curChoice" must match the one read back in onActivityCreated.
        outState.putInt("curChoice", mCurCheckPosition);
        super.onSaveInstanceState(outState);
        if (DEBUG) { Log.i(TAG, "onSaveInstanceState()"); }
    }

    @Override
    public void onPause() {
        if (DEBUG) {
            Log.e(TAG, "onPause");
        }
        // unregisterReceiver throws if the receiver is not registered; every exception here is
        // caught and ignored, so onPause always goes on to the lines below.
        try {
            getActivity().unregisterReceiver(mDownloadingFilesReceiver);
        } catch (Exception e) {
        }
        // Pairs with addDownloadListener in onResume, so onDownloadEvent is not called for this
        // fragment while it is paused.
        EventController.getInstance().removeDownloadListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (DEBUG) {
            Log.e(TAG, "onResume");
        }
        getActivity().registerReceiver(mDownloadingFilesReceiver, new IntentFilter(ACTION_MENUSELECTED));
        EventController.getInstance().addDownloadListener(this);

        // Events that arrived while paused were not delivered here, so rows are redrawn from the
        // adapter's current data.
        mAdapter.notifyDataSetChanged();

        super.onResume();
    }

    /**
     * Attaches the existing adapter to the list again.
     */
    private void setData() {
        setListAdapter(mAdapter);
    }

    /**
     * Stores the index and checks that row; in CHOICE_MODE_SINGLE checking one row unchecks the
     * one checked before.
     */
    void showDetails(int index) {
        mCurCheckPosition = index;

        getListView().setItemChecked(index, true);

    }

    /**
     * Items depend on the download's state, tested in this order: succeeded gives open, share and
     * remove; paused or aborted gives restart and remove; anything else gets only stop. The header
     * shows the sub file name, or the URL when that is null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds because the menu is registered on the ListView, which supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        DownloadItem dlItem = (DownloadItem) getListView().getItemAtPosition(info.position);

        if (dlItem != null) {
            String title = dlItem.getSubFileName();
            if (title == null)
                title = dlItem.getUrl();

            menu.setHeaderTitle(title);

            if (dlItem.isSucceed()) {
                menu.add(0, MENU_OPEN_FILE, 0, R.string.browser_DownloadListActivity_MenuOpenFile);
                menu.add(0, MENU_SHARE, 0, R.string.browser_DownloadListActivity_MenuShareFile);
                menu.add(0, MENU_DELETE_ITEM, 0, R.string.browser_DownloadListActivity_MenuRemoveItem);
            } else if (dlItem.isPaused()) {
                // Restart is shown but disabled while the item still reports it is downloading.
                menu.add(0, MENU_RESTART_DOWNLOAD, 0, R.string.browser_DownloadListActivity_MenuRestartFownload)
                        .setEnabled(dlItem.isDownloading() ? false : true);
                menu.add(0, MENU_DELETE_ITEM, 0, R.string.browser_DownloadListActivity_MenuRemoveItem);
            } else if (dlItem.isAborted()) {
                menu.add(0, MENU_RESTART_DOWNLOAD, 0, R.string.browser_DownloadListActivity_MenuRestartFownload)
                        .setEnabled(dlItem.isDownloading() ? false : true);
                menu.add(0, MENU_DELETE_ITEM, 0, R.string.browser_DownloadListActivity_MenuRemoveItem);
            } else {
                menu.add(0, MENU_STOP_DOWNLOAD, 0, R.string.browser_DownloadListActivity_MenuStopFownload);
            }
        }
    }

    /**
     * Looks up the row's item again and records its position. Each action checks the item's state
     * once more before acting, so a download that changed state while the menu was open is left
     * alone.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        DownloadItem dlItem = (DownloadItem) getListView().getItemAtPosition(info.position);

        if (dlItem == null) {
            result = super.onContextItemSelected(item);
        } else {
            mCurCheckPosition = info.position;

            switch (item.getItemId()) {
                case MENU_OPEN_FILE:
                    if (dlItem.isSucceed()) {
                        String path = dlItem.getFileName();
                        if (path != null) {
                            // A null path and a missing file both lead to the same
                            // cannot-find-file alert.
                            File fileObject = new File(path);
                            if (fileObject.exists()) {
                                ApplicationUtils.openFile(getActivity(), fileObject);
                            } else {
                                ApplicationUtils.showOkDialog(getActivity(), android.R.drawable.ic_dialog_alert,
                                        R.string.browser_alert_title, R.string.browser_cannot_find_file);
                            }
                        } else {
                            ApplicationUtils.showOkDialog(getActivity(), android.R.drawable.ic_dialog_alert,
                                    R.string.browser_alert_title, R.string.browser_cannot_find_file);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (dlItem.isSucceed()) {
                        // file stays null when the item has no file name, which takes the alert
                        // branch below.
                        final File file = dlItem.getFileName() != null ? new File(dlItem.getFileName()) : null;
                        if (file != null && file.exists()) {
                            ApplicationUtils.shareFile(getActivity(), dlItem.getFileName());
                        } else {
                            ApplicationUtils.showOkDialog(getActivity(), android.R.drawable.ic_dialog_alert,
                                    R.string.browser_alert_title, R.string.browser_cannot_find_file);
                        }
                    }
                    break;
                case MENU_DELETE_ITEM:
                    // Only aborted, paused or finished items are removed from the controller; a
                    // running download stays in the list.
                    if (dlItem.isAborted() || dlItem.isPaused() || dlItem.isFinished()) {
                        Controller.getInstance().removeDownloadItem(dlItem);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case MENU_STOP_DOWNLOAD:
                    // Pausing is how this fragment stops a download; items already finished are
                    // skipped.
                    if (!dlItem.isFinished()) {
                        dlItem.pauseDownload();
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case MENU_RESTART_DOWNLOAD:
                    // Same condition that enables the restart item in onCreateContextMenu: not
                    // running, and either paused or aborted.
                    if (!dlItem.isDownloading() && (dlItem.isPaused() || dlItem.isAborted())) {
                        Controller.getInstance().restartDownload(dlItem);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Paused is tested before success, so a paused item always gets the paused alert. Any item
     * that has not succeeded gets the not-finished alert. A succeeded item with a null file name
     * does nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final DownloadItem item = (DownloadItem) l.getItemAtPosition(position);
        mCurCheckPosition = position;

        if (item != null) {
            if (item.isPaused()) {
                ApplicationUtils.showOkDialog(getActivity(), android.R.drawable.ic_dialog_alert,
                        R.string.browser_alert_title, R.string.browser_download_paused_by_user);
            } else if (!item.isSucceed()) {
                ApplicationUtils.showOkDialog(getActivity(), android.R.drawable.ic_dialog_alert,
                        R.string.browser_alert_title, R.string.browser_download_not_finished);
            } else {
                String path = item.getFileName();
                // If we found file name, we will try to open it
                if (path != null) {
                    File fileObject = new File(path);
                    // Unlike the context menu's open action, this also requires the path to be a
                    // regular file and not a directory.
                    if (fileObject.exists() && fileObject.isFile()) {
                        ApplicationUtils.openFile(getActivity(), fileObject);
                    } else {
                        ApplicationUtils.showOkDialog(getActivity(), android.R.drawable.ic_dialog_alert,
                                R.string.browser_alert_title, R.string.browser_cannot_find_file);
                    }
                }
            }
        }
    }

    /**
     * Events can arrive off the UI thread, so all view work is posted with runOnUiThread.
     */
    @Override
    public void onDownloadEvent(final String event, final Object data) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A start event only redraws the list. Every other event needs a DownloadItem in
                // data and returns early when data is null.
                if (event.equals("EVT_DOWNLOAD_ON_START")) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    DownloadItem item = (DownloadItem) data;

                    if (item == null) {
                        return;
                    }

                    int percent = item.getProgress();
                    // Progress is clamped at zero, so a progress of -1 draws an empty bar; with
                    // max set to 100 the percent maps straight onto the bar.
                    if (percent < 0) {
                        percent = 0;
                    }

                    // The adapter's maps return null for an item that has no row view, so each
                    // view update is guarded.
                    ProgressBar bar = mAdapter.getBarMap(item);
                    if (bar != null) {
                        bar.setMax(100);
                        bar.setProgress(percent);
                    }

                    // Progress events rewrite the title with the URL and percent, for example the
                    // URL and 42.
                    if (event.equals("EVT_DOWNLOAD_ON_PROGRESS")) {
                        TextView title = mAdapter.getTitleMap(item);
                        if (title != null) {
                            title.setText(String.format(
                                            getResources().getString(
                                                    R.string.browser_DownloadListActivity_Progress), item.getUrl(),
                                    percent));
                        }
                    } else if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
                        // The finished event picks the title by state in the order succeeded,
                        // paused, aborted, waiting. An aborted item also reports its error: a
                        // dialog when mBTLimit is set, otherwise a short toast with an empty first
                        // format argument and the error message.
                        TextView title = mAdapter.getTitleMap(item);
                        if (title != null) {
                            if (item.isSucceed()) {
                                title.setText(String.format(
                                        getResources().getString(R.string.browser_DownloadListActivity_Finished),
                                        item.getUrl()));
                            } else if (item.isPaused()) {
                                title.setText(String
                                        .format(getResources().getString(R.string.browser_DownloadListActivity_Paused),
                                                item.getUrl()));
                            } else if (item.isAborted()) {
                                title.setText(String.format(getResources().getString(
                                                R.string.browser_DownloadListActivity_Error), item.getErrorMessage(),
                                        item.getUrl()));
                                if (item.mBTLimit) {
                                    ApplicationUtils.showErrorDialog(getActivity(),
                                            R.string.browser_title_download_limit,
                                            R.string.browser_download_limit);
                                } else {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.browser_Main_DownloadErrorMsg,
                                                    "", item.getErrorMessage()),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else if (item.isWaiting()) {
                                title.setText(String.format(
                                        getResources().getString(R.string.browser_DownloadListActivity_Waiting),
                                        item.getUrl()));
                            }
                        }

                        // A succeeded item loses its button; an aborted or paused one gets the
                        // start icon.
                        ImageButton button = mAdapter.getButtonMap(item);
                        if (button != null) {
                            if (item.isSucceed()) {
                                button.setVisibility(View.GONE);
                            } else if (item.isAborted() || item.isPaused()) {
                                button.setImageResource(R.drawable.browser_ic_download_start);
                            }
                        }

                        // Only finished events force a full redraw here; progress events and other
                        // events only update the item's own views.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
}
