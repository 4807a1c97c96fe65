package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.runnables.HistoryUpdater;
import com.galvalia.screenshare.premium.utils.AnimationManager;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener, SlideMenu.onMenuClickListener, 
        									IDownloadEventsListener, DownloadListener, WebView.PictureListener {
	
	private LinearLayout 	mBottomBar;
	private SpdWebView  	mCurrentWebView;
	MyScreenShareService 	mScreenShareService;
	private ViewFlipper 	mViewFlipper;
    /**
     * Kept in the same order as the children of mViewFlipper:
     * mWebViews.get(mViewFlipper.getDisplayedChild()) is used throughout to find the shown window,
     * so every add or remove must touch both at the same position.
     */
    private List<SpdWebView> mWebViews;
    WebViewFactory mWebViewFactory = new WebViewFactory();
    protected LayoutInflater mInflater = null;

	private String mCameraFilePath = null;	
	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
				File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		// The millisecond timestamp gives each capture its own file name. The path is kept in the
		// field because the camera writes the photo to the EXTRA_OUTPUT location and does not
		// return it.
		mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
		return cameraIntent;
	}

	private Intent createCamcorderIntent() {
		Intent camcorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		return camcorderIntent;
	}

	private Intent createSoundRecorderIntent() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}
	
	public void swithToSelectAndCopyTextMode(){
        try {
            // a left-shift key press puts the WebView into text selection mode
            KeyEvent shiftPressEvent = new KeyEvent(0,0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
            shiftPressEvent.dispatch(mCurrentWebView);
        } catch (Exception e) {
            // Any failure becomes an AssertionError, which a catch of Exception does not stop.
            throw new AssertionError(e);
        }
	}
	
	private void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		if(Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "doDownloadStart url:" + url + "\nuserAgent :" + userAgent
				  +"\ncontentDisposition :"+ contentDisposition +"\nmimeType :"+mimetype
				  +"\nlength :" + contentLength);               
		if(!ApplicationUtils.checkCardState(this, true))
			return ;

		// The page's cookies go with the download so it is fetched with the same session.
		String cookies = CookieManager.getInstance().getCookie(url); 
		final DownloadItem item = new DownloadItem(this, url, userAgent, contentDisposition, 
												   mimetype, cookies, contentLength);
		// For a duplicate URL the item is queued only if the user confirms; otherwise it is
		// dropped.
		if(Controller.getInstance().isDulplicatedUrl(url))
		{
			ApplicationUtils.showYesNoDialog(this, android.R.drawable.ic_dialog_alert, R.string.browser_alert_title,
	                R.string.browser_download_duplicate_url, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
					Controller.getInstance().addToDownload(item);
					Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.browser_Main_DownloadStartedMsg), 
								   Toast.LENGTH_SHORT).show();
	            }}, true);
		}else {
			Controller.getInstance().addToDownload(item);
			Toast.makeText(MainActivity.this, getString(R.string.browser_Main_DownloadStartedMsg), 
						   Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * True when 6 or more windows are open or the system reports under 30 MB free (1024*1024*30 =
	 * 31,457,280 bytes).
	 */
	public boolean needMoreFreeMemory() {
	    if(Constants.DEBUG_ALL)
	        Log.e("BrowserActivity", "needMoreFreeMemory : n = " + mWebViews.size());
	    	
	    // 6 or more WebViews always ask for more memory
	    if(mWebViews.size() >= 6)
	        return true;
	    
	    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    activityManager.getMemoryInfo(mi);
	    if(mi.availMem < 1024*1024*30) // free memory is less then 30MB
	        return true;
	    else 
	        return false;
	}
	
	/**
	 * Loads into the current window; no new window is created.
	 */
	void addTabForSync(String url, boolean useDesktopUA){
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "addTabForSync : " + url);
		if (url != null && url.length() > 0)
			navigateToUrl(url);
	}
	
    public void addNewWindow() {
        // A window is evicted only when memory is short and at least 6 windows exist, so low
        // memory alone never closes a page.
        if(needMoreFreeMemory() && mViewFlipper.getChildCount() >= 6)
            removeIdlestPage();
        
        addTab(true);
    }

	boolean addTab(boolean navigateToHome){
     	return addTab(navigateToHome, -1, false);
    }
	
    boolean addTab(String url){
        boolean result = false;
        if (url != null && url.length() > 0) {
            if(needMoreFreeMemory() && mViewFlipper.getChildCount() >= 6)
                removeIdlestPage();
            
            addTab(false);
            navigateToUrl(url);
            result = true;
        }
        return result;
    }
    
	public boolean removeIdlestPage(){
	    return removeIdlestPage(mCurrentWebView);
	}
	
	/**
	 * Closes the window with the largest mWindowIndex, or the second largest when the largest is
	 * root (or the current window if root is null), so the window being kept is never closed. With
	 * one window nothing is closed and its index is reset to 0. Always returns true.
	 */
	public boolean removeIdlestPage(SpdWebView root){
		if (mWebViews.size() > 0) {			
			if (mWebViews.size() == 1) {
				// reset windows index
				final SpdWebView wv = mWebViews.get(0);
				wv.mWindowIndex = 0;
			}else {
			    SpdWebView v = root == null? mCurrentWebView:root;
				// sort windows by index; the largest index is the idlest window
				ArrayList<SpdWebView> tmpList = new ArrayList<SpdWebView>();
				tmpList.addAll(mWebViews);
				Collections.sort(tmpList, new Comparator<SpdWebView>() {
					public int compare(SpdWebView arg0, SpdWebView arg1) {
						return  arg0.mWindowIndex -arg1.mWindowIndex;
					}
				});
				
				int index = tmpList.size()-1;
				if(tmpList.get(index) == v) {
				    if (Constants.DEBUG_ALL)
			            Log.e("BrowserActivity", "remove window No." + (index-1));
				    removeTab(tmpList.get(index-1));
				}else {
				    if (Constants.DEBUG_ALL)
		                Log.e("BrowserActivity", "remove window No." + index);
		            
				    removeTab(tmpList.get(index));
				}
				
				printAllWebs();
			}
		}
		
		return true;
	}
	
	void printAllWebs(){
	}
	
	public SpdWebView createWebView(FrameLayout view, SpdWebView parent) {
		SpdWebView wv = mWebViewFactory.attachWebViewToLayout(this, view, 1, parent);
		// The parent layout is kept so removeWebViewWindow can take it out of the flipper.
		wv.mParentView = view;
		return wv;
	}
	
	/**
	 * With force set, parentIndex must be a valid position in mWebViews. The old window is paused
	 * before the new one becomes current and is resumed only after it is shown. Returns false,
	 * after a dialog, when no WebView could be created.
	 */
	private boolean addTab(boolean navigateToHome, int parentIndex, boolean force) {
		FrameLayout view = (FrameLayout) mInflater.inflate(R.layout.browser_webview, mViewFlipper, false);
		SpdWebView wv = createWebView(view, force ? mWebViews.get(parentIndex) : null);
		if (wv == null) {
			ApplicationUtils.showOkDialog(this, android.R.drawable.ic_dialog_alert, R.string.browser_alert_title,
					R.string.browser_create_webview_failed);
			return false;
		}
		
		if (mCurrentWebView != null)
			mCurrentWebView.doOnPause();
		
		mCurrentWebView = wv;
		initializeCurrentWebView();
		synchronized (mViewFlipper) {
			mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromRightAnimation());
			mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToLeftAnimation());
			// insert right after the parent window, or append at the end
			if (parentIndex != -1) {
				// Same position in both lists, keeping mWebViews aligned with the flipper
				// children.
				mWebViews.add(parentIndex + 1, mCurrentWebView);
				mViewFlipper.addView(view, parentIndex + 1);
			} else {
				mWebViews.add(mCurrentWebView);
				mViewFlipper.addView(view);
			}
			setAsTopWindowIndex(mCurrentWebView);
			mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(view));
		}
		
		if (mCurrentWebView != null)
			mCurrentWebView.doOnResume();
		
		updateUI();
		if (navigateToHome)
			navigateToHome();
		return true;
	}
	
	/**
	 * The last remaining window is never removed; false is returned instead.
	 */
	private boolean removeCurrentTab() {
		if (mViewFlipper.getChildCount() <= 1)
			return false;
		
		clearUrlBarFocus();
		mCurrentWebView.doOnPause();
		removeWebViewWindow(mCurrentWebView);
		mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
		setAsTopWindowIndex(mCurrentWebView);
		mCurrentWebView.doOnResume();
		updateUI();
		return true;
	}
	
	/**
	 * Any controller state other than -1 and 1 counts as remote control.
	 */
	public boolean controledByRemote() {
		int controllerState = RemoteControlPannel.getControllerState();
		return (controllerState != -1
			&& controllerState != 1);
	}
	
	/**
	 * Moves wv to the front of the recency order, where mWindowIndex 0 is the most recent window
	 * and larger values are idler. A negative index adds one to every window, wv included, so a
	 * window at -1 becomes 0 and the rest shift back one. Otherwise the others are renumbered 1,
	 * 2, ... in their old order: with A=0, B=1, C=2, promoting C gives A=1, B=2, C=0.
	 */
	public void setAsTopWindowIndex(SpdWebView wv){		
		// While a remote device is in control, every change of the top window also sends a new
		// image to it.
		if (controledByRemote()) {
		    sendRemoteControlImage();
		}
        
        if (wv.mWindowIndex < 0) { 
            for (SpdWebView view : mWebViews) {
                view.mWindowIndex++;
            }
        } else {
            ArrayList<SpdWebView> tmpList = new ArrayList<SpdWebView>();
            tmpList.addAll(mWebViews);
            Collections.sort(tmpList, new Comparator<SpdWebView>() {
                public int compare(SpdWebView arg0, SpdWebView arg1) {
                    return arg0.mWindowIndex - arg1.mWindowIndex;
                }
            });
            int id = 1;
            for (int index = 0; index < tmpList.size(); index++) {
                SpdWebView view = tmpList.get(index);
                if (view == wv)
                    continue;

                view.mWindowIndex = id++;
            }
            wv.mWindowIndex = 0;
        }

	}

    public void removeWebViewWindow(SpdWebView wv) {
        // The position to show next is taken before the view is removed. Removing the current
        // window moves to the next one when it is first, else to the previous one.
        int nextIndex = mWebViews.indexOf(mCurrentWebView);
        if (wv == mCurrentWebView) {
            if (nextIndex < 1) {
                nextIndex++;
            } else
                nextIndex--;
        }
        synchronized (mViewFlipper) {
            mViewFlipper.removeView(wv.mParentView);
            mWebViewFactory.detachWebViewFromLayout(wv);
            mViewFlipper.setDisplayedChild(nextIndex);
        }

        // mWebViews.indexOf(wv) just get first matched object,
        // so that we have to use normal for() function to set WindwoIndex one by one
        // Note: can not use mWebViews.remove(wv) firstly.
        ArrayList<SpdWebView> tmpList = new ArrayList<SpdWebView>();
        tmpList.addAll(mWebViews);
        Collections.sort(tmpList, new Comparator<SpdWebView>() {
            public int compare(SpdWebView arg0, SpdWebView arg1) {
                return arg0.mWindowIndex - arg1.mWindowIndex;
            }
        });
        // Only windows placed after wv in mWebViews have their mWindowIndex lowered by one.
        for (int i = 0; i < mWebViews.size(); i++) {
            if (mWebViews.get(i) == wv) {
                for (int j = i + 1; j < mWebViews.size(); j++) {
                    mWebViews.get(j).mWindowIndex--;
                }
                break;
            }
        }

        mWebViews.remove(wv);
        wv.destroySafety();
        
        System.gc();

        printAllWebs();
    }

	private synchronized void showPreviousTab(boolean flip) {
        if (mViewFlipper.getChildCount() > 1) {
            if (flip) {
                mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromLeftAnimation());
                mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToRightAnimation());
            } else {
                mViewFlipper.setInAnimation(null);
                mViewFlipper.setOutAnimation(null);
            }

            // The flipper wraps around at either end. Without flip the change is not animated and
            // the recency order is left unchanged.
            mViewFlipper.showPrevious();
            mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
            if(flip)
                setAsTopWindowIndex(mCurrentWebView);
            updateUI();
        }
    }

	private synchronized void showLastTab(boolean flip) {
		if (mViewFlipper.getChildCount() > 1) {
			try {
				final SpdWebView wv = mWebViews.get(mWebViews.size() - 1);
				flipToTab(wv);
			} catch (Exception e) {
				Log.e("BrowserActivity", e.getMessage());
			}
		}
	}
	
    private synchronized void showFirstTab(boolean flip) {
        if (mViewFlipper.getChildCount() > 1) {
            try {
                final SpdWebView wv = mWebViews.get(0);
                flipToTab(wv);
            } catch (Exception e) {
                Log.e("BrowserActivity", e.getMessage());
            }
        }
    }

    private synchronized void showNextTab(boolean flip) {
        if (mViewFlipper.getChildCount() > 1) {
            if (flip) {
                mViewFlipper.setInAnimation(AnimationManager.getInstance()
                        .getInFromRightAnimation());
                mViewFlipper.setOutAnimation(AnimationManager.getInstance()
                        .getOutToLeftAnimation());
            } else {
                mViewFlipper.setInAnimation(null);
                mViewFlipper.setOutAnimation(null);
            }

            mViewFlipper.showNext();
            mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
            if(flip)
                setAsTopWindowIndex(mCurrentWebView);
            updateUI();
        }
    }

	/**
	 * A window not in mWebViews is ignored and true is returned. Removing another window promotes
	 * the current one again so it keeps index 0.
	 */
	public boolean removeTab(final SpdWebView wv) {
		boolean result = true;
		int index = mWebViews.indexOf(wv);	
        if (index >= 0) {
            mViewFlipper.setInAnimation(null);
            mViewFlipper.setOutAnimation(null);
            if(mCurrentWebView == wv) {
                    if(Constants.DEBUG_ALL)
                        Log.e("BrowserActivity", "mCurrentWebView 1: " + mCurrentWebView.getUrl());
                    result = removeCurrentTab();
            }else {
                    removeWebViewWindow(wv);
                    setAsTopWindowIndex(mCurrentWebView);
                    updateUI();
                    if(Constants.DEBUG_ALL)
                        Log.e("BrowserActivity", "mCurrentWebView 2: " + mCurrentWebView.getUrl());
            }
		}
		return result;
	}
	
	private void showFindDialog() {

    }

	public SpdWebView getCurrentWebView() {
		return mCurrentWebView;
	}
	
	public void setBottomBarVisibility(boolean show) {
		mBottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	private void startHistoryUpdaterRunnable(String title, String url, String originalUrl) {
		// Each update runs on its own new thread, and empty URLs are skipped.
		if (url != null && url.length() > 0) {
	    	Thread t = new Thread(new HistoryUpdater(this, title, url, originalUrl));
	    	t.start();
		}
	}

	
    public void navigateToUrl(String url) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "-------------> navigateToUrl :" + url);
        if (url != null && url.length() > 0) {
            if(mCurrentWebView.isLoading()) {
                if (Constants.DEBUG_ALL)
                    Log.e("BrowserActivity", "current WebView stop Loading 00...");
                
                mCurrentWebView.stopLoading();
            }
            
            // The same URL is reloaded instead of being loaded again. Any load in progress is
            // stopped first either way.
            if (!mCurrentWebView.isSameUrl(url)) {
                if (Constants.DEBUG_ALL)
                    Log.e("BrowserActivity", "navigateToUrl 2 :" + url);
                
                mCurrentWebView.navigateToUrl(url);
            } else
                mCurrentWebView.reload();
        }
    }
    
    private long 	mSyncActionTime = 0;
	
	public void enterDualScreenMode() {
		String loadedUrl = mCurrentWebView.getUrl();
		// Falls back to the last loaded URL when the WebView reports none.
		if(loadedUrl == null || loadedUrl.length() <= 0)
			loadedUrl = mCurrentWebView.getLoadedUrl();
		openUrlInRemoteDevice(loadedUrl);
	}
	
	public boolean openUrlInRemoteDevice(final String url) {
		boolean result = false;
		// The timestamp is updated before any check, so a call within 3 seconds of any earlier one
		// returns false, even if that one had an empty url or failed to send. The first call
		// passes because the time starts at 0.
		if(System.currentTimeMillis() - mSyncActionTime < 3000) // ignore repeated sync requests within 3 seconds
			return false;
		mSyncActionTime = System.currentTimeMillis();
		
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "openUrlInRemoteDevice : " + url);
		
		if (url != null && url.length() > 0) {
			if (hasBrowsersConnected()) {
				
			    // If the version check fails, only the foreground command is sent and false is
			    // returned.
			    if(!checkVersion()){
			        //-----------------------------------------
			        // send a special command to remote device
			        // to force switch RemoteBrowser to foreground
			        //-----------------------------------------		        
			        MainActivity.forceRemoteBrowserToForeground(this, 1);
			        if (Constants.DEBUG_ALL)
	                    Log.e("BrowserActivity", "checkRemoteVersion failed!");
			    	
			    } else {
			        //-----------------------------------------
			        // 1. send cookies, user agent and the url at the same time
			        //-----------------------------------------
	                if (Constants.DEBUG_ALL)
	                    Log.e("BrowserActivity", "send open extend mode data begin: cookies, useragent and url data");
	                
	                String cookies = CookieManager.getInstance().getCookie(url);
			    	JSONObject jo = new JSONObject();
			    	try {
			    		jo.put("remote_sync", 1);
			    		jo.put("url", url);
			    		jo.put("cookies", cookies);
			    		// This key carries a boolean telling whether the desktop user agent is
			    		// requested, not a user agent string.
			    		jo.put("user_agent", mCurrentWebView.hasRequestDesktopUA());
			    	} catch (JSONException e1) {
			    		e1.printStackTrace();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
                    
    				Log.e("BrowserActivity", "Send URL: " + url);
                    // result becomes true only when this data send succeeds.
                    if (mScreenShareService
                            .sendCustomerData(-678, jo.toString().getBytes())) {
			    		if (Constants.DEBUG_ALL)
				    	 	Log.e("BrowserActivity", "send open extend mode data end");
			    		
						//-----------------------------------------
			    	 	// 2. send activity swech command
						//-----------------------------------------
		                MainActivity.forceRemoteBrowserToForeground(this, 1);
			    		showSpinUI(R.string.browser_sync_current_URL);
			    		result = true;
			        } else {
	                    if (Constants.DEBUG_ALL)
					    	Log.e("BrowserActivity", "send open extend mode data failed");
	                    Toast.makeText(this, R.string.browser_sync_url_to_remote_device_failed, Toast.LENGTH_SHORT).show();
			        }
			    }
			} else {
				// Codes 1, 2 and 5 dismiss the spinner, -1 leaves it as it is, and any other code
				// shows it only if the version check passes.
				int result2 = connectRemoteBrowser(url, 1);
				switch (result2) {
				case -1:
					break;
				case 1:
					dismissSpinUI(mCurrentWebView, false);
					break;
				case 2:
					Toast.makeText(this, R.string.browser_no_connection_with_remote_device,
							Toast.LENGTH_SHORT).show();
					dismissSpinUI(mCurrentWebView, false);	
					break;
				case 5:
					dismissSpinUI(mCurrentWebView, false);
					break;
				default:
					if(checkVersion())
						showSpinUI(R.string.browser_sync_current_URL);
                    break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * syncType 2 opens RemoteControlPannel on the remote device and any other value opens
	 * MainActivity. The package is the client's when running as master, the server's otherwise.
	 * Returns true only if the send reports 1.
	 */
	public static boolean forceRemoteBrowserToForeground(Context context, int syncType){
        //-----------------------------------------
        // send a special command to remote device
        // to force switch RemoteBrowser to foreground
        //-----------------------------------------
        Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    if (BrowserApplication.mRunAsMaster)
	        intent.setClassName(
	                ExConstants.SPRINGNET_CLIENT_PACKAGENAME, 
	                (syncType==2)?"com.galvalia.screenshare.premium.activity.RemoteControlPannel":"com.galvalia.screenshare.premium.activity.MainActivity");
	    else
	        intent.setClassName(
	                ExConstants.SPRINGNET_SERVER_PACKAGENAME, 
                    (syncType==2)?"com.galvalia.screenshare.premium.activity.RemoteControlPannel":"com.galvalia.screenshare.premium.activity.MainActivity");
	    Log.e("", "forceRemoteBrowserToForeground getPackage:"+intent.getPackage());
	    Log.e("", "forceRemoteBrowserToForeground getComponent:"+intent.getComponent());
	    
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("version_code", getVersionCode(context));
	    
	    // send packet to remote device
	    return 1 == BrowserApplication.instance.mScreenShareService.sendRemoteActivity(intent);
	}	

	public void navigateToHome() {
		navigateToUrl(Controller.getInstance().getPreferences().getString("GeneralHomePage",
        																  "http://www.homepage.example"));
	}
	
	
	@Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        // A long press on back sends the task to the background instead of closing the browser.
        case KeyEvent.KEYCODE_BACK:
             moveTaskToBack(true);
             break;
        default:	
            result = super.onKeyLongPress(keyCode, event);
        }
        return result;
    }
	
	/**
	 * Does nothing when mH is null. It resumes whichever window is current when the delay runs
	 * out, not when it was posted.
	 */
	private void resumeWebViewDelay(int msec) {
        if (mH != null) {
            mH.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentWebView != null)
                        mCurrentWebView.doOnResume();
                }
            }, msec);
        }
    }
	
	public void goBackPage() {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "mCurrentWebView can not GoBack");

        // At the first window the task is sent to the background instead of finishing the
        // activity.
        if (mViewFlipper.getDisplayedChild() > 0) {
            mCurrentWebView.doOnPause();
            showPreviousTab(true);
            resumeWebViewDelay(500);
        } else {
            moveTaskToBack(true);
        }
    }
	
	public void goNextPage() {
        if (mCurrentWebView.canGoForward()) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "mCurrentWebView goForward");

            mCurrentWebView.goForward();
        } else {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "mCurrentWebView can not GoBack. ");
            // At the last window this shows an alert instead of moving on, because showNext would
            // wrap around to the first window.
            if (mViewFlipper.getChildCount() <= mViewFlipper.getDisplayedChild() + 1) {
                ApplicationUtils.showOkDialog(this, android.R.drawable.ic_dialog_alert, R.string.browser_alert_title,
                        R.string.browser_move_browser_to_next_alert);
            } else {
                stopWindowFlipper();
                mCurrentWebView.doOnPause();
                showNextTab(true);
                resumeWebViewDelay(500);
            }
        }
    }
}
