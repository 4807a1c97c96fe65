/*
 * Shows the stock bookmarks from the bookmarks provider in the order given by the stored
 * BookmarksSortMode preference. Tapping a row returns its URL as the activity result (set on the
 * parent activity when there is one) and finishes the activity. The context menu can open a
 * bookmark in a new tab, copy it, share it, edit it or delete it. Add and sort requests arrive as
 * ACTION_MENUSELECTED broadcasts, which are handled only between onStart and onStop. After a sort
 * change, a delete or a successful add or edit, fillData replaces the cursor, and the fragment
 * closes each cursor it replaces or finishes with.
 */
package com.galvalia.screenshare.premium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvalia.screenshare.premium.model.adapter.BookmarksCursorAdapter;
import com.galvalia.screenshare.premium.model.items.BookmarkItem;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.suite.browser.R;

/**
 * List of stock bookmarks
 */
public class BookmarkListFragment extends ListFragment {

    /**
     * Request codes that onActivityResult uses to recognise the return from EditBookmarkActivity.
     */
    private static final int ACTIVITY_ADD_BOOKMARK = 0;
    private static final int ACTIVITY_EDIT_BOOKMARK = 1;
    /**
     * Ids carried as the int extra of the ACTION_MENUSELECTED broadcast and dispatched by
     * menuSelected.
     */
    private static final int MENU_ADD_BOOKMARK = Menu.FIRST;
    private static final int MENU_SORT_MODE = Menu.FIRST + 1;
    /**
     * Context menu item ids, handled in onContextItemSelected.
     */
    private static final int MENU_OPEN_IN_TAB = Menu.FIRST + 10;
    private static final int MENU_COPY_URL = Menu.FIRST + 11;
    private static final int MENU_SHARE = Menu.FIRST + 12;
    private static final int MENU_EDIT_BOOKMARK = Menu.FIRST + 13;
    private static final int MENU_DELETE_BOOKMARK = Menu.FIRST + 14;

    private static final String TAG = "BookmarkListFragment";
    private static final boolean DEBUG = Constants.DEBUG_ALL;

    /**
     * Cursor behind the list adapter; the fragment closes it when fillData replaces it and in
     * onDestroy.
     */
    private Cursor mCursor;
    private BookmarksCursorAdapter mCursorAdapter;

