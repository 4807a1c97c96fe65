/*
 * Runs the browser screen of a two-device screen-sharing pair. It builds the tab UI, decides per
 * load whether a tab loads directly or through the bound screen-share service (setProxy), and
 * trades network, version and remote-control state with the peer device.
 * BrowserApplication.mRunAsMaster picks the role: the master always loads directly, while the
 * other side routes loads through the peer when its own network is down. Tabs live in mWebViews
 * and, at the same indices, as children of mViewFlipper. mWindowIndex on each tab ranks recency,
 * with 0 the most recent. Service broadcasts reach mBrowserSyncReceiver and update mIsNetworkUp
 * and mRemoteDeviceHasNetwork, which preLoadUrl and the other route decisions read; delayed work
 * runs on mH and stops once isActivityQuit is set.
 */
package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;
import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.activity.preferences.PreferencesActivity;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.EventController;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.model.adapter.UrlSuggestionCursorAdapter;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.runnables.BrowserHistoryBookmarksCopier;
import com.galvalia.screenshare.premium.runnables.FaviconUpdaterRunnable;
import com.galvalia.screenshare.premium.runnables.HistoryUpdater;
import com.galvalia.screenshare.premium.utils.AnimationManager;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.utils.TipMessage;
import com.galvalia.screenshare.premium.utils.UrlUtils;
import com.galvalia.screenshare.premium.view.RemoteImageView;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.premium.view.SpdWebViewClient;
import com.galvalia.screenshare.service.activity.SetupWizardActivity;
import com.galvalia.screenshare.suite.browser.R;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browser screen that holds the tabs in a ViewFlipper, routes the slide-menu clicks, and decides
 * whether a download is opened in a viewer app or downloaded.
 *
 * The activity itself serves as the touch, slide-menu, download-event, download and picture
 * listener for the web views it wires up.
 *
 * Handles keys, touch gestures, page-load callbacks, downloads and activity results for every tab.
 * The tabs are the children of mViewFlipper, and mCurrentWebView is the one shown.
 *
 * Applied to the whole class, so API-level lint warnings are suppressed for every method here.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener, SlideMenu.onMenuClickListener, IDownloadEventsListener, DownloadListener,
		WebView.PictureListener {
	private final static boolean OPEN_REMOTE_CONTROL = false;
	private final static String TAG = "BrowserActivity";
	private static final boolean DEBUG = Constants.DEBUG_ALL;
	private final static int WAITING_UI_TIMEOUT = 1000 * 30;

	/**
	 * Request codes for startActivityForResult. onActivityResult compares requestCode against the
	 * literal values: 0 for a bookmark or history pick, 2 for the file chooser, 3 for the tab
	 * grid, and 4 for the device chooser started by selectSyncDevice.
	 */
	public final static int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
	public final static int OPEN_DOWNLOADS_ACTIVITY = 1;
	public final static int OPEN_FILE_CHOOSER_ACTIVITY = 2;
	public final static int RESULT_GRID_WEBVIEW = 3;
	public final static int RESULT_REMOTECONTROL_ACTIVITY = 5;

	public final static int SS_SERVICE_CONNECTED = 4;
	/**
	 * Results matched against connectRemoteBrowser. It returns 0 when the peer launch request was
	 * accepted, 1 after prompting because no remote device is connected, and 2 when the service
	 * refused the app connection. NOT_BIND_WITH_SERVICE_YET (-1) is returned while the local
	 * service is unbound.
	 */
	public final static int SERVICE_NO_ERROR = 0;
	public final static int NO_CONNECTION_WITH_REMOTE_SERVICE = 1;
	public final static int ENABLE_CONNECTION_TO_REMOTE_APP_FAILED = 2;
	public final static int FOUND_SERVICE_OLD_VERSION = 3;
	public final static int NOT_FOUND_SERVICE = 4;
	public final static int NOT_FOUND_REMOTE_APP = 5;

	public final static int REMOTE_NETWORK_UNKNOW = 0;
	public final static int REMOTE_NETWORK_OFF = 1;
	public final static int REMOTE_NETWORK_ON = 2;

	public static final String mSpringNetAppName = "ScreenShareBrowser";
	public static final String mSpringNetMarketName = "GoogleMarket";

	public static final String BROWSER_FAQ_ACTION = "com.galvalia.screenshare.faq.VIEW";
	public static final String BROWSER_QSG_ACTION = "com.galvalia.screenshare.qsg.VIEW";
	public static final String BROWSER_MISS_EMAILAPK_ACTION = "com.galvalia.screenshare.missemailapk.VIEW";
	/**
	 * Returned by connectRemoteBrowser after it has only asked the service to rebind. The callers
	 * then give up on the current load.
	 */
	public static final int NOT_BIND_WITH_SERVICE_YET = -1;

	/**
	 * Equal to the literal delay in sendRemoteControlImage. Requests that arrive within 350 ms of
	 * each other collapse into a single partial sync.
	 */
	private final static int UPDATE_REMOTE_IMAGE_INTERVAL = 350;
	/**
	 * Stays -1 until checkVersion or checkRemoteVersion parses b_version from the service's
	 * package report. onNotifyBrowserConnected sets it back to -1 when the peer browser
	 * disconnects.
	 */
	private int mRemoteVersion = -1;
	/**
	 * Set once connectRemoteBrowser has had its peer launch accepted. Cleared by both connection
	 * notifications, so it is true only while a connection attempt is pending.
	 */
	private boolean mIsConnectingBrowsers = false;
	/**
	 * Tabs in flipper order. Index i is always the tab inside mViewFlipper child i, and
	 * showNextTab and showPreviousTab rely on this to find the new current tab. buildComponents
	 * hands this same list instance to Controller.
	 */
	private List<SpdWebView> mWebViews;
	private ViewFlipper mViewFlipper;
	/**
	 * Editable URL field. It replaces mUrlTextView while the user types and is hidden again by
	 * showNormalUrlTitleBar.
	 */
	private AutoCompleteTextView mRealUrlEditText;
	private GestureDetector mGestureDetector;
	private ImageButton mGoBackView;
	private ImageButton mGoForwardView;
	private ImageButton mAddWindowView;
	private ImageButton mWindowsView;
	/**
	 * Fake buttons are only looked up when not running as master, so they are null on the master
	 * side; updateUI checks for that before using them.
	 */
	private ImageButton mFakeWindowsView;
	private ImageButton mSyncView;
	private ImageButton mFakeSyncView;
	/**
	 * The displayed tab. Most methods dereference it without a null check, so addTab must have run
	 * before any of them.
	 */
	private SpdWebView mCurrentWebView;
	private TextView mUrlTextView;
	private ImageButton mBookmarksView;
	private ImageButton mAddBookmarkView;
	private ImageButton mSettingsButton;
	private ProgressBar mProgressBar;
	/**
	 * Right-hand icons of the URL text: reload while idle, stop while loading, as chosen by
	 * updateInsideGoButton.
	 */
	private Drawable mReloadStatusDrawable;
	private Drawable mStopStatusDrawable;
	private BroadcastReceiver mBrowserSyncReceiver;
	MediaPlayer mMediaPlayer = null;
	private SlideMenu mPortraitMenu;
	private SlideMenu mLandscapeMenu;
	/**
	 * Each dialog field holds at most one live dialog. The show methods reuse an existing one and
	 * only change its text, and null means none is open.
	 */
	AlertDialog mCheckVersionDlg = null;
	AlertDialog mSingleAlertDlg = null;
	AlertDialog mSingleAlertDlgEx = null;
	/**
	 * Creates and detaches the tabs' web views. onQuitApplication destroys it and sets the field
	 * to null.
	 */
	WebViewFactory mWebViewFactory = new WebViewFactory();
	/**
	 * Non-null while a quick probe thread runs; the thread clears it when it finishes.
	 * checkInternetConnection will not start a full probe while it is set.
	 */
	Thread mQuickCheckThread = null;
	/**
	 * Filled on the handler by the FOCUS_NODE_HREF reply to requestFocusNodeHref.
	 * onContextItemSelected uses it as the link target of image links.
	 */
	private String mSelectedImageAnchorUrl;
	private LinearLayout mBottomBar;
	MyScreenShareService mScreenShareService;
	/**
	 * Local network state. onCreate seeds it from the active network, where a Bluetooth link does
	 * not count. After that only onNetworkToggle changes it.
	 */
	private boolean mIsNetworkUp = false;
	/**
	 * Reset to 0 whenever the service or the remote browser is lost. A value of 2 stops preLoadUrl
	 * from sending another check request.
	 *
	 * Remote network state: 0 until the remote device has reported, 1 after it reported no
	 * network, 2 after it reported network.
	 */
	private int mRemoteDeviceHasNetwork = REMOTE_NETWORK_UNKNOW;
	/**
	 * One-way flag set by onQuitApplication. Handler tasks, probe threads and broadcast handlers
	 * check it so they stop acting on the activity after teardown.
	 */
	private boolean isActivityQuit = false;
	ProgressDialog mProgressDlg = null;
	/**
	 * Kept in a field so that the same instance can be unregistered in onQuitApplication.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
	/**
	 * Starts true, so the activity counts as paused until it is first resumed.
	 *
	 * Starts true, so onNotifyServiceConnected does not auto-connect the remote browser until the
	 * activity has been resumed.
	 *
	 * Starts true, so pauseWebViewTimers can pause before the first resume.
	 *
	 * Starts true, so refresh broadcasts in onProgressChanged are sent until the activity reports
	 * it has resumed.
	 *
	 * Starts true so that the first onResume takes the full resume path. The flag also keeps a
	 * second onPause or onResume in a row from pausing or resuming twice.
	 */
	private boolean mActivityInPause = true;
	/**
	 * Points at the activity that ran onCreate last, so other classes can reach it; a later
	 * onCreate replaces it.
	 */
	public static MainActivity INSTANCE = null;
	/**
	 * Target image size in pixels, taken from v_width and v_height of a remote-control command and
	 * passed to syncContentToRemoteDevice. Both are 0 until the first such command arrives.
	 */
	public int mControlImageViewWidth = 0;
	public int mControlImageViewHeight = 0;
	private RemoteImageView mWebImageView;
	protected LayoutInflater mInflater = null;
	/**
	 * Non-null while a fullscreen custom view is shown. The key handlers and the JavaScript
	 * dialogs check it before acting.
	 */
	private FrameLayout mCustomViewContainer;
	private VideoView mCustomVideoView;
	private FrameLayout mFullscreenContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private IntentFilter mNetworkStateChangedFilter;
	private BroadcastReceiver mNetworkStateIntentReceiver;
	/**
	 * Popup tip shown next to the sync button. Its close listener stores whether it should appear
	 * again.
	 */
	private TipMessage mTip;
	private ShowSpinUIRunnable mShowSpinUIRunnable = new ShowSpinUIRunnable();
	/**
	 * logcat process started by startLogcat; stopLogcat destroys it and clears the field.
	 */
	Process mProcess = null;

	/**
	 * Tab count at which callers evict the idlest tab when memory is short. The code compares
	 * against the literal 6.
	 */
	public static final int MAX_WEBVIEW_COUNT = 6;
	/**
	 * 30 * 1024 * 1024 = 31,457,280 bytes, the same threshold needMoreFreeMemory writes as a
	 * literal.
	 */
	public static final int MINIMAL_MEMORY_LIMIT = 30 * 1024 * 1024;
	/**
	 * 20 minutes (1,200,000 ms), 120 minutes (7,200,000 ms) and 10 minutes (600,000 ms). The two
	 * prompt schedulers use these values as literals.
	 */
	private static final int PREMIUMBROWSER_PROMOTION_INTERVAL = 1000 * 60 * 20;
	private static final int SCREENSHARE_MARKET_INTERVAL = 1000 * 60 * 120;
	private static final int SCREENSHARE_MARKET_SINGLE_DELAY = 1000 * 60 * 10;

	/**
	 * Names of the bundled service installers. installServiceFromPackage picks one by role, using
	 * the same literal names.
	 */
	public static final String PACKED_SERVICE_FILE_SERVER = "ScreenShareServer.apk";
	public static final String PACKED_SERVICE_FILE_CLIENT = "ScreenShareClient.apk";

	/**
	 * Static, so a pending upload callback is shared by every instance of this activity.
	 *
	 * Static, so onFileUploadResult can reach it without an instance. Only one upload request can
	 * be pending at a time; each delivery sets it back to null.
	 */
	private static ValueCallback<Uri> mUploadMessage;
	/**
	 * Non-null while a full probe runs; the thread clears it. It is static, so all instances see
	 * the same running probe, and quickCheckInternet will not start while it is set.
	 */
	private static Thread mInternetConnectionCheckThread = null;

	/**
	 * Fills the parent in both directions, centred.
	 *
	 * Shared by both addView calls in showCustomView. The child fills its parent and is centered.
	 */
	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	/**
	 * what-value of the message passed to requestFocusNodeHref. The context menu builds that
	 * message with the literal 5000, and mH stores the returned href.
	 */
	private final static int FOCUS_NODE_HREF = 5000;
	/**
	 * Menu.FIRST is 1, so these are 11 to 22, the same ids the context menu adds as literals. For
	 * example, CONTEXT_MENU_OPEN_IN_NEW_TAB is 12, which matches case 12 in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_OPEN = Menu.FIRST + 10;
	private static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = Menu.FIRST + 11;
	private static final int CONTEXT_MENU_OPEN_IN_REMOTE_WINDOW = Menu.FIRST + 12;
	private static final int CONTEXT_MENU_DOWNLOAD = Menu.FIRST + 13;
	private static final int CONTEXT_MENU_COPY = Menu.FIRST + 14;
	private static final int CONTEXT_MENU_SEND_MAIL = Menu.FIRST + 15;
	private static final int CONTEXT_MENU_SHARE = Menu.FIRST + 16;
	private static final int CONTEXT_MENU_OPEN_IMAGE = Menu.FIRST + 17;
	private static final int CONTEXT_MENU_OPEN_IMAGE_IN_NEW_TAB = Menu.FIRST + 18;
	private static final int CONTEXT_MENU_OPEN_IMAGE_IN_REMOTE_WINDOW = Menu.FIRST + 19;
	private static final int CONTEXT_MENU_DOWNLOAD_IMAGE = Menu.FIRST + 20;
	private static final int CONTEXT_MENU_SHARE_IMAGE = Menu.FIRST + 21;
	private ContextMenu mWebViewPopupMenu;

	/**
	 * Static caches filled lazily by the chrome client, so they are built at most once per process
	 * and shared by every tab.
	 */
	private static Bitmap mDefaultVideoPoster = null;
	private static View mVideoProgressView = null;

	/**
	 * The menu arrays in use, picked by role in buildComponents: the phone arrays on the master
	 * side, the tablet arrays otherwise.
	 */
	private menuIterm[] mPortraitMenuIterms;
	private menuIterm[] mLanscapeMenuIterms;

	/**
	 * Set in onResume; onPause adds the time elapsed since then to mHasRunTime.
	 */
	private long mRunningStartTime;

	/**
	 * One slide-menu entry: icon, title, whether it shows a check box, and its initial checked
	 * state. buildComponents copies each entry into SlideMenu.addMenuItem in array order, so array
	 * positions are the indices onClick receives.
	 */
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

	/**
	 * Master portrait menu. onClick maps indices 0 to 6 to forward, desktop view, settings, device
	 * chooser, downloads, share and home; index 1 is the check box that onSetDesktopView updates.
	 */
	private final menuIterm[] mPhonePortraitMenuIterms = new menuIterm[] { new menuIterm(R.drawable.browser_menu_forward_sel,
			R.string.browser_menu_forward, false, false), new menuIterm(R.drawable.browser_menu_desktop_view_sel,
																		R.string.browser_menu_desktop_view, true, false),
			new menuIterm(R.drawable.browser_menu_settings_sel, R.string.browser_menu_settings, false, false),
			new menuIterm(R.drawable.browser_menu_service_settings_sel, R.string.browser_menu_screenshare_service, false, false),
			new menuIterm(R.drawable.browser_menu_downloads_sel, R.string.browser_menu_downloads, false, false),
			new menuIterm(R.drawable.browser_menu_share_sel, R.string.browser_menu_share, false, false),
			new menuIterm(R.drawable.browser_menu_home_sel, R.string.browser_menu_tohome, false, false) };

	/**
	 * Master landscape menu. onClick subtracts 5 from the index, so forward at index 5 becomes
	 * case 0 as in portrait, and the five extra entries map to -5 to -1. For example, index 2
	 * (sync) becomes -3, which is enterDualScreenMode. The desktop-view check box is at index 6.
	 */
	private final menuIterm[] mPhoneLanscapeMenuIterms = new menuIterm[] {
			new menuIterm(R.drawable.browser_menu_add_window_sel, R.string.browser_menu_new_window, false, false),
			new menuIterm(R.drawable.browser_menu_show_windowsmore_sel, R.string.browser_menu_show_windows, false, false),
			new menuIterm(R.drawable.browser_menu_action_sync_sel, R.string.browser_menu_sync, false, false),
			new menuIterm(R.drawable.browser_menu_show_bookmarks_sel, R.string.browser_menu_show_bookmarks, false, false),
			new menuIterm(R.drawable.browser_menu_add_bookmark_sel, R.string.browser_menu_add_bookmark, false, false), new menuIterm(
					R.drawable.browser_menu_forward_sel, R.string.browser_menu_forward, false, false), new menuIterm(
					R.drawable.browser_menu_desktop_view_sel, R.string.browser_menu_desktop_view, true, false), new menuIterm(
					R.drawable.browser_menu_settings_sel, R.string.browser_menu_settings, false, false), new menuIterm(
					R.drawable.browser_menu_service_settings_sel, R.string.browser_menu_screenshare_service, false, false),
			new menuIterm(R.drawable.browser_menu_downloads_sel, R.string.browser_menu_downloads, false, false), new menuIterm(
					R.drawable.browser_menu_share_sel, R.string.browser_menu_share, false, false), new menuIterm(
					R.drawable.browser_menu_home_sel, R.string.browser_menu_tohome, false, false) };

	/**
	 * Tablet portrait menu, used when not running as master. The desktop-view check box is at
	 * index 0.
	 */
	private final menuIterm[] mTabletPortraitMenuIterms = new menuIterm[] {
			new menuIterm(R.drawable.browser_menu_desktop_view_sel, R.string.browser_menu_desktop_view, true, false),
			new menuIterm(R.drawable.browser_menu_settings_sel, R.string.browser_menu_settings, false, false),
			new menuIterm(R.drawable.browser_menu_service_settings_sel, R.string.browser_menu_screenshare_service, false, false),
			new menuIterm(R.drawable.browser_menu_downloads_sel, R.string.browser_menu_downloads, false, false),
			new menuIterm(R.drawable.browser_menu_share_sel, R.string.browser_menu_share, false, false),
			new menuIterm(R.drawable.browser_menu_home_sel, R.string.browser_menu_tohome, false, false) };

	/**
	 * Tablet landscape menu. The desktop-view check box is at index 2, after the two bookmark
	 * entries.
	 */
	private final menuIterm[] mTabletLanscapeMenuIterms = new menuIterm[] {
			new menuIterm(R.drawable.browser_menu_show_bookmarks_sel, R.string.browser_menu_show_bookmarks, false, false),
			new menuIterm(R.drawable.browser_menu_add_bookmark_sel, R.string.browser_menu_add_bookmark, false, false),
			new menuIterm(R.drawable.browser_menu_desktop_view_sel, R.string.browser_menu_desktop_view, true, false),
			new menuIterm(R.drawable.browser_menu_settings_sel, R.string.browser_menu_settings, false, false),
			new menuIterm(R.drawable.browser_menu_service_settings_sel, R.string.browser_menu_screenshare_service, false, false),
			new menuIterm(R.drawable.browser_menu_downloads_sel, R.string.browser_menu_downloads, false, false),
			new menuIterm(R.drawable.browser_menu_share_sel, R.string.browser_menu_share, false, false),
			new menuIterm(R.drawable.browser_menu_home_sel, R.string.browser_menu_tohome, false, false) };

	/**
	 * File the camera is told to write to. createCameraIntent sets it each time a chooser is
	 * built, and onActivityResult falls back to it when the chooser returns no intent.
	 */
	private String mCameraFilePath = null;
	/**
	 * Time of the last openUrlInRemoteDevice call that passed the 3-second throttle.
	 */
	private long mSyncActionTime = 0L;
	/**
	 * Total foreground time in ms, summed over resume-pause spans. showPremiumVersionInstallInfo
	 * measures it against 20 minutes.
	 */
	private long mHasRunTime = 0L;

	/**
	 * Sets the tab's load route before a back or forward step, in the same order as preLoadUrl:
	 * local network first, then an existing browser connection, then a new connection attempt. The
	 * master never changes the route. Unlike preLoadUrl, an accepted connection request marks the
	 * tab to load through the service at once and does not park anything.
	 */
	public void preGobackOrForward(SpdWebView webview) {
		if (BrowserApplication.mRunAsMaster == true)
			return;

		if (mIsNetworkUp == true) {
			webview.setProxy(false);
		} else if (hasBrowsersConnected()) {
			if (!checkVersion()) {
				if (Constants.DEBUG_ALL)
					Log.e(TAG, "preLoad - checkRemoteVersion : false");
				webview.setProxy(false);
				forceRemoteBrowserToForeground(this, 0);
				return;
			}
			// Asks the peer for its network state unless it has already reported network (2).
			if (mRemoteDeviceHasNetwork != REMOTE_NETWORK_ON) {
				sendCheckRemote3GRequest();
			}
			webview.setProxy(true);
		} else {
			// A null url makes connectRemoteBrowser launch the peer without a wait spinner. Its
			// result decides the route.
			int ret = connectRemoteBrowser(null, 1);
			switch (ret) {
			case NOT_BIND_WITH_SERVICE_YET:
				Toast.makeText(this, R.string.browser_lost_connection_with_local_service, Toast.LENGTH_SHORT).show();
				webview.setProxy(false);
				return;
			case NO_CONNECTION_WITH_REMOTE_SERVICE:
				webview.setProxy(false);
				return;
			case ENABLE_CONNECTION_TO_REMOTE_APP_FAILED:
				Toast.makeText(this, R.string.browser_no_connection_with_remote_device, Toast.LENGTH_SHORT).show();
				webview.setProxy(false);
				return;
			case NOT_FOUND_REMOTE_APP:
				webview.setProxy(false);
				return;
			default:
				webview.setProxy(true);
				break;
			}
		}
		
		if(Constants.DEBUG_ALL)
			Log.e(TAG, "back/forward via Service = " +webview.hasSetProxy());
	}

	// Flips through the tabs one by one until the requested position is displayed.
	public class FlipRunnable implements Runnable {
		/**
		 * Target child index of the flipper, set by flipToTab before the runnable is posted.
		 */
		public int position = 0;

		FlipRunnable() {
		}

		public void setStopFlipViewPos(int pos) {
			position = pos;
		}

		/**
		 * Pauses the current tab, then steps one child at a time without animation until the
		 * displayed child equals position; each step also updates mCurrentWebView. For example,
		 * going from child 4 to child 1 takes three showPreviousTab calls. Those steps do not
		 * rerank, so only the tab finally reached is made most recent, and it is resumed 500 ms
		 * later.
		 */
		@Override
		public void run() {
			mCurrentWebView.doOnPause();
			while (true) {
				int pos = mViewFlipper.getDisplayedChild();
				if (pos == position) {
					break;
				} else if (pos > position) {
					showPreviousTab(false);
				}
				if (pos < position) {
					showNextTab(false);
				}
			}
			setAsTopWindowIndex(mCurrentWebView);
			resumeWebViewDelay(500);

			if (DEBUG)
				Log.e(TAG, "mCurrentWebView 3 :" + mCurrentWebView.getUrl());

			updateUI();
		}
	};

	private FlipRunnable mFlipRunnable = new FlipRunnable();

	/**
	 * Main-thread handler for delayed UI work. A message with what 1 carries a status string in
	 * obj; when arg1 is 3 and arg2 is 0 it stops the client server and starts it again 3 s later,
	 * unless the activity has quit by then. FOCUS_NODE_HREF messages carry a link in their data
	 * bundle under the key url.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mH = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Constants.DEBUG_ALL)
				Log.i(TAG, "msg = " + msg.what);

			// Messages that arrive after teardown are dropped.
			if (isActivityQuit == true)
				return;

			switch (msg.what) {
			case 1: {
				String clientInfo = (String) msg.obj;
				if (Constants.DEBUG_ALL)
					Log.e(TAG, clientInfo);
				if (msg.arg1 == 3 && msg.arg2 == 0) {
					// restart the client server after a short delay
					mScreenShareService.stopClientServer();
					this.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isActivityQuit == false) {
								mScreenShareService.startClientServer();
							}
						}
					}, 3000);
				}
				break;
			}
			case FOCUS_NODE_HREF:
				mSelectedImageAnchorUrl = msg.getData().getString("url");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends a full content sync of the current tab (true) at the size the remote reported.
	 * onNewPicture reposts it 1.5 s ahead each time, so a burst of new pictures produces one sync.
	 * Any pending partial sync is cancelled first, so it does not run after this one.
	 */
	private Runnable mPostLastPictureRunnable = new Runnable() {
		@Override
		public void run() {

			if (isActivityQuit == true)
				return;

			if (DEBUG) {
				Log.e(TAG, "Post delayed Runnable syncContentToRemoteDevice");
			}

			mH.removeCallbacks(mPostRemoteControlImageRunnable);
			mCurrentWebView.syncContentToRemoteDevice(true, mControlImageViewWidth, mControlImageViewHeight);

		}
	};

	/**
	 * Partial content sync (false) of the current tab. sendRemoteControlImage schedules it 350 ms
	 * after the latest request.
	 */
	private Runnable mPostRemoteControlImageRunnable = new Runnable() {
		@Override
		public void run() {
			if (true == isActivityQuit) {
				return;
			}
			if (DEBUG) {
				Log.d(TAG, "Runnable syncContentToRemoteDevice");
			}
			mCurrentWebView.syncContentToRemoteDevice(false, mControlImageViewWidth, mControlImageViewHeight);
		}
	};

	/**
	 * Records the time of showing in MarketStrategyForPremiumBrowserDate before showing the
	 * prompt; showPremiumVersionInstallInfo compares that weekday with today's. Yes opens the
	 * download link from resources, and a toast reports when no app can open it.
	 */
	private Runnable mPremiumVersionInstallRunnable = new Runnable() {
		@Override
		public void run() {
			if (false == isActivityQuit) {
				SharedPreferences pref = Controller.getInstance().getPreferences();
				SharedPreferences.Editor edit = pref.edit();
				edit.putLong("MarketStrategyForPremiumBrowserDate", System.currentTimeMillis());
				edit.commit();

				ApplicationUtils.showOkCancelDialog(MainActivity.this, android.R.drawable.ic_dialog_info,
						R.string.browser_MarketStrategy_ProfessionalVersionTitle, R.string.browser_MarketStrategy_ProfessionalVersionInfo,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Uri uri = Uri.parse(getString(R.string.browser_MarketStrategy_PremiumBrowserClientDownloadUrl));
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(it);
								} catch (ActivityNotFoundException ae) {
									Toast.makeText(MainActivity.this, R.string.browser_no_market_player, Toast.LENGTH_SHORT).show();
								}
							}
						});

			}
		}
	};

	/**
	 * Alternates between two prompts. It reads the stored index, stores the other value, and then
	 * shows the message and link for the value it read. For example, the first run reads 0, stores
	 * 1 and shows the visit message with the products link; the next run reads 1, stores 0 and
	 * shows the other message and link. setClass makes the link open in this activity.
	 */
	private Runnable mScreenShareMarketRunnable = new Runnable() {
		@Override
		public void run() {
			if (false == isActivityQuit) {
				SharedPreferences pref = Controller.getInstance().getPreferences();
				int id = pref.getInt("MarketStrategyForScrteenShareIndex", 0);
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("MarketStrategyForScrteenShareIndex", id == 0 ? 1 : 0);
				edit.commit();

				ApplicationUtils.showOkCancelDialog(MainActivity.this, android.R.drawable.ic_dialog_info,
						R.string.browser_MarketStrategy_ScreenShareProductsTitle,
						id == 0 ? R.string.browser_MarketStrategy_ScreenShareProductsVisitInfo
								: R.string.browser_MarketStrategy_ScreenShareProductsLikeInfo, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Uri uri = Uri.parse(getString(id == 0 ? R.string.browser_PreferencesActivity_GalvaLiaProductsUrl
											: R.string.browser_PreferencesActivity_FacebookUrl));
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									it.setClass(MainActivity.this, MainActivity.class);
									startActivity(it);
								} catch (ActivityNotFoundException ae) {
									Toast.makeText(MainActivity.this, ae.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						});

			}
		}
	};
	
	/**
	 * Decides before a load whether the tab loads directly or through the service. It returns 1 to
	 * let the caller load now, 0 when the url was parked on the tab (setAnsyncUrl) behind a wait
	 * spinner, and -1 to abort. The master returns 1 without touching the route, and about: and
	 * asset pages always load directly. With local network down and no browser connection,
	 * connectRemoteBrowser's result decides: 1 parks the url and aborts; -1, 2 and 5 abort; 0
	 * parks and returns 0 when a remote device is connected, else returns 1.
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
			if (url != null && isLocalFile(url))
        	{
				webview.setProxy(false);
				return 1;
        	}
			else if (mIsNetworkUp) {
				webview.setProxy(false);
			} else {
				// The probe runs on its own thread and reports through onNetworkToggle later, so
				// this load still decides on the current mIsNetworkUp.
				quickCheckInternet();
				if (!hasBrowsersConnected()) {
					switch (connectRemoteBrowser(null, 1)) {
						case -1:
							Toast.makeText(this, R.string.browser_lost_connection_with_local_service, Toast.LENGTH_SHORT).show();
							dismissSpinUI(mCurrentWebView, false);
							return -1;
						case 1:
							dismissSpinUI(mCurrentWebView, false);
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
							if (!isLocalFile(url) && hasServiceConnected()) {
								webview.setAnsyncUrl(url);
								showSpinUI(R.string.browser_wait_for_service_bind);
								return 0;
							}
							break;
					}
				}
				else if (checkVersion()) {
					// Asks for the peer's network state unless the peer has already reported
					// network (2); the tab is routed through the service either way.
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
					forceRemoteBrowserToForeground(MainActivity.this, 0);
					return -1;
				}
			}
			if (Constants.DEBUG_ALL)
				Log.e("BrowserActivity", "load via Service = " + webview.hasSetProxy() + " : " + url);
		}
		return 1;
	}
	
	/**
	 * Starts a short-timeout reachability probe unless a quick or a full probe is already running.
	 * The thread reports the result to onNetworkToggle on the UI thread without a dialog, and then
	 * clears mQuickCheckThread.
	 */
	private void quickCheckInternet()
	{
		if (isActivityQuit) return;
		if (mInternetConnectionCheckThread == null && mQuickCheckThread == null)
		{
			mQuickCheckThread = new Thread() {
				@Override
				public void run() {
					boolean good = false;
					// Hosts are tried in order until one answers. The quick check passes 500, 500,
					// where the full check uses inRange's defaults.
					for (String host : UrlUtils.PROBE_HOSTS) {
						// Once a host answers, the remaining hosts are not probed.
						if (!good)
							good = UrlUtils.inRange(host, 500, 500);
					}
					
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
	
	/**
	 * Full reachability probe using inRange's default timeouts. It is skipped while a quick probe
	 * or another full probe is running. Only a failed probe passes showInfoDialog on, so the
	 * no-network prompt can appear only when no host answered.
	 */
	public void checkInternetConnection(final boolean showInfoDialog)
	{
		if (isActivityQuit) {
			return;
		}
		final boolean up = mIsNetworkUp;
		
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
						for (String host : UrlUtils.PROBE_HOSTS) {
							if (!good)
								good = UrlUtils.inRange(host);
						}
						
						final boolean ok = good;
						if (ok)
						{
							if (isActivityQuit) {
								mInternetConnectionCheckThread = null;
								return;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onNetworkToggle(true, false);
								}
							});
						} 
						else {
							if (isActivityQuit) {
								mInternetConnectionCheckThread = null;
								return;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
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
	 * Sends an HTTP HEAD request to url and returns the status code, or -1 when the request throws
	 * an IOException.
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

	public boolean isActivityQuit() {
		return isActivityQuit;
	}
	
	public GestureDetector getGestureDetector() {
		return mGestureDetector;
	}
	
	/**
	 * Returns the activity's own list, not a copy, so changes made through it also change the tab
	 * bookkeeping.
	 */
	public List<SpdWebView> getAllWebViewsWithOrder()
	{
		return mWebViews;
	}
	
	/**
	 * Hides the editable field and shows the static URL text and the settings button. Moving focus
	 * to the tab takes it away from the field, so the field's focus listener runs its losing-focus
	 * branch.
	 */
	public void showNormalUrlTitleBar()
	{
        // normalize Front-End UI
    	mRealUrlEditText.setVisibility(View.GONE);
    	mSettingsButton.setVisibility(View.VISIBLE);
    	mUrlTextView.setVisibility(View.VISIBLE);
    	mCurrentWebView.requestFocus();
	}
	
	/**
	 * Colors the top bar orange when a peer browser is connected and the current tab loads through
	 * the service, and blue otherwise. The master's bar is left as it is.
	 */
	public void showNaviNetworkTypeImage()
	{
		if (!BrowserApplication.mRunAsMaster)
		{
			boolean viaService = false;
			if (hasBrowsersConnected()) {
				viaService = mCurrentWebView.hasSetProxy();
			}
			
			RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.topBar);
	    	rl.setBackgroundResource(viaService?
	    			R.drawable.browser_navi_back_orange: R.drawable.browser_navi_back_blue);
		}
	}
	
	/**
	 * Changes the bar only while the current tab is set to load through the service; viaService
	 * then picks orange or blue. The disconnect handlers pass false, which turns the bar blue even
	 * though the tab's flag is still set.
	 */
	public void showNaviNetworkTypeImage(boolean viaService)
	{
		if (!BrowserApplication.mRunAsMaster &&  mCurrentWebView.hasSetProxy())
		{	
			RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.topBar);
	    	rl.setBackgroundResource(viaService?
	    			R.drawable.browser_navi_back_orange: R.drawable.browser_navi_back_blue);
		}
	}
	
	/**
	 * Swaps in the editable field and focuses it; its focus listener then selects the text and
	 * shows the keyboard.
	 */
	public void showFakeUrlTitleBar()
	{
        // switch to the editable URL field
    	mUrlTextView.setVisibility(View.GONE);
    	mSettingsButton.setVisibility(View.GONE);
    	mRealUrlEditText.setVisibility(View.VISIBLE);
    	mRealUrlEditText.requestFocus();
	}
	
	/**
	 * Only the current tab drives the bar, and 100 is shown as 0 so the bar empties when a load
	 * completes. For example, 45 shows as 45, and 100 shows as 0.
	 */
	public void setProgress(WebView wv, int progress)
	{
		if (wv == mCurrentWebView)
		{
			mProgressBar.setProgress(progress >= 100 ? 0 : progress);
		}
	}
	
	/**
	 * Refreshes the bar from the current tab, for example after a tab switch.
	 */
	public void setProgress()
	{
		setProgress(mCurrentWebView, mCurrentWebView.getProgress());
	}
	
	public void updateUrlTitle(WebView wv)
	{
		updateUrlTitle(wv, null);
	}
	
	/**
	 * Scrolls down one view height while content still extends below the bottom edge. Content
	 * height is multiplied by the scale to get screen pixels: a height of 800 at scale 1.5 gives
	 * 1200, and at scrollY 500 in a 600-pixel view, 500 + 600 = 1100 is less than 1200, so it
	 * scrolls by 600.
	 */
	public void pageDown()
	{
		int surfaceHeight = mCurrentWebView.getHeight();
		int scrollY = mCurrentWebView.getScrollY();
		int contentHeight = (int) (mCurrentWebView.getContentHeight() * mCurrentWebView.getScale());
		if (contentHeight > scrollY + surfaceHeight)
			mCurrentWebView.scrollBy(0, surfaceHeight);
		if (DEBUG)
			Log.d("BrowserActivity", "pagedown (" + scrollY + " + " + surfaceHeight + " = " +   (scrollY+surfaceHeight) + " )/" + contentHeight);
	}
	
	/**
	 * Scrolls up one view height, capped at the current offset so it stops at the top. For
	 * example, scrollY 250 in a 600-pixel view scrolls by -250.
	 */
	public void pageUp()
	{
		int surfaceHeight = mCurrentWebView.getHeight();
		int scrollY = mCurrentWebView.getScrollY();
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
	
	/**
	 * Puts the favicon on the left and the stop or reload icon on the right, depending on whether
	 * the current tab is loading; other tabs are ignored. useDefaultIcon is passed on to the
	 * favicon helper.
	 */
	public void updateInsideGoButton(WebView wv, boolean useDefaultIcon)
	{
		if (wv == mCurrentWebView)
		{
			BitmapDrawable mFavicon = ApplicationUtils.getNormalizedFavicon(this, mCurrentWebView, useDefaultIcon);
			if (mCurrentWebView.isLoading())
			{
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
	 * Builds the URL bar and must run after setContentView, since it looks up views. Tapping the
	 * static text copies it into the editable field and shows the field. Enter, picking a
	 * suggestion, or a tap on the right end of the text loads the url, or reloads it when it is
	 * the same page. BACK in the field returns to the static text.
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
				mRealUrlEditText.setText(mUrlTextView.getText());
                showFakeUrlTitleBar();
			}
	    });
	    mRealUrlEditText = (AutoCompleteTextView) this.findViewById(R.id.RealUrlText);
	    // Gaining focus hides the fake top bar, selects the whole url so typing replaces it, and
	    // shows the keyboard. Losing focus hides the keyboard, restores the static bar and
	    // refreshes the UI.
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
	    // On Enter, the title is set first, then any running load is stopped, then the tab
	    // navigates, or reloads when the typed url is the page already loaded. Returning true
	    // consumes Enter and BACK so they do not reach the activity.
	    mRealUrlEditText.setOnKeyListener(new View.OnKeyListener()
	    {
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
		        if (keyCode == KeyEvent.KEYCODE_ENTER)
		        {
					String url = mRealUrlEditText.getText().toString();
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

	    // Suggestions come from BookmarksProviderWrapper with columns URL_SUGGESTION_TITLE and
	    // URL_SUGGESTION_URL. The converter makes a chosen row put its url, not its title, into
	    // the field.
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
        // An empty constraint asks for suggestions with a null filter instead of an empty string.
        adapter.setFilterQueryProvider(new FilterQueryProvider()
        {
			@Override
			public Cursor runQuery(CharSequence constraint)
            {
                Cursor cursor = null;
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
        // Suggestions start after the first typed character.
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
						// The active zone is the last 40 pixels before the right edge, where the
						// stop or reload icon sits. With the editable field showing, a tap acts
						// like Enter on the typed text. Otherwise it stops a running load,
						// navigates to the shown text, or reloads. Taps outside the zone return
						// false, so the click listener opens the editable field.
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
							    if (mCurrentWebView.isLoading())
							    {
					    			if (Constants.DEBUG_ALL) Log.e("BrowserActivity","current WebView stop Loading 0...");
					    			mCurrentWebView.stopLoading();
							    }
						    	else if (!mCurrentWebView.isSameUrl(url))
						    	{
						    		navigateToUrl(url);
						    	}
						    	else
						    	{
					    			mCurrentWebView.reload(mCurrentWebView.getUrl());
						    	}
				    			updateInsideGoButton(mCurrentWebView, true);
							}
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

	/**
	 * Stops every tab that is loading, not only the current one.
	 */
	public void stopAllWebViewsLoading() {
		for (SpdWebView wv : mWebViews) {
			if (wv.isLoading())
				wv.stopLoading();
		}
	}
	
	/**
	 * Called when the local service's connection to the remote side changes. On connect, it reads
	 * the remote package report, connects the peer browser if this side is not master, not yet
	 * connected and resumed, and then asks for the peer's network state. On loss, it forgets the
	 * peer's network state, drops remote control, stops all tabs when there is no local network to
	 * continue on, and closes the spinner, which also loads a parked url directly on the
	 * non-master side.
	 */
	public void onNotifyServiceConnected(boolean enable) {
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "onNotifyServiceConnected : " + enable);
		if (enable) {
			checkRemoteVersion();
			if (!BrowserApplication.mRunAsMaster && !hasBrowsersConnected() && !mActivityInPause)
				connectRemoteBrowser(null, 1);
			sendCheckRemote3GRequest();
		} else {
			if (Constants.DEBUG_ALL)
				Log.e("BrowserActivity", "service lost connection : ");
			mRemoteDeviceHasNetwork = 0;
			// controledByRemote treats state 1 as not controlled, so scroll, size and picture
			// events stop sending images.
			RemoteControlPannel.setControllerState(1);
			SpdWebView.clearRemoteControlImage(MainActivity.this);
			if (!BrowserApplication.mRunAsMaster && !mIsNetworkUp) {
				stopAllWebViewsLoading();
			}
			mIsConnectingBrowsers = false;
			showNaviNetworkTypeImage(false);
			dismissSpinUI();
		}
	}

	/**
	 * Handles the peer browser connecting or leaving. On connect, it asks for the peer's network
	 * state. On loss, it does the same clean-up as a service loss, but closes the spinner while
	 * dropping the parked url instead of loading it, and forgets mRemoteVersion.
	 */
	public void onNotifyBrowserConnected(boolean enable, int reason) {
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "onNotifyBrowserConnected : " + enable);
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
			mRemoteVersion = -1;
		}
	}

	/*---------------------------------------------------------------------
	 * Version APIs:
	 *---------------------------------------------------------------------
	 */

	public boolean checkVersion() {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "checkVersion = " + mRemoteVersion);
		}

		String data = mScreenShareService.checkRemotePackage();
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "check : " + data);
		}
		try {
			JSONObject json = new JSONObject(data);
			mRemoteVersion = json.getInt("b_version");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Like checkVersion, but it also reads l_network_up into mRemoteDeviceHasNetwork, as 2 for
	 * true and 1 for false. A null report changes nothing, and a missing b_version throws before
	 * the network field is read, so neither value is updated.
	 */
	public boolean checkRemoteVersion() {
		String data = mScreenShareService.checkRemotePackage();
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "check : " + data);
		}

		try {
			if (data != null) {
				JSONObject json = new JSONObject(data);
				mRemoteVersion = json.getInt("b_version");
				mRemoteDeviceHasNetwork = json.getBoolean("l_network_up") ? 2
						: 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Offers to open resp as a link. mCheckVersionDlg is shared with the two update dialogs, so
	 * when any of them already exists, that dialog is shown again with this message and keeps its
	 * own buttons.
	 */
	public void showInitCheckLocalApplicationDlg(final String resp) {
		if (mCheckVersionDlg == null) {
			mCheckVersionDlg = getSingleYesNoDialog(
					android.R.drawable.ic_dialog_alert,
					R.string.browser_checkversion_title,
					R.string.browser_checkversion_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Uri uri = Uri.parse(resp);

								Intent it = new Intent(Intent.ACTION_VIEW, uri);

								startActivity(it);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(
										MainActivity.this,
										"Your device does not have Google Play.",
										Toast.LENGTH_SHORT).show();
							}
						}
					}, null, true);
			mCheckVersionDlg.show();
		} else {
			mCheckVersionDlg
					.setMessage(getString(R.string.browser_checkversion_msg));
			mCheckVersionDlg.show();
		}
	}

	/**
	 * Yes and cancelling (the dialog is cancelable, so BACK counts) both clear the field and open
	 * the browser download page, choosing the master or tablet link by role. No only dismisses the
	 * dialog.
	 */
	public void showUpdateLocalApplicationDlg() {
		if (mCheckVersionDlg == null) {
			mCheckVersionDlg = getSingleYesNoDialog(
					android.R.drawable.ic_dialog_alert,
					R.string.browser_alert_download_browser_title,
					R.string.browser_download_new_browser_version_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mCheckVersionDlg = null;

							try {
								Uri uri = Uri
										.parse(getString(BrowserApplication.mRunAsMaster ? R.string.browser_remote_browser_download_url
												: R.string.browser_remote_browser_download_url_tablet));

								Intent it = new Intent(Intent.ACTION_VIEW, uri);

								startActivity(it);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(MainActivity.this,
										R.string.browser_no_market_player,
										Toast.LENGTH_SHORT).show();
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mCheckVersionDlg = null;

							try {
								Uri uri = Uri
										.parse(getString(BrowserApplication.mRunAsMaster ? R.string.browser_remote_browser_download_url
												: R.string.browser_remote_browser_download_url_tablet));

								Intent it = new Intent(Intent.ACTION_VIEW, uri);

								startActivity(it);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(MainActivity.this,
										R.string.browser_no_market_player,
										Toast.LENGTH_SHORT).show();
							}
						}
					}, true);
			mCheckVersionDlg.show();
		} else {
			mCheckVersionDlg
					.setMessage(getString(R.string.browser_download_new_browser_version_msg));
			mCheckVersionDlg.show();
		}
	}

	/**
	 * Tells the user the peer's version is too old. Every call also sends this app's version code,
	 * as decimal text bytes, to the peer as custom data -684.
	 */
	public void showUpdateRemoteApplicationDlg() {
		if (mCheckVersionDlg == null) {
			mCheckVersionDlg = getSingleOkDialog(
					android.R.drawable.ic_dialog_info,
					R.string.browser_alert_download_browser_title,
					R.string.browser_remote_version_is_small,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mCheckVersionDlg = null;
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mCheckVersionDlg = null;
						}
					});
			mCheckVersionDlg.show();
		} else {
			mCheckVersionDlg
					.setMessage(getString(R.string.browser_remote_version_is_small));
			mCheckVersionDlg.show();
		}

		this.mScreenShareService.sendCustomerData(
				-684,
				Integer.toString(BrowserApplication.instance
						.getAppVersionCode()).getBytes());
	}

	/**
	 * True while the service reports an app connection with the peer browser.
	 */
	public boolean hasBrowsersConnected() {
		return this.mScreenShareService.checkAppConnection();
	}

	/**
	 * Acts only when available memory is at most 24 MB (25,165,824 bytes) and at least one tab
	 * exists. A single tab has its load stopped and its memory freed. With several tabs, the user
	 * is told, every background tab is freed, and the background tabs are sorted by descending
	 * mWindowIndex, so the least recently shown come first. The first half plus one of them are
	 * then closed: 5 background tabs give 5 / 2 + 1 = 3 closed.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "on Low Memory");
		}

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		if ((memoryInfo.availMem <= (1024 * 1024 * 24))
				&& mWebViews.size() != 0) {
			/*
			 * Current WebView is the only WebView. 
			 */
			if (mWebViews.size() == 1) {
				
				if (mWebViews.get(0) != mCurrentWebView) {
					if (Constants.DEBUG_ALL) {
						Log.e("BrowserActivity",
								"mCurrentWebView is not the only item left in record");
					}
				}

				if (mCurrentWebView != null) {
					if (mCurrentWebView.isLoading()) {
						mCurrentWebView.stopLoading(false);
					}
					mCurrentWebView.freeMemory();
				}
				System.gc();
			} else {

				System.gc();

				ApplicationUtils.showOkDialog(MainActivity.this,
						android.R.drawable.ic_dialog_alert,
						R.string.browser_alert_title,
						R.string.browser_forced_to_free_memory);

				ArrayList<SpdWebView> tmpList = new ArrayList<SpdWebView>();

				for (SpdWebView wv : mWebViews) {
					if (wv == mCurrentWebView) {
						continue;
					} else {
						tmpList.add(wv);
						wv.freeMemory();
						System.gc();
					}
				}

				/* Newest windows first. */
				Collections.sort(tmpList, new Comparator<SpdWebView>() {
					public int compare(SpdWebView arg0, SpdWebView arg1) {
						return arg1.mWindowIndex - arg0.mWindowIndex;
					}
				});

				synchronized (mViewFlipper) {
					int upperSize = tmpList.size() / 2 + 1;

					for (int index = 0; index < upperSize; index++) {
						SpdWebView wv = tmpList.get(index);
						removeTab(wv);
						System.gc();
					}
				}

				System.gc();
			}
		}
	}

	/* Get local device package version code. */
	public static int getVersionCode(Context context) {
		int ret = 0;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			ret = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * A remote device type of -1 means no remote device is connected to the local service.
	 */
	public boolean hasServiceConnected() {
		return mScreenShareService.getRemoteDeviceType() != -1;
	}

	/**
	 * Shows the suspended-load or suspended-sync prompt, whose first button opens the device
	 * chooser through selectSyncDevice; every path returns false. The master shows it only for
	 * sync requests (sync true). On the other side, the second button loads the current tab's
	 * parked url directly with forceLoadUrl, so declining falls back to the local route.
	 */
	public boolean connectRemoteService(boolean sync) {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "connectRemoteService : ");
		}

		if (BrowserApplication.mRunAsMaster) {
			
			if (sync) {
				showSingleAlertDlgEx(R.string.browser_syncSuspendedTitle,
						R.string.browser_syncSuspendedAndTryScreenshare,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selectSyncDevice(MainActivity.this);
							}
						}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSingleAlertDlgEx = null;
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mSingleAlertDlgEx = null;
					}
				});
			} else {
				return false;
			}
		} else {
			showSingleAlertDlgEx(sync ?
					R.string.browser_syncSuspendedTitle : R.string.browser_loadSuspendedTitle,
					sync ? R.string.browser_syncSuspendedAndTryScreenshare
							: R.string.browser_loadSuspendedAndTryScreenshare,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectSyncDevice(MainActivity.this);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSingleAlertDlgEx = null;
							String url = mCurrentWebView.getAnsyncUrl();
							if (url != null) {
								mCurrentWebView.forceLoadUrl(url);
							}
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							mSingleAlertDlgEx = null;
						}
					});
		}

		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "showSingleAlertDlg");
		}
		
		return false;
	}

	/**
	 * Returns -1 after asking for a rebind in 1 s when the local service is unbound, and 1 after
	 * prompting when no remote device is connected. Otherwise it sends a launch intent for the
	 * peer's browser: RemoteControlPannel when syncType is 2, MainActivity otherwise. The result
	 * is 2 if the service refuses the intent, and 0 if it accepts, with mIsConnectingBrowsers set.
	 * launchInitUI reads the same extras on the receiving side. A non-null url also sends its
	 * cookies and the desktop-UA flag, and shows the wait spinner.
	 */
	public int connectRemoteBrowser(final String url, final int syncType) {
		int ret = 1;

		if (!mScreenShareService.isScreenShareServiceBinded()) {
			mScreenShareService.rebindScreenShareService(false, 1000);
			// Now, only try to rebind aidl service ...
			ret = -1;
		} else if (!hasServiceConnected()) {
			connectRemoteService(url != null ? true : false);
		} else {
			if (Constants.DEBUG_ALL) {
				Log.e("BrowserActivity", "mRemoteVersion = " + mRemoteVersion);
			}

			if (Constants.DEBUG_ALL) {
				Log.e("BrowserActivity",
						"mScreenShareService.getRemoteDeviceType() = "
								+ mScreenShareService.getRemoteDeviceType());
			}
			Intent activityIntent = new Intent(Intent.ACTION_MAIN);
			activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			if (BrowserApplication.mRunAsMaster) {
				activityIntent
						.setClassName(
								ExConstants.SPRINGNET_CLIENT_PACKAGENAME,
								syncType == 2 ? "com.galvalia.screenshare.premium.activity.RemoteControlPannel"
										: "com.galvalia.screenshare.premium.activity.MainActivity");
			} else {
				activityIntent
						.setClassName(
								ExConstants.SPRINGNET_SERVER_PACKAGENAME,
								syncType == 2 ? "com.galvalia.screenshare.premium.activity.RemoteControlPannel"
										: "com.galvalia.screenshare.premium.activity.MainActivity");
			}
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (url != null) {
				activityIntent.putExtra("url", url);
				String cookies = CookieManager.getInstance().getCookie(url);

				activityIntent.putExtra("cookies",
						cookies);
				activityIntent.putExtra("user_agent",
						mCurrentWebView.hasRequestDesktopUA());
			}

			activityIntent.putExtra("remote_sync", 1);
			activityIntent.putExtra("version_code",
					getVersionCode(this));
			// 2 when local network is up and 1 when it is down, the same coding launchInitUI reads
			// into mRemoteDeviceHasNetwork.
			activityIntent.putExtra("wifi_state",
					mIsNetworkUp ? 2 : 1);

			if (1 != mScreenShareService
					.enableAppConnection(
							activityIntent,
							getString(R.string.browser_download_new_browser_version_msg),
							getString(BrowserApplication.mRunAsMaster ? R.string.browser_remote_browser_download_url
									: R.string.browser_remote_browser_download_url_tablet))) {
				if (Constants.DEBUG_ALL) {
					Log.e("BrowserActivity", "----enableAppConnection------------");
				}
				ret = 2;
			} else {
				if (Constants.DEBUG_ALL) {
					Log.e("BrowserActivity", "----connectRemoteBrowser------------");
				}
				mIsConnectingBrowsers = true;
				if (url != null) {
					showSpinUI(R.string.browser_wait_for_service_bind);
				}
				ret = 0;
			}
		}

		return ret;
	}

	/**
	 * The dialog appears only after ShowSpinUIRunnable's short delay.
	 */
	public void showSpinUI(int rsId) {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "showSpinUI ... ");
		}
		mShowSpinUIRunnable.showDialog(rsId);
	}

	/**
	 * Closes the spinner, and on the non-master side also loads any url parked on the current tab
	 * directly.
	 */
	public void dismissSpinUI() {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "dismissSpinUI ... ");
		}
		mShowSpinUIRunnable.dismissDialog();
	}

	/**
	 * Closes the spinner and drops wv's parked url without loading it; every branch ends with no
	 * parked url on wv.
	 */
	public void dismissSpinUI(SpdWebView wv, boolean delayopen) {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "Delay open ? " + delayopen);
		}

		mShowSpinUIRunnable.closeDialog();

		/* Clear the pending async url. */
		if (BrowserApplication.mRunAsMaster || delayopen) {
			wv.setAnsyncUrl(null);
		} else {
			String tmp = wv.getAnsyncUrl();
			if (tmp != null) {
				if (Constants.DEBUG_ALL) {
					Log.e("BrowserActivity", "remove sync url = " + tmp);
				}
				wv.setAnsyncUrl(null);
			}
		}
	}

	/**
	 * Dismisses the three single-instance dialogs and clears their fields, so the next show call
	 * builds a new dialog.
	 */
	public void clearAlertDialogs() {
		if (mCheckVersionDlg != null) {
			mCheckVersionDlg.dismiss();
			mCheckVersionDlg = null;
		}

		if (mSingleAlertDlgEx != null) {
			mSingleAlertDlgEx.dismiss();
			mSingleAlertDlgEx = null;
		}

		if (mSingleAlertDlg != null) {
			mSingleAlertDlg.dismiss();
			mSingleAlertDlg = null;
		}
	}

	/**
	 * Non-cancelable alert kept in mSingleAlertDlg. A call while one exists only replaces its
	 * title and message and shows it again, so alerts never stack. The key listener consumes
	 * SEARCH.
	 */
	public void showSingleAlertDlg(int title, int message) {
		if (mSingleAlertDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
						return true;
					} else {
						return false;
					}
				}
			});

			builder.setPositiveButton(
					getResources().getString(R.string.browser_Commons_Ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mSingleAlertDlg = null;
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mSingleAlertDlg = null;
				}
			});

			mSingleAlertDlg = builder.create();

			mSingleAlertDlg.show();
		} else {
			mSingleAlertDlg.setMessage(getResources().getString(message));
			mSingleAlertDlg.setTitle(title);
			if (!mSingleAlertDlg.isShowing()) {
				mSingleAlertDlg.show();
			}
		}
	}

	/**
	 * Like showSingleAlertDlg, with two buttons. They read Yes and No only for the
	 * browser_loadSuspendedAndTryScreenshare message, and Ok and Cancel otherwise. Null listeners
	 * get defaults that dismiss and clear the field; supplied listeners must clear
	 * mSingleAlertDlgEx themselves, or later calls reuse the old dialog with its old buttons. Any
	 * exception while building or showing is logged, not thrown.
	 */
	public void showSingleAlertDlgEx(int title, int message,
			DialogInterface.OnClickListener onYes,
			DialogInterface.OnClickListener onNo,
			DialogInterface.OnCancelListener onCancel) {
		try {
			if (mSingleAlertDlgEx == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
							return true;
						} else {
							return false;
						}
					}
				});

				if (onYes == null) {
					builder.setPositiveButton(
							message == R.string.browser_loadSuspendedAndTryScreenshare ? R.string.browser_Commons_Yes
									: R.string.browser_Commons_Ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mSingleAlertDlgEx = null;
								}
							});
				} else {
					builder.setPositiveButton(
							message == R.string.browser_loadSuspendedAndTryScreenshare ? R.string.browser_Commons_Yes
									: R.string.browser_Commons_Ok, onYes);
				}

				if (onNo == null) {
					builder.setNegativeButton(
							message == R.string.browser_loadSuspendedAndTryScreenshare ? R.string.browser_Commons_No
									: R.string.browser_Commons_Cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									mSingleAlertDlgEx = null;
								}
							});
				} else {
					builder.setNegativeButton(
							message == R.string.browser_loadSuspendedAndTryScreenshare ? R.string.browser_Commons_No
									: R.string.browser_Commons_Cancel, onNo);
				}

				if (onCancel == null) {
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mSingleAlertDlgEx = null;
						}
					});
				} else {
					builder.setOnCancelListener(onCancel);
				}

				mSingleAlertDlgEx = builder.create();

				mSingleAlertDlgEx.show();
			} else {
				mSingleAlertDlgEx
						.setMessage(getResources().getString(message));
				mSingleAlertDlgEx.setTitle(title);
				if (!mSingleAlertDlgEx.isShowing()) {
					mSingleAlertDlgEx.show();
				}
			}
		} catch (Exception e) {
			Log.e("BrowserActivity", "Failed to show dialog : " + e.getMessage());
		}
	}

	/**
	 * Copies the role's bundled installer out of the assets and opens the package installer on it.
	 * Returns false when the copy is missing or no installer activity exists.
	 */
	public boolean installServiceFromPackage() {
		File mFile = ApplicationUtils.getFileFromAssets(this,
				BrowserApplication.mRunAsMaster ? "ScreenShareServer.apk"
						: "ScreenShareClient.apk");
		if (mFile != null) {
			try {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mFile),
						"application/vnd.android.package-archive");
				this.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * When the role's older package is installed, tells the user it will be removed. OK and cancel
	 * both start the uninstall, and cancel also quits the app. If the package is absent, the
	 * lookup exception is only printed.
	 */
	private void uninstallSupersessionPackage() {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "uninstallSupersessionPackage");
		}
		PackageManager pm = this.getPackageManager();
		try {
			final PackageInfo info = pm.getPackageInfo(
					BrowserApplication.mRunAsMaster ? "com.galvalia.ss.server"
							: "com.galvalia.ss.client",
					PackageManager.GET_ACTIVITIES);
			ApplicationUtils.showOkDialog(this, android.R.drawable.ic_dialog_info, R.string.browser_Commons_Note, R.string.browser_content_uninstall, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					Uri uri = Uri.parse("package:" + info.packageName);
					Intent intent = new Intent(Intent.ACTION_DELETE, uri);
					startActivity(intent);
				}
			}, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Uri uri = Uri.parse("package:" + info.packageName);
					Intent intent = new Intent(Intent.ACTION_DELETE, uri);
					startActivity(intent);
					quitDelayed(3);
				}

			});

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/*---------------------------------------------------------------------
	 * Full screen customization.
	 *---------------------------------------------------------------------
	 */
	public void updateFullscreenStatus(boolean bUseFullscreen) {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "updateFullscreenStatus");
		}

		if (bUseFullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Starts logcat in time format at full verbosity, writing to sp_log.txt in external storage
	 * and rotating at 1024 KB across up to 100 files. The process is kept so stopLogcat can end
	 * it.
	 */
	private void startLogcat() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			String strPath = sd.getAbsolutePath();
			strPath = strPath + "/sp_log.txt";

			String cmd = "logcat -v time -r 1024 -n 100" + " -f " + strPath
					+ " " + "*:V" + " &";
			if (Constants.DEBUG_ALL)
				Log.e("MainActivity", "save log cmd = " + cmd);
			mProcess = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			Log.e("MainActivity", "save log into sdcard failed" + e);
		}
	}

	private void stopLogcat() {
		if (mProcess != null) {
			mProcess.destroy();
			mProcess = null;

			if (Constants.DEBUG_ALL)
				Log.e("MainActivity", "stopLogcat");
		}
	}
	
	/**
	 * The order here matters. The window feature must be requested before setContentView.
	 * Preferences must be in Controller before the layout and buildComponents read them. The
	 * service must be bound before doAllCheckAndInitWorks checks it. The connectivity and sync
	 * receivers registered here are unregistered in onQuitApplication.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		SpdWebView.clearRemoteControlImage(this);

		INSTANCE = this;

		SpdWebView.loadMethods();

		// set up preferences
		Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));

		// set content view
		setContentView(BrowserApplication.mRunAsMaster ? R.layout.browser_activity_main : R.layout.browser_activity_main_large);
		// hide title bars?
		boolean showTitle = (Controller.getInstance().getPreferences().getBoolean("GeneralHideTitleBars", false));

		if (showTitle) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// start and bind to service
		mScreenShareService = BrowserApplication.instance.mScreenShareService;
		BrowserApplication.instance.connectWithService();

		// Binding is skipped only when the service reports both bound and still binding.
		if (!mScreenShareService.isScreenShareServiceBinded() || !mScreenShareService.isServerOnBinding()) {
			mScreenShareService.bindService();
		}

		setProgressBarVisibility(true);

		// init layout
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		buildComponents();

		// Starts with an empty flipper, so its child indices match mWebViews, which
		// buildComponents has just created empty.
		mViewFlipper.removeAllViews();;

		// update bookmarks
		updateBookmarksDatabaseSource();

		registerPreferenceChangeListener();

		// register network change receiver
		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// A Bluetooth link is not taken as internet; it starts a full probe that may show the
		// no-network prompt. Any other available network counts as up at once, and an unavailable
		// one sets the network down with the prompt allowed.
		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (info.isAvailable()) {
						if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
							checkInternetConnection(true);
						} else {
							onNetworkToggle(true, false);
						}
					} else {
						onNetworkToggle(false, true);
					}
				}
			}
		};
		this.registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);

		// register various event receivers
		mBrowserSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("com.galvalia.screenshare.browser.ACTION".equals(action)) {
					int what = intent.getIntExtra("com.galvalia.screenshare.browser.command", 0);

					switch (what) {
						case 2: // DISMISS_SPIN_UI_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : DISMISS_SPIN_UI_CMD :" + intent.getAction());
							dismissSpinUI();
							break;
						case 1: // OPEN_REMOTE_URL_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : OPEN_REMOTE_URL_CMD :" + intent.getAction());
							String url = intent.getStringExtra("url");
							boolean ua  = intent.getBooleanExtra("user_agent", false);
							// Cookies and the user agent are applied before the url loads, so the
							// first request already carries them.
							setSyncedWebViewSettings(intent, url);
							addTabForSync(url, ua);
							break;
						case 3: // NOTIFY_REMOTE_NETWORK_CHANGED_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : NOTIFY_REMOTE_NETWORK_CHANGED_CMD :" + intent.getAction());
							boolean netState = intent.getBooleanExtra("network_changed", false);
							onRemoteNetworkChanged(netState);
							break;
						case 4: // SHOW_UPDATEAPP_DLG_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : SHOW_UPDATEAPP_DLG_CMD :" + intent.getAction());
							showUpdateLocalApplicationDlg();
							break;
						case 5: // APPLY_PREFERENCES_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : APPLY_PREFERENCES_CMD :" + intent.getAction());
							boolean forceLoad = intent.getBooleanExtra("force_reload_by_settings", false);
							applyPreferences(forceLoad);
							break;
						case 6: // NOTIFY_SERVICE_CONNECT_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : NOTIFY_SERVICE_CONNECT_CMD :" + intent.getAction());
							onNotifyServiceConnected(intent.getBooleanExtra("is_connected", true));
							break;
						case 7: // NOTIFY_BROWSER_CONNECT_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : NOTIFY_BROWSER_CONNECT_CMD :" + intent.getAction());
							onNotifyBrowserConnected(intent.getBooleanExtra("is_connected", true), intent.getIntExtra("method_result", -1));
							break;
						case 8: // DISMISS_SPIN_UI_EX_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : DISMISS_SPIN_UI_EX_CMD :" + intent.getAction());
							dismissSpinUI(mCurrentWebView, intent.getBooleanExtra("force_reload", false));
							break;
						case 9: // NOTIFY_LOCAL_NETWORK_STATUS_CMD
							if (DEBUG)
								Log.e("BrowserActivity", "onReceived : NOTIFY_LOCAL_NETWORK_STATUS_CMD :" + intent.getAction());
							// Replies with the local network state as ON or OFF bytes under custom
							// data -682.
							String state = mIsNetworkUp ? "ON" : "OFF";
							mScreenShareService.sendCustomerData(-682, state.getBytes());
							// the master re-checks the connection while it is offline
							if (BrowserApplication.mRunAsMaster && !mIsNetworkUp) {
								checkInternetConnection(false);
							}
							break;
						
						case 13: // NOTIFY_REMOTE_CONTROL_PANNEL_CMD
								try {
									// The JSON carries rc_action, v_width and v_height. The
									// command is applied only while this device is not itself
									// controlling a peer (isControlledRemote false). Actions 0 and
									// 2 schedule an image sync, 1 clears the image, 3 stops the
									// current load, 5 pages up and 6 pages down.
									JSONObject js = new JSONObject( intent.getStringExtra("remote_pannel") );
									int mControledByremoteState = js.getInt("rc_action");
									mControlImageViewWidth = js.getInt("v_width");
									mControlImageViewHeight = js.getInt("v_height");
									if (DEBUG)
										Log.e("BrowserActivity", "mControledByremoteState = " + mControledByremoteState + " , old = " + RemoteControlPannel.getControllerState());
									if (DEBUG)
										Log.d("BrowserActivity", String.format("remote h=%d, w=%d", mControlImageViewHeight, mControlImageViewWidth));
					    			if (RemoteControlPannel.isControlledRemote() == false) {
					    				
										RemoteControlPannel.setControllerState(mControledByremoteState);
										switch (mControledByremoteState) {
											case 0:
											case 2: {
												// fetch image data
												sendRemoteControlImage();
												break;
											}
											case 1: {
												SpdWebView.clearRemoteControlImage(MainActivity.this);
												break;
											}
											case 3: { 
												SpdWebView fkWv = mCurrentWebView;
												if (fkWv.isLoading()) {
													fkWv.stopLoading();
												}
												break;
											}
											case 5: { 
												pageUp();
												break;
											}
											case 6: { 
												pageDown();
												break;
											}
											default:
												break;
										}
					    			}
								} catch (JSONException e) {
									e.printStackTrace();
								}	
							break;
						case 14: // NOTIFY_CUSTOMER_EVENT_CMD
							String data = intent.getStringExtra("remote_event");
							if (data != null) {
									// The peer's touch event is rebuilt against the current tab,
									// dispatched to it, and then recycled.
									MotionEvent ev = ApplicationUtils.parseMotionEvent(mCurrentWebView, data);
									if (ev != null) {
										mCurrentWebView.dispatchTouchEvent(ev);
										ev.recycle();
									}
							}
							break;
						case 15: // NOTIFY_CUSTOMER_KEY_EVENT_CMD
							String dataKey = intent.getStringExtra("remote_event");
							if (dataKey != null) {
								if (DEBUG)
									Log.d("BrowserActivity", "key event : " + dataKey);
								KeyEvent ev = ApplicationUtils.parseKeyEvent(mCurrentWebView, dataKey);
								if (ev != null) {
									dispatchKeyEvent(ev);
								}
							}
						default:
							break;
					} // end of switch
				} // end of ACTION
			}
		};
		
		// broadcast receiver for local
		IntentFilter filter = new IntentFilter("com.galvalia.screenshare.browser.ACTION");
		this.registerReceiver(mBrowserSyncReceiver, filter);

		initializeWebIconDatabase();

		// Seeds the network state: an available network that is not Bluetooth counts as up. With
		// no active network it stays false, and a full probe starts that may show the prompt.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connec.getActiveNetworkInfo();
		if (info != null) {
			mIsNetworkUp = (info.isAvailable() && info.getType() != ConnectivityManager.TYPE_BLUETOOTH);
		}

		if (!mIsNetworkUp) {
			checkInternetConnection(true);
		}

		doAllCheckAndInitWorks(bundle);
	}

	/**
	 * If the service is still binding, a blank tab is added now so there is a current tab, and
	 * launchInitUI runs with true once the service is bound; true tells it the tab already exists.
	 * After the last try it quits instead. Otherwise launchInitUI runs at once with false and adds
	 * its own tabs.
	 */
	public void doAllCheckAndInitWorks(final Bundle savedInstanceState) {
		if (DEBUG)
			Log.e("BrowserActivity", "doAllCheckAndInitWorks");
		if (mScreenShareService.isServerOnBinding()) {
			if (DEBUG)
				Log.e("BrowserActivity", "isServerOnBinding 0 ... ");

			addTab(false);
			// wait up to 10s (20 tries, 500ms apart) for the service to bind
			mH.post(new Runnable() {
				// Kept on the runnable itself, so each repost sees the running count.
				int count = 0;

				@Override
				public void run() {
					count++;
					if (mScreenShareService.isScreenShareServiceBinded()) {
						// bind success
						launchInitUI(savedInstanceState, true);
					} else {
						if (count < 20) {
							mH.postDelayed(this, 500);
						} else {
							Toast.makeText(MainActivity.this, "Can not find Service! Quit at once.", Toast.LENGTH_SHORT).show();
							quitDelayed(0);
						}
					}
				}
			});
		} else {
			launchInitUI(savedInstanceState, false);
		}
	}

	/**
	 * Builds but does not show a non-cancelable OK dialog. onCancel still runs if code calls
	 * cancel on it, and SEARCH is consumed.
	 */
	public AlertDialog getSingleOkDialog(int icon, int title, int message, DialogInterface.OnClickListener onYes,
			final DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.browser_Commons_Ok, onYes);
		builder.setOnCancelListener(onCancel);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
                    return true;
                }
                // Otherwise, do nothing.
                else return false;
            }
        });
        AlertDialog alert = builder.create();
        return alert;
	}

	/**
	 * Builds but does not show a Yes/No dialog. No only dismisses it, and a null onCancel leaves
	 * the builder without a cancel listener.
	 */
	public AlertDialog getSingleYesNoDialog(int icon, int title, int message, DialogInterface.OnClickListener onYes,
			DialogInterface.OnCancelListener onCancel, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(cancelable);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.browser_Commons_Yes, onYes);
		builder.setNegativeButton(R.string.browser_Commons_No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				dialog.dismiss();
			}
		});
		if (onCancel != null) {
			builder.setOnCancelListener(onCancel);
		}
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH){
                    return true;
                }
                // Otherwise, do nothing.
                else return false;
            }
        });
        AlertDialog alert = builder.create();
        return alert;
	}

	/**
	 * Sends the local state as ON or OFF bytes under custom data -683, only while the app
	 * connection with the peer exists.
	 */
	public void sendCheckRemote3GRequest() {
		if (DEBUG)
			Log.e("BrowserActivity", "CUSTOMDATA_SPEC_GET_NETWORK_STATUS : local = " + mIsNetworkUp);
		if (mScreenShareService.checkAppConnection()) {
			mScreenShareService.sendCustomerData(-683, mIsNetworkUp ? "ON".getBytes() : "OFF".getBytes());
		}
	}

	// sends the local network status to the remote while controlled by it
	public void sendPageLoadingStateToRemote(SpdWebView updateView) {
		if (controledByRemote()) {
			if (mScreenShareService.checkAppConnection()) {
				// send to remote !
				mScreenShareService.sendCustomerData(-683, mIsNetworkUp ? "ON".getBytes() : "OFF".getBytes());
			}
		}
	}
    
    /**
     * Picks the first page from the launch intent, whose url comes from the data or the url extra.
     * A non-zero remote_sync marks a launch by the peer: 2 s later it connects back, or on the
     * master brings the peer browser forward. QSG and FAQ actions open the bundled guide.
     * Otherwise a given url opens, then a saved url, then the home page, or after an update the
     * quick-start guide. initedByConnectionService true means a tab already exists, so no tab is
     * added for the first page.
     */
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
        
        // The sender puts 2 when its own network was up and 1 otherwise; -1 (absent) leaves the
        // state unknown.
        int remoteNetwork = intent.getIntExtra("wifi_state", -1);
        if (remoteNetwork == 1) {
            mRemoteDeviceHasNetwork = 1;
        } else if (remoteNetwork == 2) {
            mRemoteDeviceHasNetwork = 2;
        }
        
        if ("com.galvalia.screenshare.qsg.VIEW".equals(intent.getAction())) {
            // Locale.FRENCH.toString() is the language code fr, so French devices get the French
            // guide.
            String path = Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString())?
                    "file:///android_asset/QSG_fr.htm": "file:///android_asset/QSG.htm";
            if (!initedByConnectionService) {
                addTab(false);
            }
            navigateToUrl(path);
            
        } else if ("com.galvalia.screenshare.faq.VIEW".equals(intent.getAction())) {
            String path = Locale.getDefault().getLanguage().equals(Locale.FRENCH.toString())?
                    "file:///android_asset/FAQ_fr.htm": "file:///android_asset/FAQ.htm";
            if (!initedByConnectionService) {
                addTab(false);
            }
            navigateToUrl(path);
        }
        else
        {
            // Without local network, the master shows the suspended alert and the other side may
            // prompt for a remote device.
            if (!mIsNetworkUp) {
                createAndShowNetworkDialog();
            }
            
            if (url != null) {
                if(DEBUG) Log.e("BrowserActivity", "launchInitUI delayed = " + initedByConnectionService + ", url = " + url);

                if (!initedByConnectionService) {
                    // Evicts the idlest tab first when memory is short and 6 tabs exist.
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

                // Loads at once when running as master, when the peer did not launch this, when
                // local network is up, or for a local page. Otherwise a peer-launched url waits on
                // the tab as a parked url until the browser connection completes. The spinner
                // shows only when a launch was actually sent (result 0).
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

                // A changed version code, including the first run where the saved value is -1, is
                // recorded. On API levels above 16, plugins are switched off. The system browser's
                // history and bookmarks are imported on a background thread.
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
                // After a process restart, the url saved in the bundle is used, replaced by the
                // SAVE_EXTRAURL_TOAVOID_CRASH_DATALOST preference when that is non-empty. On a
                // fresh start, the last url is reopened only when the restore-last-page preference
                // is on.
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
                    // A parked url is used only on the non-master side, for a peer launch without
                    // local network and for a non-local page.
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
                
                // Nothing to reopen. With a tab already added during the bind wait, the home page
                // goes into it. Right after an update, the quick-start guide opens in a new tab.
                // Otherwise a new tab shows the home page, parked on the tab when it has to wait
                // for the peer.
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
                            // addTab(true) navigates the new tab to the home page itself.
                            addTab(true);
                        }
                        else if (!hasBrowsersConnected()) {
                            addTab(false);
                            if (hasServiceConnected()
                            		&& connectRemoteBrowser(null, syncedByRemote) == 0) {
                            	showSpinUI(R.string.browser_wait_for_service_bind);
                            }
                            mCurrentWebView.setAnsyncUrl(homePage);
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "synced 2: " + homePage);
                        } else {
                            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "synced 3: " + homePage);
                            addTab(false);
                            navigateToUrl(homePage);
                        }
                    }
                }
            }
        }
    }

    public boolean isNetworkUp(){
        return mIsNetworkUp;
    }
    
    /**
     * Records the local network state; going up also cancels both single alerts. On every call,
     * changed or not, the master sends the state to the peer 3.5 s later under -682. The current
     * tab is then told whether it can load: on the master only local network counts, while the
     * other side also counts a browser connection, and shows the connect prompt only when neither
     * works and showInfoDialog is set.
     */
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
    
    /**
     * The master shows the suspended alert unless one is open. The other side shows the connect
     * prompt only when no two-button alert is open, the service is bound and done binding, and no
     * remote device is connected.
     */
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

    /**
     * Opens the service's device chooser with dialog command 4 and request code 4;
     * onActivityResult only logs that result. If the activity is missing, an alert says the
     * service was not found.
     */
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

    /**
     * Starts the setup wizard; if it is missing, shows the same not-found alert as
     * selectSyncDevice.
     */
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

    /**
     * Opens the favicon database in the app-private icons directory; onQuitApplication closes it.
     */
    private void initializeWebIconDatabase() {
        WebIconDatabase db = WebIconDatabase.getInstance();
        db.open(getDir("icons", MODE_PRIVATE).getPath());
    }
    
    /**
     * Runs the teardown only when quitDelayed has not already run it.
     */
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

    
    /**
     * Sends rc_action and the current tab's size as JSON under custom data -560, the same keys the
     * remote-control command handler reads. onQuitApplication sends -1 while it is controlled.
     */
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

    /**
     * One-way teardown. Once isActivityQuit is set, handler tasks and probe threads stop acting.
     * Steps in order: close dialogs and the spinner, release remote control, disconnect the
     * service, unregister receivers, save the current url, stop download listening and cancel
     * unfinished downloads, stop loads, close the icon database, remove all tabs, then optionally
     * clear the cache. An exception skips the remaining steps and is only printed.
     */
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
            // The fields are set to null after unregistering, so a repeated teardown does not
            // unregister twice, which would throw.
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

    /**
     * A TimerTask used here only as a Runnable posted on mH. It destroys the web view and drops
     * its reference.
     */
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
    
    /**
     * Destruction waits for the zoom controls timeout plus 500 ms; for example, a 3000 ms timeout
     * gives 3500 ms. Once mH is null, nothing is scheduled.
     */
    public void destroyWebViewSafety(WebView wv) {
        if (mH != null)
        	mH.postDelayed(new DestroyWebViewTask(wv), ViewConfiguration.getZoomControlsTimeout() + 500L);
    }

    /**
     * The saved url is read back under the same key by launchInitUI when the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SAVED_URL", mCurrentWebView.getUrl());
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Applies what the sender attached: cookies for url, then the desktop-UA flag on the current
     * tab.
     */
    protected void setSyncedWebViewSettings(Intent intent, String url) {
        String cookies = intent.getStringExtra("cookies");
        if (cookies != null) {
           // the sender's "a=1; b=2"; setCookie takes one cookie each
           for (String cookie : cookies.split(";")) {
               CookieManager.getInstance().setCookie(url, cookie.trim());
           }
           CookieSyncManager.getInstance().sync();
        }
        // the sender's desktop view, where it says
        if (intent.hasExtra("user_agent")) {
           mCurrentWebView.setUserAgent(intent.getBooleanExtra("user_agent", false));
        }
    }

    /**
     * Restoring is done in launchInitUI from the bundle passed to onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Handles a new intent for the running activity. A peer launch connects back, or confirms the
     * url when already connected, and closes the spinner 3.5 s later. The mail action goes to
     * onMailTo. While the service is still binding, the url is handled once it is bound, checked
     * at 250 ms and then every 500 ms for up to 5 tries, after which the app quits. Guide actions
     * open the guides. Anything else opens in a new tab, or for a peer launch in the current tab
     * with the sender's cookies and UA.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        final String action = intent.getAction();

        String urlEtc = intent.getDataString();
        if (TextUtils.isEmpty(urlEtc)) {
            urlEtc = intent.getStringExtra("url");
        }
        final String url = urlEtc;
        final int syncedByRemote = intent.getIntExtra("remote_sync", 0);
        if (Constants.DEBUG_ALL) {
            Log.e("BrowserActivity", "onNewIntent by remote = " + syncedByRemote + " : " + url);
        }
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

    /**
     * True for about: pages and bundled assets; null gives false. These always load directly,
     * never through the service.
     */
    public boolean isLocalFile(String url) {
        boolean _is = false;
        if (url != null) {
            if (Constants.DEBUG_ALL) {
                Log.e("BrowserActivity", "isLocalFile ? " + url);
            }

            if (url.startsWith("about:") || url.startsWith("file:///android_asset/")) {
                _is = true;
            }
        }
        return _is;
    }

    /**
     * Asks AlarmManager to start the current intent again 5 s from now, then quits.
     */
    public void restartApplication() {
        final PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5 * 1000, intent);
        quitDelayed(2);
    }

    /**
     * Tears down, moves the task back and finishes. 200 ms later it starts the home activity with
     * the Exit action, using CLEAR_TOP and SINGLE_TOP so an existing instance receives it. mH is
     * set to null at once, so later code that checks mH for null stops posting, while the runnable
     * already queued still runs.
     */
    public void quitDelayed(final int ret) {
        onQuitApplication();
        moveTaskToBack(true);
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
        mH = null;
        finish();
    }

    /**
     * Written to preferences under the key launchInitUI reads when restore-last-page is on.
     */
    protected void saveCurrentUrl(String url) {
        final SharedPreferences preference = Controller.getInstance().getPreferences();
        final SharedPreferences.Editor ed = preference.edit();
        ed.putString("EXTRA_SAVED_URL", url);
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
            mPortraitMenu.updateItem(1, checked);
            mLandscapeMenu.updateItem(6, checked);
        } else {
            mPortraitMenu.updateItem(0, checked);
            mLandscapeMenu.updateItem(2, checked);
        }
        mCurrentWebView.setUserAgent(checked);
        mCurrentWebView.reload(null);
    }

    /**
     * index is the position in the menu arrays. On the master it is shifted in landscape so both
     * orientations share one switch. On the other side each orientation has its own fixed index
     * table.
     */
    @Override
    public void onClick(int iconId, int index, boolean checked) {
        if (BrowserApplication.mRunAsMaster) {
            final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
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

    /**
     * Finishes at once when all downloads succeeded; otherwise it asks first and, on Yes, stops
     * listening and cancels unfinished downloads before finishing.
     */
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

    /**
     * Marks this device as controlling before opening the panel. The remote-control command
     * handler ignores incoming commands while this mark is set.
     */
    public void showControlPannel() {
        if (controledByRemote()) {
            Toast.makeText(this, R.string.browser_already_controled_by_remote, Toast.LENGTH_SHORT).show();
        } else {
            RemoteControlPannel.setControlledRemote(true);
            startActivity(new Intent(this, RemoteControlPannel.class));
        }
    }

    /**
     * Opens the menu for the current orientation, anchored on the settings button.
     */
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

    /**
     * Toggles the menu for the current orientation; the MENU key uses this.
     */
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

    /**
     * Builds the tip, the menus, the gesture detector, the tab list and the buttons. It must run
     * after setContentView and before any tab is added, since it creates mWebViews. All four menu
     * arrays take the stored desktop-UA state before one pair is chosen by role.
     */
    private void buildComponents() {
        mTip = new TipMessage(this, new TipMessage.onCloseListener() {
            @Override
            public void onClose(boolean optionChecked) {
                SharedPreferences.Editor edit = Controller.getInstance().getPreferences().edit();
                // The tip's option means do not show again, so its inverse is stored as
                // ShowSyncingActionTips.
                edit.putBoolean("ShowSyncingActionTips", !optionChecked);
                edit.commit();
            }
        });
        final SharedPreferences preference = Controller.getInstance().getPreferences();
        mPhoneLanscapeMenuIterms[6].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);
        mPhonePortraitMenuIterms[1].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);
        mTabletLanscapeMenuIterms[2].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);
        mTabletPortraitMenuIterms[0].hasChecked = preference.getBoolean("BrowserUseDesktopUserAgent", false);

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
        Controller.getInstance().setWebViewList(mWebViews);

        mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);

        mBottomBar = (LinearLayout) findViewById(R.id.BottomBarLayout);
        // An empty click listener makes the bar consume taps, so they do not pass to the views
        // behind it.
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

        // The non-master layout has a normal and a fake copy of each button, and both copies get
        // listeners. Each field ends up holding the last one looked up.
        if (!BrowserApplication.mRunAsMaster) {
            mGoBackView = (ImageButton) findViewById(R.id.fakeGoBackBtn);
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

    /**
     * Only a change of the bookmarks-source key triggers a refresh.
     */
    private void registerPreferenceChangeListener() {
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

    /**
     * Every tab rereads its options; only the current tab reloads, and only when asked.
     */
    public void applyPreferences(boolean reload) {
        for (SpdWebView view : mWebViews) {
            view.initializeOptions(false);
        }
        if (reload) {
            mCurrentWebView.reload();
        }
    }

    /**
     * Sets the bookmarks source to the internal store, whatever the preference holds.
     */
    private void updateBookmarksDatabaseSource() {
        BookmarksProviderWrapper.setBookmarksSource(BookmarksProviderWrapper.BookmarksSource.INTERNAL);
    }

    public void doImportBrowserHistoryBookmarks() {
        BrowserHistoryBookmarksCopier importer = new BrowserHistoryBookmarksCopier(this, null);
        new Thread(importer).start();
    }

    /**
     * WebView timers are process-wide, so resuming them through the current tab resumes them for
     * every tab.
     */
    private void resumeWebViewTimers() {
        if (CookieSyncManager.getInstance() != null) {
            CookieSyncManager.getInstance().startSync();
        }
        mCurrentWebView.resumeTimers();
    }

    /**
     * Pauses the process-wide timers and cookie sync only when the activity is paused and the
     * current tab is not loading, so a running load can finish; onPageFinished calls this again
     * later. Returns whether it paused.
     */
    private boolean pauseWebViewTimers() {
        boolean inLoad = mCurrentWebView.isLoading();
        boolean paused = false;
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
        if ((contentDisposition == null || !contentDisposition.regionMatches(true, 0, "attachment", 0, 10))
                && (mimetype == null || !mimetype.startsWith("text/"))) {
            // Try to perform a view, only if defined handler exists!
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                ComponentName myName = getComponentName();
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
        doDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
    }

    /**
     * Black fullscreen backdrop for custom views. It consumes every touch, so touches do not reach
     * the page beneath.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(
                    android.R.color.black));
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // let contents inside do anything they want.
            return true;
        }
    }

    /**
     * Only one custom view at a time: while one is shown, a new request is refused by calling its
     * callback's onCustomViewHidden at once. A FrameLayout whose focused child is a VideoView is
     * played by the activity. Returning false from onError makes the player call the completion
     * listener, which closes the view. Any other view is only wrapped fullscreen. Both kinds are
     * added over the decor view.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "showCustomView ...." + mCustomViewContainer );
        if (mCustomViewContainer != null){
            callback.onCustomViewHidden();
            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "hide current CustomView ...." + mCustomViewContainer);
        }else{
            if(view instanceof FrameLayout && ((FrameLayout)view).getFocusedChild() instanceof VideoView){
                if (Constants.DEBUG_ALL){
                    Log.e("BrowserActivity", "frame layout : " + view.getClass().getName());
                }
                if (Constants.DEBUG_ALL){
                    Log.e("BrowserActivity", "custom view : " + ((FrameLayout)view).getFocusedChild().getClass().getName());
                }
                if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "showCustomView 2 ...." + mCustomViewContainer );
                mCustomViewContainer = (FrameLayout)view;
                mCustomViewCallback = callback;
                mCustomVideoView = (VideoView)mCustomViewContainer.getFocusedChild();
                getWindow().getDecorView();
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                mFullscreenContainer = new FullscreenHolder(this);
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                updateFullscreenStatus(true);
                mCustomVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mCustomViewContainer != null) {
                            mp.stop();
                        }
                        hideCustomView();

                    }
                });
                mCustomVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        return false;
                    }
                });

                mCustomVideoView.start();
            }else{
                getWindow().getDecorView();
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                mFullscreenContainer = new FullscreenHolder(this);
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                mCustomViewContainer = (FrameLayout)view;
                updateFullscreenStatus(true);
                mCustomViewCallback = callback;

            }
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "showCustomView 3 ...." + mCustomViewContainer );

        }
    }

    /**
     * Leaves fullscreen, tells the page the view is hidden, and removes the backdrop; does nothing
     * when no custom view is shown.
     */
    public void hideCustomView() {
        if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 0..." + mCustomViewContainer   );
        if (mCustomViewContainer != null) {
            updateFullscreenStatus(false);
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 1..." + mCustomViewContainer   );
            mCustomViewCallback.onCustomViewHidden();
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 2..." + mCustomViewContainer   );
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomViewContainer = null;
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 3..." + mCustomViewContainer   );


        }
    }

    /**
     * Attaches the activity's listeners to the new current tab; addTab calls it right after
     * setting mCurrentWebView. Each context menu item carries an intent with the hit type and url,
     * which onContextItemSelected reads back. A chrome client is installed only when the tab has
     * none.
     */
    private void initializeCurrentWebView() {
        mCurrentWebView.setDownloadListener(this);
      mCurrentWebView.setWebViewClient(new SpdWebViewClient(MainActivity.this));
        mCurrentWebView.setOnTouchListener(this);
        mCurrentWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final WebView webView = ((WebView) v);
                final WebView.HitTestResult result = webView.getHitTestResult();
                int _TYPE = result.getType();
                if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "_TYPE = "+_TYPE + " : "+result.getExtra());
                // Links and image links. Each item gets the same intent holding the hit type and
                // the link url.
                if (_TYPE == HitTestResult.SRC_ANCHOR_TYPE || _TYPE == HitTestResult.ANCHOR_TYPE
                        ||  _TYPE == HitTestResult.IMAGE_ANCHOR_TYPE) {
                    Intent i = new Intent();
                    i.putExtra("EXTRA_ID_TYPE", _TYPE);

                    i.putExtra("EXTRA_ID_URL", result.getExtra());
                    if (_TYPE == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ) {
                        mSelectedImageAnchorUrl = null;
                            // the handler receives the href of the focused node
                            Message hrefMsg =  mH.obtainMessage(5000);
                            webView.requestFocusNodeHref(hrefMsg);

                        if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "SRC_IMAGE_ANCHOR_TYPE : "+result.getExtra());
                    } else if (Constants.DEBUG_ALL) {
                        Log.e("BrowserActivity", "_TYPE = "+_TYPE + " : "+result.getExtra());
                    }
                    // Item ids are the values onContextItemSelected switches on: 11 open, 12 new
                    // tab, 13 remote device, 15 copy, 14 download, 17 share.
                    MenuItem open = menu.add(Menu.NONE, 11, Menu.NONE, R.string.browser_Main_MenuOpen);
                    open.setIntent(i);

                    MenuItem openInNewTab = menu.add(Menu.NONE, 12, Menu.NONE, R.string.browser_Main_MenuOpenNewTab);
                    openInNewTab.setIntent(i);

                    MenuItem openInRemoteWindow = menu.add(Menu.NONE, 13, Menu.NONE, R.string.browser_Main_MenuOpenInRemoteWindow);
                    openInRemoteWindow.setIntent(i);

                    MenuItem copyLinkUrl = menu.add(Menu.NONE, 15, Menu.NONE, R.string.browser_Main_MenuCopyLinkUrl);
                    copyLinkUrl.setIntent(i);

                    MenuItem download = menu.add(Menu.NONE, 14, Menu.NONE, R.string.browser_Main_MenuDownload);
                    download.setIntent(i);

                    MenuItem shareLinkUrl = menu.add(Menu.NONE, 17, Menu.NONE, R.string.browser_Main_MenuShareLinkUrl);
                    shareLinkUrl.setIntent(i);

                    menu.setHeaderTitle(i.getStringExtra("EXTRA_ID_URL"));
                } else if (_TYPE == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    Intent i = new Intent();
                    i.putExtra("EXTRA_ID_TYPE", _TYPE);
                    i.putExtra("EXTRA_ID_URL", result.getExtra());
                    mSelectedImageAnchorUrl = null;
                        // the handler receives the href of the focused node
                        Message hrefMsg =  mH.obtainMessage(5000);
                        webView.requestFocusNodeHref(hrefMsg);

                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "SRC_IMAGE_ANCHOR_TYPE : "+result.getExtra());
                    MenuItem openInNewTab = menu.add(Menu.NONE, 12, Menu.NONE, R.string.browser_Main_MenuOpenNewTab);
                    openInNewTab.setIntent(i);

                    MenuItem openInRemoteWindow = menu.add(Menu.NONE, 13, Menu.NONE, R.string.browser_Main_MenuOpenInRemoteWindow);
                    openInRemoteWindow.setIntent(i);

                    MenuItem copyLinkUrl = menu.add(Menu.NONE, 15, Menu.NONE, R.string.browser_Main_MenuCopyLinkUrl);
                    copyLinkUrl.setIntent(i);
                    MenuItem downUrl = menu.add(Menu.NONE, 14, Menu.NONE, R.string.browser_Main_MenuDownUrl);
                    downUrl.setIntent(i);

                    MenuItem shareLinkUrl = menu.add(Menu.NONE, 17, Menu.NONE, R.string.browser_Main_MenuShareLinkUrl);
                    shareLinkUrl.setIntent(i);

                    MenuItem viewImage = menu.add(Menu.NONE, 18, Menu.NONE, R.string.browser_Main_MenuViewImage);
                    viewImage.setIntent(i);
                    MenuItem openImageInNewWindow = menu.add(Menu.NONE, 19, Menu.NONE, R.string.browser_Main_MenuOpenImageInNewWindow);
                    openImageInNewWindow.setIntent(i);
                    MenuItem openImageInRemoteDevice = menu.add(Menu.NONE, 20, Menu.NONE, R.string.browser_Main_MenuOpenImageInRemoteDevice);
                    openImageInRemoteDevice.setIntent(i);

                    MenuItem downloadImage = menu.add(Menu.NONE, 21, Menu.NONE, R.string.browser_Main_MenuDownloadImage);
                    downloadImage.setIntent(i);
                    MenuItem shareImageUrl = menu.add(Menu.NONE, 22, Menu.NONE, R.string.browser_Main_MenuShareImageUrl);
                    shareImageUrl.setIntent(i);

                    menu.setHeaderTitle(i.getStringExtra("EXTRA_ID_URL"));
                }


            else if (_TYPE == HitTestResult.IMAGE_TYPE ) {
                final Intent i = new Intent();
                i.putExtra("EXTRA_ID_TYPE", _TYPE);
                i.putExtra("EXTRA_ID_URL", result.getExtra());
                final MenuItem viewimage = menu.add(Menu.NONE, 11,
                        Menu.NONE, R.string.browser_Main_MenuViewImage);
                viewimage.setIntent(i);
                MenuItem copyLinkUrl = menu.add(Menu.NONE, 15,
                        Menu.NONE, R.string.browser_Main_MenuCopyImageUrl);
                copyLinkUrl.setIntent(i);
                MenuItem openInRemoteWindow = menu.add(Menu.NONE, 13,
                        Menu.NONE, R.string.browser_Main_MenuOpenInRemoteWindow);
                openInRemoteWindow.setIntent(i);
                MenuItem downClinkUrl = menu.add(Menu.NONE, 14,
                        Menu.NONE, R.string.browser_Main_MenuDownloadImage);
                downClinkUrl.setIntent(i);
                MenuItem shareLinkUrl = menu.add(Menu.NONE, 17,
                        Menu.NONE, R.string.browser_Main_MenuShareImageUrl);
                shareLinkUrl.setIntent(i);

                menu.setHeaderTitle(result.getExtra());
            } else if (_TYPE == HitTestResult.EMAIL_TYPE) {
                Intent sendMail = new Intent(MainActivity.this, MainActivity.class);
                sendMail.putExtra("EXTRA_ID_TYPE", _TYPE);
                sendMail.setAction("com.galvalia.screenshare.missemailapk.VIEW");
                sendMail.setData(Uri.parse("mailto:"+result.getExtra()));
                if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "mail ext = "+result.getExtra());
                MenuItem mailItem = menu.add(Menu.NONE, 16,
                        Menu.NONE, R.string.browser_Main_MenuSendEmail);
                mailItem.setIntent(sendMail);

                Intent intent = new Intent();
                intent.putExtra("EXTRA_ID_TYPE", _TYPE);
                intent.putExtra("EXTRA_ID_URL", result.getExtra());

                MenuItem copyLinkUrl = menu.add(Menu.NONE, 15,
                        Menu.NONE, R.string.browser_Main_MenuCopyEmailUrl);
                copyLinkUrl.setIntent(intent);

                MenuItem ShareLinkUrl = menu.add(Menu.NONE, 17,
                        Menu.NONE, R.string.browser_Main_MenuShareEmailUrl);
                ShareLinkUrl.setIntent(intent);

                menu.setHeaderTitle(result.getExtra());
            }

        }
    });
        if(mCurrentWebView.getWebChromeClient() == null){
            mCurrentWebView.setWebChromeClient(new WebChromeClient() {

                // file chooser with an accept type
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
                {
                    // Only one chooser at a time: while mUploadMessage is set, new requests are
                    // ignored. The picked file comes back through onActivityResult with request
                    // code 2.
                    if(mUploadMessage == null){
                        mUploadMessage = uploadMsg;
                        Intent i = createDefaultOpenableIntent();
                        MainActivity.this.startActivityForResult(i, 2);
                    }
                }

                // file chooser without an accept type
                public void openFileChooser(ValueCallback<Uri> uploadMsg)
                {
                    // The chooser always asks for any type, so an empty accept type loses nothing.
                    openFileChooser(uploadMsg, "");
                }

                // file chooser with an accept type and a capture hint
                public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                            String acceptType,
                                            String capture)
                {

                    openFileChooser(uploadMsg, acceptType);
                    if(mUploadMessage == null){
                        mUploadMessage = uploadMsg;
                    }
                }

                // the form the WebView asks with for a program that targets API 21 or later: the
                // chooser and its result go through openFileChooser, the result handed on as an
                // array. While another chooser is pending it returns false, and the WebView
                // answers the page with nothing.
                @Override
                public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams)
                {
                    ValueCallback<Uri> single = new ValueCallback<Uri>() {
                        @Override
                        public void onReceiveValue(Uri value) {
                            filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
                        }
                    };
                    openFileChooser(single, "");
                    return mUploadMessage == single;
                }
                @Override
                public Bitmap getDefaultVideoPoster() {

                    // Decoded once per process and shared through the static field.
                    if (mDefaultVideoPoster == null) {
                        mDefaultVideoPoster = BitmapFactory.decodeResource(
                                MainActivity.this.getResources(), R.drawable.browser_default_video_poster);
                    }
                    return mDefaultVideoPoster;
                }
                @Override
                public View getVideoLoadingProgressView() {
                    if (mVideoProgressView == null) {
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        mVideoProgressView = inflater.inflate(R.layout.browser_video_loading_progress, null);
                    }
                    return mVideoProgressView;
                }
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onShowCustomView");
                    MainActivity.this.showCustomView(view, callback);


                }

                @SuppressWarnings("deprecation")
                @Override
                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onShowCustomView with orientation = "+requestedOrientation);
                    MainActivity.this.showCustomView(view, callback);

                }
                @Override
                public void onHideCustomView() {
                    MainActivity.this.hideCustomView();
                }

                // Grant twice the required storage.
                @Override
                public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                    // For example, 5 MB required gives a quota of 10 MB.
                    quotaUpdater.updateQuota(2 * requiredStorage);
                }

                // At 100, cookies are synced and the stop icon returns to reload. While the
                // activity is paused, every progress step broadcasts the tab's index on the
                // refreshwebview action, provided the tab is still in the list.
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    ((SpdWebView) view).setProgress(newProgress);
                    if (Constants.DEBUG_ALL) Log.i("BrowserActivity", "onProgressChanged :"+newProgress);
                    if (newProgress == 100){
                        CookieSyncManager.getInstance().sync();
                        updateInsideGoButton(view, false);
                    }
                    setProgress(view, newProgress);
                    if (Constants.DEBUG_ALL) Log.i("BrowserActivity", "onProgressChanged :"+newProgress);
                    if(mActivityInPause){
                        int pos = mWebViews.indexOf(view);
                        if(pos >=0){
                            Intent intent = new Intent("com.galvalia.browser.refreshwebview");
                            intent.putExtra("index", getAllWebViewsWithOrder().indexOf(view));
                            sendBroadcast(intent);
                        }
                    }
                }
                @Override
                public void onReceivedIcon(final WebView view, Bitmap icon) {

                    // The favicon is stored on a background thread, and the icon is refreshed;
                    // updateInsideGoButton ignores tabs that are not current.
                    new Thread(new FaviconUpdaterRunnable(MainActivity.this,
                            view.getUrl(), view.getOriginalUrl(), icon)).start();
                    if (view instanceof SpdWebView) {
                        updateInsideGoButton(view, false);
                    }
                    super.onReceivedIcon(view, icon);
                }

                // A page that opens a window gets a new tab inserted right after the displayed
                // one, with the displayed tab as parent. The transport hands the new web view back
                // to the opener. When memory is short and 6 tabs exist, the idlest tab is closed
                // first, or the next idlest when that is the opening tab. Returns false when the
                // tab could not be created, so the page gets no window.
                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    boolean rc = false;

                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onCreateWindow ... views number = " + mViewFlipper.getChildCount() );
                    if(needMoreFreeMemory()){
                        // page limit while memory is short
                        if (mViewFlipper.getChildCount() >= 6) {
                            removeIdlestPage((SpdWebView) view);
                        }
                    }

                    int currIndex = mViewFlipper.getDisplayedChild();
                    if (addTab(false, currIndex, true)) {
                        transport.setWebView(mCurrentWebView);
                        resultMsg.sendToTarget();
                        rc = true;
                    }
                    return rc;
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if(view == mCurrentWebView){
                        updateTitle();
                    }
                    // History is recorded for every tab, not only the current one, on a background
                    // thread and only for a non-empty url.
                    startHistoryUpdaterRunnable(title, view.getUrl(), view.getOriginalUrl());
                    super.onReceivedTitle(view, title);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onJsAlert");
                    // A fullscreen custom view is closed first, so the dialog is shown over the
                    // page.
                    if (mCustomViewContainer != null) {
                        hideCustomView();
                    }
                    // Not cancelable, so the JavaScript result is always answered through the
                    // button.
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.browser_Commons_JavaScriptDialog)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onJsConfirm");
                    if (mCustomViewContainer != null) {
                        hideCustomView();
                    }
                    // OK confirms and Cancel cancels; the dialog is not cancelable otherwise, so
                    // one of the two always answers.
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.browser_Commons_JavaScriptDialog)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();

                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.cancel();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message,
                                          String defaultValue, final JsPromptResult result) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onJsPrompt");
                    if (mCustomViewContainer != null) {
                        hideCustomView();
                    }
                    LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                    final View v = factory.inflate(R.layout.browser_javascript_prompt_dialog, null);
                    ((TextView) v.findViewById(R.id.JavaScriptPromptMessage)).setText(message);
                    ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).setText(defaultValue);
                    // OK returns the edited text; Cancel or a cancel answers with cancel.
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.browser_Commons_JavaScriptDialog)
                            .setView(v)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            String value = ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).getText()
                                                    .toString();
                                            result.confirm(value);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            result.cancel();
                                        }
                                    })
                            .show();
                    return true;
                }
                @Override
                public void onGeolocationPermissionsShowPrompt(
                        String origin, final GeolocationPermissions.Callback callback) {
                    if (Constants.DEBUG_ALL) Log.i("BrowserActivity", "onGeolocationPermissionsShowPrompt()");
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                    final String mOrigin = origin;

                    // Yes or No answers with retain false, so the choice is not remembered and the
                    // origin is asked again next time.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mCurrentWebView.getContext());
                    builder.setTitle(R.string.browser_alert_title);
                    builder.setMessage(R.string.browser_geo_location_prompt)
                            .setCancelable(false)
                            .setPositiveButton(R.string.browser_Commons_Yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            callback.invoke(mOrigin, true, false);
                                        }
                                    })
                            .setNegativeButton(R.string.browser_Commons_No,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            callback.invoke(mOrigin, false, false);
                                        }
                                    });
                    AlertDialog alert = builder.create();

                    alert.show();

                }

            });}
    }

    /**
     * Builds a system chooser whose main intent picks any openable file, with the camera,
     * camcorder and sound recorder offered as extra choices. Building it also sets a new camera
     * file path.
     */
    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera, camcorder and sound
        // recorder.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooser = createChooserIntent(createCameraIntent(),
                createCamcorderIntent(), createSoundRecorderIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }

    private Intent createChooserIntent(Intent ...intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        return chooser;
    }

	/**
	 * The camera writes to DCIM/browser-photos/<current ms>.jpg. The path is kept because the
	 * camera's result may come back without an intent.
	 */
	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
				File.separator + "browser-photos");
		cameraDataDir.mkdirs();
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
            // Any failure while sending the key is rethrown as an AssertionError.
            throw new AssertionError(e);
        }
	}
	
	/**
	 * Stops when external storage is not usable; checkCardState's true flag lets it show a
	 * message. The download item carries the cookies stored for url. A url already in the download
	 * list is queued again only after the user confirms.
	 */
	private void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		if(Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "doDownloadStart url:" + url + "\nuserAgent :" + userAgent
				  +"\ncontentDisposition :"+ contentDisposition +"\nmimeType :"+mimetype
				  +"\nlength :" + contentLength);               
		if(!ApplicationUtils.checkCardState(this, true))
			return ;

		String cookies = CookieManager.getInstance().getCookie(url); 
		final DownloadItem item = new DownloadItem(this, url, userAgent, contentDisposition, 
												   mimetype, cookies, contentLength);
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
	 * Reports memory pressure when fewer than 30 MB (31,457,280 bytes) are available, or by tab
	 * count alone. Most callers also require 6 flipper children before evicting.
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
	 * Loads url into the current tab; no tab is added. The desktop-UA flag is not read here, since
	 * setSyncedWebViewSettings has already applied it.
	 */
	void addTabForSync(String url, boolean useDesktopUA){
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "addTabForSync : " + url);
		if (url != null && url.length() > 0)
			navigateToUrl(url);
	}
	
    /**
     * Evicts first when memory is short and 6 tabs exist, then appends a tab that shows the home
     * page.
     */
    public void addNewWindow() {
        if(needMoreFreeMemory() && mViewFlipper.getChildCount() >= 6)
            removeIdlestPage();
        
        addTab(true);
    }

	/**
	 * Appends a tab at the end, with no parent.
	 */
	boolean addTab(boolean navigateToHome){
     	return addTab(navigateToHome, -1, false);
    }
	
    /**
     * Opens url in a new appended tab. An empty or null url adds nothing and returns false.
     */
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
    
	/**
	 * Evicts while keeping the current tab.
	 */
	public boolean removeIdlestPage(){
	    return removeIdlestPage(mCurrentWebView);
	}
	
	/**
	 * With one tab, resets its rank to 0 and removes nothing. Otherwise it closes the tab with the
	 * largest mWindowIndex, or the second largest when that tab is root, so root survives. For
	 * example, with ranks A0, B1, C2 and root C, B is closed. Always returns true.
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
	
	/**
	 * Records the container as the tab's mParentView; removeWebViewWindow and flipToTab use it to
	 * find the flipper child.
	 */
	public SpdWebView createWebView(FrameLayout view, SpdWebView parent) {
		SpdWebView wv = mWebViewFactory.attachWebViewToLayout(this, view, 1, parent);
		wv.mParentView = view;
		return wv;
	}
	
	/**
	 * Creates a tab in an inflated container; with force, the tab at parentIndex is passed to the
	 * factory as parent. The old current tab is paused, and the new tab becomes current and gets
	 * its listeners. It is then inserted right after parentIndex, or appended, at the same index
	 * in mWebViews and the flipper, ranked most recent, shown with a slide-in, and resumed. For
	 * example, parentIndex 1 with three tabs inserts at index 2.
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
	 * The last remaining tab is never removed. After removal, the flipper's displayed child picks
	 * the new current tab, which is ranked most recent and resumed.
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
	 * Remote control is active for any state other than -1 and 1; for example, 0 and 2 count as
	 * controlled.
	 */
	public boolean controledByRemote() {
		int controllerState = RemoteControlPannel.getControllerState();
		return (controllerState != -1
			&& controllerState != 1);
	}
	
	/**
	 * Ranks wv as most recent (0) and renumbers the others 1, 2 and so on in their previous order.
	 * For example, A0 B1 C2 with C made top becomes C0 A1 B2. When wv's rank is negative, every
	 * tab, wv included, is shifted up by one instead, so -1 becomes 0. While controlled, it also
	 * schedules an image sync.
	 */
	public void setAsTopWindowIndex(SpdWebView wv){		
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
        // The window to show next is chosen before the view is removed, and found again among the
        // flipper's children after. Removing the current window moves to the next one when it is
        // first, else to the previous one; removing another keeps the current one shown.
        int nextIndex = mWebViews.indexOf(mCurrentWebView);
        if (wv == mCurrentWebView) {
            if (nextIndex < 1) {
                nextIndex++;
            } else
                nextIndex--;
        }
        // For example, with tabs A, B, C and B current, removing B shows A; removing A while A is
        // current shows B.
        SpdWebView next = mWebViews.get(nextIndex);
        synchronized (mViewFlipper) {
            mViewFlipper.removeView(wv.mParentView);
            mWebViewFactory.detachWebViewFromLayout(wv);
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(next.mParentView));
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
        // Only windows placed after wv in the recency order have their mWindowIndex lowered by one.
        for (int i = 0; i < tmpList.size(); i++) {
            if (tmpList.get(i) == wv) {
                for (int j = i + 1; j < tmpList.size(); j++) {
                    tmpList.get(j).mWindowIndex--;
                }
                break;
            }
        }

        mWebViews.remove(wv);
        wv.destroySafety();
        
        System.gc();

        printAllWebs();
    }

	/**
	 * flip true animates and makes the new tab most recent. FlipRunnable passes false, so the tabs
	 * it passes keep their ranks. ViewFlipper wraps from the first child to the last, so callers
	 * check the position when wrapping is not wanted.
	 */
	private synchronized void showPreviousTab(boolean flip) {
        if (mViewFlipper.getChildCount() > 1) {
            if (flip) {
                mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromLeftAnimation());
                mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToRightAnimation());
            } else {
                mViewFlipper.setInAnimation(null);
                mViewFlipper.setOutAnimation(null);
            }

            mViewFlipper.showPrevious();
            mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
            if(flip)
                setAsTopWindowIndex(mCurrentWebView);
            updateUI();
        }
    }

	/**
	 * Jumps to the last tab through flipToTab; flip is not read.
	 */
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
	 * A tab not in the list is left alone and true is returned. The current tab goes through
	 * removeCurrentTab, which returns false for the last tab. Any other tab is removed while the
	 * current tab stays shown and is ranked most recent.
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

	/**
	 * The history entry is written on a background thread; an empty url records nothing.
	 */
	private void startHistoryUpdaterRunnable(String title, String url, String originalUrl) {
		if (url != null && url.length() > 0) {
	    	Thread t = new Thread(new HistoryUpdater(this, title, url, originalUrl));
	    	t.start();
		}
	}

	
    /**
     * Stops a running load first, then navigates, or reloads when url is the page already loaded.
     * A null or empty url does nothing.
     */
    public void navigateToUrl(String url) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "-------------> navigateToUrl :" + url);
        if (url != null && url.length() > 0) {
            if(mCurrentWebView.isLoading()) {
                if (Constants.DEBUG_ALL)
                    Log.e("BrowserActivity", "current WebView stop Loading 00...");
                
                mCurrentWebView.stopLoading();
            }
            
            if (!mCurrentWebView.isSameUrl(url)) {
                if (Constants.DEBUG_ALL)
                    Log.e("BrowserActivity", "navigateToUrl 2 :" + url);
                
                mCurrentWebView.navigateToUrl(url);
            } else
                mCurrentWebView.reload();
        }
    }
	
	/**
	 * Sends the current page to the peer, using the url the tab last loaded when the web view
	 * reports none.
	 */
	public void enterDualScreenMode() {
		String loadedUrl = mCurrentWebView.getUrl();
		if(loadedUrl == null || loadedUrl.length() <= 0)
			loadedUrl = mCurrentWebView.getLoadedUrl();
		openUrlInRemoteDevice(loadedUrl);
	}
	
	/**
	 * Calls within 3 s of the last accepted call return false at once, and the time is taken even
	 * for an empty url. When connected, the url, its cookies and the desktop-UA flag go as JSON
	 * under -678, then the peer browser is brought forward and a spinner shows. When not
	 * connected, connectRemoteBrowser puts the url into the launch intent instead. Returns true
	 * only when the JSON was sent.
	 */
	public boolean openUrlInRemoteDevice(final String url) {
		boolean result = false;
		if(System.currentTimeMillis() - mSyncActionTime < 3000) // ignore repeated sync requests within 3 seconds
			return false;
		mSyncActionTime = System.currentTimeMillis();
		
		if (Constants.DEBUG_ALL)
			Log.e("BrowserActivity", "openUrlInRemoteDevice : " + url);
		
		if (url != null && url.length() > 0) {
			if (hasBrowsersConnected()) {
				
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
			    		jo.put("user_agent", mCurrentWebView.hasRequestDesktopUA());
			    	} catch (JSONException e1) {
			    		e1.printStackTrace();
			    	} catch (Exception e2) {
			    		e2.printStackTrace();
			    	}
                    
    				Log.e("BrowserActivity", "Send URL: " + url);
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
	 * Builds the same launch intent as connectRemoteBrowser, without the url extras, and asks the
	 * service to start it on the peer. Returns true when sendRemoteActivity returns 1.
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

	/**
	 * Loads the home page preference into the current tab.
	 */
	public void navigateToHome() {
		navigateToUrl(Controller.getInstance().getPreferences().getString("GeneralHomePage",
        																  "http://www.homepage.example"));
	}
	
	
	/**
	 * A long BACK press moves the task to the background instead of finishing; onKeyDown's
	 * startTracking makes this callback happen.
	 */
	@Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
             moveTaskToBack(true);
             break;
        default:	
            result = super.onKeyLongPress(keyCode, event);
        }
        return result;
    }
	
	/**
	 * Resumes whichever tab is current when the delay ends, which need not be the tab current at
	 * posting time.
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
	
	/**
	 * Shows the previous tab, or moves the task to the background when the first tab is shown.
	 */
	public void goBackPage() {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "mCurrentWebView can not GoBack");

        if (mViewFlipper.getDisplayedChild() > 0) {
            mCurrentWebView.doOnPause();
            showPreviousTab(true);
            resumeWebViewDelay(500);
        } else {
            moveTaskToBack(true);
        }
    }
	
	/**
	 * Goes forward in history, else to the next tab; an alert shows when the last tab is
	 * displayed. For example, with 3 tabs and child 2 shown, 3 <= 3, so the alert appears. A
	 * pending FlipRunnable is cancelled first so it cannot flip afterwards.
	 */
	public void goNextPage() {
        if (mCurrentWebView.canGoForward()) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "mCurrentWebView goForward");

            mCurrentWebView.goForward();
        } else {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "mCurrentWebView can not GoBack. ");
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

    /**
     * MENU toggles the menu unless a custom view is shown, SEARCH is swallowed, and BACK only
     * closes a custom view, since onKeyDown handles BACK otherwise. These three keys return true.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("BrowserActivity", "onKeyUp : " + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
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
        // During a custom view, MENU is consumed here, so onKeyUp decides what it does.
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
                // hides the view. The key is tracked, so that holding it reaches onKeyLongPress.
                if (mCustomViewContainer == null) {
                    event.startTracking();
                    goBackPage();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resets the window title to the app name for the role.
     */
    private void clearTitle() {
        setTitle(getResources().getString(
                BrowserApplication.mRunAsMaster ? R.string.browser_ApplicationPhoneName
                        : R.string.browser_ApplicationTabletName));
    }

    /**
     * Puts the current tab's title into the role's title format, or resets the title when the tab
     * has none.
     */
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
     * Only the non-master layout has a fake top bar.
     */
    public void showFakeTopBar(boolean show) {
        if (!BrowserApplication.mRunAsMaster) {
            findViewById(R.id.fakeTopBarLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Same layout switch and window-count icon as updateUI, without refreshing the url, progress
     * and title. onResume uses it.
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

        // Icons exist for 1 to 6 tabs; any other count, 0 included, shows the more-windows icon.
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
     * Landscape hides the bottom bar and shows the fake top bar unless the url field is being
     * edited; portrait does the opposite. Then the window-count icon, progress, url, stop or
     * reload icon, title and network color are refreshed from the current tab.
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



    /**
     * Fling switching is on unless the preference turns it off.
     */
    private boolean isSwitchTabsByFlingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "UseSwitchTabFlingerMethod", true);
    }

    public void openAddBookmarkDialog() {
        // The id -1L makes the editor create a new bookmark from the current page's title and URL.
        Intent i = new Intent(this, EditBookmarkActivity.class);
        i.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
        i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mCurrentWebView.getTitle());
        i.putExtra("EXTRA_ID_BOOKMARK_URL", mCurrentWebView.getUrl());
        startActivity(i);
    }

    public void openBookmarksHistoryActivity(final boolean showBookmarkFirst) {
        // The chosen URL comes back to the bookmark/history branch of onActivityResult.
        Intent i = new Intent(this, FragmentBookmarkHistoryTabs.class);
        i.putExtra("SHOW_BOOKMARK_FIRST", showBookmarkFirst);
        startActivityForResult(i, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
    }

    /**
     * Uses request code 0, so the chosen url returns through the bookmark branch of
     * onActivityResult.
     */
    public void openAddBookmarkActivity() {
        Intent i = new Intent(this, FragmentBookmarkHistoryTabs.class);
        i.putExtra("SHOW_BOOKMARK_FIRST", true);
        i.putExtra("ADD_NEW_BOOKMARK", true);

        i.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
        i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mCurrentWebView.getTitle());
        i.putExtra("EXTRA_ID_BOOKMARK_URL", mCurrentWebView.getUrl());

        startActivityForResult(i, 0);
    }

    /**
     * Opens the downloads list with request code 1.
     */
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



    /**
     * Opens the tab grid with request code 3; onActivityResult only logs it.
     */
    public void showAllTabs() {
        Intent intent = new Intent(this, GridWebViews.class);
        startActivityForResult(intent, 3);
    }


    /**
     * The confirmation text depends on whether downloads are unfinished; Yes quits in both cases.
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

    /**
     * Skipped while a custom view is shown. On API 16 and later, the layout algorithm is NORMAL
     * during the UI update and NARROW_COLUMNS after it. An open tip is closed and shown again at
     * the new anchor. An open menu for the old orientation is closed, and the new orientation's
     * menu opens 500 ms later.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "onConfigurationChanged : " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        if (mCustomViewContainer == null) {

            if (Build.VERSION.SDK_INT >= 16) {
                mCurrentWebView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.NORMAL);
                updateUI();
                mCurrentWebView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            } else {
                updateUI();
            }


            if (mTip.isShowing()) {
                mTip.close();
                showTipMessage();
            }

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
     * Delivers a picked file to the pending upload callback from outside the activity; the
     * callback is used once and then cleared.
     */
    public static void onFileUploadResult(Uri result) {
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * Request 0 returns a bookmark or history pick, opened in a new tab when EXTRA_ID_NEW_TAB is
     * set. Request 2 returns the upload: the picked uri, or when no intent came back, the camera
     * file if it exists, which is also sent to the media scanner. The callback gets null on cancel
     * and is cleared in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (DEBUG)
            Log.d("BrowserActivity", "onActivityResult : req code = " + requestCode);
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

    /**
     * Closes the spinner and the alerts. Closing the spinner also loads a parked url directly on
     * the non-master side.
     */
    @Override
    protected void onStop() {
        dismissSpinUI();
        clearAlertDialogs();

        super.onStop();
    }

    /**
     * mActivityInPause makes a repeated pause do nothing. The tab and the timers are paused
     * (timers only when not loading), download events stop, and this foreground span is added to
     * mHasRunTime.
     */
    @Override
    protected void onPause() {
        super.onPause();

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

    /**
     * Fullscreen is turned off on every resume. The rest runs only after a pause or on the first
     * resume: timers restart, the tab resumes, the layout updates, timing starts and download
     * events are received again.
     */
    @Override
    protected void onResume() {
        if (Constants.DEBUG_ALL)
            Log.i("BrowserActivity", "onResume");
        super.onResume();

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

    /**
     * Schedules the premium prompt for when total foreground time reaches 20 minutes, if
     * Date.getDay() gives a different weekday for the recorded time than for now. For example,
     * after 300,000 ms of running it is posted 900,000 ms later; once 20 minutes are used up,
     * nothing is scheduled.
     */
    public void showPremiumVersionInstallInfo() {
        long popedMessageDate = Controller.getInstance().getPreferences().getLong(
                "MarketStrategyForPremiumBrowserDate", 0);

        Date d = new Date();
        Date d0 = new Date(popedMessageDate);

        if (d.getDay() != d0.getDay()) {
            if (mHasRunTime < 1200000L) {
                mH.removeCallbacks(mPremiumVersionInstallRunnable);
                mH.postDelayed(mPremiumVersionInstallRunnable, 1200000L - mHasRunTime);
            }
        }
    }

    /**
     * Returns within 2 h (7,200,000 ms) of the recorded time. Otherwise it records now and posts
     * the prompt 10 minutes (600,000 ms) later, so the time is recorded at scheduling, not at
     * showing.
     */
    public void showScreenShareMarketStrategyInfo() {
        long popedMessageDate = Controller.getInstance().getPreferences().getLong(
                "MarketStrategyForScreenShareDate", 0);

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

    /**
     * Ignores a tab that is not a flipper child. The current tab is only reranked, redrawn and
     * refreshed. Another tab cancels any pending flip and posts FlipRunnable to step there.
     */
    public void flipToTab(SpdWebView wv) {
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
                stopWindowFlipper();
                mFlipRunnable.setStopFlipViewPos(tabIndex);
                mH.post(mFlipRunnable);
            }
        }
    }

    public void stopWindowFlipper() {
        mH.removeCallbacks(mFlipRunnable);
    }


    /**
     * Clears url focus on any touch and returns the gesture detector's result. The fling handler
     * returns false even when it switches tabs, so the web view still gets the events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        clearUrlBarFocus();
        return mGestureDetector.onTouchEvent(ev);
    }

    /**
     * Draws the whole page into an RGB_565 bitmap of page width by content height and writes it as
     * PNG to /sdcard/capture.png; PNG ignores the quality of 0. Returns false when the file cannot
     * be opened or the size is invalid, for example a zero height.
     */
    public boolean saveWebViewImage() {
        Picture p = mCurrentWebView.capturePicture();
        String msg = "image width = " + p.getWidth() + ", height = " + mCurrentWebView.getContentHeight();
        if (Constants.DEBUG_ALL)
            Log.e("CAPTURE_IMG", msg);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(p.getWidth(), mCurrentWebView.getContentHeight(),
                    android.graphics.Bitmap.Config.RGB_565);
            if (bmp != null && p != null) {
                Canvas canvas = new Canvas(bmp);
                p.draw(canvas);


                FileOutputStream out = new FileOutputStream("/sdcard/capture.png");
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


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

    /**
     * A paused activity resumes timers so the load can run. The spinner closes and wv's parked url
     * is dropped, since a load has begun.
     */
    public void onPageStarted(WebView wv, String url) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "On Page Start!!!!!!!!!!!!!!!!!!!!!" + url);
        if (mActivityInPause) {
            resumeWebViewTimers();
        }

        dismissSpinUI((SpdWebView) wv, false);

        if (wv == mCurrentWebView) {
            showNaviNetworkTypeImage();
        }
    }

    /**
     * A tab that finishes with neither a url nor an original url, and was not stopped by the user,
     * is closed. For the current tab, the UI is refreshed, the url saved and its favicon kept. The
     * sync tip is shown for non-local pages when sync is possible, on the first recorded time
     * (stored time equal to now) or when the weekday differs from the stored one.
     */
    public void onPageFinished(WebView wv, String url) {
        if (Constants.DEBUG_ALL)
            Log.e("BrowserActivity", "onPageFinished " + mCurrentWebView + "?" + wv + " , " + url);

        if (mActivityInPause) {
            if (Constants.DEBUG_ALL)
                Log.e("BrowserActivity", "onPageFinished : pauseWebViewTimers , " + url);
            pauseWebViewTimers();

        }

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
     * The tip is anchored in landscape on the settings button for the master and the fake sync
     * button otherwise, and in portrait on the sync button. It shows 600 ms later.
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



    /**
     * Opens a mail app on the mailto uri, or an alert when none is installed.
     */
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

	/**
	 * Ids of the image items, 18 to 22, the same values the context menu adds for image links.
	 */
	private static final int IDM_CONTEXT_OPEN_IMAGE_THIS = 18;

	private static final int IDM_CONTEXT_OPEN_IMAGE_NEWTAB = 19;

	private static final int IDM_CONTEXT_OPEN_IMAGE_REMOTE = 20;

	private static final int IDM_CONTEXT_DOWNLOAD_IMAGE = 21;

	private static final int IDM_CONTEXT_SHARE_IMAGE = 22;

	/**
	 * tel: opens the dialer. sms: splits the number and an optional body: sms:12345?body=hi gives
	 * address 12345 and sms_body hi, and only a query starting with body= is used. Any other
	 * scheme opens with ACTION_VIEW. A missing SMS app is only logged; any other failure shows an
	 * error dialog with the url.
	 */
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
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "Error sending sms "+exception.getMessage());
                }
            }
            else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch(Exception exception)
        {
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

	/**
	 * Stores the credentials through the current tab.
	 */
	public void setHttpAuthUsernamePassword(String host, String realm,
			String username, String password) {
		mCurrentWebView.setHttpAuthUsernamePassword(host, realm, username, password);
	}

	/**
	 * Reads the hit type and url that the context menu put into each item's intent. For image
	 * links and for a missing type (0), url becomes the href from requestFocusNodeHref; if it has
	 * not arrived, the item goes to super. image_url keeps the original extra. Items 18 to 22 act
	 * on image_url, and 11 to 15 and 17 act on url. Unknown ids, and items without an intent or
	 * url, go to super.
	 */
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
			doDownloadStart(image_url, null, null, null, 0);
			break;
		}
		case IDM_CONTEXT_OPEN_IMAGE_NEWTAB: {
			// Here eviction needs only memory pressure and more than one tab, not 6 tabs.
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


	/**
	 * Download events can arrive from other threads, so they are handled on the UI thread. A
	 * successful finish shows a toast and broadcasts the file name. A failure that is not a pause
	 * shows the limit dialog or an error toast. Paused items are silent. Both events refresh the
	 * url title.
	 */
	@Override
	public void onDownloadEvent(final String event, final Object data) {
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

	/**
	 * The master ignores these reports. Network on: without local network, a current tab that
	 * failed for network reasons switches to the service and reloads; open alerts close; the state
	 * becomes 2. Network off: without local network, the alert shows only on the change into state
	 * 1, the spinner closes (loading a parked url directly) and every tab is marked as without
	 * network; the state becomes 1.
	 */
	protected void onRemoteNetworkChanged(boolean remote_have_network) {
		if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "received CUSTOMDATA_SPEC_NETWORK_STATUS = " + remote_have_network + ", old = " + mRemoteDeviceHasNetwork);
		if (BrowserApplication.mRunAsMaster) return;
		if (remote_have_network) { // reconnect
			if (BrowserApplication.mRunAsMaster) return;
			if (!mIsNetworkUp) { // setProxy for slave
				if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "CUSTOMDATA_SPEC_NETWORK_STATUS reload() & setNetworkAvailable : TRUE");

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
			mRemoteDeviceHasNetwork = 2;
		} else { // disconnect
			if (!BrowserApplication.mRunAsMaster) {
				if (!mIsNetworkUp) {
					if (mRemoteDeviceHasNetwork != 1) {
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
	 * After a load error, starts a full probe without a dialog, then sets the route for the next
	 * try on the non-master side. With local network, or with no peer browser, the tab loads
	 * directly. With a peer whose state is still unknown (0), only the state is requested. With a
	 * peer that has reported either on or off, the tab goes through the service.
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


	/**
	 * True when any app can handle ACTION_SEND with text/html.
	 */
	public static boolean isMailClientPresent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");

		ResolveInfo ri = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (ri != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the current tab, and only while controlled, schedules an image sync.
	 */
	public void onWebViewScrollChanged(SpdWebView wv, int l, int t, int oldl, int oldt) {
		if (mCurrentWebView != wv) return;
		if (!controledByRemote()) return;
		if (DEBUG) Log.e("BrowserActivity", "onWebViewScrollChanged : " + l + "," + t);
		sendRemoteControlImage();
	}

	/**
	 * Sizes of zero or less are skipped, since there is nothing to capture.
	 */
	public void onWebViewSizeChanged(SpdWebView wv, int w, int h,
			int ow, int oh) {
		if (mCurrentWebView != wv) return;
		if (!controledByRemote()) return;
		if (DEBUG) Log.e("BrowserActivity", "onWebViewSizeChanged : " + w + "," + h);
		if (w <= 0 || h <=0) return;
		sendRemoteControlImage();
	}

	/**
	 * Each new picture pushes the full sync 1.5 s further out, so it runs once the page stops
	 * repainting.
	 */
	@Override
	public void onNewPicture(WebView wv, Picture picture) {
		if (isActivityQuit) return;
		if (mCurrentWebView != wv) return;
		if (!controledByRemote()) return;
		mH.removeCallbacks(mPostLastPictureRunnable);
		mH.postDelayed(mPostLastPictureRunnable, 1500);
	}

	/**
	 * Each call pushes the partial sync 350 ms further out, so a scroll burst sends one image.
	 */
	public void sendRemoteControlImage() {
		mH.removeCallbacks(mPostRemoteControlImageRunnable);
		mH.postDelayed(mPostRemoteControlImageRunnable, 350);
		if (DEBUG) Log.d("BrowserActivity", "post remote control runnable...");
	}

	/**
	 * Double-tap turns on the wide viewport for the current tab. A one-finger fling of at most 220
	 * ms switches tabs when it is longer than the threshold and the page reports it cannot scroll
	 * further that way. The threshold is the smaller of display width / 2.5 and 320 dp; for
	 * example, 1080 pixels at density 3 gives min(432, 960) = 432. Flings wrap around: from the
	 * first tab to the last, and from the last to the first.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onDoubleTapEvent");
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
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return super.onFling(e1, e2, velocityX, velocityY);

			int FLIP_PIXEL_THRESHOLD = Math.min((int) (((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()/2.5f), ApplicationUtils.dip2px(MainActivity.this, 320));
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

    /**
     * Manages the single wait dialog mProgressDlg. run shows it when an id is pending and arms a
     * 30 s timeout. The timeout closes it with an expiry toast, switches the current tab to direct
     * loading and force-loads its parked url. closeDialog cancels both and closes silently.
     */
    private class ShowSpinUIRunnable implements Runnable
    {
    	/**
    	 * 0 means nothing is pending, so a run after closeDialog shows no dialog.
    	 */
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

			if (mProgressDlg == null && rsId != 0) {
			    mProgressDlg = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.browser_Commons_PleaseWait),
		                        getResources().getString(rsId));
			}
			mH.removeCallbacks(mSuspendDismissRunnable);
			mH.postDelayed(mSuspendDismissRunnable, 30000);
		}

		/**
		 * The dialog appears only after 300 ms, so short operations never flash it. If a dialog is
		 * already open, its message is set from id.
		 */
		public void showDialog(int id) {
			if (mProgressDlg == null) {
				rsId = id;
				mH.removeCallbacks(mShowSpinUIRunnable);
				mH.postDelayed(this, 300);
			} else {
				rsId = id;
				mProgressDlg.setMessage(getResources().getString(id));
			}
		}

		public void closeDialog() {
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

		/**
		 * Closes the dialog, then on the non-master side loads the current tab's parked url with
		 * loadUrl; the parked url ends cleared in every case.
		 */
		public void dismissDialog() {
			closeDialog();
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
