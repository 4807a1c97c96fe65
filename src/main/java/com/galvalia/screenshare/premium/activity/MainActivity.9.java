package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.galvalia.screenshare.premium.activity.preferences.PreferencesActivity;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.EventController;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.utils.TipMessage;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

/**
 * Handles keys, touch gestures, page-load callbacks, downloads and activity results for every tab.
 * The tabs are the children of mViewFlipper, and mCurrentWebView is the one shown.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener, SlideMenu.onMenuClickListener,
        IDownloadEventsListener, DownloadListener, WebView.PictureListener {

    private static final boolean DEBUG = Constants.DEBUG_ALL;

    /**
     * Static, so onFileUploadResult can reach it without an instance. Only one upload request can
     * be pending at a time; each delivery sets it back to null.
     */
    private static ValueCallback<Uri> mUploadMessage;

    private ViewFlipper mViewFlipper;

    private List<SpdWebView> mWebViews;
    private SpdWebView mCurrentWebView;
    private FrameLayout mCustomViewContainer;


    private ImageButton mWindowsView;
    private ImageButton mFakeWindowsView;
    private ImageButton mSyncView;
    private ImageButton mFakeSyncView;


    private AutoCompleteTextView mRealUrlEditText;
    private boolean mIsNetworkUp = false;
    private int mRemoteDeviceHasNetwork = 0;

    private boolean isActivityQuit = false;
    /**
     * Starts true so that the first onResume takes the full resume path. The flag also keeps a
     * second onPause or onResume in a row from pausing or resuming twice.
     */
    private boolean mActivityInPause = true;
    private TipMessage mTip;


    private GestureDetector mGestureDetector;

    private SlideMenu mPortraitMenu;
    private SlideMenu mLandscapeMenu;

    private String mCameraFilePath = null;
    private ImageButton mSettingsButton;

    private long mRunningStartTime;
    /**
     * Milliseconds spent in the foreground, added up over each resume-to-pause span.
     * showPremiumVersionInstallInfo reads it.
     */
    private long mHasRunTime = 0;

    /**
     * When a custom view is showing, BACK is handled here on key up and closes that view.
     * Otherwise BACK is consumed in onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("BrowserActivity", "onKeyUp : " + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // MENU opens the popup menu only when no custom view covers the page. onKeyDown
                // already swallowed MENU in that case.
                if (mCustomViewContainer == null) {
                    clearUrlBarFocus();
                    if (Constants.DEBUG_ALL)
                        Log.e("BrowserActivity", "pop Menu");
                    switchPopupMenu();
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_BACK:
                if (mCustomViewContainer != null) {
                    hideCustomView();
                }
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("BrowserActivity", "onKeyDown : " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (mCustomViewContainer != null) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                if (Constants.DEBUG_ALL)
                    Log.e("BrowserActivity", "onKeyDown - BACK");
                // Consumed on key down so that BACK steps back through the page instead of
                // finishing the activity. With a custom view showing, it falls through and onKeyUp
                // hides the view.
                if (mCustomViewContainer == null) {
                    goBackPage();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clearTitle() {
        setTitle(getResources().getString(
                BrowserApplication.mRunAsMaster ? R.string.browser_ApplicationPhoneName
                        : R.string.browser_ApplicationTabletName));
    }

    private void updateTitle() {
        String value = mCurrentWebView.getTitle();
        if (value != null) {
            if (BrowserApplication.mRunAsMaster) {
                setTitle(String.format(getResources()
                        .getString(R.string.browser_ApplicationPhoneNameUrl), value));
            } else {
                setTitle(String.format(getResources()
                        .getString(R.string.browser_ApplicationTabletNameUrl), value));
            }
        } else {
            clearTitle();
        }
    }



    /**
     * Only the non-master layout has a fake top bar. In master mode this method does nothing.
     */
    public void showFakeTopBar(boolean show) {
        if (!BrowserApplication.mRunAsMaster) {
            findViewById(R.id.fakeTopBarLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Same bar and tab-icon update as updateUI, but without touching progress, URL, title or
     * network icon. It is called from onResume.
     */
    protected void updateUIByExternal() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBottomBarVisibility(false);
            if (!mRealUrlEditText.hasFocus()) {
                showFakeTopBar(true);
            }
        } else {
            setBottomBarVisibility(true);
            showFakeTopBar(false);
        }

        // The tab-count icon covers counts from 1 to 6. Any other count, including 0 or 7 and
        // above, shows the "more" icon.
        switch (mWebViews.size()) {
            case 1:
                mWindowsView.setImageResource(R.drawable.browser_show_window1_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window1_sel);
                }

                break;

            case 2:
                mWindowsView.setImageResource(R.drawable.browser_show_window2_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window2_sel);
                }

                break;

            case 3:
                mWindowsView.setImageResource(R.drawable.browser_show_window3_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window3_sel);
                }

                break;

            case 4:
                mWindowsView.setImageResource(R.drawable.browser_show_window4_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window4_sel);
                }

                break;

            case 5:
                mWindowsView.setImageResource(R.drawable.browser_show_window5_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window5_sel);
                }

                break;

            case 6:
                mWindowsView.setImageResource(R.drawable.browser_show_window6_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window6_sel);
                }

                break;

            default:
                mWindowsView.setImageResource(R.drawable.browser_show_windowsmore_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_windowsmore_sel);
                }

                break;
        }
    }

    /**
     * In landscape the bottom bar is hidden and the fake top bar stands in for it. The fake bar is
     * left hidden while the URL field has focus, so it does not cover the editor.
     */
    private void updateUI() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setBottomBarVisibility(false);
            if (!mRealUrlEditText.hasFocus()) {
                showFakeTopBar(true);
            }
        } else {
            setBottomBarVisibility(true);
            showFakeTopBar(false);
        }

        switch (mWebViews.size()) {
            case 1:
                mWindowsView.setImageResource(R.drawable.browser_show_window1_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window1_sel);
                }
                break;

            case 2:
                mWindowsView.setImageResource(R.drawable.browser_show_window2_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window2_sel);
                }
                break;

            case 3:
                mWindowsView.setImageResource(R.drawable.browser_show_window3_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window3_sel);
                }
                break;

            case 4:
                mWindowsView.setImageResource(R.drawable.browser_show_window4_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window4_sel);
                }
                break;

            case 5:
                mWindowsView.setImageResource(R.drawable.browser_show_window5_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window5_sel);
                }
                break;

            case 6:
                mWindowsView.setImageResource(R.drawable.browser_show_window6_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_window6_sel);
                }
                break;

            default:
                mWindowsView.setImageResource(R.drawable.browser_show_windowsmore_sel);
                if (mFakeWindowsView != null) {
                    mFakeWindowsView.setImageResource(R.drawable.browser_show_windowsmore_sel);
                }
                break;
        }

        setProgress();
        updateUrlTitle(mCurrentWebView);
        updateInsideGoButton(mCurrentWebView, false);
        updateTitle();
        showNaviNetworkTypeImage();
    }



    private boolean isSwitchTabsByFlingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "UseSwitchTabFlingerMethod", true);
    }

    public void openAddBookmarkDialog() {
    }

    public void openBookmarksHistoryActivity(final boolean showBookmarkFirst) {

    }

    public void openAddBookmarkActivity() {
        // Request code 0 sends the result to the URL branch of onActivityResult. The id -1L marks
        // a new bookmark rather than an edit.
        Intent i = new Intent(this, FragmentBookmarkHistoryTabs.class);
        i.putExtra("SHOW_BOOKMARK_FIRST", true);
        i.putExtra("ADD_NEW_BOOKMARK", true);

        i.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
        i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mCurrentWebView.getTitle());
        i.putExtra("EXTRA_ID_BOOKMARK_URL", mCurrentWebView.getUrl());

        startActivityForResult(i, 0);
    }

    private void openDownloadsListActivity() {
        Intent i = new Intent(this, FragmentDownloadTabs.class);
        startActivityForResult(i, 1);
    }

    /**
     * Open the preferences activity
     */
    public void openPreferences() {
        Intent preferencesActivity = new Intent(this, PreferencesActivity.class);
        startActivity(preferencesActivity);
    }



    public void showAllTabs() {
        Intent intent = new Intent(this, GridWebViews.class);
        startActivityForResult(intent, 3);
    }


    /**
     * Both branches quit when confirmed. Only the warning text differs, depending on whether all
     * downloads have succeeded.
     */
    public void doQuitActivity() {
        if (Controller.getInstance().fileDownloadAllSucceed()) {
            ApplicationUtils.showYesNoDialog(this, android.R.drawable.ic_dialog_alert,
                    R.string.browser_alert_title, R.string.browser_quit_browser_alert,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            quitDelayed(0);
                        }

                    });
        } else {
            ApplicationUtils.showYesNoDialog(
                    this,
                    android.R.drawable.ic_dialog_alert,
                    R.string.browser_alert_title,
                    R.string.browser_quit_with_file_downloading_alert,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            quitDelayed(0);
                        }
                    });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "onConfigurationChanged : " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        if (mCustomViewContainer == null) {

            // On API 16 and above, the layout algorithm is set to NORMAL while updateUI runs.
            // Afterwards it is always left as NARROW_COLUMNS, whatever it was before.
            if (Build.VERSION.SDK_INT >= 16) {
                mCurrentWebView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.NORMAL);
                updateUI();
                mCurrentWebView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            } else {
                updateUI();
            }


            // The tip is closed and shown again so it attaches to the anchor view of the new
            // orientation.
            if (mTip.isShowing()) {
                mTip.close();
                showTipMessage();
            }

            // A menu open in the old orientation is closed. The other orientation's menu is
            // reopened 500 ms later, and only if the activity has not quit by then.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mPortraitMenu.isShowing()) {
                    if (Constants.DEBUG_ALL)
                        Log.e("BrowserActivity", "Portrait Menu is Showing.");
                    mPortraitMenu.closeMenu();
                    mH.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityQuit)
                                showPopupMenu();
                        }
                    }, 500L);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (mLandscapeMenu.isShowing()) {
                    if (Constants.DEBUG_ALL)
                        Log.e("BrowserActivity", "Lanscape Menu is Showing.");
                    mLandscapeMenu.closeMenu();
                    mH.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityQuit)
                                showPopupMenu();
                        }
                    }, 500L);
                }
            }
        }
    }

    /**
     * Delivers the value once and clears the callback, so a second result for the same request is
     * ignored.
     */
    public static void onFileUploadResult(Uri result) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (DEBUG)
            Log.d("BrowserActivity", "onActivityResult : req code = " + requestCode);
        // Request codes: 0 is the bookmark/history screen, 1 is downloads, 2 is the file-upload
        // chooser, 3 is the tab grid.
        if (requestCode == 0) {
            if (intent != null) {
                Bundle b = intent.getExtras();
                if (b != null) {
                    String url = b.getString("EXTRA_ID_URL");
                    boolean bOpenInNewTab = b.getBoolean("EXTRA_ID_NEW_TAB");
                    if (bOpenInNewTab) {
                        addTab(url);
                    } else {
                        navigateToUrl(url);
                    }
                }
            }
        } else if (requestCode == 2) {
            if (mUploadMessage != null) {
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }

                // A camera capture comes back as RESULT_OK with no intent. In that case the
                // picture is read from mCameraFilePath, which must have been set before the
                // chooser started. The media scanner broadcast adds the new file to the media
                // store.
                if (result == null && intent == null && resultCode == Activity.RESULT_OK
                        && mCameraFilePath != null) {
                    File cameraFile = new File(mCameraFilePath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);

                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                result);
                        this.sendBroadcast(scanFileIntent);
                    }
                }
                // The result is delivered even when it is null, so a cancelled or failed pick
                // still ends the pending request.
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        } else if (requestCode == 3) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "clear backup images");

        } else if (requestCode == 4) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "on result : SS_SERVICE_CONNECTED");

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        dismissSpinUI();
        clearAlertDialogs();

        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag check turns a repeated onPause into a no-op. Without it, the download listener
        // would be removed twice and mHasRunTime would be counted twice.
        if (mActivityInPause) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "BrowserActivity is already paused.");
        } else {
            mCurrentWebView.doOnPause();
            mActivityInPause = true;
            pauseWebViewTimers();


            EventController.getInstance().removeDownloadListener(this);


            mHasRunTime += (System.currentTimeMillis() - mRunningStartTime);
        }



    }

    @Override
    protected void onResume() {
        if (Constants.DEBUG_ALL)
            Log.i("BrowserActivity", "onResume");
        super.onResume();

        // Fullscreen status is refreshed on every resume, even when the activity is already marked
        // as resumed.
        updateFullscreenStatus(false);
        if (!mActivityInPause) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "BrowserActivity is already resumed.");
        } else {
            resumeWebViewTimers();

            mActivityInPause = false;
            mCurrentWebView.doOnResume();
            updateUIByExternal();
            mRunningStartTime = System.currentTimeMillis();

            EventController.getInstance().addDownloadListener(this);
        }


    }

    public void showPremiumVersionInstallInfo() {
        long popedMessageDate = Controller.getInstance().getPreferences().getLong(
                "MarketStrategyForPremiumBrowserDate", 0);

        Date d = new Date();
        Date d0 = new Date(popedMessageDate);

        // Date.getDay() gives the day of the week (0 to 6), so this only checks whether the stored
        // time fell on a different weekday.
        if (d.getDay() != d0.getDay()) {
            // 1200000 ms is 20 minutes of foreground time. For example, after 5 minutes (300000
            // ms) the runnable is posted with a delay of 900000 ms. Once 20 minutes have passed,
            // nothing is posted.
            if (mHasRunTime < 1200000L) {
                mH.removeCallbacks(mPremiumVersionInstallRunnable);
                mH.postDelayed(mPremiumVersionInstallRunnable, 1200000L - mHasRunTime);
            }
        }
    }

    public void showScreenShareMarketStrategyInfo() {
        long popedMessageDate = Controller.getInstance().getPreferences().getLong(
                "MarketStrategyForScreenShareDate", 0);

        // 7200000 ms is 2 hours. The time stamp is stored before the post, so further calls within
        // 2 hours return early. The message itself runs 10 minutes (600000 ms) later.
        if (popedMessageDate != 0
                && (System.currentTimeMillis() - popedMessageDate) <= 7200000L) {
            return;
        }

        SharedPreferences.Editor edit = Controller.getInstance().getPreferences().edit();
        edit.putLong("MarketStrategyForScreenShareDate", System.currentTimeMillis());
        edit.commit();
        mH.postDelayed(mScreenShareMarketRunnable, 600000L);
    }

    public int getCurrentWebViewIndex() {
        return this.mViewFlipper.getDisplayedChild();
    }

    private FlipRunnable mFlipRunnable = new FlipRunnable();

    public void flipToTab(SpdWebView wv) {
        // indexOfChild returns -1 when the tab is not in the flipper, and then nothing happens.
        int tabIndex = mViewFlipper.indexOfChild(wv.mParentView);
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "flip to " + tabIndex);
        if (tabIndex >= 0) {
            if (wv == mCurrentWebView) {
                setAsTopWindowIndex(mCurrentWebView);

                mCurrentWebView.invalidate();
                if (Constants.DEBUG_ALL) {
                    Log.e("BrowserActivity", "mCurrentWebView 3 :" + mCurrentWebView.getUrl());
                }
                updateUI();
            } else {
                // Any flip still pending is cancelled first, so only the latest target is used.
                stopWindowFlipper();
                mFlipRunnable.setStopFlipViewPos(tabIndex);
                mH.post(mFlipRunnable);
            }
        }
    }

    public void stopWindowFlipper() {
        mH.removeCallbacks(mFlipRunnable);
    }


    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Any touch on a page removes focus from the URL bar. Whether the touch is consumed is
        // left to the gesture detector.
        clearUrlBarFocus();
        return mGestureDetector.onTouchEvent(ev);
    }

    public boolean saveWebViewImage() {
        Picture p = mCurrentWebView.capturePicture();
        String msg = "image width = " + p.getWidth() + ", height = " + mCurrentWebView.getContentHeight();
        if (Constants.DEBUG_ALL)
            Log.e("CAPTURE_IMG", msg);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        Bitmap bmp = null;
        try {
            // The width comes from the captured picture and the height from the content height.
            // createBitmap throws IllegalArgumentException when either is 0, and this returns
            // false.
            bmp = Bitmap.createBitmap(p.getWidth(), mCurrentWebView.getContentHeight(),
                    android.graphics.Bitmap.Config.RGB_565);
            if (bmp != null && p != null) {
                Canvas canvas = new Canvas(bmp);
                p.draw(canvas);


                // PNG is lossless, so the quality value 0 is ignored.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, new FileOutputStream("/sdcard/capture.png"));


            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException w) {
            w.printStackTrace();
            return false;
        }
        return true;
    }

    public void onPageStarted(WebView wv, String url) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "On Page Start!!!!!!!!!!!!!!!!!!!!!" + url);
        // While the activity is paused, WebView timers are turned back on only for the length of a
        // load. onPageFinished pauses them again.
        if (mActivityInPause) {
            resumeWebViewTimers();
        }

        dismissSpinUI((SpdWebView) wv, false);

        if (wv == mCurrentWebView) {
            showNaviNetworkTypeImage();
        }
    }

    public void onPageFinished(WebView wv, String url) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "onPageFinished " + mCurrentWebView + "?" + wv + " , " + url);

        if (mActivityInPause) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "onPageFinished : pauseWebViewTimers , " + url);
            pauseWebViewTimers();

        }

        // A page that finished with neither a URL nor an original URL closes its tab, unless the
        // user stopped the load.
        if (wv.getUrl() == null && wv.getOriginalUrl() == null && wv instanceof SpdWebView) {
            if (!((SpdWebView) wv).isUserStop()) {
                removeTab((SpdWebView) wv);
            }
        } else {
            if (wv == mCurrentWebView) {
                updateUI();

                if (url != null) {
                    saveCurrentUrl(url);
                    WebIconDatabase.getInstance().retainIconForPageUrl(url);
                    if (!isLocalFile(url)) {
                        if (Controller.getInstance().getPreferences()
                                .getBoolean("ShowSyncingActionTips", true)) {
                            if (mIsNetworkUp || mRemoteDeviceHasNetwork == 2) {
                                long currentTime = System.currentTimeMillis();
                                long showTipsTime = Controller.getInstance()
                                        .getPreferences()
                                        .getLong("ShowSyncingActionTipsTime",
                                                currentTime);

                                // The default read is currentTime, so on first use the stored time
                                // equals the current time and the tip is shown. After that it
                                // shows at most once per weekday change.
                                Date showTipsDate = new Date(showTipsTime);
                                Date currentDate = new Date(currentTime);

                                if (Math.abs(currentDate.getDay() - showTipsDate.getDay()) >= 1
                                        || currentTime == showTipsTime) {
                                    SharedPreferences.Editor edit = Controller.getInstance()
                                            .getPreferences().edit();
                                    edit.putLong("ShowSyncingActionTipsTime",
                                            currentTime);
                                    edit.commit();
                                    showTipMessage();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The 600 ms delay runs after layout and rotation changes. In landscape the tip is anchored to
     * the settings button in master mode and to the fake sync button otherwise. In portrait it is
     * anchored to the sync button.
     */
    public void showTipMessage() {
        mH.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isActivityQuit) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mTip.show(BrowserApplication.mRunAsMaster ? mSettingsButton : mFakeSyncView);
                    } else {
                        mTip.show(mSyncView);
                    }
                }
            }

        }, 600L);
    }



    public void onMailTo(Uri uri) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "onMailTo : " + uri);
        try {
            Intent sendMail = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(sendMail);
        } catch (ActivityNotFoundException ex) {
            ApplicationUtils.showOkDialog(this, android.R.drawable.ic_dialog_alert,
                    R.string.browser_not_found_email_apk_title,
                    R.string.browser_not_found_email_apk_message);
        }
    }


}
