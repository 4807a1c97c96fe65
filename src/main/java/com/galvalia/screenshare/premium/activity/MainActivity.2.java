package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.model.adapter.UrlSuggestionCursorAdapter;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.utils.UrlUtils;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Applied to the whole class, so API-level lint warnings are suppressed for every method here.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener, SlideMenu.onMenuClickListener, IDownloadEventsListener, DownloadListener,
	WebView.PictureListener
{
	private static final boolean DEBUG = Constants.DEBUG_ALL;
	
	private TextView mUrlTextView;
	private AutoCompleteTextView mRealUrlEditText;
	private ProgressBar mProgressBar;
	private ImageButton mSettingsButton;

	private Drawable mStopStatusDrawable;
	private Drawable mReloadStatusDrawable;
	private GestureDetector mGestureDetector;
    private SpdWebView mCurrentWebView;
    private List<SpdWebView> mWebViews;
    
    /**
     * Static, so at most one full connectivity check runs per process, even across activity
     * instances. It is cleared by the check thread itself when it finishes.
     */
    private static Thread mInternetConnectionCheckThread = null;
    private int mRemoteVersion = -1;
	private boolean mIsConnectingBrowsers = false;
    
	Thread mQuickCheckThread = null;
	private boolean mIsNetworkUp = false;
	
	/**
	 * Reset to 0 whenever the service or the remote browser is lost. A value of 2 stops preLoadUrl
	 * from sending another check request.
	 */
	private int mRemoteDeviceHasNetwork = 0;
	/**
	 * Starts true, so onNotifyServiceConnected does not auto-connect the remote browser until the
	 * activity has been resumed.
	 */
	private boolean mActivityInPause = true;
	
	/**
	 * Returns 1 when the caller may load the url now, 0 when the load is deferred until the
	 * service binds (spinner shown, url stored on the view), and -1 when it must not load. A
	 * master instance always gets 1 and its proxy setting is left untouched.
	 */
	public int preLoadUrl(SpdWebView webview, String url) {
		
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "preLoadUrl " + url + 
					", mIsNetworkUp = " + mIsNetworkUp +
					", mRemoteDeviceHasNetwork = " + mRemoteDeviceHasNetwork +
					", hasSetProxy = " + webview.hasSetProxy()
					);
		}
		if (!BrowserApplication.mRunAsMaster)
		{
			// Local files never go through the proxy, whatever the network state.
			if (url != null && isLocalFile(url))
        	{
				webview.setProxy(false);
				return 1;
        	}
			else if (mIsNetworkUp) {
				webview.setProxy(false);
			} else {
				// Only starts a background check. Its result arrives later through
				// onNetworkToggle, so this call still takes the proxy path below.
				quickCheckInternet();
				if (!hasBrowsersConnected()) {
					switch (connectRemoteBrowser(null, 1)) {
						case -1:
							Toast.makeText(this, R.string.browser_lost_connection_with_local_service, Toast.LENGTH_SHORT).show();
							dismissSpinUI(mCurrentWebView, false);
							return -1;
						case 1:
							dismissSpinUI(mCurrentWebView, false);
							// The url is kept on the view so it can be loaded once the remote
							// connection completes.
							webview.setAnsyncUrl(url);
							return -1;
						case 2:
							Toast.makeText(this, R.string.browser_no_connection_with_remote_device, Toast.LENGTH_SHORT).show();
							dismissSpinUI(mCurrentWebView, false);
							return -1;
						case 5:
							dismissSpinUI(mCurrentWebView, false);
							return -1;
						default:
							webview.setProxy(true);
							// Deferral applies only to remote urls while the service is connected.
							// Otherwise the method falls through and returns 1 with the proxy set.
							if (!isLocalFile(url) && hasServiceConnected()) {
								webview.setAnsyncUrl(url);
								showSpinUI(R.string.browser_wait_for_service_bind);
								return 0;
							}
							break;
					}
				}
				else if (checkVersion()) {
					// The remote network check is skipped once the state is already 2.
					if (mRemoteDeviceHasNetwork != 2)
					{
						sendCheckRemote3GRequest();
					}
					webview.setProxy(true);
				}
				else {
					if (Constants.DEBUG_ALL) {
						Log.e("BrowserActivity", "preLoad - checkRemoteVersion : false");
					}
					// A failed version check aborts the load.
					forceRemoteBrowserToForeground(MainActivity.this, 0);
					return -1;
				}
			}
			if (Constants.DEBUG_ALL)
				Log.e("BrowserActivity", "load via Service = " + webview.hasSetProxy() + " : " + url);
		}
		return 1;
	}
	
	private void quickCheckInternet()
	{
		// Does nothing if either check thread is already running, so repeated calls never stack
		// threads.
		if (isActivityQuit) return;
		if (mInternetConnectionCheckThread == null && mQuickCheckThread == null)
		{
			mQuickCheckThread = new Thread() {
				@Override
				public void run() {
					boolean good = false;
					// Hosts are tried in order, and the loop stops at the first that answers. The
					// quick check passes 500, 500, where the full check uses inRange's defaults.
					if (!good)
						good = UrlUtils.inRange("www.yahoo.com", 500, 500);
					if (!good) 
						good = UrlUtils.inRange("www.baidu.com", 500, 500);
					if (!good) 
						good = UrlUtils.inRange("www.google.com", 500, 500);
					if (!good)
						good = UrlUtils.inRange("www.bing.com", 500, 500);
					
					final boolean ok = good;
					if (ok)
					{
						if (isActivityQuit) return;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onNetworkToggle(true, false);
							}
						});
					} 
					else {
						if (isActivityQuit) return;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The quick check never shows the info dialog, even on failure.
								onNetworkToggle(false, false);
							}
						});
					}
					mQuickCheckThread = null;
				}
			};
			mQuickCheckThread.start();
		}
	}
	
	public void checkInternetConnection(final boolean showInfoDialog)
	{
		if (isActivityQuit) {
			return;
		}
		// Captured only for the log line. The check itself ignores the current state.
		final boolean up = mIsNetworkUp;
		
		// Skipped entirely while a quick check is in flight.
		if (mQuickCheckThread == null)
		{
			if (Constants.DEBUG_ALL)
				Log.e("BrowserActivity", "mIsNetworkUp = " + up + ", showInfoDialog = " + showInfoDialog);
			if (mInternetConnectionCheckThread == null)
			{
				mInternetConnectionCheckThread = new Thread() {
					@Override
					public void run() {
						boolean good = false;
						if (!good)
							good = UrlUtils.inRange("www.yahoo.com");
						if (!good) 
							good = UrlUtils.inRange("www.baidu.com");
						if (!good) 
							good = UrlUtils.inRange("www.google.com");
						if (!good)
							good = UrlUtils.inRange("www.bing.com");
						
						final boolean ok = good;
						if (ok)
						{
							if (isActivityQuit) return;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onNetworkToggle(true, false);
								}
							});
						} 
						else {
							if (isActivityQuit) return;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The dialog is requested only when every host fails.
									onNetworkToggle(false, showInfoDialog);
								}
							});
						}
						mInternetConnectionCheckThread = null;
					}
				};
				mInternetConnectionCheckThread.start();
			}
		}
	}
	
	/**
	 * Returns the status code of a HEAD request, or -1 if it throws IOException.
	 */
	private int getRespStatus(String url) {
		int mRespStatus = -1;
		try {
			HttpHead mHead = new HttpHead(url);
			HttpClient mClient = new DefaultHttpClient();
			HttpResponse res = mClient.execute(mHead);
			mRespStatus = res.getStatusLine().getStatusCode();
		} catch (IOException e1) {
		}
		return mRespStatus;
	}
	
	private boolean isActivityQuit = false;
	public boolean isActivityQuit() {
		return isActivityQuit;
	}
	
	public GestureDetector getGestureDetector() {
		return mGestureDetector;
	}
	
	public List<SpdWebView> getAllWebViewsWithOrder()
	{
		return mWebViews;
	}
	
	public void showNormalUrlTitleBar()
	{
        // normalize Front-End UI
    	mRealUrlEditText.setVisibility(View.GONE);
    	mSettingsButton.setVisibility(View.VISIBLE);
    	mUrlTextView.setVisibility(View.VISIBLE);
    	mCurrentWebView.requestFocus();
	}
	
	public void showNaviNetworkTypeImage()
	{
		if (!BrowserApplication.mRunAsMaster)
		{
			boolean viaService = false;
			if (hasBrowsersConnected()) {
				// The bar is orange only when a remote browser is connected and the current view
				// loads through the proxy. Otherwise it is blue.
				viaService = mCurrentWebView.hasSetProxy();
			}
			
			RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.topBar);
	    	rl.setBackgroundResource(viaService?
	    			R.drawable.browser_navi_back_orange: R.drawable.browser_navi_back_blue);
		}
	}
	
	public void showNaviNetworkTypeImage(boolean viaService)
	{
		// Changes nothing unless the current view is already proxied, so a lost connection cannot
		// repaint a direct-loading view.
		if (!BrowserApplication.mRunAsMaster &&  mCurrentWebView.hasSetProxy())
		{	
			RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.topBar);
	    	rl.setBackgroundResource(viaService?
	    			R.drawable.browser_navi_back_orange: R.drawable.browser_navi_back_blue);
		}
	}
	
	public void showFakeUrlTitleBar()
	{
        // switch to the editable URL field
    	mUrlTextView.setVisibility(View.GONE);
    	mSettingsButton.setVisibility(View.GONE);
    	mRealUrlEditText.setVisibility(View.VISIBLE);
    	mRealUrlEditText.requestFocus();
	}
	
	public void setProgress(WebView wv, int progress)
	{
		if (wv == mCurrentWebView)
		{
			// A value of 100 or more resets the bar to 0, so a finished page shows an empty bar.
			mProgressBar.setProgress(progress >= 100 ? 0 : progress);
		}
	}
	
	public void setProgress()
	{
		setProgress(mCurrentWebView, mCurrentWebView.getProgress());
	}
	
	public void updateUrlTitle(WebView wv)
	{
		updateUrlTitle(wv, null);
	}
	
	public void pageDown()
	{
		int surfaceHeight = mCurrentWebView.getHeight();
		int scrollY = mCurrentWebView.getScrollY();
		// Content height is in CSS pixels and must be scaled to compare with scroll pixels. For
		// example, 2000 at scale 1.5 gives 3000; with scrollY 2500 and height 800, the sum is
		// 3300, which is over 3000, so no scroll happens.
		int contentHeight = (int) (mCurrentWebView.getContentHeight() * mCurrentWebView.getScale());
		if (contentHeight > scrollY + surfaceHeight)
			mCurrentWebView.scrollBy(0, surfaceHeight);
		if (DEBUG)
			Log.d("BrowserActivity", "pagedown (" + scrollY + " + " + surfaceHeight + " = " +   (scrollY+surfaceHeight) + " )/" + contentHeight);
	}
	
	public void pageUp()
	{
		int surfaceHeight = mCurrentWebView.getHeight();
		int scrollY = mCurrentWebView.getScrollY();
		// Clamps to the distance from the top, so the view never scrolls above 0. For example,
		// scrollY 300 with height 800 scrolls by -300.
		if (scrollY < surfaceHeight)
			surfaceHeight = scrollY;
		mCurrentWebView.scrollBy(0, -surfaceHeight);
	}
	
	public void updateUrlTitle(WebView wv, String url)
	{
		if (wv == mCurrentWebView)
		{
			if (Constants.DEBUG_ALL)
				Log.e("BrowserActivity", "geturl =" + wv.getUrl() + 
						", original url=" + wv.getOriginalUrl() +
						", my url=" + ((SpdWebView)wv).getLoadedUrl());
			// Fallback order is the given url, then getUrl, then getLoadedUrl, then an empty
			// string, so setText never receives null.
			if (url == null || url.length() <= 0)
			{
				url = mCurrentWebView.getUrl();
			}
			if (url == null || url.length() <= 0)
			{
				url = mCurrentWebView.getLoadedUrl();
			}
			
			if (url == null) {
				url = "";
			}
			
			String file = "file:///android_asset/";
			int index = url.indexOf(file);
			if (index >= 0)
				url = url.substring(index + file.length());
		    mUrlTextView.setText(url);
		}
	}
	
	public void updateInsideGoButton(WebView wv, boolean useDefaultIcon)
	{
		if (wv == mCurrentWebView)
		{
			BitmapDrawable mFavicon = ApplicationUtils.getNormalizedFavicon(this, mCurrentWebView, useDefaultIcon);
			if (mCurrentWebView.isLoading())
			{
				// The right-hand icon is stop while loading and reload otherwise. The touch
				// handler relies on this through its 40-pixel hit zone.
				mUrlTextView.setCompoundDrawablesWithIntrinsicBounds(mFavicon, null, mStopStatusDrawable, null);
				if (Constants.DEBUG_ALL) Log.e("BrowserActivity","set stop icon.");
			}
			else
			{
				mUrlTextView.setCompoundDrawablesWithIntrinsicBounds(mFavicon, null, mReloadStatusDrawable, null);
				if (Constants.DEBUG_ALL) Log.e("BrowserActivity","set refresh icon.");
			}
		}
	}
	
	public void clearUrlBarFocus()
	{
		mRealUrlEditText.clearFocus();
	}
	
	/**
	 * Must run before any method that touches the title bar fields, because it is what assigns
	 * them.
	 */
	public void buildTitleBar()
	{
    	mStopStatusDrawable = ApplicationUtils.getNormalizedInsideBtnDrawable(this, R.drawable.browser_ic_navi_stop);
    	mReloadStatusDrawable = ApplicationUtils.getNormalizedInsideBtnDrawable(this, R.drawable.browser_ic_navi_reload);
    	
        mProgressBar = (ProgressBar) this.findViewById(R.id.LoadingProgress);
        mProgressBar.setMax(100);
	    mUrlTextView = (TextView) this.findViewById(R.id.UrlText);
	    mUrlTextView.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v) {
				// The text is copied before the switch, so the edit field opens with the shown
				// url.
				mRealUrlEditText.setText(mUrlTextView.getText());
                showFakeUrlTitleBar();
			}
	    });
	    mRealUrlEditText = (AutoCompleteTextView) this.findViewById(R.id.RealUrlText);
	    mRealUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
	    {
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (mRealUrlEditText == v)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (hasFocus)
					{
						showFakeTopBar(false);
						// Selecting everything lets the first keystroke replace the old url.
						mRealUrlEditText.setSelection(0, mRealUrlEditText.getText().length());
						imm.showSoftInput(mRealUrlEditText, InputMethodManager.SHOW_IMPLICIT);
					}
					else
					{
						imm.hideSoftInputFromWindow(mRealUrlEditText.getWindowToken(), 0);
						showNormalUrlTitleBar();
						updateUI();
					}
				}
			}
	    });
	    mRealUrlEditText.setOnKeyListener(new View.OnKeyListener()
	    {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
		        if (keyCode == KeyEvent.KEYCODE_ENTER)
		        {
					String url = mRealUrlEditText.getText().toString();
					updateUrlTitle(mCurrentWebView, url);
				    showNormalUrlTitleBar();
				    // A running load is stopped before a new navigation or reload is started.
				    if (mCurrentWebView.isLoading())
				    {
		    			if (Constants.DEBUG_ALL) Log.e("BrowserActivity","current WebView stop Loading ...");
		    			mCurrentWebView.stopLoading();
				    }
			    	// Reloads instead of navigating when the entered url matches the current one.
			    	if (!mCurrentWebView.isSameUrl(url))
			    	{
			    		mCurrentWebView.navigateToUrl(url);
			    	}
			    	else
			    	{
				    	mCurrentWebView.reload(mCurrentWebView.getUrl());
			    	}
			    	updateInsideGoButton(mCurrentWebView, true);
			    	
	        		return true;
		        }
		        else if (keyCode == KeyEvent.KEYCODE_BACK)
		        {
		        	showNormalUrlTitleBar();
		        	return true;
		        }
		        
				return false;
			}
	    });

	    String[] from = new String[] {"URL_SUGGESTION_TITLE",
	    		"URL_SUGGESTION_URL"};
        int[] to = new int[] {R.id.AutocompleteTitle, R.id.AutocompleteUrl};
        UrlSuggestionCursorAdapter adapter =
                new UrlSuggestionCursorAdapter(this, R.layout.browser_url_autocomplete_line, null, from, to);
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor)
            {
                int colIdx = cursor.getColumnIndex("URL_SUGGESTION_URL");
                String aColumnString = cursor.getString(colIdx);
                return aColumnString;
            }
       });
        adapter.setFilterQueryProvider(new FilterQueryProvider()
        {
			@Override
			public Cursor runQuery(CharSequence constraint)
            {
                Cursor cursor = null;
                // An empty constraint queries with null rather than an empty string.
                if (constraint != null && constraint.length() > 0)
                {
                    cursor = BookmarksProviderWrapper.getUrlSuggestions(
                    		getContentResolver(), constraint.toString(), false);
                }
                else
                {
                    cursor = BookmarksProviderWrapper.getUrlSuggestions(
                    		getContentResolver(), null, false);
                }
                return cursor;
            }
		});
        // Suggestions appear from the first typed character.
        mRealUrlEditText.setThreshold(1);
        mRealUrlEditText.setAdapter(adapter);
        mRealUrlEditText.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                int columnIndex = cursor.getColumnIndex("URL_SUGGESTION_URL");
                String url = cursor.getString(columnIndex);
                updateUrlTitle(mCurrentWebView, url);
			    showNormalUrlTitleBar();
			    if (mCurrentWebView.isLoading())
			    {
	    			if (Constants.DEBUG_ALL) Log.e("BrowserActivity","current WebView stop Loading ...");
	    			mCurrentWebView.stopLoading();
			    }
            	if (!mCurrentWebView.isSameUrl(url))
            	{
            		mCurrentWebView.navigateToUrl(url);
            	}
            	else
            	{
	    			mCurrentWebView.reload(mCurrentWebView.getUrl());
            	}
    			updateInsideGoButton(mCurrentWebView, true);
            }
		});
        mUrlTextView.setCompoundDrawablePadding(5);
        mRealUrlEditText.setCompoundDrawablePadding(5);
        mUrlTextView.setOnTouchListener(new View.OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				
				switch (event.getAction())
				{
					case MotionEvent.ACTION_UP:
					{
						// a tap on the right end of the URL field acts as go / stop / reload
						int curX = (int) event.getX();
						// Only taps within 40 pixels of the right edge, where the stop/reload icon
						// sits, are handled here.
						if (curX > v.getWidth() - 40)
						{
							if (mRealUrlEditText.getVisibility() == View.VISIBLE)
							{
								String url = mRealUrlEditText.getText().toString();
								updateUrlTitle(mCurrentWebView, url);
							    showNormalUrlTitleBar();
							    if (mCurrentWebView.isLoading())
							    {
					    			if (Constants.DEBUG_ALL) Log.e("BrowserActivity","current WebView stop Loading 1...");
					    			mCurrentWebView.stopLoading();
							    }
						    	if (!mCurrentWebView.isSameUrl(url))
						    	{
						    		mCurrentWebView.navigateToUrl(url);
						    	}
						    	else
						    	{
					    			mCurrentWebView.reload(mCurrentWebView.getUrl());
						    	}
				    			updateInsideGoButton(mCurrentWebView, true);
							}
							else
							{
								String url = mUrlTextView.getText().toString();
							    // While loading, a tap only stops the load. It never navigates in
							    // the same tap.
							    if (mCurrentWebView.isLoading())
							    {
					    			if (Constants.DEBUG_ALL) Log.e("BrowserActivity","current WebView stop Loading 0...");
					    			mCurrentWebView.stopLoading();
							    }
						    	else if (!mCurrentWebView.isSameUrl(url))
						    	{
						    		// This uses the activity's navigateToUrl, unlike the
						    		// edit-field path, which calls the view's.
						    		navigateToUrl(url);
						    	}
						    	else
						    	{
					    			mCurrentWebView.reload(mCurrentWebView.getUrl());
						    	}
				    			updateInsideGoButton(mCurrentWebView, true);
							}
							// Consuming the event keeps the view's click listener from also
							// opening the edit field.
							return true;
						}
						break;
					}
					default:
						break;
				}
				return false;
			}
        });
	    
        mSettingsButton = (ImageButton)findViewById(R.id.SettingsBtn);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	showPopupMenu();
            }
        });
	}

	public void stopAllWebViewsLoading() {
		for (SpdWebView wv : mWebViews) {
			if (wv.isLoading())
				wv.stopLoading();
		}
	}
	
	public void onNotifyServiceConnected(boolean enable) {
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "onNotifyServiceConnected : " + enable);
		if (enable) {
			checkRemoteVersion();
			// The remote browser is connected automatically only for a non-master instance that
			// has no connection yet and is not paused.
			if (!BrowserApplication.mRunAsMaster && !hasBrowsersConnected() && !mActivityInPause)
				connectRemoteBrowser(null, 1);
			sendCheckRemote3GRequest();
		} else {
			if (Constants.DEBUG_ALL)
				Log.e("BrowserActivity", "service lost connection : ");
			mRemoteDeviceHasNetwork = 0;
			RemoteControlPannel.setControllerState(1);
			SpdWebView.clearRemoteControlImage(MainActivity.this);
			// Loads are stopped only when they could have gone through the service, that is, for a
			// non-master instance without its own network.
			if (!BrowserApplication.mRunAsMaster && !mIsNetworkUp) {
				stopAllWebViewsLoading();
			}
			mIsConnectingBrowsers = false;
			showNaviNetworkTypeImage(false);
			dismissSpinUI();
		}
	}

	public void onNotifyBrowserConnected(boolean enable, int reason) {
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "onNotifyBrowserConnected : " + enable);
		// The connecting flag is cleared on both success and failure.
		mIsConnectingBrowsers = false;
		showNaviNetworkTypeImage(enable);
		if (enable) {
			sendCheckRemote3GRequest();
		} else {
			if (Constants.DEBUG_ALL)
				Log.e("BrowserActivity", "browser lost connection");
			mRemoteDeviceHasNetwork = 0;
			RemoteControlPannel.setControllerState(1);
			SpdWebView.clearRemoteControlImage(MainActivity.this);
			if (!BrowserApplication.mRunAsMaster && !mIsNetworkUp) {
				stopAllWebViewsLoading();
			}
			dismissSpinUI(mCurrentWebView, false);
			// Forgetting the version makes the next connection check it again.
			mRemoteVersion = -1;
		}
	}
}
