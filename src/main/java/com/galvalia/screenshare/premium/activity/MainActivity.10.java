package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;
import java.util.List;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class MainActivity extends Activity
                    implements View.OnTouchListener,
                    SlideMenu.onMenuClickListener,
                    IDownloadEventsListener,
                    DownloadListener,
                    android.webkit.WebView.PictureListener
{
	private static final boolean DEBUG = Constants.DEBUG_ALL;

	private static final int IDM_CONTEXT_OPEN_IMAGE_THIS = 18;
	private static final int IDM_CONTEXT_OPEN_IMAGE_NEWTAB = 19;
	private static final int IDM_CONTEXT_OPEN_IMAGE_REMOTE = 20;
	private static final int IDM_CONTEXT_DOWNLOAD_IMAGE = 21;
	private static final int IDM_CONTEXT_SHARE_IMAGE = 22;

    AlertDialog mSingleAlertDlg = null;
    AlertDialog mSingleAlertDlgEx = null;

    private ViewFlipper mViewFlipper;
    private List<SpdWebView> mWebViews;

	private boolean mIsNetworkUp = false;

    /**
     * Remote network state: 0 until the remote device has reported, 1 after it reported no
     * network, 2 after it reported network.
     */
    private int mRemoteDeviceHasNetwork = 0; // init

    private String mSelectedImageAnchorUrl;

    private boolean isActivityQuit = false;

    private SpdWebView mCurrentWebView;

    ProgressDialog mProgressDlg = null;

	public void onExternalApplicationUrl(String url)
    {
        try
        {
            if (url.startsWith("tel:")) startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            else if (url.startsWith("sms:"))
            {
                try
                {
                    Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);

                    /* Extract the message and phone number from the URI */
                    int parmIndex = url.indexOf('?');

                    String address;
                    if (parmIndex == -1)
                    {
                        // phone number is only provided without any message
                        address = url.substring(4);
                    }
                    else
                    {
                        // Extract the phone number and message
                        // substring(4, parmIndex) => elimintate first 4 characters => "sms:"
                        address = url.substring(4, parmIndex);
                        Uri smsUri = Uri.parse(url);
                        String query = smsUri.getQuery();
                        if (query != null)
                        {
                            if (query.startsWith("body=")) smsIntent.putExtra("sms_body", query.substring(5));
                        }
                    }

                    smsIntent.setData(Uri.parse("sms:"+address));
                    smsIntent.putExtra("address", address);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(smsIntent);
                }
                catch(ActivityNotFoundException exception)
                {
                    // A missing SMS handler is only logged here. It never reaches the outer error
                    // dialog.
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "Error sending sms "+exception.getMessage());
                }
            }
            else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch(Exception exception)
        {
            // Any other failure, such as no handler for tel: or the view intent, shows a dialog
            // naming the url.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.browser_Main_VndErrorTitle)
                            .setMessage(String.format(getString(R.string.browser_Main_VndErrorMessage), url))
                            .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                                {
                                public void onClick(DialogInterface dialog,
                                    int which)
                                {
                                //donothing
                                }
                            }).setCancelable(true).create().show();
        }
    }

	public void setHttpAuthUsernamePassword(String host, String realm,
			String username, String password) {
		mCurrentWebView.setHttpAuthUsernamePassword(host, realm, username, password);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		String url = null;
		String image_url = null;
		int resultType = 0;
		if (item != null) {
			Intent intent = item.getIntent();
			if(intent == null) {
				return super.onContextItemSelected(item);
			}

			url = intent.getStringExtra("EXTRA_ID_URL");
			resultType = intent.getIntExtra("EXTRA_ID_TYPE", 0);
			image_url = url;
			// For type 0 or an image anchor, url becomes the anchor's link, while image_url keeps
			// the extra's value. Without a selected anchor the item is passed to the superclass.
			if (resultType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || resultType == 0)  {
				if (mSelectedImageAnchorUrl == null) {
					return super.onContextItemSelected(item);
				}
				url = mSelectedImageAnchorUrl;
			}
		}  else {
			return super.onContextItemSelected(item);
		}

		if (url == null) return super.onContextItemSelected(item);

		if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "resultType = " + resultType + ", url =" + url);

		final int id = item.getItemId();
		switch (id) {
		case IDM_CONTEXT_DOWNLOAD_IMAGE: {
			// Image downloads pass no user agent. The link download in case 14 passes the current
			// view's user agent.
			doDownloadStart(image_url, null, null, null, 0);
			break;
		}
		case IDM_CONTEXT_OPEN_IMAGE_NEWTAB: {
			// When memory is low and more than one tab exists, the idlest page is dropped before
			// the new tab is added.
			if (needMoreFreeMemory() && mViewFlipper.getChildCount() > 1) {
				removeIdlestPage();
			}
			addTab(false, mViewFlipper.getDisplayedChild(), false);
			navigateToUrl(image_url);
			break;
		}
		case IDM_CONTEXT_OPEN_IMAGE_REMOTE: {
			openUrlInRemoteDevice(image_url);
			break;
		}
		case IDM_CONTEXT_OPEN_IMAGE_THIS: {
			navigateToUrl(image_url);
			break;
		}
		case IDM_CONTEXT_SHARE_IMAGE: {
			if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "share image_url = "+image_url);
			if (mSelectedImageAnchorUrl != null) ApplicationUtils.sharePage(this, "", image_url);
			break;
		}
		case 12: {
			if (needMoreFreeMemory() && mViewFlipper.getChildCount() > 1) {
				removeIdlestPage();
			}
			addTab(false, mViewFlipper.getDisplayedChild(), false);
			navigateToUrl(url);
			break;
		}
		case 13: {
			openUrlInRemoteDevice(url);
			break;
		}
		case 17: {
			if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "share url = "+url);
			if (url != null) ApplicationUtils.sharePage(this, "",url);
			break;
		}
		case 15: { // copy url to clipboard
			if (url != null) {
				ApplicationUtils.copyTextToClipboard(this, url, getString(R.string.browser_Commons_UrlCopyToastMessage));
			}
			break;
		}
		case 11: {
			navigateToUrl(url);
			break;
		}
		case 14: {
			String userAgent = mCurrentWebView.getSettings().getUserAgentString();
			doDownloadStart(url, userAgent, null, null, 0);
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}


	@Override
	public void onDownloadEvent(final String event, final Object data) {
		// Download events may arrive off the UI thread. Work is posted to it and skipped once the
		// activity has quit.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				//Don't continue if activity has been destroyed
				if (isActivityQuit) {
					return;
				}

				if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
					DownloadItem item = (DownloadItem) data;
					if (item.isSucceed()) {
						Toast.makeText(MainActivity.this, getString(R.string.browser_Main_DownloadFinishedMsg), Toast.LENGTH_SHORT).show();

						Intent intent = new Intent("com.galvalia.screenshare.premium.finisheddownload");
						intent.putExtra("path", item.getFileName());

						sendBroadcast(intent);
					} else if (!item.isPaused()) {
						if (item.mBTLimit) {
							ApplicationUtils.showErrorDialog(MainActivity.this, R.string.browser_title_download_limit, R.string.browser_download_limit);
						} else
						Toast.makeText(MainActivity.this, getString(R.string.browser_Main_DownloadErrorMsg, "" , item.getErrorMessage()), Toast.LENGTH_SHORT).show();
					}

					// The current page's title is refreshed after each start and finish event, but
					// only when it has a non-empty url.
					String url = mCurrentWebView.getUrl();
					if (url != null && url.length() > 0) {
						updateUrlTitle(mCurrentWebView, url);
					}
				} else if (event.equals("EVT_DOWNLOAD_ON_START")) {
					String url = mCurrentWebView.getUrl();
					if (url != null && url.length() > 0) {
						updateUrlTitle(mCurrentWebView, url);
					}
				}
			}
		});

	}

	public Handler getHandler() {
		return mH;
	}

	protected void onRemoteNetworkChanged(boolean remote_have_network) {
		if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "received CUSTOMDATA_SPEC_NETWORK_STATUS = " + remote_have_network + ", old = " + mRemoteDeviceHasNetwork);
		if (BrowserApplication.mRunAsMaster) return;
		if (remote_have_network) { // reconnect
			if (BrowserApplication.mRunAsMaster) return;
			if (!mIsNetworkUp) { // setProxy for slave
				if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "CUSTOMDATA_SPEC_NETWORK_STATUS reload() & setNetworkAvailable : TRUE");

				// Only a page that already failed is reloaded through the proxy. Pages that loaded
				// fine are left alone.
				if (mCurrentWebView.hasNetworkError()) {
					mCurrentWebView.setProxy(true);
					mCurrentWebView.reload(null);
					if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "reload with proxy");
				}
			}

			if (mSingleAlertDlgEx != null) {
				mSingleAlertDlgEx.cancel();
				mSingleAlertDlgEx = null;
			}
			if (mSingleAlertDlg != null) {
				mSingleAlertDlg.dismiss();
				mSingleAlertDlg = null;
			}
			// Any open suspend alerts are closed above, before the state is marked as remote
			// network available.
			mRemoteDeviceHasNetwork = 2;
		} else { // disconnect
			if (!BrowserApplication.mRunAsMaster) {
				if (!mIsNetworkUp) {
					if (mRemoteDeviceHasNetwork != 1) {
						// The alert is shown only when entering state 1, so repeated "no network"
						// reports don't stack dialogs.
						showSingleAlertDlg(R.string.browser_loadSuspendedTitle, R.string.browser_tabletLoadSuspended);
					}
					mRemoteDeviceHasNetwork = 1;
					dismissSpinUI();
					for( SpdWebView web : mWebViews) {
						web.setNetworkAvailable(false);
					}
					if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "REMOTE_NETWORK_OFF & setNetworkAvailable : FALSE");
				}
			}
			mRemoteDeviceHasNetwork = 1;
		}

	}

	/**
	 * Chooses whether this view loads directly or through the proxy. Direct if the local network
	 * is up, if no browser is connected, or if checkVersion fails. If the remote status is still
	 * unknown (0), only a query is sent and the proxy flag is left unchanged. After any report,
	 * the proxy is used.
	 */
	public void onConnectionError(SpdWebView webview, String url, String description) {
		// check network
		checkInternetConnection(false);
		if (!BrowserApplication.mRunAsMaster) {
			if (mIsNetworkUp) { // setProxy for slave
					webview.setProxy(false);
			} else { // check other tablet
				if (!hasBrowsersConnected()) {
					webview.setProxy(false);
				} else if (!checkVersion()) {
					webview.setProxy(false);
				} else {
					if (mRemoteDeviceHasNetwork == 0) {
						sendCheckRemote3GRequest();
					} else {
						webview.setProxy(true);
					}
				}
			}
			if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onConnectionError set load via Service = " + webview.hasSetProxy() + " : " + url);
		}
	}


	public static boolean isMailClientPresent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");

		// Checks only that some default activity accepts an HTML send. No app is launched.
		ResolveInfo ri = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (ri != null) {
			return true;
		} else {
			return false;
		}
	}

	public void onWebViewScrollChanged(SpdWebView wv, int l, int t, int oldl, int oldt) {
		if (mCurrentWebView != wv) return;
		if (!controledByRemote()) return;
		if (DEBUG) Log.e("BrowserActivity", "onWebViewScrollChanged : " + l + "," + t);
		sendRemoteControlImage();
	}

	public void onWebViewSizeChanged(SpdWebView wv, int w, int h,
			int ow, int oh) {
		if (mCurrentWebView != wv) return;
		if (!controledByRemote()) return;
		if (DEBUG) Log.e("BrowserActivity", "onWebViewSizeChanged : " + w + "," + h);
		// Zero or negative sizes are skipped so no image is sent for a view with no area.
		if (w <= 0 || h <=0) return;
		sendRemoteControlImage();
	}

	@Override
	public void onNewPicture(WebView wv, Picture picture) {
		if (isActivityQuit) return;
		if (mCurrentWebView != wv) return;
		if (!controledByRemote()) return;
		// Debounce: each new picture restarts a 1500 ms wait. Only the last picture of a burst
		// triggers the post.
		mH.removeCallbacks(mPostLastPictureRunnable);
		mH.postDelayed(mPostLastPictureRunnable, 1500);
	}

	/**
	 * Debounce: repeated scroll or size changes within 350 ms collapse into one remote image send.
	 */
	public void sendRemoteControlImage() {
		mH.removeCallbacks(mPostRemoteControlImageRunnable);
		mH.postDelayed(mPostRemoteControlImageRunnable, 350);
		if (DEBUG) Log.d("BrowserActivity", "post remote control runnable...");
	}

	/**
	 * Runs on the timer's thread. The reference is cleared so the destroyed view can be collected.
	 */
	class DestroyWebViewTask extends TimerTask {
		WebView v;
		public DestroyWebViewTask(WebView view ) {
			v = view;
		}


		@Override
		public void run() {
			v.destroy();
			v = null;
			System.gc();
		}
	}

	/**
	 * Moves one tab at a time until the displayed child equals position. The loop ends only when
	 * that stepping reaches position, so it must be a valid child index.
	 */
	public class FlipRunnable implements Runnable
	{
		public int position = 0;

		FlipRunnable()
		{

		}

		public void setStopFlipViewPos(int pos)
		{
			position = pos;
		}

		public void run()
		{
			mCurrentWebView.doOnPause();
	    	while (true)
	    	{
	    		int pos = mViewFlipper.getDisplayedChild();
	    		if (pos == position ) {
	    			break;
	    		}
				if (pos > position) {
					showPreviousTab(false);
				}
				if (pos < position) {
					showNextTab(false);
				}
	    	}
	    	setAsTopWindowIndex(mCurrentWebView);
	    	// Resuming is delayed 500 ms after the flip, matching the fling handler.
	    	resumeWebViewDelay(500);
	    	if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "mCurrentWebView 3 :" + mCurrentWebView.getUrl());
	    	updateUI();
		}
	}

	/**
	 * Consumes every touch so nothing reaches the views beneath the fullscreen content.
	 */
	static class FullscreenHolder extends FrameLayout {

		public FullscreenHolder(Context ctx) {
			super(ctx);
	        setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
		}

	    @Override
	    public boolean onTouchEvent(MotionEvent evt) {
	        return true;
	    }

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onDoubleTapEvent");
			// A double tap switches the page to a wide viewport before default handling.
			mCurrentWebView.getSettings().setUseWideViewPort(true);
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onDoubleTap");
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Multi-finger gestures are left to default handling so pinch zoom isn't taken as a
			// tab switch.
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return super.onFling(e1, e2, velocityX, velocityY);

			// Example: a 1080 px wide display gives 1080 / 2.5 = 432. With 320 dip at density 3
			// (960 px), the threshold is 432.
			int FLIP_PIXEL_THRESHOLD = Math.min((int) (((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()/2.5f), ApplicationUtils.dip2px(MainActivity.this, 320));
			// Flings slower than 220 ms, or made while fling switching is off, are not tab
			// switches.
			if (e2.getEventTime() - e1.getEventTime() > 220 || !isSwitchTabsByFlingEnabled()) {
				return super.onFling(e1, e2, velocityX, velocityY);
			}
			stopWindowFlipper();
			if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "FLIP x1=" + (e2.getX() - e1.getX()) + " : " + FLIP_PIXEL_THRESHOLD);
			//Flipping from left to right side
			if (!mCurrentWebView.canScrollHorizontal(-1) && e2.getX() > e1.getX() + FLIP_PIXEL_THRESHOLD)
			{
				if (mViewFlipper.getDisplayedChild() > 0)
				{
					mCurrentWebView.doOnPause();
					showPreviousTab(true);
					resumeWebViewDelay(500);
				}
				else
				{
					mCurrentWebView.doOnPause();
					showLastTab(true);
					mCurrentWebView.doOnResume();
				}
				// Returning false after a switch; the fling is not passed on to default handling.
				return false;
			}

			//Flipping from right to left side
			if (!mCurrentWebView.canScrollHorizontal(1) && e2.getX() < e1.getX() - FLIP_PIXEL_THRESHOLD)
			{
				if (mViewFlipper.getChildCount() > mViewFlipper.getDisplayedChild() + 1)
				{
					mCurrentWebView.doOnPause();
					showNextTab(true);
					mCurrentWebView.doOnResume();
				}
				else
				{
					mCurrentWebView.doOnPause();
					showFirstTab(true);
					mCurrentWebView.doOnResume();
				}
				return false;
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	private class menuIterm {
        int imageId;
        int titleId;
        boolean showCheckBox = false;
        boolean hasChecked = false;
        public menuIterm(int image, int title, boolean hasbox, boolean checked) {
			imageId = image;
			titleId = title;
			showCheckBox = hasbox;
			hasChecked = checked;
		}
	}

    private ShowSpinUIRunnable mShowSpinUIRunnable = new ShowSpinUIRunnable();

    private class ShowSpinUIRunnable implements Runnable
    {
    	public int rsId = 0;

    	private Runnable mSuspendDismissRunnable = new Runnable() {
			@Override
			public void run() {
				if (!isActivityQuit) {
					if (mProgressDlg != null) {
						mProgressDlg.dismiss();
						mProgressDlg = null;
						Toast.makeText(MainActivity.this, R.string.browser_operation_expire_info, Toast.LENGTH_LONG).show();
					}
					mCurrentWebView.setProxy(false);
					String tmp = mCurrentWebView.getAnsyncUrl();
					if (tmp != null) {
						mCurrentWebView.setAnsyncUrl(null);
						mCurrentWebView.forceLoadUrl(tmp);
					}
				}
			}
    	};

		@Override
		public void run() {

			if (isActivityQuit) {
				return;
			}

			// rsId 0 means closeDialog ran, so a run still pending creates no dialog.
			if (mProgressDlg == null && rsId != 0) {
			    mProgressDlg = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.browser_Commons_PleaseWait),
		                        getResources().getString(rsId));
			}
			mH.removeCallbacks(mSuspendDismissRunnable);
			// Timeout: if not closed within 30 seconds, the dialog is dismissed, the proxy is
			// turned off, and any pending url is loaded directly.
			mH.postDelayed(mSuspendDismissRunnable, 30000);
		}

		/**
		 * The dialog appears only after 300 ms, so short operations never flash it. If a dialog is
		 * already open, its message is set from rsId.
		 */
		public void showDialog(int id) {
			if (mProgressDlg == null) {
				rsId = id;
				mH.removeCallbacks(mShowSpinUIRunnable);
				mH.postDelayed(this, 300);
			} else {
				mProgressDlg.setMessage(getResources().getString(rsId));
			}
		}

		public void closeDialog() {
			// Clearing rsId and both callbacks stops a pending show or timeout from reopening the
			// dialog.
			rsId = 0;

			if (mH != null) {
				mH.removeCallbacks(mShowSpinUIRunnable);
				mH.removeCallbacks(mSuspendDismissRunnable);
			}

			if (mProgressDlg != null) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}


		}

		public void dismissDialog() {
			closeDialog();
			// Only a slave loads the pending url. The pending url is cleared in every case.
			if (!BrowserApplication.mRunAsMaster) {
				String tmp = mCurrentWebView.getAnsyncUrl();
				if (tmp != null) {
					mCurrentWebView.setAnsyncUrl(null);
					mCurrentWebView.loadUrl(tmp);
					if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "unsync url :" + tmp);

				}
			}

			mCurrentWebView.setAnsyncUrl(null);
		}
    }
}
