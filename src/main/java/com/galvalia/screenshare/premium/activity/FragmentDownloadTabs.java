/*
 * Hosts DownloadingListFragment and DownloadedListFragment as two tabs, always opening on the
 * first. Its single options-menu item is turned into a broadcast. On the downloading tab it sends
 * DownloadingListFragment.ACTION_MENUSELECTED at once; on the finished tab it first shows a yes/no
 * dialog and sends a second action from the dialog's listener. The item's label follows the
 * current tab, because the menu is built again each time it is prepared.
 */
package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.suite.browser.R;

/**
 * Activity showing the running downloads and the finished downloads in two tabs.
 */
public class FragmentDownloadTabs extends FragmentActivity implements TabHost.OnTabChangeListener {
    private static final String TAG = "FragmentDownloadTabs";
    private static final boolean DEBUG = Constants.DEBUG_ALL;

    /**
     * Tab tags compared in onTabChanged; the downloading tab is added first, so it is index 0.
     */
    private static final String DOWNLOADING_TAB = "downloading";
    private static final String DOWNLOADED_TAB = "downloaded";

    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) {
            Log.e(TAG, "onCreate");
        }

        setContentView(R.layout.browser_fragment_tabs);

        // Hide the status bar from the activity to show it fullscreen
        // (turn off status bar)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must come before addTab; each tab's fragment goes into realtabcontent.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        mTabHost.addTab(mTabHost.newTabSpec(DOWNLOADING_TAB).setIndicator(getString(R.string.browser_DownloadingListActivity_Title)),
                             DownloadingListFragment.class,null);

        mTabHost.addTab(mTabHost.newTabSpec(DOWNLOADED_TAB).setIndicator(getString(R.string.browser_FinishedListActivity_Title)),
                       DownloadedListFragment.class, null);

        mTabHost.setOnTabChangedListener(this);

        // Correct wrong placed textview on GB devices
        if (Build.VERSION.SDK_INT < 11){
            TabWidget tabWidget = mTabHost.getTabWidget();
            int cntTabs = tabWidget.getChildCount();
            for (int i=0; i < cntTabs; i++) {
                View v = tabWidget.getChildAt(i);
                TextView tv = (TextView) v.findViewById(android.R.id.title);
                if (tv == null) continue;
                android.widget.RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.FILL_PARENT, android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
                param.alignWithParent = true;
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(param);

             // Make it look better :))
                tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            }
        }

        // The tab and title are set here whatever the intent carries.
        mTabHost.setCurrentTab(0);
        setTitle(getString(R.string.browser_DownloadingListActivity_Title));
    }

    @Override
    public void onTabChanged(String tabId) {
        if (DEBUG) Log.d(TAG,"onTabChanged(): tabId="+tabId);
        if(tabId.equals(DOWNLOADING_TAB)) {
            setTitle(getString(R.string.browser_DownloadingListActivity_Title));
        } else {
            if(tabId.equals(DOWNLOADED_TAB)) {
                setTitle(getString(R.string.browser_FinishedListActivity_Title));
            } else {
                // Fallback title for an unknown tag, chosen by BrowserApplication.mRunAsMaster.
                setTitle(BrowserApplication.mRunAsMaster ?
                                R.string.browser_ApplicationPhoneName :
                                R.string.browser_ApplicationTabletName);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        int tab = mTabHost.getCurrentTab();

        // Id 1 is the only item; tab 0 labels it as removing completed downloads and the other tab
        // as deleting them.
        MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, tab==0 ?
           R.string.browser_DownloadListActivity_RemoveCompletedDownloads :
           R.string.browser_DownloadListActivity_DeleteCompletedDownloads);

        // setShowAsAction exists only from API 11.
        if(Build.VERSION.SDK_INT>=11)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and refilled so the label matches the tab that is current when the menu is
        // shown.
        menu.clear();

        int tab = mTabHost.getCurrentTab();

        MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, tab==0 ?
           R.string.browser_DownloadListActivity_RemoveCompletedDownloads :
           R.string.browser_DownloadListActivity_DeleteCompletedDownloads);

        if(Build.VERSION.SDK_INT>=11)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int tab = mTabHost.getCurrentTab();

        // Tab 0 uses the downloading fragment's action; for the other tab the same literal is
        // repeated inside the dialog listener below.
        String action = (tab==0 ? DownloadingListFragment.ACTION_MENUSELECTED : "com.galvalia.screenshare.premium.menuselected1");

        switch (item.getItemId()) {
            case 1:
                if(tab==0) {
                    Intent intent = new Intent(action);
                    sendBroadcast(intent);
                } else {
                    // Deleting cannot be undone, so the finished tab asks first; the listener
                    // dismisses the dialog before it sends the broadcast.
                    ApplicationUtils.showYesNoDialog(this,
                            android.R.drawable.ic_dialog_alert,
                            R.string.browser_DownloadListActivity_MenuDeleteFile,
                            R.string.browser_Commons_NoUndoMessage,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent("com.galvalia.screenshare.premium.menuselected1");
                                    sendBroadcast(intent);
                                }
                           }
                   );
                }
                break;
            default:
                // Any other id returns false, leaving the selection unhandled by this activity.
                result = false;
                break;
        }
        return result;
    }
}
