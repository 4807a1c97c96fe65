/*
 * Hosts the bookmark list and the history list as two tabs and picks the opening tab and title
 * from the intent extras. When asked, it also opens EditBookmarkActivity to add a new bookmark.
 * Options-menu choices are not handled here: they are sent out as broadcasts whose action depends
 * on the current tab, with the chosen item id as an extra. Tab 0 is bookmarks and tab 1 is
 * history, following the order of the addTab calls. The menu is built again from the current tab
 * each time it is prepared.
 */
package com.galvalia.screenshare.premium.activity;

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

import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.suite.browser.R;

/**
 * Activity showing the bookmark list and the history list in two tabs.
 */
public class FragmentBookmarkHistoryTabs extends FragmentActivity implements TabHost.OnTabChangeListener {
    /**
     * MENU_CLEAR_HISTORY has the same value as MENU_ADD_BOOKMARK (both Menu.FIRST); the broadcast
     * action, chosen by tab, is what tells them apart.
     */
    private static final int MENU_ADD_BOOKMARK = Menu.FIRST;
    private static final int MENU_SORT_MODE = Menu.FIRST+1;
    private static final int MENU_CLEAR_HISTORY = Menu.FIRST;

    private static final String TAG = "FragmentBookmarkHistoryTabs";
    private static final boolean DEBUG = Constants.DEBUG_ALL;

    /**
     * Tab tags that onTabChanged compares to choose the title.
     */
    private static final String BOOKMARK_TAB = "bookmark";
    private static final String HISTORY_TAB = "history";

    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.browser_fragment_tabs);

        // Hide the status bar from the activity to show it fullscreen
        // (turn off status bar)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // FragmentTabHost must be set up before tabs are added; each tab's fragment is placed in
        // realtabcontent.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Added first, so it is tab index 0; the history tab below becomes index 1.
        mTabHost.addTab(mTabHost.newTabSpec(BOOKMARK_TAB).setIndicator(getString(R.string.browser_Main_MenuShowBookmarks)),
                             BookmarkListFragment.class, null);

        mTabHost.addTab(mTabHost.newTabSpec(HISTORY_TAB).setIndicator(getString(R.string.browser_Main_MenuShowHistory)),
                       HistoryListFragment.class, null);

        mTabHost.setOnTabChangedListener(this);

        // Add pending bookmark depends from user prior menu choice
        // and set title
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // SHOW_BOOKMARK_FIRST defaults to true, so an extras bundle without that key opens on
            // bookmarks.
            if (bundle.getBoolean("SHOW_BOOKMARK_FIRST", true)) {
                setTitle(R.string.browser_BookmarksListActivity_Title);
                mTabHost.setCurrentTab(0);
                if (bundle.getBoolean("ADD_NEW_BOOKMARK", false)) {
                    Intent newbookmark = new Intent(this, EditBookmarkActivity.class);
                    // The cast stores the extra as a long, so a reader using getLongExtra finds it
                    // and does not fall back to its default; -1 is sent together with the incoming
                    // title and URL.
                    newbookmark.putExtra("EXTRA_ID_BOOKMARK_ID", (long)-1);
                    newbookmark.putExtra("EXTRA_ID_BOOKMARK_TITLE", bundle.getString("EXTRA_ID_BOOKMARK_TITLE"));
                    newbookmark.putExtra("EXTRA_ID_BOOKMARK_URL", bundle.getString("EXTRA_ID_BOOKMARK_URL"));
                    startActivity(newbookmark);
                }
            } else {
                mTabHost.setCurrentTab(1);
                setTitle(R.string.browser_HistoryListActivity_Title);
            }
        } else {
            // No extras at all also opens on bookmarks.
            mTabHost.setCurrentTab(0);
            setTitle(R.string.browser_BookmarksListActivity_Title);
        }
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
    }

    @Override
    public void onTabChanged(String tabId) {
        if (DEBUG) Log.d(TAG,"onTabChanged(): tabId="+tabId);
        if(tabId.equals(BOOKMARK_TAB)) {
            setTitle(getString(R.string.browser_BookmarksListActivity_Title));
        } else {
            if(tabId.equals(HISTORY_TAB)) {
            setTitle(getString(R.string.browser_HistoryListActivity_Title));
            } else {
                // Fallback title for any other tag, chosen by BrowserApplication.mRunAsMaster.
                setTitle(BrowserApplication.mRunAsMaster ?
                        R.string.browser_ApplicationPhoneName :
                            R.string.browser_ApplicationTabletName);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Tab 0 offers add-bookmark and sort-mode; any other tab offers only clear-history.
        int tab = mTabHost.getCurrentTab();
        if(tab == 0) {
            MenuItem menuItem = menu.add(Menu.NONE, MENU_ADD_BOOKMARK, Menu.NONE, R.string.browser_BookmarksListActivity_MenuAddBookmark);
            // setShowAsAction exists only from API 11, so older devices skip it.
            if(Build.VERSION.SDK_INT>=11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menuItem = menu.add(Menu.NONE, MENU_SORT_MODE, Menu.NONE, R.string.browser_BookmarksListActivity_MenuSortMode);
            if(Build.VERSION.SDK_INT>=11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItem menuItem = menu.add(Menu.NONE, MENU_CLEAR_HISTORY, Menu.NONE, R.string.browser_Commons_ClearHistory);
            if(Build.VERSION.SDK_INT>=11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and built again each time it is prepared, so switching tabs always
        // shows that tab's items.
        menu.clear();

        int tab = mTabHost.getCurrentTab();
        if(tab == 0) {
            MenuItem menuItem = menu.add(Menu.NONE, MENU_ADD_BOOKMARK, Menu.NONE, R.string.browser_BookmarksListActivity_MenuAddBookmark);
            if(Build.VERSION.SDK_INT>=11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            menuItem = menu.add(Menu.NONE, MENU_SORT_MODE, Menu.NONE, R.string.browser_BookmarksListActivity_MenuSortMode);
            if(Build.VERSION.SDK_INT>=11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            MenuItem menuItem = menu.add(Menu.NONE, MENU_CLEAR_HISTORY, Menu.NONE, R.string.browser_Commons_ClearHistory);
            if(Build.VERSION.SDK_INT>=11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int tab = mTabHost.getCurrentTab();

        // The extra key is the action string itself and its value is the item id; each selection
        // returns true, even for ids this activity does not know.
        String action = (tab==0 ? "com.galvalia.screenshare.premium.bookmark.menuselected" : "com.galvalia.screenshare.premium.history.menuselected");
        Intent intent = new Intent(action);
        intent.putExtra(action, item.getItemId());
        sendBroadcast(intent);

        return true;
    }
}
