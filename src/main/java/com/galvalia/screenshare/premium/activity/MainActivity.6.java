package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.EventController;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.runnables.BrowserHistoryBookmarksCopier;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.utils.TipMessage;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Browser screen that holds the tabs in a ViewFlipper, routes the slide-menu clicks, and decides
 * whether a download is opened in a viewer app or downloaded.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener, SlideMenu.onMenuClickListener,
        IDownloadEventsListener, DownloadListener, WebView.PictureListener {
    private static final boolean DEBUG = Constants.DEBUG_ALL;

    MyScreenShareService mScreenShareService = null;
    private boolean mIsNetworkUp = false;
    private boolean isActivityQuit = false;
    /**
     * Starts true, so pauseWebViewTimers can pause before the first resume.
     */
    private boolean mActivityInPause = true;

    private ViewFlipper mViewFlipper;
    private List<SpdWebView> mWebViews;
    private SpdWebView mCurrentWebView;
    private GestureDetector mGestureDetector;

    private SlideMenu mPortraitMenu;
    private SlideMenu mLandscapeMenu;
    private TipMessage mTip;

    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

    private ImageButton mAddWindowView, mWindowsView, mAddBookmarkView, mBookmarksView, mSyncView, mFakeSyncView,
            mFakeWindowsView, mSettingsButton, mGoBackView, mGoForwardView;

    private LinearLayout mBottomBar;

    /**
     * One menu row: icon and title resource ids, plus whether it shows a checkbox and its initial
     * checked state.
     */
    private class menuIterm {
        public menuIterm(int image, int title, boolean hasbox, boolean checked) {
            imageId = image;
            titleId = title;
            showCheckBox = hasbox;
            hasChecked = checked;
        }

        boolean showCheckBox = false;
        boolean hasChecked = false;
        int imageId;
        int titleId;
    };

    private menuIterm[] mPortraitMenuIterms, mLanscapeMenuIterms;

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent() calls, such as the one in restartApplication,
        // see it rather than the launch intent.
        setIntent(intent);

        final String action = intent.getAction();

        // The URL is taken from the intent data first, then from the "url" extra; it can still be
        // null.
        String urlEtc = intent.getDataString();
        if (TextUtils.isEmpty(urlEtc)) {
            urlEtc = intent.getStringExtra("url");
        }
        final String url = urlEtc;
        final int syncedByRemote = intent.getIntExtra("remote_sync", 0);
        if (Constants.DEBUG_ALL) {
            Log.e("BrowserActivity", "onNewIntent by remote = " + syncedByRemote + " : " + url);
        }
        // A nonzero "remote_sync" means a remote device sent this URL. Either a connection is
        // started, or the URL is echoed to the connected browsers. The spinner is dismissed 3.5 s
        // later unless the activity is quitting.
        if (syncedByRemote != 0) {
            if (!hasBrowsersConnected()) {
                connectRemoteBrowser(null, syncedByRemote);
            } else {
                BrowserApplication.instance.sendReceivedUrlMessage(url);
            }
            mH.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityQuit) {
                        if (Constants.DEBUG_ALL) {
                            Log.e("BrowserActivity", "onNewIntent - dismissSpinUI");
                        }
                        dismissSpinUI();
                    }
                }
            }, 3500);
        }
        if ("com.galvalia.screenshare.missemailapk.VIEW".equals(action)) {
            if (Constants.DEBUG_ALL) {
                Log.e("BrowserActivity", "newIntent : BROWSER_MISS_EMAILAPK_ACTION");
            }
            onMailTo(intent.getData());
        } else if (mScreenShareService.isServerOnBinding()) {
            if (Constants.DEBUG_ALL) {
                Log.e("BrowserActivity", "isServerOnBinding 1 ... ");
            }
            final Intent mIntent = intent;
            mH.postDelayed(new Runnable() {
                int count = 0;

                @Override
                public void run() {
                    count++;
                    if (mScreenShareService.isScreenShareServiceBinded()) {
                        if (!BrowserApplication.mRunAsMaster && !mIsNetworkUp && !hasBrowsersConnected()) {
                            connectRemoteBrowser(null, syncedByRemote);
                        }
                        if (mIntent.getIntExtra("remote_sync", 0) == 0) {
                            addTab(url);
                        } else {
                            setSyncedWebViewSettings(mIntent, url);
                            BrowserApplication.instance.sendReceivedUrlMessage(url);
                            navigateToUrl(url);
                        }
                    } else if (count < 5) {
                        mH.postDelayed(this, 500);
                    } else {
                        Toast.makeText(MainActivity.this, "Can not find Service! Quit at once.", Toast.LENGTH_SHORT)
                                .show();
                        quitDelayed(0);
                    }
                }
            }, 250);
        } else if ("com.galvalia.screenshare.qsg.VIEW".equals(action)) {
            // Only the language code is compared, so any French locale such as fr_CA gets the
            // French page.
            final boolean french = Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString());
            navigateToUrl(french ? "file:///android_asset/QSG_fr.htm"
                    : "file:///android_asset/QSG.htm");
        } else if ("com.galvalia.screenshare.faq.VIEW".equals(action)) {
            final boolean french = Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString());
            navigateToUrl(french ? "file:///android_asset/FAQ_fr.htm"
                    : "file:///android_asset/FAQ.htm");
        } else {
            if (!mIsNetworkUp && !hasBrowsersConnected() && !BrowserApplication.mRunAsMaster) {
                connectRemoteBrowser(null, syncedByRemote);
            }
            if (syncedByRemote == 0) {
                addTab(url);
            } else {
                setSyncedWebViewSettings(intent, url);
                BrowserApplication.instance.sendReceivedUrlMessage(url);
                navigateToUrl(url);
            }
        }
        super.onNewIntent(intent);
    }

    public boolean isLocalFile(String url) {
        boolean _is = false;
        if (url != null) {
            if (Constants.DEBUG_ALL) {
                Log.e("BrowserActivity", "isLocalFile ? " + url);
            }

            // Only "about:" pages and bundled asset files count as local; null is never local.
            if (url.startsWith("about:") || url.startsWith("file:///android_asset/")) {
                _is = true;
            }
        }
        return _is;
    }

    public void restartApplication() {
        // The pending intent is a copy of the current intent, so the relaunch repeats whatever
        // last reached onNewIntent through setIntent.
        final PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()),
                getIntent().getFlags());
        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The relaunch alarm fires 5 * 1000 = 5000 ms from now on the wall clock. RTC does not
        // wake the device, so a sleeping device relaunches only when it next wakes.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5 * 1000, intent);
        quitDelayed(2);
    }

    public void quitDelayed(final int ret) {
        onQuitApplication();
        moveTaskToBack(true);
        // After 200 ms the home activity is started with the "Exit" action. CLEAR_TOP plus
        // SINGLE_TOP brings back the existing home instance instead of stacking a new one.
        mH.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Constants.DEBUG_ALL) {
                    Log.e("BrowserActivity", "quit!!!");
                }
                mH = null;
                Intent _intent = new Intent("Exit");
                _intent.setClass(MainActivity.this, ExConstants.SCREENSHARE_HOMEVIEW_CLASS);
                _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                _intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(_intent);
            }
        }, 200);
        // The runnable is already queued on the handler, so clearing the field here does not
        // cancel it. Posting must stay before this assignment, or postDelayed would be called on
        // null.
        mH = null;
        finish();
    }

    protected void saveCurrentUrl(String url) {
        final SharedPreferences preference = Controller.getInstance().getPreferences();
        final SharedPreferences.Editor ed = preference.edit();
        ed.putString("EXTRA_SAVED_URL", url);
        // commit writes synchronously, so the URL is stored before this returns.
        ed.commit();
    }

    //
    // Menu.
    //

    public void onSetDesktopView(boolean checked) {
        final SharedPreferences preference = Controller.getInstance().getPreferences();
        final SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean("BrowserUseDesktopUserAgent", checked);
        edit.commit();
        if (BrowserApplication.mRunAsMaster) {
            // These item indices must match the menu arrays seeded in buildComponents. Master mode
            // uses portrait 1 and landscape 6; the other mode uses portrait 0 and landscape 2.
            // Reordering a menu array means changing both places.
            mPortraitMenu.updateItem(1, checked);
            mLandscapeMenu.updateItem(6, checked);
        } else {
            mPortraitMenu.updateItem(0, checked);
            mLandscapeMenu.updateItem(2, checked);
        }
        mCurrentWebView.setUserAgent(checked);
        mCurrentWebView.reload(null);
    }

    @Override
    public void onClick(int iconId, int index, boolean checked) {
        if (BrowserApplication.mRunAsMaster) {
            final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // In master mode the landscape menu has five extra leading items, so its index is
            // shifted down by 5. Landscape indices 0..4 become the negative cases -5..-1, and
            // 5..11 land on the same cases 0..6 as portrait. For example, landscape index 6
            // becomes case 1, desktop view, which matches updateItem(6) in onSetDesktopView.
            switch (landscape ? index - 5 : index) {
            case 0:
                goNextPage();
                break;
            case 1:
                onSetDesktopView(checked);
                break;
            case 2:
                openPreferences();
                break;
            case 3:
                selectSyncDevice(this);
                break;
            case 4:
                openDownloadsListActivity();
                break;
            case 5:
                ApplicationUtils.sharePage(this, mCurrentWebView.getTitle(), mCurrentWebView.getUrl());
                break;
            case 6:
                toScreenShareHome();
                break;
            case -1:
                openAddBookmarkDialog();
                break;
            case -2:
                openBookmarksHistoryActivity(true);
                break;
            case -3:
                enterDualScreenMode();
                break;
            case -4:
                showAllTabs();
                break;
            case -5:
                addNewWindow();
                break;
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                switch (index) {
                case 0:
                    openBookmarksHistoryActivity(true);
                    break;
                case 1:
                    openAddBookmarkDialog();
                    break;
                case 2:
                    onSetDesktopView(checked);
                    break;
                case 3:
                    openPreferences();
                    break;
                case 4:
                    selectSyncDevice(this);
                    break;
                case 5:
                    openDownloadsListActivity();
                    break;
                case 6:
                    ApplicationUtils.sharePage(this, mCurrentWebView.getTitle(), mCurrentWebView.getUrl());
                    break;
                case 7:
                    toScreenShareHome();
                    break;
                }
            } else {
                switch (index) {
                case 0:
                    onSetDesktopView(checked);
                    break;
                case 1:
                    openPreferences();
                    break;
                case 2:
                    selectSyncDevice(this);
                    break;
                case 3:
                    openDownloadsListActivity();
                    break;
                case 4:
                    ApplicationUtils.sharePage(this, mCurrentWebView.getTitle(), mCurrentWebView.getUrl());
                    break;
                case 5:
                    toScreenShareHome();
                    break;
                }
            }
        }
    }

    private void toScreenShareHome() {
        if (!Controller.getInstance().fileDownloadAllSucceed()) {
            ApplicationUtils.showYesNoDialog(this, android.R.drawable.ic_dialog_alert, R.string.browser_alert_title,
                    R.string.browser_back_with_file_downloading_alert,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventController.getInstance().removeDownloadListener(MainActivity.this);
                            Controller.getInstance().cancelUnfinishedDownloadItem();
                            finish();
                        }
                    });
        } else {
            finish();
        }
    }

    public void showControlPannel() {
        if (controledByRemote()) {
            Toast.makeText(this, R.string.browser_already_controled_by_remote, Toast.LENGTH_SHORT).show();
        } else {
            // The static flag is set before the panel starts, so the panel sees it from its first
            // lifecycle call.
            RemoteControlPannel.setControlledRemote(true);
            startActivity(new Intent(this, RemoteControlPannel.class));
        }
    }

    public void showPopupMenu() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Constants.DEBUG_ALL) {
                Log.e("BrowserActivity", "Lanscape Menu pop Menu");
            }
            mLandscapeMenu.popMenu(mSettingsButton);
        } else {
            if (Constants.DEBUG_ALL) {
                Log.e("BrowserActivity", "Portrait Menu pop Menu");
            }
            mPortraitMenu.popMenu(mSettingsButton);
        }
    }

    public void switchPopupMenu() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mLandscapeMenu.isShowing()) {
                mLandscapeMenu.closeMenu();
                if (Constants.DEBUG_ALL) {
                    Log.e("BrowserActivity", "Lanscape Menu pop Menu close");
                }
            } else {
                mLandscapeMenu.popMenu(mSettingsButton);
                if (Constants.DEBUG_ALL) {
                    Log.e("BrowserActivity", "Lanscape Menu pop Menu show");
                }
            }
        } else {
            if (mPortraitMenu.isShowing()) {
                mPortraitMenu.closeMenu();
                if (Constants.DEBUG_ALL) {
                    Log.e("BrowserActivity", "Portrait Menu pop Menu close");
                }
            } else {
                mPortraitMenu.popMenu(mSettingsButton);
                if (Constants.DEBUG_ALL) {
                    Log.e("BrowserActivity", "Portrait Menu pop Menu show");
                }
            }
        }
    }

    private void buildComponents() {
        mTip = new TipMessage(this, new TipMessage.onCloseListener() {
            @Override
            public void onClose(boolean optionChecked) {
                SharedPreferences.Editor edit = Controller.getInstance().getPreferences().edit();
                // The checkbox means "don't show again", so the stored flag is its inverse.
                edit.putBoolean("ShowSyncingActionTips", !optionChecked);
                edit.commit();
            }
        });
        final SharedPreferences preference = Controller.getInstance().getPreferences();
        // The stored desktop-view flag is copied into all four arrays before one pair is chosen,
        // so whichever mode is active starts with the saved check state.
        mPhoneLanscapeMenuIterms[6].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);
        mPhonePortraitMenuIterms[1].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);
        mTabletLanscapeMenuIterms[2].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);
        mTabletPortraitMenuIterms[0].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);

        // mRunAsMaster selects the phone arrays, otherwise the tablet arrays. Each array's order
        // becomes the index that onClick receives.
        mPortraitMenuIterms = BrowserApplication.mRunAsMaster ? mPhonePortraitMenuIterms : mTabletPortraitMenuIterms;
        mLanscapeMenuIterms = BrowserApplication.mRunAsMaster ? mPhoneLanscapeMenuIterms : mTabletLanscapeMenuIterms;

        buildTitleBar();

        mLandscapeMenu = new SlideMenu(this, this);
        for (menuIterm itm : mLanscapeMenuIterms) {
            mLandscapeMenu.addMenuItem(itm.imageId, itm.titleId, itm.showCheckBox, itm.hasChecked);
        }

        mPortraitMenu = new SlideMenu(this, this);
        for (menuIterm itm : mPortraitMenuIterms) {
            mPortraitMenu.addMenuItem(itm.imageId, itm.titleId, itm.showCheckBox, itm.hasChecked);
        }

        mGestureDetector = new GestureDetector(this, new GestureListener());

        mWebViews = new ArrayList<SpdWebView>();
        // The same list object is handed to the Controller, so tabs added here are visible there
        // without another call.
        Controller.getInstance().setWebViewList(mWebViews);

        mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);

        mBottomBar = (LinearLayout) findViewById(R.id.BottomBarLayout);
        // An empty click listener makes the bar clickable, so taps on its background are consumed
        // rather than passing to views beneath it.
        mBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mAddWindowView = (ImageButton) findViewById(R.id.newWindowBtn);
        mAddWindowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewWindow();
            }
        });
        mWindowsView = (ImageButton) findViewById(R.id.windowsBtn);
        mWindowsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllTabs();
            }
        });
        mSyncView = (ImageButton) findViewById(R.id.SyncBtn);
        mSyncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterDualScreenMode();
            }
        });
        mBookmarksView = (ImageButton) findViewById(R.id.bookmarksBtn);
        mBookmarksView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openBookmarksHistoryActivity(true);
            }
        });
        mAddBookmarkView = (ImageButton) findViewById(R.id.addBookmarkBtn);
        mAddBookmarkView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAddBookmarkDialog();
            }
        });

        // Outside master mode both the fake and the real buttons get the same actions. Each field
        // ends up holding the last view looked up; the earlier views keep their listeners.
        if (!BrowserApplication.mRunAsMaster) {
            mGoBackView = (ImageButton) findViewById(R.id.fakeGoBackBtn);
            mGoBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back steps through the current tab's history first and calls goBackPage only
                    // when that history is exhausted.
                    if (mCurrentWebView.canGoBack()) {
                        if (Constants.DEBUG_ALL) {
                            Log.e("BrowserActivity", "mCurrentWebView canGoBack");
                        }
                        mCurrentWebView.goBack();
                    } else {
                        goBackPage();
                    }
                }
            });

            mGoBackView = (ImageButton) findViewById(R.id.goBackBtn);
            mGoBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentWebView.canGoBack()) {
                        if (Constants.DEBUG_ALL) {
                            Log.e("BrowserActivity", "mCurrentWebView canGoBack");
                        }
                        mCurrentWebView.goBack();
                    } else {
                        goBackPage();
                    }
                }
            });
            mGoForwardView = (ImageButton) findViewById(R.id.fakeGoForwardBtn);
            mGoForwardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNextPage();
                }
            });
            mGoForwardView = (ImageButton) findViewById(R.id.goForwardBtn);
            mGoForwardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNextPage();
                }
            });
            mAddWindowView = (ImageButton) findViewById(R.id.fakeNewWindowBtn);
            mAddWindowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addNewWindow();
                }
            });
            mFakeSyncView = (ImageButton) findViewById(R.id.fakeSyncBtn);
            mFakeSyncView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterDualScreenMode();
                }
            });
            mFakeWindowsView = (ImageButton) findViewById(R.id.fakeWindowsBtn);
            mFakeWindowsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAllTabs();
                }
            });
        }
    }

    private void registerPreferenceChangeListener() {
        // The listener is kept in a field because SharedPreferences holds its change listeners
        // weakly; a local listener could be collected and stop firing.
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("PREFERENCE_BOOKMARKS_DATABASE")) {
                    updateBookmarksDatabaseSource();
                }

            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(
                mPreferenceChangeListener);
    }

    public void applyPreferences(boolean reload) {
        // Every tab reapplies its options, but only the current tab is reloaded.
        for (SpdWebView view : mWebViews) {
            view.initializeOptions(false);
        }
        if (reload) {
            mCurrentWebView.reload();
        }
    }

    private void updateBookmarksDatabaseSource() {
        // The source is set to INTERNAL whatever value the preference was changed to.
        BookmarksProviderWrapper.setBookmarksSource(BookmarksProviderWrapper.BookmarksSource.INTERNAL);
    }

    public void doImportBrowserHistoryBookmarks() {
        BrowserHistoryBookmarksCopier importer = new BrowserHistoryBookmarksCopier(this, null);
        // The import runs on a new background thread, so this returns before copying finishes.
        new Thread(importer).start();
    }

    private void resumeWebViewTimers() {
        if (CookieSyncManager.getInstance() != null) {
            CookieSyncManager.getInstance().startSync();
        }
        // WebView timers are process-wide, so this resumes JavaScript timers and layout for every
        // tab, not just the current one.
        mCurrentWebView.resumeTimers();
    }

    private boolean pauseWebViewTimers() {
        boolean inLoad = mCurrentWebView.isLoading();
        boolean paused = false;
        // Timers are paused only while the activity is paused and the current page has finished
        // loading. The return value tells the caller whether the pause happened.
        if (mActivityInPause && !inLoad) {
            CookieSyncManager.getInstance().stopSync();
            mCurrentWebView.pauseTimers();
            paused = true;
        }
        return paused;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        if (Constants.DEBUG_ALL) {
            Log.e("BrowserActivity", "onDownloadStart - " + url + ", contentDisposition - " + contentDisposition
                    + ", mimetype - " + mimetype);
        }
        // regionMatches ignores case and compares the first 10 characters, the length of
        // "attachment". Anything that is neither an attachment nor a text/ type is first offered
        // to a viewer app; a null disposition or mimetype counts as a mismatch here.
        if ((contentDisposition == null || !contentDisposition.regionMatches(true, 0, "attachment", 0, 10))
                && (mimetype == null || !mimetype.startsWith("text/"))) {
            // Try to perform a view, only if defined handler exists!
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                ComponentName myName = getComponentName();
                // The handler is skipped if it resolves back to this same activity. A download
                // must not reopen the browser that started it.
                if (!myName.getPackageName().equals(info.activityInfo.packageName)
                        || !myName.getClassName().equals(info.activityInfo.name)) {
                    try {
                        startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        if (DEBUG) {
                            Log.d("BrowserActivity",
                                    "activity not found for " + mimetype + " over " + Uri.parse(url).getScheme(), ex);
                        }
                        // Drop through to download task.
                    }
                }
            }
        }
        // Reached for attachments, text/ types, no handler, a handler that is this activity, or a
        // failed view attempt.
        doDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
    }
}
