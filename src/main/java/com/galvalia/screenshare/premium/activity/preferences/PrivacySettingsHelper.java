/*
 * Lets the user wipe browsing data from a preference screen. Clicking the "PrivacyClear"
 * preference opens a multi-choice dialog, pressing OK with at least one item ticked opens a yes/no
 * confirmation, and confirming calls doClearData. For each ticked category, a progress dialog is
 * requested through mHandler, and then a Runnable inner class does the clearing on the UI thread
 * and posts HIDE_PROGRESS_BAR. The boolean array mClearItem is shared by the selection dialog, the
 * OK handler and doClearData.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

public class PrivacySettingsHelper {
	/**
	 * Message codes handled by mHandler; SHOW_PROGRESS_BAR carries the title and message string
	 * resource ids in arg1 and arg2.
	 */
	public static final int SHOW_PROGRESS_BAR = 1;
	public static final int HIDE_PROGRESS_BAR = 2;
	
	private IPreferenceHelper mInterface = null;
	private AlertDialog mDialog = null;
	/**
	 * One flag per row of browser_clear_data; index 0 is history, 1 form data, 2 cache, 3 cookies
	 * and 4 passwords, matching the switch in doClearData.
	 */
	private boolean[] mClearItem = new boolean[5]; // Order based on item order on menu: browser_clear_data
	
	/**
	 * Throws when no preference helper is given, because every later step needs it for the
	 * activity and preferences.
	 */
	public PrivacySettingsHelper(IPreferenceHelper preferenceHelper) throws Exception {
		super();
		
		if (preferenceHelper == null) {
			throw new Exception("mInterface == null");
		}
		
		mInterface = preferenceHelper;
		
		//
		// Setup clear data preference
		//
		Preference prefLandscape = mInterface.findPreference("PrivacyClear");
		// Returns true so the click counts as handled.
		prefLandscape.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						clearBrowsingData();
						return true;
					}
				});
	}
	
	private void clearBrowsingData() {
		// A fresh all-false array each time means every category starts unticked when the dialog
		// reopens.
		mClearItem = null;
		mClearItem = new boolean[5];
		
		// setMultiChoiceItems writes the user's ticks into mClearItem itself, so the OK handler
		// reads the choices from that array.
		mDialog = new AlertDialog.Builder(mInterface.getActivity())
				.setTitle(R.string.browser_PreferencesActivity_PrivacyClearTitle)
				.setMultiChoiceItems(R.array.browser_clear_data, mClearItem, new DialogInterface.OnMultiChoiceClickListener() {
					
					// Left empty because the dialog already stores the checked state in
					// mClearItem.
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					}
				})
	            .setPositiveButton(R.string.browser_Commons_Ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mDialog.dismiss();
	                	mDialog = null;
	                	
	                	boolean hasData = false;
	                	// Stops at the first ticked flag. For example, with {false, false, true,
	                	// false, false} the loop ends at i = 2 with hasData true; with all flags
	                	// false, nothing happens.
	                	for (int i = 0, length = mClearItem.length; i < length; i++) {
	                		hasData = mClearItem[i] ? true : false;
	                		if (hasData) {
	                			break;
	                		}
	                	}
	                	
	                	// Ask for comfirmation if user selected something
	                	if (hasData) {
	                		ApplicationUtils.showYesNoDialog(mInterface.getActivity(), 
	                				android.R.drawable.ic_dialog_alert,
		                    		R.string.browser_PreferencesActivity_PrivacyClearTitle,
		                    		R.string.browser_Commons_NoUndoMessage,
		                    		new DialogInterface.OnClickListener() {
			            				
			            				@Override
			            				public void onClick(DialogInterface dialog, int which) {
			            					dialog.dismiss();
			            					// mClearItem still holds the ticks from the selection
			            					// dialog, because it is only replaced when that dialog
			            					// is opened again.
			            					doClearData();
			            				}
			            			});
	                	}
	            	}
	        	})
	            .setNegativeButton(R.string.browser_Commons_Cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	mDialog.dismiss();
	                	mDialog = null;
	                }
	            }).create();
		
		mDialog.show();
	}
	
	/**
	 * Runs every ticked category in index order, so several selections give several show/hide
	 * progress pairs.
	 */
	private void doClearData() {
		for (int i = 0, length = mClearItem.length; i < length; i++) {
			if (mClearItem[i]) {
				switch (i) {
				case 0:
					doClearHistory();
					break;
					
				case 1:
					doClearFormData();
					break;
					
				case 2:
					doClearCache();
					break;
					
				case 3:
					doClearCookies();
					break;
					
				case 4:
					doClearPasswords();
					break;
				}
			}
		}
	}
	
	/**
	 * Sends the show message before creating the clearer. This click path runs on the UI thread,
	 * where the clearer runs at once, so its hide message lands in the queue behind this show and
	 * the two are handled in that order.
	 */
	private void doClearHistory() {
		// Notify the user even if it's a quick event
		mHandler.obtainMessage(SHOW_PROGRESS_BAR, R.string.browser_Commons_PleaseWait, R.string.browser_Commons_ClearingHistory).sendToTarget();
		new HistoryClearer();
	}
	
	private void doClearFormData() {
		// Notify the user even if it's a quick event
		mHandler.obtainMessage(SHOW_PROGRESS_BAR, R.string.browser_Commons_PleaseWait, R.string.browser_Commons_ClearingFormData).sendToTarget();
		new FormDataClearer();
	}
	
	private void doClearCache() {
		// Notify the user even if it's a quick event
		mHandler.obtainMessage(SHOW_PROGRESS_BAR, R.string.browser_Commons_PleaseWait, R.string.browser_Commons_ClearingCache).sendToTarget();
		new CacheClearer();
	}
	
	private void doClearCookies() {
		// Notify the user even if it's a quick event
		mHandler.obtainMessage(SHOW_PROGRESS_BAR, R.string.browser_Commons_PleaseWait, R.string.browser_Commons_ClearingCookies).sendToTarget();
		new CookiesClearer();
	}
	
	private void doClearPasswords() {
		// Notify the user even if it's a quick event
		mHandler.obtainMessage(SHOW_PROGRESS_BAR, R.string.browser_Commons_PleaseWait, R.string.browser_Commons_ClearingPasswords).sendToTarget();

		new PasswordsClearer();
	}
	
	/**
	 * Keeps one progress dialog at a time; a new show closes any dialog already open before
	 * opening the next.
	 */
	protected Handler mHandler = new Handler() {
		private ProgressDialog mProgressDialog;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_BAR:
				  if (mProgressDialog != null) {
					  mProgressDialog.dismiss();
				  }
				  // msg.arg1 and msg.arg2 are string resource ids and are resolved here into the
				  // title and message.
				  mProgressDialog = ProgressDialog.show(mInterface.getActivity(), 
				  		  													mInterface.getActivity().getResources().getString(msg.arg1),
		                                                                                 																	mInterface.getActivity().getResources().getString(msg.arg2));
					break;

			case HIDE_PROGRESS_BAR:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			}
		}
	};
	
	/**
	 * Each clearer runs itself in its constructor, so creating the object is all that is needed to
	 * do the work.
	 */
	private class HistoryClearer implements Runnable {
		
		public HistoryClearer() {
			mInterface.getActivity().runOnUiThread( this );
		}
		
		@Override
		public void run() {
			
			// Clear history in Android's database
	        BookmarksProviderWrapper.clearHistoryAndOrBookmarks(mInterface.getActivity().getContentResolver(), true, false);
	        
	        // Clear history from tab item so an user can't navigate after History has been cleared
			for (SpdWebView webView : Controller.getInstance().getWebViewList()) {
				// The exception is ignored so that one view failing does not stop the others from
				// being cleared or block the hide message.
				try {
					webView.clearHistory();
				} catch (Exception e) {
				}
			}
			
			// Always sent, even after a failure, so the progress dialog is closed.
			mHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
		}
	}
	
	private class FormDataClearer implements Runnable {
		
		public FormDataClearer() {
			mInterface.getActivity().runOnUiThread( this );
		}
		
		@Override
		public void run() {
			WebViewDatabase db = WebViewDatabase.getInstance(mInterface.getActivity());
			try {
				db.clearFormData();
			} catch (Exception e) {
			}
			
			mHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
		}
	}
	
	private class CacheClearer implements Runnable {
		
		public CacheClearer() {
			mInterface.getActivity().runOnUiThread( this );
		}
		
		@Override
		public void run() {
			// Uses only the first web view, so the list must not be empty; WebView.clearCache
			// affects the cache shared by the whole application.
			SpdWebView view = Controller.getInstance().getWebViewList().get(0);
			try {
				view.clearCache(true);
			} catch (Throwable e) {
			}
			
			mHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
		}
	}
	
	private class CookiesClearer implements Runnable {
		
		public CookiesClearer() {
			mInterface.getActivity().runOnUiThread( this );
		}
		
		@Override
		public void run() {
			
			try {
				// After removing the cookies, the sync call pushes the change to persistent
				// storage.
				CookieManager.getInstance().removeAllCookie();            	
				CookieSyncManager.getInstance().sync();
			} catch (Exception e) {
			}
			
			mHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
		}
	}
	
	private class PasswordsClearer implements Runnable {
		
		public PasswordsClearer() {
			mInterface.getActivity().runOnUiThread( this );
		}
		
		@Override
		public void run() {
			
			WebViewDatabase db = WebViewDatabase.getInstance(mInterface.getActivity());
			try {
				// Clears both the saved form passwords and the HTTP auth credentials in the same
				// step.
				db.clearUsernamePassword();
				db.clearHttpAuthUsernamePassword();
			} catch (Exception e) {
			}
			
			mHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
		}
	}
}
