package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.utils.TipMessage;
import com.galvalia.screenshare.premium.view.RemoteImageView;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;
import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener, SlideMenu.onMenuClickListener, IDownloadEventsListener, DownloadListener,
		WebView.PictureListener {
	private final static boolean OPEN_REMOTE_CONTROL = false;
	private final static String TAG = "BrowserActivity";
	private static final boolean DEBUG = Constants.DEBUG_ALL;
	/**
	 * 30 000 ms, i.e. 30 s.
	 */
	private final static int WAITING_UI_TIMEOUT = 1000 * 30;

	/**
	 * Activity request codes. 4 is skipped here and used by SS_SERVICE_CONNECTED, so each code
	 * stays distinct.
	 */
	public final static int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
	public final static int OPEN_DOWNLOADS_ACTIVITY = 1;
	public final static int OPEN_FILE_CHOOSER_ACTIVITY = 2;
	public final static int RESULT_GRID_WEBVIEW = 3;
	public final static int RESULT_REMOTECONTROL_ACTIVITY = 5;

	public final static int SS_SERVICE_CONNECTED = 4;
	/**
	 * Results of connecting to the remote browser, 0..5. NOT_BIND_WITH_SERVICE_YET (-1) lies
	 * outside this range.
	 */
	public final static int SERVICE_NO_ERROR = 0;
	public final static int NO_CONNECTION_WITH_REMOTE_SERVICE = 1;
	public final static int ENABLE_CONNECTION_TO_REMOTE_APP_FAILED = 2;
	public final static int FOUND_SERVICE_OLD_VERSION = 3;
	public final static int NOT_FOUND_SERVICE = 4;
	public final static int NOT_FOUND_REMOTE_APP = 5;

	/**
	 * State of the remote device's network. It starts as unknown until a report arrives.
	 */
	public final static int REMOTE_NETWORK_UNKNOW = 0;
	public final static int REMOTE_NETWORK_OFF = 1;
	public final static int REMOTE_NETWORK_ON = 2;

	public static final String mSpringNetAppName = "ScreenShareBrowser";
	public static final String mSpringNetMarketName = "GoogleMarket";

	public static final String BROWSER_FAQ_ACTION = "com.galvalia.screenshare.faq.VIEW";
	public static final String BROWSER_QSG_ACTION = "com.galvalia.screenshare.qsg.VIEW";
	public static final String BROWSER_MISS_EMAILAPK_ACTION = "com.galvalia.screenshare.missemailapk.VIEW";
	public static final int NOT_BIND_WITH_SERVICE_YET = -1;

	/**
	 * In milliseconds.
	 */
	private final static int UPDATE_REMOTE_IMAGE_INTERVAL = 350;
	private int mRemoteVersion = -1;
	private boolean mIsConnectingBrowsers = false;
	private List<SpdWebView> mWebViews;
	private ViewFlipper mViewFlipper;
	private AutoCompleteTextView mRealUrlEditText;
	private GestureDetector mGestureDetector;
	private ImageButton mGoBackView;
	private ImageButton mGoForwardView;
	private ImageButton mAddWindowView;
	private ImageButton mWindowsView;
	private ImageButton mFakeWindowsView;
	private ImageButton mSyncView;
	private ImageButton mFakeSyncView;
	private SpdWebView mCurrentWebView;
	private TextView mUrlTextView;
	private ImageButton mBookmarksView;
	private ImageButton mAddBookmarkView;
	private ImageButton mSettingsButton;
	private ProgressBar mProgressBar;
	private Drawable mReloadStatusDrawable;
	private Drawable mStopStatusDrawable;
	private BroadcastReceiver mBrowserSyncReceiver;
	MediaPlayer mMediaPlayer = null;
	private SlideMenu mPortraitMenu;
	private SlideMenu mLandscapeMenu;
	AlertDialog mCheckVersionDlg = null;
	AlertDialog mSingleAlertDlg = null;
	AlertDialog mSingleAlertDlgEx = null;
	WebViewFactory mWebViewFactory = new WebViewFactory();
	Thread mQuickCheckThread = null;
	private String mSelectedImageAnchorUrl;
	private LinearLayout mBottomBar;
	MyScreenShareService mScreenShareService;
	private boolean mIsNetworkUp = false;
	private int mRemoteDeviceHasNetwork = REMOTE_NETWORK_UNKNOW;
	private boolean isActivityQuit = false;
	ProgressDialog mProgressDlg = null;
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
	/**
	 * Starts true, so the activity counts as paused until it is first resumed.
	 */
	private boolean mActivityInPause = true;
	public static MainActivity INSTANCE = null;
	public int mControlImageViewWidth = 0;
	public int mControlImageViewHeight = 0;
	private RemoteImageView mWebImageView;
	protected LayoutInflater mInflater = null;
	private FrameLayout mCustomViewContainer;
	private VideoView mCustomVideoView;
	private FrameLayout mFullscreenContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private IntentFilter mNetworkStateChangedFilter;
	private BroadcastReceiver mNetworkStateIntentReceiver;
	private TipMessage mTip;
	private ShowSpinUIRunnable mShowSpinUIRunnable = new ShowSpinUIRunnable();
	Process mProcess = null;

	public static final int MAX_WEBVIEW_COUNT = 6;
	/**
	 * 30 * 1024 * 1024 = 31 457 280 bytes (30 MiB).
	 */
	public static final int MINIMAL_MEMORY_LIMIT = 30 * 1024 * 1024;
	/**
	 * 1 200 000 ms = 20 minutes.
	 */
	private static final int PREMIUMBROWSER_PROMOTION_INTERVAL = 1000 * 60 * 20;
	/**
	 * 7 200 000 ms = 2 hours.
	 */
	private static final int SCREENSHARE_MARKET_INTERVAL = 1000 * 60 * 120;
	/**
	 * 600 000 ms = 10 minutes.
	 */
	private static final int SCREENSHARE_MARKET_SINGLE_DELAY = 1000 * 60 * 10;

	public static final String PACKED_SERVICE_FILE_SERVER = "ScreenShareServer.apk";
	public static final String PACKED_SERVICE_FILE_CLIENT = "ScreenShareClient.apk";

	/**
	 * Static, so a pending upload callback is shared by every instance of this activity.
	 */
	private static ValueCallback<Uri> mUploadMessage;
	private static Thread mInternetConnectionCheckThread = null;

	/**
	 * Fills the parent in both directions, centred.
	 */
	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	private final static int FOCUS_NODE_HREF = 5000;
	/**
	 * Consecutive ids Menu.FIRST + 10..21. Each context-menu action needs its own id.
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

	private static Bitmap mDefaultVideoPoster = null;
	private static View mVideoProgressView = null;

	private menuIterm[] mPortraitMenuIterms;
	private menuIterm[] mLanscapeMenuIterms;

	private long mRunningStartTime;

	/**
	 * One slide-menu entry: drawable and string resource ids, plus whether a checkbox is shown and
	 * its initial state.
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
	 * Only the desktop-view entry shows a checkbox, and every entry starts unchecked. This holds
	 * in all four lists.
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
	 * The phone landscape list is the portrait list with window, sync and bookmark entries added
	 * in front.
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

	private final menuIterm[] mTabletPortraitMenuIterms = new menuIterm[] {
			new menuIterm(R.drawable.browser_menu_desktop_view_sel, R.string.browser_menu_desktop_view, true, false),
			new menuIterm(R.drawable.browser_menu_settings_sel, R.string.browser_menu_settings, false, false),
			new menuIterm(R.drawable.browser_menu_service_settings_sel, R.string.browser_menu_screenshare_service, false, false),
			new menuIterm(R.drawable.browser_menu_downloads_sel, R.string.browser_menu_downloads, false, false),
			new menuIterm(R.drawable.browser_menu_share_sel, R.string.browser_menu_share, false, false),
			new menuIterm(R.drawable.browser_menu_home_sel, R.string.browser_menu_tohome, false, false) };

	private final menuIterm[] mTabletLanscapeMenuIterms = new menuIterm[] {
			new menuIterm(R.drawable.browser_menu_show_bookmarks_sel, R.string.browser_menu_show_bookmarks, false, false),
			new menuIterm(R.drawable.browser_menu_add_bookmark_sel, R.string.browser_menu_add_bookmark, false, false),
			new menuIterm(R.drawable.browser_menu_desktop_view_sel, R.string.browser_menu_desktop_view, true, false),
			new menuIterm(R.drawable.browser_menu_settings_sel, R.string.browser_menu_settings, false, false),
			new menuIterm(R.drawable.browser_menu_service_settings_sel, R.string.browser_menu_screenshare_service, false, false),
			new menuIterm(R.drawable.browser_menu_downloads_sel, R.string.browser_menu_downloads, false, false),
			new menuIterm(R.drawable.browser_menu_share_sel, R.string.browser_menu_share, false, false),
			new menuIterm(R.drawable.browser_menu_home_sel, R.string.browser_menu_tohome, false, false) };

	private String mCameraFilePath = null;
	private long mSyncActionTime = 0L;
	private long mHasRunTime = 0L;

	/**
	 * Decides whether a back or forward step is loaded through the remote device (proxy on) or
	 * directly (proxy off). A master instance returns at once and leaves the proxy setting as it
	 * is.
	 */
	public void preGobackOrForward(SpdWebView webview) {
		if (BrowserApplication.mRunAsMaster == true)
			return;

		// A working local network always wins: navigation goes direct even when browsers are
		// connected.
		if (mIsNetworkUp == true) {
			webview.setProxy(false);
		} else if (hasBrowsersConnected()) {
			// A failed version check turns the proxy off and brings the remote browser to the
			// front instead of navigating through it.
			if (!checkVersion()) {
				if (Constants.DEBUG_ALL)
					Log.e(TAG, "preLoad - checkRemoteVersion : false");
				webview.setProxy(false);
				forceRemoteBrowserToForeground(this, 0);
				return;
			}
			// The proxy is still turned on when the remote network is not yet known to be up; the
			// request only asks the remote side to report its state.
			if (mRemoteDeviceHasNetwork != REMOTE_NETWORK_ON) {
				sendCheckRemote3GRequest();
			}
			webview.setProxy(true);
		} else {
			// Any code not listed below turns the proxy on. That includes SERVICE_NO_ERROR,
			// FOUND_SERVICE_OLD_VERSION and NOT_FOUND_SERVICE.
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
		public int position = 0;

		FlipRunnable() {
		}

		public void setStopFlipViewPos(int pos) {
			position = pos;
		}

		@Override
		public void run() {
			// The tab being left is paused before flipping. The tab that ends up current is made
			// the top window and resumed 500 ms later.
			mCurrentWebView.doOnPause();
			// Steps one tab at a time until the displayed child equals position. The loop exits
			// only on that match, so position must be a child index the flipper can reach.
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

	@SuppressLint("HandlerLeak")
	private Handler mH = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Constants.DEBUG_ALL)
				Log.i(TAG, "msg = " + msg.what);

			// Once the activity is quitting, every message is dropped, including ones posted
			// before the quit.
			if (isActivityQuit == true)
				return;

			switch (msg.what) {
			case 1: {
				String clientInfo = (String) msg.obj;
				if (Constants.DEBUG_ALL)
					Log.e(TAG, clientInfo);
				// Only arg1 == 3 with arg2 == 0 restarts the client server. It is stopped now and
				// started again 3000 ms later.
				if (msg.arg1 == 3 && msg.arg2 == 0) {
					// restart the client server after a short delay
					mScreenShareService.stopClientServer();
					this.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Checked again because the activity may have started quitting during
							// the 3 s delay.
							if (isActivityQuit == false) {
								mScreenShareService.startClientServer();
							}
						}
					}, 3000);
				}
				break;
			}
			// The anchor URL arrives in the message bundle under the key "url" and replaces any
			// earlier selection.
			case FOCUS_NODE_HREF:
				mSelectedImageAnchorUrl = msg.getData().getString("url");
				break;
			default:
				break;
			}
		}
	};

	private Runnable mPostLastPictureRunnable = new Runnable() {
		@Override
		public void run() {

			if (isActivityQuit == true)
				return;

			if (DEBUG) {
				Log.e(TAG, "Post delayed Runnable syncContentToRemoteDevice");
			}

			// Pending periodic syncs are cancelled first, so a partial image cannot be sent after
			// this final full one (first argument true).
			mH.removeCallbacks(mPostRemoteControlImageRunnable);
			mCurrentWebView.syncContentToRemoteDevice(true, mControlImageViewWidth, mControlImageViewHeight);

		}
	};

	private Runnable mPostRemoteControlImageRunnable = new Runnable() {
		@Override
		public void run() {
			if (true == isActivityQuit) {
				return;
			}
			if (DEBUG) {
				Log.d(TAG, "Runnable syncContentToRemoteDevice");
			}
			// Partial sync (first argument false) using the current control image size. That size
			// is 0 x 0 until it is set.
			mCurrentWebView.syncContentToRemoteDevice(false, mControlImageViewWidth, mControlImageViewHeight);
		}
	};

	private Runnable mPremiumVersionInstallRunnable = new Runnable() {
		@Override
		public void run() {
			if (false == isActivityQuit) {
				SharedPreferences pref = Controller.getInstance().getPreferences();
				SharedPreferences.Editor edit = pref.edit();
				// The time is stored before the dialog is shown, so it is recorded even if the
				// dialog is dismissed.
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
									// Reached when no installed app can open the download URL.
									Toast.makeText(MainActivity.this, R.string.browser_no_market_player, Toast.LENGTH_SHORT).show();
								}
							}
						});

			}
		}
	};

	private Runnable mScreenShareMarketRunnable = new Runnable() {
		@Override
		public void run() {
			if (false == isActivityQuit) {
				SharedPreferences pref = Controller.getInstance().getPreferences();
				// Alternates between two messages: the stored index is flipped 0 -> 1 -> 0 before
				// showing. Index 0 shows the products page; 1 shows the Facebook page.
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
									// The explicit class sends the URL to this activity, so it
									// opens in this browser rather than in another app.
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
}
