package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ViewFlipper;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.EventController;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.view.RemoteImageView;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.service.activity.SetupWizardActivity;
import com.galvalia.screenshare.suite.browser.R;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener, SlideMenu.onMenuClickListener, IDownloadEventsListener, DownloadListener, WebView.PictureListener
{
    private static final boolean DEBUG = Constants.DEBUG_ALL;
    private BroadcastReceiver mBrowserSyncReceiver;
    private BroadcastReceiver mNetworkStateIntentReceiver;
    MyScreenShareService mScreenShareService;
    private ViewFlipper mViewFlipper;
    private List<SpdWebView> mWebViews;
    private SpdWebView mCurrentWebView;
    private RemoteImageView mWebImageView;
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
    private boolean mIsConnectingBrowsers = false;
    AlertDialog mSingleAlertDlg = null;
    AlertDialog mSingleAlertDlgEx = null;
    WebViewFactory mWebViewFactory = new WebViewFactory();
    
    protected void launchInitUI(Bundle savedInstanceState, boolean  initedByConnectionService)
    {
        SharedPreferences preferences = Controller.getInstance().getPreferences();
        Intent intent = getIntent();
        String url = intent.getDataString();
        if (TextUtils.isEmpty(url)) {
            url = intent.getStringExtra("url");
        }
        
        final int syncedByRemote = intent.getIntExtra("remote_sync", 0);
        if (syncedByRemote != 0) {
            mH.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityQuit) {
                        if(Constants.DEBUG_ALL) {
                            Log.e("BrowserActivity", "onNewIntent - echo enable Connecton");
                        }
                        if (!hasBrowsersConnected()) {
                            connectRemoteBrowser(null, syncedByRemote);
                        }
                        else if (BrowserApplication.mRunAsMaster) {
                            forceRemoteBrowserToForeground(MainActivity.this, syncedByRemote);
                        }
                    }
                }
            } , 2000);
        }
        
        int remoteNetwork = intent.getIntExtra("wifi_state", -1);
        if (remoteNetwork == 1) {
            mRemoteDeviceHasNetwork = 1;
        } else if (remoteNetwork == 2) {
            mRemoteDeviceHasNetwork = 2;
        }
        
        if ("com.galvalia.screenshare.qsg.VIEW".equals(intent.getAction())) {
            String path = Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString())?
                    "file:///android_asset/QSG_fr.htm": "file:///android_asset/QSG.htm";
            navigateToUrl(path);
            
        } else if ("com.galvalia.screenshare.faq.VIEW".equals(intent.getAction())) {
            String path = Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString())?
                    "file:///android_asset/FAQ_fr.htm": "file:///android_asset/FAQ.htm";
            navigateToUrl(path);
        }
        else
        {
            if (!mIsNetworkUp) {
                createAndShowNetworkDialog();
            }
            
            if (url != null) {
                if(DEBUG) Log.e("BrowserActivity", "launchInitUI delayed = " + initedByConnectionService + ", url = " + url);

                if (!initedByConnectionService) {
                    if(needMoreFreeMemory() && mViewFlipper.getChildCount() >= 6) {
                        removeIdlestPage();
                    }
                    addTab(false);
                }

                if (syncedByRemote != 0) {
                    setSyncedWebViewSettings(intent, url);
                    BrowserApplication.instance.sendReceivedUrlMessage(url);
                    if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open remote url = " + url);
                } else {
                    if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open url = " + url);
                }

                if (BrowserApplication.mRunAsMaster || syncedByRemote == 0 || mIsNetworkUp || isLocalFile(url)) {
                    navigateToUrl(url);
                } else if (!hasBrowsersConnected()) {
                    if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open synced page 1: " + url);
                    if (hasServiceConnected()) {
                    	if(connectRemoteBrowser(null, syncedByRemote) == 0) {
	                        if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open synced page 2: " + url);
	                        showSpinUI(R.string.browser_wait_for_service_bind);
                    	}
                    }
                    mCurrentWebView.setAnsyncUrl(url);
                } else {
                    if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open synced page 3: " + url);
                    navigateToUrl(url);
                }
            } else {

                if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "launchInitUI intent data is empty!!");

                if (syncedByRemote != 0) {
                    BrowserApplication.instance.sendReceivedUrlMessage(null);
                }

                int currentVersionCode = ApplicationUtils.getApplicationVersionCode(this);
                int savedVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("LastVersionCode", -1);

                if(currentVersionCode != savedVersionCode) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putInt("LastVersionCode", currentVersionCode);
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    	editor.putString("BrowserEnablePlugins", WebSettings.PluginState.OFF.toString());
                    }
                    editor.commit();
                    doImportBrowserHistoryBookmarks();
                }
                
                String param = null;
                boolean isReOpenPaused = false;
                if (savedInstanceState != null) {
                    param = savedInstanceState.getString("EXTRA_SAVED_URL");
                    String paramEx = preferences.getString("SAVE_EXTRAURL_TOAVOID_CRASH_DATALOST", "");
                    if (paramEx.length() != 0) {
                        param = paramEx;
                    }
                } else {
                    if (preferences.getBoolean("PREFERENCES_BROWSER_RESTORE_LAST_PAGE", false)) {
                        param = preferences.getString("EXTRA_SAVED_URL", null);
                    }
                }

                if (param != null) {
                    if (!initedByConnectionService) {
                        addTab(false);
                    }
                    if (!BrowserApplication.mRunAsMaster && syncedByRemote != 0 && !mIsNetworkUp &&  !isLocalFile(param)) {
                        if(!hasBrowsersConnected()) {
                            if (hasServiceConnected()) {
                                if(connectRemoteBrowser(null, syncedByRemote) == 0) {
                                    showSpinUI(R.string.browser_wait_for_service_bind);
                                }
                            }
                            mCurrentWebView.setAnsyncUrl(param);
                        }
                        else {
                            navigateToUrl(param);
                        }
                    } else {
                        navigateToUrl(param);
                    }
                    isReOpenPaused = true;
                }
                
                if (!isReOpenPaused) {
                    if (initedByConnectionService) {
                        String homePage = Controller.getInstance().getPreferences().
                                getString("GeneralHomePage",
                                        "http://www.start-page.example");
                        if (BrowserApplication.mRunAsMaster || syncedByRemote == 0 || mIsNetworkUp || isLocalFile(homePage)) {
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open synced page delayed 3: " + homePage);
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "mIsNetworkUp = " + mIsNetworkUp + ", isSyncedByRemote = " + syncedByRemote);
                            navigateToUrl(homePage);
                        }
                        else if (!hasBrowsersConnected()) {
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open synced page delayed 1: " + url);
                            if (hasServiceConnected()) {
                            	if(connectRemoteBrowser(null, syncedByRemote) == 0) {
                            		showSpinUI(R.string.browser_wait_for_service_bind);
                            	}
                            }
                            mCurrentWebView.setAnsyncUrl(homePage);
                        } else {
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open synced page delayed 2: " + url);
                            navigateToUrl(homePage);
                        }
                    }
                    else if(currentVersionCode != savedVersionCode) {
                    	addTab(false);
                        navigateToUrl("file:///android_asset/QSG.htm");
                    } else {
                        String homePage = Controller.getInstance().getPreferences().
                                getString("GeneralHomePage",
                                        "http://www.start-page.example");

                        if (BrowserApplication.mRunAsMaster || syncedByRemote == 0 || mIsNetworkUp || isLocalFile(homePage)) {
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "open normal page : " + url);
                            addTab(true);
                        }
                        else if (!hasBrowsersConnected()) {
                            if (hasServiceConnected()
                            		&& connectRemoteBrowser(null, syncedByRemote) == 0) {
                            	showSpinUI(R.string.browser_wait_for_service_bind);
                            }
                            mCurrentWebView.setAnsyncUrl(homePage);
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "synced 2: " + homePage);
                        } else {
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "synced 3: " + homePage);
                            navigateToUrl(homePage);
                        }
                    }
                }
            }
        }
    }
    
    private boolean mIsNetworkUp = false;
    private int mRemoteDeviceHasNetwork = 0;
    private boolean isActivityQuit = false;
    private boolean mActivityInPause = true;

    public boolean isNetworkUp(){
        return mIsNetworkUp;
    }
    
    public void onNetworkToggle(boolean up, boolean showInfoDialog) {
        if (DEBUG) Log.e("BrowserActivity", "onNetworkToggle ("+up+") -> " + mIsNetworkUp);
        if (isActivityQuit) {
            return;
        }

        if (up != mIsNetworkUp) {
            if (up) {
            	mIsNetworkUp = true;
                if (mSingleAlertDlgEx != null){
                    mSingleAlertDlgEx.cancel();
                    mSingleAlertDlgEx = null;
                }
                if (mSingleAlertDlg != null) {
                    mSingleAlertDlg.cancel();
                    mSingleAlertDlg = null;
                }
            } else {
            	mIsNetworkUp = false;
            }
        }
        
        if (BrowserApplication.mRunAsMaster){
            final String networkStatus = up ? "ON": "OFF";
            mH.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityQuit) {
                        if (DEBUG) Log.e("BrowserActivity", "CUSTOMDATA_SPEC_NETWORK_STATUS : " + networkStatus + " = " + mIsNetworkUp );
                        mScreenShareService.sendCustomerData(-682, networkStatus.getBytes());
                    }
                }
            }, 3500);
        }

        SpdWebView webView = getCurrentWebView();
        if (webView != null) {
        	if (BrowserApplication.mRunAsMaster) {
	        	if (!mIsNetworkUp) {
		            if (showInfoDialog) {
		                createAndShowNetworkDialog();
		            }
	        	}
	        	webView.setNetworkAvailable(mIsNetworkUp);
        	} else {
        		if (DEBUG) Log.e("BrowserActivity", "onNetworkToggle ");
        		if (!mIsNetworkUp && showInfoDialog) {
    	        	if (!hasBrowsersConnected()) {
    	        		createAndShowNetworkDialog();
    	            }
	        	}
        		
        		webView.setNetworkAvailable(mIsNetworkUp || hasBrowsersConnected());
        		if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "setNetworkAvailable : wifi=" + mIsNetworkUp + ", remote=" + mRemoteDeviceHasNetwork + ": service = " + hasBrowsersConnected());
        	}
        }
    }
    
    private void createAndShowNetworkDialog() {
        if (Constants.DEBUG_ALL) {
            Log.e("BrowserActivity", "createAndShowNetworkDialog");
        }

        if (BrowserApplication.mRunAsMaster) {
	        if(mSingleAlertDlg == null) {
	        	showSingleAlertDlg(R.string.browser_loadSuspendedTitle, R.string.browser_loadSuspended);
	        }
        }
        else {
	        if(mSingleAlertDlgEx == null && mScreenShareService.isScreenShareServiceBinded()
	            	&& !mScreenShareService.isServerOnBinding() && !hasServiceConnected()) {
	            connectRemoteService(false);
	        }
        }
    }
    
    public boolean isConnectingBrowsers() {
        return mIsConnectingBrowsers;
    }

    public static void selectSyncDevice(Activity context) {
        try {
            Intent intent = new Intent(context, com.galvalia.screenshare.service.activity.MainActivity.class);
            intent.putExtra("DialogControlCommand", Integer.valueOf(4));
            intent.putExtra("title", context.getString(R.string.browser_launch_service_title));
            intent.putExtra("content", context.getText(R.string.browser_launch_service_message));
            intent.putExtra("show_checkbox", true);
            context.startActivityForResult(intent , 4);
        } catch (ActivityNotFoundException e) {
            if (DEBUG) Log.d("BrowserActivity", "ScreenShare Service not found!");
            ApplicationUtils.showOkDialog(context, 
                    android.R.drawable.ic_dialog_alert, 
                    R.string.browser_alert_title, R.string.browser_screenshare_service_notfound);
        }
    }

    public static void runSetupWizard(Activity context) {
        try {
            Intent intent = new Intent(context, SetupWizardActivity.class);
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            if (DEBUG) Log.d("BrowserActivity", "ScreenShare Service not found!");
            ApplicationUtils.showOkDialog(context, 
                    android.R.drawable.ic_dialog_alert, 
                    R.string.browser_alert_title, R.string.browser_screenshare_service_notfound);
        }
    }

    private void initializeWebIconDatabase() {
        WebIconDatabase db = WebIconDatabase.getInstance();
        db.open(getDir("icons", MODE_PRIVATE).getPath());
    }
    
    @Override
    protected void onDestroy() {
        if (!isActivityQuit) {
            onQuitApplication();
        }
        
        if (mWebImageView != null) {
    		mWebImageView.destroyRcImage();
        }

        super.onDestroy();
    }

    
    public void sendRemoteControlCmd(int action) {
        JSONObject js = new JSONObject();
        try {
            js.put("rc_action", action);
            js.put("v_width", mCurrentWebView.getWidth());
            js.put("v_height", mCurrentWebView.getHeight());
            if (DEBUG) Log.e("BrowserActivity", "sendRemoteControlCmd : " + js.toString());
            mScreenShareService.sendCustomerData(-560, js.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onQuitApplication() {
        isActivityQuit = true;
        mActivityInPause = true;
        try {
            clearAlertDialogs();
            dismissSpinUI(mCurrentWebView, false);
            if (controledByRemote()) {
                sendRemoteControlCmd(-1);
            }
            SpdWebView.stopRemoteControlThread();
            BrowserApplication.instance.disConnectWithService();
        	mScreenShareService.disableAppConnection(false);
            if (mNetworkStateIntentReceiver != null) {
                unregisterReceiver(mNetworkStateIntentReceiver);
                mNetworkStateIntentReceiver = null;
            }
            if (mBrowserSyncReceiver != null) {
                unregisterReceiver(mBrowserSyncReceiver);
                mBrowserSyncReceiver = null;
            }
            saveCurrentUrl(mCurrentWebView.getUrl());
            EventController.getInstance().removeDownloadListener(this);
            Controller.getInstance().cancelUnfinishedDownloadItem();
            for(SpdWebView wv : mWebViews) {
            	if (wv.isLoading()) {
            		wv.stopLoading(false);
            	}
            }
            
            WebIconDatabase.getInstance().close();
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);

            mViewFlipper.removeAllViews();
            mWebViews.clear();
            // Clean private data
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PrivacyClearCacheOnExit", true)) {
                try {
                    mCurrentWebView.clearCache(true);
                } catch (Throwable e) {}
            }
            
            mWebViewFactory.destory();
            mWebViewFactory = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class DestroyWebViewTask extends TimerTask {
        WebView webView;
        public DestroyWebViewTask(WebView wv) {
            webView = wv;
        }
        
        @Override
        public void run() {
            webView.destroy();
            webView = null;
            System.gc();
        }
    }
    
    public void destroyWebViewSafety(WebView wv) {
        if (mH != null)
        	mH.postDelayed(new DestroyWebViewTask(wv), ViewConfiguration.getZoomControlsTimeout() + 500L);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SAVED_URL", mCurrentWebView.getUrl());
        super.onSaveInstanceState(outState);
    }
    
    protected void setSyncedWebViewSettings(Intent intent, String url) {
        String cookies = intent.getStringExtra("cookies");
        if (cookies != null) {
           CookieManager.getInstance().setCookie(url, cookies); 
           CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

}
