/*
 * Shows browsing history in an expandable list backed by HistoryExpandableListAdapter, which reads
 * its data through the content resolver. Picking an entry ends the hosting activity with a result
 * intent that carries the URL and a new-tab flag. The context menu on an entry can also copy,
 * share or delete it, and the star on a row toggles its bookmark. Clearing history arrives as a
 * broadcast from the hosting activity, is confirmed in a dialog and then runs through two handler
 * messages. Whenever stored data changes, the adapter reloads from the provider and then refreshes
 * its views.
 */
package com.galvalia.screenshare.premium.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.model.adapter.HistoryExpandableListAdapter;
import com.galvalia.screenshare.premium.model.items.HistoryItem;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.view.ExpandableListFragment;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

public class HistoryListFragment extends ExpandableListFragment {
    
    private static final String TAG = "HistoryListFragment";
    private static final boolean DEBUG = Constants.DEBUG_ALL;
    /**
     * Broadcast action sent from the host's menu; the chosen menu id travels as an int extra under
     * this same string.
     */
    public static final String ACTION_MENUSELECTED = "com.galvalia.screenshare.premium.history.menuselected";

    /**
     * MENU_CLEAR_HISTORY equals Menu.FIRST, which is 1; the context menu ids start ten higher, so
     * none of them equals it.
     */
    private static final int MENU_CLEAR_HISTORY     = Menu.FIRST;
    private static final int MENU_OPEN_IN_TAB         = Menu.FIRST + 10;
    private static final int MENU_COPY_URL             = Menu.FIRST + 11;
    private static final int MENU_SHARE             = Menu.FIRST + 12;
    private static final int MENU_DELETE_FROM_HISTORY = Menu.FIRST + 13;
    
