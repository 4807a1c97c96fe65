package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;
import java.io.IOException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnTouchListener,
		SlideMenu.onMenuClickListener, IDownloadEventsListener,
		DownloadListener, WebView.PictureListener {

	Process mProcess = null;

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

	private static final boolean DEBUG = Constants.DEBUG_ALL;

	private boolean                     mIsNetworkUp = false;
	
	private ViewFlipper                 mViewFlipper;

	public static MainActivity INSTANCE = null;

	private BroadcastReceiver           mNetworkStateIntentReceiver;
	private IntentFilter                mNetworkStateChangedFilter;

	MyScreenShareService               mScreenShareService;

	private SpdWebView                  mCurrentWebView;
	private BroadcastReceiver mBrowserSyncReceiver;
	
	public int mControlImageViewWidth = 0;
	public int mControlImageViewHeight = 0;

	protected LayoutInflater mInflater = null;
	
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

		if (!mScreenShareService.isScreenShareServiceBinded() || !mScreenShareService.isServerOnBinding()) {
			mScreenShareService.bindService();
		}

		setProgressBarVisibility(true);

		// init layout
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		buildComponents();

		mViewFlipper.removeAllViews();;

		// update bookmarks
		updateBookmarksDatabaseSource();

		registerPreferenceChangeListener();

		// register network change receiver
		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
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
							String state = mIsNetworkUp ? "ON" : "OFF";
							mScreenShareService.sendCustomerData(-682, state.getBytes());
							// the master re-checks the connection while it is offline
							if (BrowserApplication.mRunAsMaster && !mIsNetworkUp) {
								checkInternetConnection(false);
							}
							break;
						
						case 13: // NOTIFY_REMOTE_CONTROL_PANNEL_CMD
								try {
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

	public void doAllCheckAndInitWorks(final Bundle savedInstanceState) {
		if (DEBUG)
			Log.e("BrowserActivity", "doAllCheckAndInitWorks");
		if (mScreenShareService.isServerOnBinding()) {
			if (DEBUG)
				Log.e("BrowserActivity", "isServerOnBinding 0 ... ");

			addTab(false);
			// wait up to 10s (20 tries, 500ms apart) for the service to bind
			mH.post(new Runnable() {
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
	
}