    /**
     * Used both as the broadcast action and as the key of the int extra that holds the menu id.
     */
    public static final String ACTION_MENUSELECTED = "com.galvalia.screenshare.premium.bookmark.menuselected";

// ---------------------------------------------------------------------------
// broadcast receiver to receive menu selections
// ---------------------------------------------------------------------------
	private BroadcastReceiver mFilesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		    final String action = intent.getAction();
		    if (ACTION_MENUSELECTED.equals(action))
		    {
		    	Activity a = getActivity();
		    	// Walks up to the top-level parent activity, pausing 50 ms at each level, before
		    	// dispatching.
		    	while (a.getParent() != null) {
		    		a = a.getParent();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	}
		    	// A missing extra defaults to 1, which is Menu.FIRST, so it opens the add-bookmark
		    	// dialog.
		    	BookmarkListFragment.this.menuSelected(intent.getIntExtra(ACTION_MENUSELECTED, 1));
		    }
		}	
	};
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.e(TAG, "onActivityCreated");
        }
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, including its cursor, across configuration changes.
        setRetainInstance(true);

        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setBackgroundResource(R.drawable.browser_settings_bg);
        lv.setCacheColorHint(0);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Intent result = new Intent();
                // A plain tap opens the URL in the current tab; the context menu's "open in tab"
                // passes true instead.
                result.putExtra("EXTRA_ID_NEW_TAB", false);

                BookmarkItem item = BookmarksProviderWrapper.getStockBookmarkById(getActivity().getContentResolver(), id);
                if (item != null) {
                    result.putExtra("EXTRA_ID_URL", item.getUrl());
                } else {
                    // If the row's bookmark can no longer be found, the GeneralHomePage preference
                    // (or its default) is returned instead.
                    result.putExtra("EXTRA_ID_URL", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("GeneralHomePage", "http://www.vendor.example"));
                }

                // When the list is hosted inside a child activity, the result is set on the parent
                // so that it reaches whoever started the parent.
                if (getActivity().getParent() != null) {
                    getActivity().getParent().setResult(Activity.RESULT_OK, result);
                } else {
                    getActivity().setResult(Activity.RESULT_OK, result);
                }
                getActivity().finish();
            }
        });

        fillData();
        setAnimation();
        registerForContextMenu(getListView());
    }

    private void fillData() {
        // Sort mode is the index chosen in the sort dialog (0 most used, 1 alphabetical, 2 recent,
        // 3 created); the default 3 means created order.
        int sortMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("BookmarksSortMode", 3);
        // The old cursor is kept open until the new adapter is installed, so the list never points
        // at a closed cursor.
        Cursor oldCursor = mCursor;
        mCursor = BookmarksProviderWrapper.getStockBookmarks(getActivity().getContentResolver(), sortMode);

        String[] from = new String[] { "title", "url" };
        // Maps the title and url columns to the two text views of each row.
        int[] to = new int[] { R.id.BookmarkRow_Title, R.id.BookmarkRow_Url };
        mCursorAdapter = new BookmarksCursorAdapter(getActivity(), R.layout.browser_bookmark_row, mCursor, from, to,
                ApplicationUtils.getFaviconSizeForBookmarks(getActivity()));
        setListAdapter(mCursorAdapter);
        // The list no longer shows the cursor of the previous fill.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * Each row fades in while sliding down from one row height above, over 100 ms. The 0.5 delay
     * is a fraction of that duration, so each row starts 50 ms after the previous one.
     */
    private void setAnimation() {
        // Create a set of Animations
        AnimationSet set = new AnimationSet(true);
        Animation animationSet = new AlphaAnimation(0.0f, 1.0f);
        animationSet.setDuration(100);
        set.addAnimation(animationSet);

        Animation animationset = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animationset.setDuration(100);
        set.addAnimation(animationset);
        LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.5f);
        getListView().setLayoutAnimation(controller);
    }

    private void openAddBookmarkDialog() {
        Intent i = new Intent(getActivity(), EditBookmarkActivity.class);
        // Id -1 with an empty title and URL, unlike the edit path, which passes the bookmark's
        // real id and values.
        i.putExtra("EXTRA_ID_BOOKMARK_ID", (long) -1);
        i.putExtra("EXTRA_ID_BOOKMARK_TITLE", "");
        i.putExtra("EXTRA_ID_BOOKMARK_URL", "");
        startActivityForResult(i, ACTIVITY_ADD_BOOKMARK);
    }

    @Override
	public void onStart() {
    	// Registered in onStart and removed in onStop, so menu broadcasts sent while the fragment
    	// is stopped are not handled.
    	IntentFilter filter = new IntentFilter(ACTION_MENUSELECTED);
    	getActivity().registerReceiver(mFilesReceiver, filter);
		super.onStart();
	}

    @Override
    public void onStop() {
        // Any failure here, such as the receiver not being registered, is ignored so that onStop
        // still runs.
        try {
        	getActivity().unregisterReceiver(mFilesReceiver);
        } catch (Exception e) {
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Nulled after closing so that the cursor cannot be closed a second time.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroy();
    }
    
    private void menuSelected(int mode) 
    {
        // Any other mode value is ignored.
        switch (mode) {
        case MENU_ADD_BOOKMARK: {
            openAddBookmarkDialog();
            break;
        }
        case MENU_SORT_MODE: {
            changeSortMode();
            break;
        }
        }
    }

     @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        long itemId = info.id;
        // The header lookup is skipped for id -1, and the header is set only when the bookmark
        // exists. The menu items below are added in every case.
        if (itemId != -1) {
            String title = null;
            BookmarkItem item = BookmarksProviderWrapper.getStockBookmarkById(getActivity().getContentResolver(), itemId);
            if (item != null) {
                title = item.getTitle();
                menu.setHeaderTitle(title);
            }
        }

         menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.browser_BookmarksListActivity_MenuOpenInTab);
         menu.add(0, MENU_COPY_URL, 0, R.string.browser_BookmarksHistoryActivity_MenuCopyLinkUrl);
         menu.add(0, MENU_SHARE, 0, R.string.browser_Main_MenuShareLinkUrl);
         menu.add(0, MENU_EDIT_BOOKMARK, 0, R.string.browser_BookmarksListActivity_MenuEditBookmark);
         menu.add(0, MENU_DELETE_BOOKMARK, 0, R.string.browser_BookmarksListActivity_MenuDeleteBookmark);
     }

     @Override
     public boolean onContextItemSelected(MenuItem item) {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         // The bookmark is looked up once for all actions and may be null if the row is gone.
         // Every action except delete checks for null; delete works from the id alone.
         BookmarkItem bookmarkItem = BookmarksProviderWrapper.getStockBookmarkById(getActivity().getContentResolver(), info.id);
                  
         switch (item.getItemId()) {
	         case MENU_OPEN_IN_TAB: {
	             Intent i = new Intent();
	             i.putExtra("EXTRA_ID_NEW_TAB", true);
	
	             if (bookmarkItem != null) {
	                 i.putExtra("EXTRA_ID_URL", bookmarkItem.getUrl());
	             } else {
	                 i.putExtra("EXTRA_ID_URL", PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("GeneralHomePage", "http://www.vendor.example"));
	             }
	
	             if (getActivity().getParent() != null) {
	                 getActivity().getParent().setResult(Activity.RESULT_OK, i);
	             } else {
	                 getActivity().setResult(Activity.RESULT_OK, i);
	             }
	             getActivity().finish();
	
	             return true;
	         }
	         case MENU_COPY_URL: {
	             if (bookmarkItem != null) {
	                 ApplicationUtils.copyTextToClipboard(getActivity(), bookmarkItem.getUrl(), getString(R.string.browser_Commons_UrlCopyToastMessage));
	             }
	             return true;
	         }
	        case MENU_SHARE: {
	            if (bookmarkItem != null) {
	                ApplicationUtils.sharePage(getActivity(), bookmarkItem.getTitle(), bookmarkItem.getUrl());
	            }
	            return true;
	        }
	         case MENU_EDIT_BOOKMARK: {
	             if (bookmarkItem != null) {
	                 Intent i = new Intent(getActivity(), EditBookmarkActivity.class);
	                 i.putExtra("EXTRA_ID_BOOKMARK_ID", info.id);
	                 i.putExtra("EXTRA_ID_BOOKMARK_TITLE", bookmarkItem.getTitle());
	                 i.putExtra("EXTRA_ID_BOOKMARK_URL", bookmarkItem.getUrl());
	                 startActivityForResult(i, ACTIVITY_EDIT_BOOKMARK);
	             }
	             return true;
	         }
	         case MENU_DELETE_BOOKMARK: {
	                // Deletes by id, then re-queries only if an adapter has already been set up.
	                BookmarksProviderWrapper.deleteStockBookmark(getActivity().getContentResolver(), info.id);
	                if (mCursorAdapter != null) {
	                    fillData();
	                }
	             return true;
	         }
         }
         // Ids not handled here go to the default handling.
         return super.onContextItemSelected(item);
     }
     private void doChangeSortMode(int which) {
         // commit saves the choice synchronously before fillData reads the preference again to
         // re-query.
         SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
         p.putInt("BookmarksSortMode", which);
         p.commit();
         fillData();
     }

     /**
      * Shows sort mode selection dialog and saves preference. 
      */
     private void changeSortMode() {
    	 
         // The stored mode preselects its entry. A tap stores the tapped index (0 to 3) as the new
         // mode and closes the dialog.
         int current = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("BookmarksSortMode", 3);
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setInverseBackgroundForced(true);
         builder.setIcon(android.R.drawable.ic_dialog_info);
         builder.setTitle(getResources().getString(R.string.browser_BookmarksListActivity_MenuSortMode));
         builder.setSingleChoiceItems(
                 new String[] {
                         getResources().getString(R.string.browser_BookmarksListActivity_MostUsedSortMode),
                         getResources().getString(R.string.browser_BookmarksListActivity_AlphaSortMode),
                         getResources().getString(R.string.browser_BookmarksListActivity_RecentSortMode),
                         getResources().getString(R.string.browser_BookmarksListActivity_CreatedSortMode),
                 },
                 current, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         doChangeSortMode(which);
                         dialog.dismiss();
                     }
                 });
         builder.setCancelable(true);
         // Cancel just dismisses the dialog and keeps the current mode.
         builder.setNegativeButton(R.string.browser_Commons_Cancel, null);
         AlertDialog alert = builder.create();
         alert.show();
     }
     
     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent intent) {
         super.onActivityResult(requestCode, resultCode, intent);
         switch (requestCode) {
         case ACTIVITY_ADD_BOOKMARK:
         case ACTIVITY_EDIT_BOOKMARK: {
             // The list is refilled only when the editor reports RESULT_OK; a cancelled add or
             // edit leaves the list as it is.
             if (resultCode == Activity.RESULT_OK) {
            	 if (DEBUG)
            		 Log.e(TAG, "notifyDataSetChanged");
                 fillData();
             }
             break;
         }
         }
     }
}