    private ExpandableListView elv;
    private HistoryExpandableListAdapter mAdapter;
    private CompoundButton.OnCheckedChangeListener mBookmarkStarChangeListener;
    private ProgressDialog mProgressDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View mainView = inflater.inflate(R.layout.browser_direction, container, false);
        return mainView;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Registered in onStart and removed in onStop, so menu broadcasts are handled only while
        // the fragment is started.
        getActivity().registerReceiver(mFilesReceiver, new IntentFilter(ACTION_MENUSELECTED));
        
    }

    @Override
    public void onStop() {
        // Exceptions from unregistering are swallowed so that super.onStop still runs.
        try{
            getActivity().unregisterReceiver(mFilesReceiver);
        }catch (Exception e) {
            // ignore ...
        }
        super.onStop();

    }
    
    

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        
        // Keeps this fragment instance, with its adapter and listeners, across configuration
        // changes of the activity.
        setRetainInstance(true);
    
        elv = getExpandableListView();
        
        mBookmarkStarChangeListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The star's tag must hold the row id as a Long; a missing tag or a tag of another
                // type throws here.
                long id = (Long) buttonView.getTag();
                BookmarksProviderWrapper.toggleBookmark(getActivity().getContentResolver(),
                        id, isChecked);
                
                // Tell the user what happened
                if (isChecked) {
                    Toast.makeText(getActivity(), R.string.browser_HistoryListActivity_BookmarkAdded,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.browser_HistoryListActivity_BookmarkRemoved,
                            Toast.LENGTH_SHORT).show();
                }
    
                // Reloads the adapter's data from the provider, then redraws the rows so each star
                // matches what is stored.
                mAdapter.notifyDataChanged(getActivity().getContentResolver());
                mAdapter.notifyDataSetChanged();
            }
        };
        
        
        elv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Takes the URL from the row's text view and opens it in the current tab; returning true
        // marks the click as handled.
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                
                TextView textUrl = (TextView)v.findViewById(R.id.HistoryRow_Url);
                
                if(textUrl != null){
                    String url = textUrl.getText().toString();
                    if(url != null){
                        doNavigateToUrl(url, false);                        
                    }
                }
                
            
                if (DEBUG) Log.e(TAG, "onChildClick : group =" + groupPosition + ", childPosition = " + childPosition + ", id ="+ id);
                return true;
            }});
        
        // The adapter is built after the star listener exists, because fillData passes that
        // listener to it.
        fillData();
        
        elv.setOnCreateContextMenuListener(this);
    }
    
    
    /**
     * Builds a new adapter on every call, so the list shows the provider's current contents, then
     * expands the first group.
     */
    public void fillData() {
        mAdapter = new HistoryExpandableListAdapter(
                this.getActivity(),
                mBookmarkStarChangeListener,
                getActivity().getContentResolver(),
                ApplicationUtils.getFaviconSizeForBookmarks(getActivity()));
        elv.setAdapter(mAdapter);
        elv.expandGroup(0);
     }

     @Override
     public void onListItemClick(ExpandableListView l, View v, int pos, long id) {
        if (DEBUG) Log.e(TAG, "onChildClick : " + pos + ", " + id);
     }
     
 	
 	/**
 	 * Only the clear-history id has an action; any other id is ignored.
 	 */
 	private void menuSelected(int id){
 	    switch(id){
 	        
 	        case MENU_CLEAR_HISTORY:
 	            clearHistory();
 	            break;
 	    
 	    }
 	}
 	
     
     
     @Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
 		
		// Opens the URL stored in the adapter's history item in the current tab.
		HistoryItem item = (HistoryItem)mAdapter.getChild(groupPosition, childPosition);
		doNavigateToUrl(item.getUrl(), false);
		if (DEBUG) Log.e(TAG, "onChildClick : " + groupPosition + ", " + childPosition + ", " + id);
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}
     
     @Override
     public void onCreateContextMenu(ContextMenu menu, View v,
             ContextMenu.ContextMenuInfo menuInfo) {
         
         if (DEBUG) Log.e(TAG, "onCreateContextMenu");
         
         super.onCreateContextMenu(menu, v, menuInfo);
         ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
         int type = ExpandableListView.getPackedPositionType(info.packedPosition);
         int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
         int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
         // Menu entries are added only for child rows; a long press on a group header adds no
         // items.
         if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
             HistoryItem item = (HistoryItem)mAdapter.getChild(group, child);
             menu.setHeaderTitle(item.getTitle());  
             menu.add(0, MENU_OPEN_IN_TAB, 0, R.string.browser_HistoryListActivity_MenuOpenInTab);
             menu.add(0, MENU_COPY_URL, 0, R.string.browser_BookmarksHistoryActivity_MenuCopyLinkUrl);
             menu.add(0, MENU_SHARE, 0, R.string.browser_Main_MenuShareLinkUrl);             
             menu.add(0, MENU_DELETE_FROM_HISTORY, 0, R.string.browser_HistoryListActivity_MenuDelete);
         }
     }
     
     @Override
     public boolean onContextItemSelected(MenuItem menuItem) {
         
         if (DEBUG) Log.e(TAG, "onContextItemSelected");
         
         ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuItem.getMenuInfo();
         int type = ExpandableListView.getPackedPositionType(info.packedPosition);
         // The position is decoded again here, since only child rows carry a history item.
         if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
             int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
             int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
             HistoryItem item = (HistoryItem)mAdapter.getChild(group, child);
             switch (menuItem.getItemId()) {
                 case MENU_OPEN_IN_TAB:
                     doNavigateToUrl(item.getUrl(), true);
                     break;
                     
                 case MENU_COPY_URL:
                     ApplicationUtils.copyTextToClipboard(getActivity(), item.getUrl(), getString(R.string.browser_Commons_UrlCopyToastMessage));
                     break;
                     
                 case MENU_SHARE:
                     ApplicationUtils.sharePage(getActivity(), item.getTitle(), item.getUrl());
                     break;
                     
                 case MENU_DELETE_FROM_HISTORY:
                     // Deletes the record by id, then reloads and redraws the list.
                     BookmarksProviderWrapper.deleteHistoryRecord(getActivity().getContentResolver(), item.getId());
                     mAdapter.notifyDataChanged(getActivity().getContentResolver());
                     mAdapter.notifyDataSetChanged();
                     break;
                     
                 default:
                     break;
             }
         }
         return super.onContextItemSelected(menuItem);
     }

     /**
      * Reports the URL and new-tab flag with RESULT_OK, then finishes the activity. When the
      * activity is embedded in a parent, the result is set on the parent instead.
      */
     private void doNavigateToUrl(String url, boolean isNewTab) {
         Intent result = new Intent();
         result.putExtra("EXTRA_ID_NEW_TAB", isNewTab);
         result.putExtra("EXTRA_ID_URL", url);
         if (getActivity().getParent() == null) {
             getActivity().setResult(Activity.RESULT_OK, result);
         } else {
             getActivity().getParent().setResult(Activity.RESULT_OK, result);
         }
         getActivity().finish();
     }
 	
     /**
      * The messages go to a handler bound to the thread that created this fragment and are handled
      * in the order sent. Clearing therefore finishes before the dialog is dismissed and the list
      * is rebuilt.
      */
     private void doClearHistory() {
         mProgressDialog = ProgressDialog.show(getActivity(), 
                 getResources().getString(R.string.browser_Commons_PleaseWait), 
                 getResources().getString(R.string.browser_Commons_ClearingHistory));
         // 1 = clear history, 0 = reload list
         handler.sendEmptyMessage(1);
         handler.sendEmptyMessage(0);
     }
     
     private void clearHistory(){
         
          // Asks for confirmation first; only the positive button runs the clearing, after it
          // dismisses the dialog.
          ApplicationUtils.showYesNoDialog(getActivity(), android.R.drawable.ic_dialog_alert, R.string.browser_Commons_ClearHistory, R.string.browser_Commons_NoUndoMessage, new DialogInterface.OnClickListener(){
                 public void onClick(DialogInterface dialog, int whichButton) {
                     dialog.dismiss();
                     doClearHistory();
                 }
             });
     }
     
 	 /** Receives menu selections forwarded from the hosting activity */
    private BroadcastReceiver mFilesReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             final String action = intent.getAction();
             if (ACTION_MENUSELECTED.equals(action)) {
                 Activity ac  =  HistoryListFragment.this.getActivity();
                 // Walks up to the topmost parent activity, pausing 50 ms at each step, before it
                 // handles the menu id.
                 while(ac.getParent() != null){
                     ac = ac.getParent();
                     
                     try {
                         Thread.sleep(50);
                     } catch (InterruptedException e) {
                         e.printStackTrace();
                     }
                     if(DEBUG) Log.e(TAG, "getParent...");
                 }
                 // A missing extra defaults to 1, which is Menu.FIRST and therefore
                 // MENU_CLEAR_HISTORY.
                 menuSelected(intent.getIntExtra(ACTION_MENUSELECTED , 1));
             }
         } 
     };
     
     private Handler handler = new Handler() {
         
         @Override
         public void handleMessage(Message msg) {
             
             // Message 1 does the clearing and message 0 refreshes the screen; any other code is
             // ignored.
             switch(msg.what) {
                 
                 case 0:
                     if (mProgressDialog != null) {
                         mProgressDialog.dismiss();
                     }
                     // fillData builds a fresh adapter, so the cleared history is read again from
                     // the provider.
                     fillData();
                     break;
                     
                 case 1:
                     // Clears stored history through the provider wrapper with the flags true and
                     // false, then clears the history of each web view in the Controller's list.
                     BookmarksProviderWrapper.clearHistoryAndOrBookmarks(getActivity().getContentResolver(), true, false);
                     for (SpdWebView webView : Controller.getInstance().getWebViewList()) {
                         webView.clearHistory();
                     }
                     break;
                     
                 default:
                     break;
             }
         }
     };

}
