/*
 * Applies browser settings from shared preferences to a WebView, reports page events (load start
 * and finish, errors, scroll, size, touch) to the hosting MainActivity, and tracks its own
 * loading, pause and destroy state. loadUrl and reload go through preLoadUrl, which lets the
 * activity veto a URL or reset the proxy before the fetch starts. Static state is shared by all
 * instances: the user-agent strings, the methods found by reflection, the proxy flag, the
 * timer-pause flag and one background SendImageThread. syncContentToRemoteDevice draws the view
 * into a scaled bitmap, and the thread compresses that bitmap to a JPEG file and passes it, with a
 * JSON metadata message, to the application's screen-share service. The context given to the
 * constructors is cast to MainActivity in many methods, so it must be that activity.
 */
package com.galvalia.screenshare.premium.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.premium.activity.BrowserApplication;
import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.ProxySettings;
import com.galvalia.screenshare.premium.utils.UrlUtils;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpdWebView extends WebView {
	
	private static final String TAG = "SpdWebView";
	/**
	 * Mirrors Constants.DEBUG_ALL; most log calls in this class, though not every one, run only
	 * when it is true.
	 */
	public static final boolean DEBUG = Constants.DEBUG_ALL;
	/**
	 * Passed as the tag argument of sendRawFile with each JPEG sent to the remote side.
	 */
	static public final String RC_CONTROL_IMAGE_INFO = "rc_control_image";
	/**
	 * Name of the app-private file the sender thread overwrites with each JPEG; the remote
	 * destination path also ends with this name.
	 */
	static public final String RC_OUTPUT_IMAGE_FILE = "rc_remote.tmp";
	/**
	 * Filled once, by the first setUserAgent(WebSettings, SharedPreferences) call of any instance,
	 * from that view's own agent string; desktopAgent is derived from it and stays null when
	 * derivation fails.
	 */
	private static String defaultAgent = null;
	private static String desktopAgent = null;
	/**
	 * Set by loadMethods; null means the method was not found or not accessible, and callers then
	 * skip the call.
	 */
	private static Method mOnPauseMethod = null;
	private static Method mOnResumeMethod = null;
	private static Method mSetLayerType = null;
	private static Method mSetFindIsUp = null;
	private static Method mNotifyFindDialogDismissed = null;
	/**
	 * Serialises setProxy across instances, because the flag it updates is static.
	 */
	private static byte[] _lock_proxy = new byte[0];
	/**
	 * Process-wide timer-pause flag; pauseTimers and resumeTimers act on all WebViews, so the flag
	 * is static and guarded by lock_pause.
	 */
	static boolean hasPaused = false;
	static byte[] lock_pause = new byte[1];
	/**
	 * One sender thread for all instances; syncContentToRemoteDevice creates it lazily, and its
	 * run loop sets this back to null when it exits.
	 */
	private static SendImageThread mSendImageThread = null;
	/**
	 * Each constructor stores the context before initializeOptions, which reads preferences and
	 * string resources through mContext, and only then calls externalOptions.
	 */
	public SpdWebView(Context context) {
		super(context);
		mContext = context;
		initializeOptions(true);
		externalOptions();
	}

	public SpdWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initializeOptions(true);
		externalOptions();
	}

	public SpdWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initializeOptions(true);
		externalOptions();
	}

	WebChromeClient mWebChromeClient;
	/**
	 * Dispatches a synthetic left-shift key press to this view and shows a toast; any exception is
	 * rethrown as an AssertionError, so it reaches the caller unchecked.
	 */
	public void SelectText(){
		try {
			KeyEvent shiftPressEvent = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);  
			shiftPressEvent.dispatch(this);
			Toast.makeText(this.getContext(), "select text now...", Toast.LENGTH_SHORT).show();

		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	
	public FrameLayout mParentView;
	/**
	 * Surface children recorded by addView; every access synchronizes on the list itself, and
	 * destroy or destroySafety set it to null, which is why each use checks for null.
	 */
	private ArrayList<SurfaceView> flashSurfaceViews = new ArrayList<SurfaceView>();
	private SpdWebView mParentWebView = null;
	private Context mContext;
	private int mProgress = 0;
	private boolean mIsLoading = false;
	private boolean mHasNetworkError = false;
	public int mWindowIndex = -1;
	public SpdWebView getParentWebView() {
		return mParentWebView;
	}

	public void setParentWebView(SpdWebView view){
		mParentWebView = view;
	}

	public boolean hasSetProxy(){
		return hasSetProxy;
	}
	
	/**
	 * A view counts as free while setParentLayout has not given it a layout, or has set it to
	 * null.
	 */
	public boolean isFree(){
		return mParentLayout == null;
	}
	
	public boolean isUserStop(){
		return mIsUserStop;
	}
	
	private FrameLayout mParentLayout;
	
	public FrameLayout getParentLayout() {
		return mParentLayout;
	}

	public void setParentLayout(FrameLayout mParentLayout) {
		this.mParentLayout = mParentLayout;
	}

	// for memory-free
	@Override
	public void freeMemory(){
		// Drops the recorded plugin surfaces before the WebView releases its own memory.
		if(flashSurfaceViews!=null){
			synchronized (flashSurfaceViews) {
				flashSurfaceViews.clear();
			}
		}
		super.freeMemory();
	}
	
	/**
	 * When not running as master, the activity is told before the history move so it can act on
	 * this view first; the same applies to goForward.
	 */
	@Override
	public void goBack() {
		if (!BrowserApplication.mRunAsMaster){
			((MainActivity)mContext).preGobackOrForward(this);
		}
		super.goBack();
	}
	/**
	 * BACK is consumed only when there is history to go back to; otherwise false is returned
	 * without calling super, so the key falls through to the activity. Other keys go to the
	 * WebView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		Log.e(TAG, "onKeyDown : " + keyCode);
		boolean retValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (canGoBack()) {
				goBack();
				return true;
			}
		} else {
			retValue = super.onKeyDown(keyCode, e);
		}
		return retValue;
	}
	@Override
	public void goForward() {
		if (!BrowserApplication.mRunAsMaster){
			((MainActivity)mContext).preGobackOrForward(this);
		}
		super.goForward();

	}
	private String mAnsyncUrl;
	/**
	 * URL last requested through preLoadUrl or reported by notifyPageStarted; reload(null) falls
	 * back to it.
	 */
	private String mLoadedUrl;
	
	public void setAnsyncUrl(String url){
		mAnsyncUrl = url;
	}
	
	public boolean hasNetworkError(){
		return mHasNetworkError;
	}
	
	public void setNetWorkError(boolean v){
		mHasNetworkError = v;
	}
	public String getAnsyncUrl(){
		return mAnsyncUrl;
	}

	/**
	 * Skips preLoadUrl, so there is no activity veto and no title or state update, but it still
	 * refuses to load into a destroyed view.
	 */
	public void forceLoadUrl(String url){
		if (DEBUG) Log.e(TAG,"forceLoadUrl " + url);
		if(!hasDestroyed()){
			super.loadUrl(url);
		}
	}

	/**
	 * Makes the view focusable. Below API 11 a touch listener requests focus on down and up, and
	 * returns false so the event still reaches the WebView's own touch handling.
	 */
	protected void externalOptions(){
		super.setFocusable(true);
		super.setFocusableInTouchMode(true);
		if (android.os.Build.VERSION.SDK_INT < 11) {
			if (DEBUG) Log.e(TAG,"set onTouch listener with View");
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (DEBUG) Log.e(TAG,"onTouch with View - " + view.getClass().toString());
					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!view.hasFocus()) {
								view.requestFocus();
							}
							break;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Preference-driven settings are read again on every call; with needAllOptions false only
	 * those are refreshed, while true also applies the fixed options, storage paths, scroll
	 * styling and a proxy reset.
	 */
	public void initializeOptions(boolean needAllOptions) {
		final WebSettings settings = getSettings();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
		settings.setJavaScriptEnabled(p.getBoolean("BrowserEnableJavascript", true));
		settings.setJavaScriptCanOpenWindowsAutomatically(!p.getBoolean("BrowserBlockAutoOpenNewWindow", true));
		settings.setLoadsImagesAutomatically(p.getBoolean("BrowserEnableImages", true));
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(p.getBoolean("BrowserLoadWithOverview", true));
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setSaveFormData(p.getBoolean("BrowserEnableFormData", true));
		settings.setSavePassword(p.getBoolean("BrowserEnablePasswords", true));
		// ZoomDensity.valueOf throws IllegalArgumentException if the stored preference string is
		// not an enum constant name; the default is MEDIUM.
		settings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(p.getString("DefaultZoomLevel", WebSettings.ZoomDensity.MEDIUM.toString())));
		setUserAgent(settings, p);
		settings.setDefaultTextEncodingName(p.getString("BrowserEncoding", mContext.getString(R.string.browser_pref_default_text_encoding_default)));
		CookieManager.getInstance().setAcceptCookie(p.getBoolean("BrowserEnableCookies", true));
		// The plugin-state default is OFF above API 16 and ON_DEMAND at or below it; the stored
		// string must match a PluginState constant name.
		settings.setPluginState(WebSettings.PluginState.valueOf(p.getString("BrowserEnablePlugins", (Build.VERSION.SDK_INT > 16)?
				WebSettings.PluginState.OFF.toString():
				WebSettings.PluginState.ON_DEMAND.toString())
				));

		if(needAllOptions){
			settings.setGeolocationDatabasePath(mContext.getFilesDir().getAbsolutePath());
			settings.setGeolocationEnabled(true);
			settings.setLightTouchEnabled(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setSupportMultipleWindows(true);
			settings.setAllowFileAccess(true);

			settings.setAppCacheEnabled(true);

			// Application-cache size and path are set only on API 9; the limit is 1024 * 1024 * 60
			// = 62,914,560 bytes, and nothing is set if the cache directory cannot be made.
			if(Build.VERSION.SDK_INT == 9){
				try{
					String path = null;
					if((path = getCachePath("caches")) != null){
						settings.setAppCacheMaxSize(1024 * 1024 * 60);
						settings.setAppCachePath(path);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			settings.setDatabaseEnabled(true);
			// Exceptions here are printed and ignored, so setup goes on without a custom database
			// path.
			try{
				String path = null;
				if((path = getCachePath("databases")) != null){
					settings.setDatabasePath(path);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			settings.setDomStorageEnabled(true);

			setLongClickable(true);
			setScrollbarFadingEnabled(true);
			setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			setDrawingCacheEnabled(true);
			// Resets the system proxy (when not master) and leaves the shared hasSetProxy flag
			// false.
			setProxy(false);
		}
	}

	/**
	 * On the first call the default agent is split at the first " (" and the next ") ", and the
	 * leading product part and the text after the closing bracket are fed into
	 * Constants.USER_AGENT_DESKTOP. In the result, the token running from " Version/" up to the
	 * next space is replaced with a fixed browser-version token, and the last " Mobile " is cut by
	 * 7 characters: its leading space plus the word, keeping the trailing space.
	 */
	protected void setUserAgent(WebSettings settings, SharedPreferences p){
		if (defaultAgent == null){
			defaultAgent = settings.getUserAgentString();
			String parameter;
			int index0 = defaultAgent.indexOf(" (");
			int index1 = defaultAgent.indexOf(") ",index0);
			// Both markers must be found past position 0; otherwise desktopAgent stays null and
			// only the default agent is ever applied.
			if(index0 > 0 && index1 > 0){
				desktopAgent = String.format(Constants.USER_AGENT_DESKTOP, defaultAgent.substring(0,index0), defaultAgent.substring(index1 + 2));
				index0 = desktopAgent.indexOf(" Version/",index1);
				if(index0 > 0 ){
					index1 = desktopAgent.indexOf(" ",index0+8);
					if(index1 > index0){
						parameter = desktopAgent.substring(index1);
						desktopAgent = desktopAgent.substring(0, index0) + " Chrome/11.0.696.34 " + parameter;
					}
				}
				index0 = desktopAgent.lastIndexOf(" Mobile ");
				if(index0 > 0){
					if (DEBUG) Log.e(TAG, "Desktop UserAgent String 0: " + desktopAgent);
					desktopAgent = desktopAgent.substring(0,index0) + desktopAgent.substring(index0 + 7);
				}
				if (DEBUG) Log.e(TAG, "Desktop UserAgent String : " + desktopAgent);
			}

		}
		// The desktop agent is used only when the preference is on and derivation succeeded; the
		// setter is skipped when the string already matches.
		if (p.getBoolean("BrowserUseDesktopUserAgent", false) && desktopAgent != null) {
			if(!desktopAgent.equals(settings.getUserAgentString())){
				settings.setUserAgentString(desktopAgent);
			}			
		} else {
			if(!defaultAgent.equals(settings.getUserAgentString())){
				settings.setUserAgentString(defaultAgent);
			}
		}
		if (DEBUG) Log.e(TAG,"" + settings.getUserAgentString());
	}

	/**
	 * Returns false only when desktop mode is asked for but no desktop agent could be derived; it
	 * depends on some instance having already run initializeOptions to fill the static strings.
	 */
	public boolean setUserAgent(boolean desktop) {
		WebSettings setting = getSettings();
		if (desktop) {
			if(desktopAgent == null){
				Log.e(TAG, "set desktop usergent failed. UA string = null\n remained UA = " + setting.getUserAgentString());
				return false;
			}
			if(!desktopAgent.equals(setting.getUserAgentString())){
				setting.setUserAgentString(desktopAgent);
			}
		} else {
			if(defaultAgent != null && !defaultAgent.equals(setting.getUserAgentString())){
				setting.setUserAgentString(defaultAgent);
			}
		}
		if (DEBUG) Log.e(TAG,"setUserAgent desktop = " + desktop + " : " + setting.getUserAgentString());
		return true;
	}

	/**
	 * Always false while desktopAgent is null, since equals(null) is false.
	 */
	public boolean hasRequestDesktopUA() {
		return getSettings().getUserAgentString().equals(desktopAgent);
	}
	
	/**
	 * Returns the absolute path of a named directory under the cache dir; a plain file with that
	 * name is deleted first, and null is returned when the directory cannot be created.
	 */
	protected String getCachePath(String name) {
		File appdir = new File(mContext.getCacheDir()
				.getAbsolutePath(), name);
		if (appdir.exists()) {
			if (appdir.isDirectory()) {
				return appdir.getAbsolutePath();
			} else {
				appdir.delete();
			}
		}
		if (appdir.isDirectory() || appdir.mkdirs()) {
			return appdir.getAbsolutePath();
		}
		return null;		
	}
	
	/**
	 * Static, so hasSetProxy() on any instance reports the outcome of the most recent setProxy
	 * call in the process.
	 */
	private static boolean hasSetProxy = false;
	/**
	 * In master mode nothing changes and true is returned. Otherwise the flag becomes true only
	 * when ProxySettings.setSystemProxy reports success; a failed attempt leaves the earlier
	 * value, and a reset always clears it.
	 */
	public boolean setProxy(boolean b) {
		if(!BrowserApplication.mRunAsMaster){
			if(DEBUG)Log.e(TAG,"set Webkit = " + b);
			synchronized (_lock_proxy) {
				if(b){
					if(ProxySettings.setSystemProxy(this, mContext))hasSetProxy = true;
				}else{
					ProxySettings.resetSystemProxy(this, mContext);
					hasSetProxy = false;
				}
				return hasSetProxy;
			}
		}else{
			return true;
		}
	}
	
	/**
	 * Every error sets the network-error flag, but only connect, host-lookup, unknown and I/O
	 * errors are passed on to the activity; a timeout, for example, only sets the flag.
	 */
	public void onReceivedError(int errorCode, String description, String failingUrl)
	{
		if(DEBUG)Log.e(TAG,"failing Url = " + failingUrl + ", errCode = " +errorCode + ", " + description);
		mHasNetworkError = true;
		if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP
				|| errorCode == WebViewClient.ERROR_UNKNOWN || errorCode == WebViewClient.ERROR_IO) {
			((MainActivity)mContext).onConnectionError(this,failingUrl,description);
		}
	}

	/**
	 * Children whose class name equals the given plugin surface class are recorded so doOnPause
	 * and doOnResume can hide and show them; once a destroy has nulled the list they are added
	 * without being recorded.
	 */
	@Override
	public void addView(View child, int index) {
		if(child.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")){
			if (flashSurfaceViews != null) {
				synchronized (flashSurfaceViews) {
					flashSurfaceViews.add((SurfaceView) child);
				}
				if (DEBUG)Log.e(TAG,"Add view : com.adobe.flashplayer.FlashPaintSurface - " + ((SurfaceView)child));
			}
		}
		super.addView(child, index);
	}

	/**
	 * Every touch first shows the normal URL title bar and is then fed to the activity's gesture
	 * detector before WebView handling. A down-type action with more than one pointer turns off
	 * the wide viewport for this view; nothing here turns it back on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		((MainActivity)mContext).showNormalUrlTitleBar();
		
		if ((action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_POINTER_DOWN
				|| action == MotionEvent.ACTION_POINTER_DOWN
				|| action == 261 || action == 517) && event.getPointerCount() > 1) {
			getSettings().setUseWideViewPort(false);
		}
		((MainActivity)mContext).getGestureDetector().onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Loads only when preLoadUrl approves and the view is not destroyed; exceptions thrown by the
	 * WebView load are swallowed.
	 */
	@Override
	public void loadUrl(String url) {
		if(preLoadUrl(url)){
			if (DEBUG)Log.e(TAG,"loadUrl now : " + url);
			if (!hasDestroyed()){
				try{
					super.loadUrl(url);
				}catch(Exception e){
					// ignored
				}
			}
		}
	}
	
	/**
	 * A null URL returns false with no state change. Otherwise the URL, stop flag, loading flag
	 * and title are updated before the activity decides: 0 vetoes the load, -1 resets the proxy
	 * and continues, and any other value continues. The loading flag is already set when a veto
	 * returns.
	 */
	public boolean preLoadUrl(String url) {
		if (url == null){
			return false;
		}
		BrowserApplication.saveExtraUrlAvoidCrash(mContext,"");
		if (DEBUG)Log.e(TAG,"loadUrl " + url);			
		mLoadedUrl = url;
		mIsUserStop = false;
		mIsLoading = true;
		((MainActivity)mContext).updateUrlTitle(this, url);

		int ret = ((MainActivity)mContext).preLoadUrl(this,url);
		switch (ret) {
		case 0:
			return false;
		case -1:
			setProxy(false);
			break;
		}
		mHasNetworkError = false;
		return true;
	}

	/**
	 * 100 means finished; any other value, including 0, marks the page as loading.
	 */
	public void setProgress(int progress){
		mProgress = progress;
		if(progress == 100) mIsLoading = false;
		else mIsLoading = true;
	}
	
	public int getProgress(){
		return mProgress;
	}
	
	public WebChromeClient getWebChromeClient(){
		return mWebChromeClient;
	}

	public void setWebChromeClient(WebChromeClient c){
		mWebChromeClient = c;
		super.setWebChromeClient(c);
	}
	
	/**
	 * A new page drops the recorded plugin surfaces, and the activity gets progress 0, the new
	 * title and the go button in its loading state (true).
	 */
	public void notifyPageStarted(String url){
		if (DEBUG) Log.e(TAG,"notifyPageStarted : " + url);
		mIsLoading = true;
		mLoadedUrl = url;
		mIsUserStop = false;
		if(flashSurfaceViews != null){
			synchronized (flashSurfaceViews) {
				flashSurfaceViews.clear();
			}
		}

		((MainActivity)mContext).setProgress(this, 0);
		((MainActivity)mContext).updateUrlTitle(this, url);
		((MainActivity)mContext).updateInsideGoButton(this,true);
	}

	/**
	 * Marks loading complete; the activity's progress is set back to 0 and the go button leaves
	 * its loading state.
	 */
	public void notifyPageFinished(){
		if (DEBUG)Log.e(TAG,"notifyPageFinished : " + mLoadedUrl);
		mProgress = 100;
		mIsLoading = false;

		((MainActivity)mContext).setProgress(this, 0);
		((MainActivity)mContext).updateUrlTitle(this);
		((MainActivity)mContext).updateInsideGoButton(this,false);
	}
	
	/**
	 * Re-applies the preferred default zoom only when it differs from the current one; when the
	 * current zoom is CLOSE, MEDIUM is applied first and then the preferred value.
	 */
	public void setZoomLevel(){
		final WebSettings settings = getSettings();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
		WebSettings.ZoomDensity lastZoomDensity = WebSettings.ZoomDensity.valueOf(p.getString("DefaultZoomLevel", WebSettings.ZoomDensity.MEDIUM.toString()));
		if(DEBUG)Log.e(TAG,"settings.getDefaultZoom() = "+settings.getDefaultZoom());
		WebSettings.ZoomDensity realZoomLevel = settings.getDefaultZoom();
		if(lastZoomDensity != realZoomLevel){
			if(realZoomLevel == WebSettings.ZoomDensity.CLOSE){
				settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			}
			settings.setDefaultZoom(lastZoomDensity);
			if(DEBUG)Log.e(TAG,"setDefaultZoom : " + lastZoomDensity);
		}
	}
	
	public boolean isLoading() {
		return mIsLoading;
	}
	
	public String getLoadedUrl(){
		return mLoadedUrl;
	}
	
	public void resetLoadedUrl(String url) {
		mLoadedUrl = url;
	}

	
	/**
	 * Compares the given url with the current url, ignoring case.
	 */
	public boolean isSameUrl(String url){
		if (url != null) {
			boolean isSame = false;
			String loadedUrl = getUrl();
			if ((loadedUrl != null) && loadedUrl.startsWith("file:///android_asset/")) {
				url = "file:///android_asset/" + url;
			}
			if (loadedUrl != null && loadedUrl.equalsIgnoreCase(url)) {
				isSame = true;
			}
			return isSame;
		} else {
			return false;
		}
	}
	
	/**
	 * url must be non-null, because trim runs before any check. Blank input clears the loading
	 * flag and returns; URL-like input is normalised by checkUrl, and anything else becomes a
	 * search URL, with a toast when none can be built.
	 */
	public void navigateToUrl(String url) {
		((MainActivity)mContext).clearUrlBarFocus();
		String inUrl = url.trim();
		if (inUrl == null || inUrl.length() <= 0) {
			mIsLoading = false;
			return;
		}
		if (UrlUtils.isUrl(inUrl)) {
			inUrl = UrlUtils.checkUrl(inUrl);
		} else {
			inUrl = UrlUtils.getSearchUrl(mContext, inUrl);
			if(inUrl == null || inUrl.length() <=0){
				Toast.makeText(mContext, R.string.browser_invalid_search_url, Toast.LENGTH_SHORT).show();
				mIsLoading = false;
				return;
			}
		}
		if(DEBUG)Log.e(TAG,"navigateToUrl " + inUrl);
		loadUrl(inUrl);
		mIsLoading = true;
	}

	public static boolean canCreateEmbetTitlebar(){
		return false;
	}

	/**
	 * A plain stopLoading call is treated as a stop by the user.
	 */
	@Override
	public void stopLoading() {
		stopLoading(true);
	}
	
	private boolean mIsUserStop = false;
	/**
	 * With userStop true the activity checks connectivity first. The flags change only if the
	 * WebView stop does not throw, and mIsUserStop becomes true whichever value was passed.
	 */
	public void stopLoading(boolean userStop) {
		try {
			if(userStop) ((MainActivity)mContext).checkInternetConnection(false);
			super.stopLoading();
			mIsUserStop = true;
			mIsLoading = false;
		} catch (Exception e) {
			Log.e(TAG, "WebView error: " + e.getMessage());
		}
	}

	/**
	 * Only the first call after a resume reaches the WebView, across all instances; repeat calls
	 * do nothing until resumeTimers runs.
	 */
	@Override
	public void pauseTimers() {
		synchronized (lock_pause) {
			if(!hasPaused){
				hasPaused = true;
				if (DEBUG)Log.e(TAG,"pauseTimers <------------<< PAUSE");
				try{
					super.pauseTimers();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void resumeTimers() {
		synchronized (lock_pause) {
			if(hasPaused){
				hasPaused = false;
				if (DEBUG)Log.e(TAG,"resumeTimers >>-----> RESUME");
				try{
					super.resumeTimers();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts true, so the first doOnResume really resumes the view, and a doOnPause made before
	 * any resume only hides surfaces.
	 */
	private boolean mHasPaused = true;
	private boolean mHasDestroyed = false;
	/**
	 * WebView.onPause is called only above API 10, but the flag is set on every version; plugin
	 * surfaces are hidden on every call, whatever the earlier state.
	 */
	@SuppressLint("NewApi")
	public void doOnPause() {
		if (DEBUG)Log.e(TAG, " ---  doOnPause - " + mHasPaused);
		if(!mHasPaused){
			if (DEBUG)Log.e(TAG,"doOnPause -> pause loading = " + mIsLoading);
			if(Build.VERSION.SDK_INT  > 10){
				try{
					super.onPause();
				}catch(Throwable t){
					Log.e(TAG,t.getMessage());
				}
			}
			mHasPaused = true;
		}
		if(flashSurfaceViews != null){
			synchronized (flashSurfaceViews) {
				try {
					for(SurfaceView flashSurfaceView : flashSurfaceViews){
						if(flashSurfaceView != null){
							if(DEBUG) Log.e(TAG, "flashSurfaceView.setVisibility(INVISIBLE)");
							flashSurfaceView.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * Does not call WebView.destroy: it drops the surface list, hides the view, marks it destroyed
	 * so further loads are refused, and hands it to the activity.
	 */
	public void destroySafety(){
		if(flashSurfaceViews != null){
			synchronized (flashSurfaceViews) {
				flashSurfaceViews.clear();
				flashSurfaceViews = null;
			}
		}
		getSettings().setBuiltInZoomControls(true);
		setVisibility(View.GONE);
		mHasDestroyed = true;
		((MainActivity)mContext).destroyWebViewSafety(this);
	}
	
	/**
	 * After either destroy path the surface list is null, so addView stops recording surfaces and
	 * the pause/resume loops skip them.
	 */
	@Override
	public void destroy() {
		if(flashSurfaceViews != null){
			synchronized (flashSurfaceViews) {
				flashSurfaceViews.clear();
				flashSurfaceViews = null;
			}
		}
		mHasDestroyed = true;
		super.destroy();
	}

	public boolean hasDestroyed(){
		return mHasDestroyed;
	}
	
	/**
	 * Counts the entries directly before the current one that share its URL, ignoring case, and
	 * stops at the first different one. With history [a, b, b, B] and current index 3, indexes 2
	 * and 1 match and index 0 stops the loop, giving 2; a current index of 0 or -1 gives 0.
	 */
	public int getHistoryBackDuplicatedCount(){
		WebBackForwardList mWebBackForwardList = copyBackForwardList();
		int curId = mWebBackForwardList.getCurrentIndex();
		int duplicatedCount = 0;
		if (curId > 0) {
			String curUrl = mWebBackForwardList.getItemAtIndex(curId).getUrl();
			if(DEBUG) Log.e(TAG,"history Url " + curId + " : " + curUrl);
			for (int i = curId - 1; i >= 0; i--) {
				String url = mWebBackForwardList.getItemAtIndex(i).getUrl();
				if(DEBUG) Log.e(TAG,"history " + (i) + " : " + url);
				if(curUrl.equalsIgnoreCase(url)){
					duplicatedCount++;
				}else{
					break;
				}
			}
		}
		return duplicatedCount;
	}

	/**
	 * Forward form of the same count: with [A, a, c] and current index 0, index 1 matches and
	 * index 2 stops the loop, giving 1. An empty history has current index -1 and gives 0.
	 */
	public int getHistoryForwardDuplicatedCount(){
		WebBackForwardList mWebBackForwardList = copyBackForwardList();
		int curId = mWebBackForwardList.getCurrentIndex();
		int duplicatedCount = 0;
		if (curId >= 0) {
			String curUrl = mWebBackForwardList.getItemAtIndex(curId).getUrl();
			if(DEBUG) Log.e(TAG,"history Url " + curId + " : " + curUrl);
			for (int i = curId + 1; i < mWebBackForwardList.getSize(); i++) {
				String url = mWebBackForwardList.getItemAtIndex(i).getUrl();
				if(DEBUG) Log.e(TAG,"history " + (i) + " : " + url);
				if(curUrl.equalsIgnoreCase(url)){
					duplicatedCount++;
				}else{
					break;
				}
			}
		}
		return duplicatedCount;
	}

	/**
	 * If loadMethods found setLayerType, the layer type is set to none by reflection first, with
	 * every error logged. The view is resumed only when marked paused, and onResume is called only
	 * above API 10; plugin surfaces are then shown.
	 */
	@SuppressLint("NewApi")
	public void doOnResume() {
		if (DEBUG)Log.e(TAG, " ---  doOnResume - " + mHasPaused);
		if(mSetLayerType != null){
			try {
				mSetLayerType.invoke(this, WebView.LAYER_TYPE_NONE, null);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "doOnResume(): " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e(TAG, "doOnResume(): " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e(TAG, "doOnResume(): " + e.getMessage());
			} catch (Throwable t){
				Log.e(TAG, t.getMessage());
			}
		}
		if (mHasPaused){
			if(Build.VERSION.SDK_INT  > 10){
				try{
					super.onResume();
				}catch(Throwable t){
					Log.e(TAG,t.getMessage());
				}
			}
			mHasPaused = false;
		}

		if(flashSurfaceViews != null){
			synchronized (flashSurfaceViews) {
				try {
					for(SurfaceView flashSurfaceView : flashSurfaceViews){
						if(flashSurfaceView != null){
							if(DEBUG) Log.e(TAG, "flashSurfaceView.setVisibility(VISIBLE)");
							flashSurfaceView.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Works only after loadMethods has found the non-public method; otherwise the call silently
	 * does nothing, and reflection errors are logged.
	 */
	public void doSetFindIsUp(boolean setFindisUp){
		if (mSetFindIsUp != null) {
			try {
				mSetFindIsUp.invoke(this, setFindisUp);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "doSetFindIsUp(): " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e(TAG, "doSetFindIsUp(): " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e(TAG, "doSetFindIsUp(): " + e.getMessage());
			}
		}
	}
	
	public void doNotifyFindDialogDismissed(){
		if (mNotifyFindDialogDismissed != null) {
			try {
				mNotifyFindDialogDismissed.invoke(this);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e(TAG, "doNotifyFindDialogDismissed(): " + e.getMessage());
			}
		}
	}
	
	/**
	 * range is the scrollable distance, content range minus visible extent. With 1000 - 400 = 600,
	 * an offset of 598 can still scroll right but 599 cannot, since 599 < 599 is false; a range of
	 * 0 never scrolls.
	 */
	public boolean canScrollHorizontal(int direction) {
	       final int offset = computeHorizontalScrollOffset();
	       final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
	       if (range == 0) return false;
	       if (direction < 0) {
	           return offset > 0;
	       } else {
	           return offset < range - 1;
	       }
	 }

	public boolean canScrollVertical(int direction) {
	       final int offset = computeVerticalScrollOffset();
	       final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
	       if (range == 0) return false;
	       if (direction < 0) {
	           return offset > 0;
	       } else {
	           return offset < range - 1;
	       }
	}

	/**
	 * Runs once per process. getDeclaredMethod finds only methods declared on WebView itself,
	 * including non-public ones, and setAccessible makes those callable. Each group is looked up
	 * separately, so a missing method leaves only its own group null.
	 */
	public static void loadMethods(){
		if(!mBoMethodsLoaded){
			try{
				mOnPauseMethod = WebView.class.getDeclaredMethod("onPause");
				mOnResumeMethod = WebView.class.getDeclaredMethod("onResume");
				mOnPauseMethod.setAccessible(true);
				mOnResumeMethod.setAccessible(true);
			}catch(SecurityException se){
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			} catch (NoSuchMethodException e) {
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			}
			
			try {
				mSetLayerType = WebView.class
						.getDeclaredMethod("setLayerType",int.class,Paint.class);
				mSetLayerType.setAccessible(true);
			} catch (SecurityException se) {
				mSetLayerType = null;
			} catch (NoSuchMethodException e) {
				mSetLayerType = null;
			}
			
			try {
				mSetFindIsUp = WebView.class.getDeclaredMethod("setFindIsUp", boolean.class);
				mNotifyFindDialogDismissed = WebView.class.getDeclaredMethod("notifyFindDialogDismissed");
				mSetFindIsUp.setAccessible(true);
				mNotifyFindDialogDismissed.setAccessible(true);
			} catch (SecurityException e) {
				mSetFindIsUp = null;
				mNotifyFindDialogDismissed = null;
			} catch (NoSuchMethodException e) {
				mSetFindIsUp = null;
				mNotifyFindDialogDismissed = null;
			}
			
			mBoMethodsLoaded = true;
		}
	}
	
	/*
	 * Reloads the given url, or the last loaded url when none is given.
	 */
	public void reload(String prevUrl) {
		// The given URL wins over mLoadedUrl; when both are null only the loading flag is cleared.
		if(prevUrl == null){
			prevUrl = mLoadedUrl;
		}
		if (DEBUG)Log.e(TAG,"reLoad Url " + prevUrl);
		if(prevUrl == null){
			mIsLoading = false;
		}else{
            // On API 16 and above the in-memory cache is cleared first; false keeps the disk
            // files.
            if(Build.VERSION.SDK_INT >= 16 ){
				try{
					clearCache(false);
				}catch(Throwable t){
					// ignored
				}
			}

			if(preLoadUrl(prevUrl)){
				// When the view has no original URL yet, prevUrl is loaded directly; otherwise the
				// WebView reloads its current page, and prevUrl serves only the preLoadUrl check.
				if(getOriginalUrl() == null){
					if (!hasDestroyed()){
						super.loadUrl(prevUrl);
					}
				}else{
					super.reload();
				}
			}
		}
	}
	
	
	/**
	 * Passes new and old scroll offsets to the activity after the WebView updates.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		((MainActivity)mContext). onWebViewScrollChanged(this, l, t, oldl, oldt);
	}

	/**
	 * Size changes go through the same activity scroll callback, with width and height in place of
	 * the offsets.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		((MainActivity)mContext). onWebViewScrollChanged(this, w, h, ow, oh);
	}
	private static boolean mBoMethodsLoaded = false;
	/**
	 * Deleting the file and zeroing the sent size means the next frame is sent even if its JPEG
	 * has the same byte length as the last one.
	 */
	public static void clearRemoteControlImage(Context context) { 
		File outFile = context
				.getFileStreamPath(SpdWebView.RC_OUTPUT_IMAGE_FILE);
		if(outFile.exists()){
			outFile.delete();
		}
		if(mSendImageThread != null){
			mSendImageThread.setSentDataSize(0);
		}
	}
	
	/**
	 * Returns false only for a non-positive requested size. Drawing happens on the caller's
	 * thread: isSync true fills slot 1 (refresh), false fills slot 0 (main), and the sender thread
	 * picks the slot up later.
	 */
	public boolean syncContentToRemoteDevice(boolean isSync,int sendWidth, int sendHeight) {
		if(DEBUG) Log.e(TAG, "syncContentToRemoteDevice");
		if(sendWidth>0&&sendHeight>0){
			if(mSendImageThread == null){
				mSendImageThread = new SendImageThread(mContext);
				mSendImageThread.start();
			}
			if(isSync){
				mSendImageThread.sendRefreshImage(this,sendWidth,sendHeight);
			}else{
				mSendImageThread.sendMainImage(this, sendWidth, sendHeight);
			}
			return true;
		}else{
			if(DEBUG) Log.d(TAG, "width or height is 0");
			return false;		
		}
	}
	
	/**
	 * The cancelled thread leaves its loop and clears the static reference, so the next sync call
	 * starts a new thread.
	 */
	public static void stopRemoteControlThread(){
		if(mSendImageThread != null){
			mSendImageThread.cancel();
		}
	}
	
	/**
	 * Holds two slots, 0 for the main image and 1 for the refresh image, each with its own bitmap,
	 * canvas, metadata and updated flag. Producers fill a slot while holding this thread's monitor
	 * and then notify; run wakes on that notify or after the interval.
	 */
	private static class SendImageThread extends Thread {
		private boolean mCanceled = false;
		private Bitmap[] mBitmap = new Bitmap[2];
		private Canvas[] mCanvas = new Canvas[2];
		private boolean[] mIsDataUpdated = new boolean[2];
		float[] mScrollX = new float[2];
		float[] mScrollY = new float[2];
		float[] mScale = new float[2];
		String[] mTitle = new String[2];
		String[] mUrl = new String[2];
		private int[] mWidth = new int[2];
		private int[] mHeight = new int[2];
		boolean[] mIsLoading = new boolean[2];
		private Context mContext;
		private static final int SEND_IMAGE_INTERVAL = 2000;
		/**
		 * Byte length of the last JPEG sent; a new JPEG of exactly the same length is treated as
		 * unchanged, so two 48213-byte results in a row send only the first.
		 */
		private long mSentDataSize = 0;
		
		public SendImageThread(Context context){
			mContext = context;
			mIsDataUpdated[0] = false;
			mIsDataUpdated[1] = false;
		}
		
		public void setSentDataSize(int sentSize){
			mSentDataSize = sentSize;
		}
		
		/**
		 * Returns a slot's bitmap only once per update by clearing its flag; it is called without
		 * holding the thread's monitor.
		 */
		private Bitmap popBitmapDataAtIndex(int i){
			if(!mIsDataUpdated[i]) return null;
			
			mIsDataUpdated[i] = false;
			return mBitmap[i];
		}
		
		/**
		 * An interrupt during the wait ends the loop. Slot 0 is checked before slot 1, so a
		 * pending main image goes before a pending refresh image, and the other slot keeps its
		 * flag for a later wake.
		 */
		@Override
		public void run() {
			while (true) {
				synchronized (this) {
					try {
						this.wait(SEND_IMAGE_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				if(mCanceled) break;
				// at most one image is sent per interval
				for(int i = 0 ; i < 2; i++){
					Bitmap bmp = popBitmapDataAtIndex(i);
					if(bmp != null){
						if(DEBUG) Log.e(TAG, "SendImageThread : sendCustomerData out ... scroll ("+mScrollX[i]+","+mScrollY[i]+")");
						// The bitmap's lock is held while metadata is sent and the image is
						// compressed; the producers and cancel take the same lock before drawing
						// into or releasing it.
						synchronized (bmp) {
							// The metadata message goes out first with a fixed message code; if it
							// fails, the error is printed and the image is still attempted.
							JSONObject json = new JSONObject();
							try {
								json.put("title", mTitle[i]);
								json.put("url", mUrl[i]);
								json.put("scroll_x", mScrollX[i]);
								json.put("scroll_y", mScrollY[i]);
								json.put("scale", mScale[i]);
								json.put("width", mWidth[i]);
								json.put("height", mHeight[i]);
								json.put("is_loading", mIsLoading[i]);
								BrowserApplication.instance.mScreenShareService.sendCustomerData(-561,json.toString().getBytes());
							} catch (JSONException e) {
								e.printStackTrace();
							}catch(Exception e){
								e.printStackTrace();
							}
							try{
								// A bitmap already recycled, for example by cancel, ends this
								// round with nothing written.
								if(bmp.isRecycled()) break;
								// MODE_PRIVATE overwrites the same file on every send; JPEG
								// quality is 85.
								FileOutputStream outFS = mContext.openFileOutput(RC_OUTPUT_IMAGE_FILE,Context.MODE_PRIVATE);
								boolean rst = bmp.compress(Bitmap.CompressFormat.JPEG, 85, outFS);
								if(!rst){
									outFS.close();
									if(DEBUG) Log.e(TAG, "compress bitmap data failed.");
									break;
								}
								outFS.close();
								
								File img = mContext.getFileStreamPath(RC_OUTPUT_IMAGE_FILE);
								if(mSentDataSize == img.length()){
									if (DEBUG) Log.d(TAG, "The content data has same length." + mSentDataSize);
									break;
								}
								mSentDataSize = img.length();
								if(DEBUG) Log.e(TAG, "sent Picture size = " + mSentDataSize + " - " + img.getAbsolutePath());
								
	    						// The destination is the client package's data path when running
	    						// as master and the server package's otherwise; only a result of 1
	    						// is treated as success.
	    						int result = BrowserApplication.instance.mScreenShareService.sendRawFile(img.getAbsolutePath(),BrowserApplication.mRunAsMaster?"/data/data/" + ExConstants.SPRINGNET_CLIENT_PACKAGENAME + "/"
	    								+ RC_OUTPUT_IMAGE_FILE:"/data/data/" + ExConstants.SPRINGNET_SERVER_PACKAGENAME + "/" + RC_OUTPUT_IMAGE_FILE, RC_CONTROL_IMAGE_INFO);
	    						if(1 != result){
	    							Log.e(TAG,"failed code = " + result);
	    						}
							}catch(IllegalArgumentException e) {
								Log.e(TAG,"syncContentToRemoteDevice failed.");
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						}
						
					}
				}
			}
			// Clearing the shared reference on exit lets syncContentToRemoteDevice start a fresh
			// thread later.
			mSendImageThread = null;
		}
			
		/**
		 * Runs under the thread's monitor: it releases both bitmaps under their own locks, resets
		 * the sent size and wakes the thread so it exits without waiting out the interval.
		 */
		public synchronized void cancel(){
			mCanceled = true;
			if(mBitmap[0] != null) synchronized (mBitmap[0]) { ApplicationUtils.releaseBitmap(mBitmap[0]); }
			mBitmap[0] = null;
			if(mBitmap[1] != null) synchronized (mBitmap[1]) { ApplicationUtils.releaseBitmap(mBitmap[1]); }
			mBitmap[1] = null;
			mSentDataSize = 0;
			notify();	
		}
		
		/**
		 * scale keeps the aspect ratio inside the requested box: a 1080x1920 view sent at 540x540
		 * gives min(0.5, 0.28125) = 0.28125 and a 303x540 bitmap, since 1080 * 0.28125 = 303.75
		 * truncates. The slot bitmap is reused while its size matches; otherwise it is released
		 * and recreated, and its canvas is reset.
		 */
		public synchronized void sendMainImage(SpdWebView webView, int sendWidth, int sendHeight) {
			int width = webView.getWidth();
			int height = webView.getHeight();
			if(width <= 0 || height <= 0 || sendWidth <= 0 || sendHeight <= 0){
				return; 
			}
			float scaleWidth = (float) sendWidth/width;
			float scaleHeight = (float) sendHeight/height;
			float scale = Math.min(scaleWidth, scaleHeight);
			
			if (mBitmap[0] == null) {
				mBitmap[0] = Bitmap.createBitmap((int) (width * scale ) ,
						(int) (height * scale), Bitmap.Config.RGB_565);
				mCanvas[0] = null;
			}
			if(mBitmap[0] == null){
				if(DEBUG) Log.e(TAG, "create bitmap failed.");
				return;
			}
			synchronized (mBitmap[0]) {
				if (mBitmap[0].getWidth() != (int) (width * scale)
						|| mBitmap[0].getHeight() != (int) (height * scale)) {
					ApplicationUtils.releaseBitmap(mBitmap[0]);
					mBitmap[0] = Bitmap.createBitmap((int) (width * scale),
							(int) (height * scale), Bitmap.Config.RGB_565);
					mCanvas[0] = null;
				}
				if(mBitmap[0] == null){
					if(DEBUG) Log.e(TAG, "create bitmap failed.");
					return;
				}
				if (mCanvas[0] == null) {
					mCanvas[0] = new Canvas(mBitmap[0]);
				}
				mWidth[0] = width;
				mHeight[0] = height;
				mScrollX[0] = (float)webView.getScrollX();
				mScrollY[0] = (float)webView.getScrollY();
				mScale[0] = (float)webView.getScale();
				mTitle[0] = webView.getTitle();
				mUrl[0] = webView.getUrl();
				mIsLoading[0] = webView.isLoading();
				
				// The canvas state is saved, the bitmap is filled with a fixed translucent colour,
				// then scaled and shifted by the negative scroll offsets captured above before the
				// view draws, and restore returns the canvas to its plain state for the next
				// capture.
				mCanvas[0].save();
				mCanvas[0].drawARGB(88, 33, 33, 33);
				mCanvas[0].scale(scale, scale);
				mCanvas[0].translate(-mScrollX[0], -mScrollY[0]);
				webView.draw(mCanvas[0]);
				mCanvas[0].restore();
				mIsDataUpdated[0] = true;
			}
			// Wakes the sender thread so it does not have to wait out the full interval.
			notify();
			if(DEBUG) Log.e(TAG,"SendImageThread : sendImage has been set scroll ("+mScrollX[0]+","+mScrollY[0]+")");
		}
		
		/**
		 * Same capture as sendMainImage but into slot 1, which run handles only when slot 0 has
		 * nothing pending on that wake.
		 */
		public synchronized void sendRefreshImage(SpdWebView webView, int sendWidth, int sendHeight) {
			int width = webView.getWidth();
			int height = webView.getHeight();
			if(width <= 0 || height <= 0 || sendWidth <= 0 || sendHeight <= 0){
				return; 
			}
			float scaleWidth = (float) sendWidth/width;
			float scaleHeight = (float) sendHeight/height;
			float scale = Math.min(scaleWidth, scaleHeight);
			
			if (mBitmap[1] == null) {
				mBitmap[1] = Bitmap.createBitmap((int) (width * scale ) ,
						(int) (height * scale), Bitmap.Config.RGB_565);
				mCanvas[1] = null;
			}
			if(mBitmap[1] == null){
				if(DEBUG) Log.e(TAG, "create bitmap failed.");
				return;
			}
			synchronized (mBitmap[1]) {
				if (mBitmap[1].getWidth() != (int) (width * scale)
						|| mBitmap[1].getHeight() != (int) (height * scale)) {
					ApplicationUtils.releaseBitmap(mBitmap[1]);
					mBitmap[1] = Bitmap.createBitmap((int) (width * scale),
							(int) (height * scale), Bitmap.Config.RGB_565);
					mCanvas[1] = null;
				}
				if(mBitmap[1] == null){
					if(DEBUG) Log.e(TAG, "create bitmap failed.");
					return;
				}
				if (mCanvas[1] == null) {
					mCanvas[1] = new Canvas(mBitmap[1]);
				}
				mWidth[1] = width;
				mHeight[1] = height;
				mScrollX[1] = (float)webView.getScrollX();
				mScrollY[1] = (float)webView.getScrollY();
				mScale[1] = (float)webView.getScale();
				mTitle[1] = webView.getTitle();
				mUrl[1] = webView.getUrl();
				mIsLoading[1] = webView.isLoading();
				
				mCanvas[1].save();
				mCanvas[1].drawARGB(88, 33, 33, 33);
				mCanvas[1].scale(scale, scale);
				mCanvas[1].translate(-mScrollX[1], -mScrollY[1]);
				webView.draw(mCanvas[1]);
				mCanvas[1].restore();
				mIsDataUpdated[1] = true;
			}
			notify();
			if(DEBUG) Log.e(TAG,"SendImageThread : sendImage has been set scroll ("+mScrollX[1]+","+mScrollY[1]+")");
		}
	}
}
