/*
 * MainActivity is the main screen of the screen-share service. It shows this device's name, the
 * connection status and reason, the list of known remote devices and a scanning indicator, and it
 * hosts the dialogs for connecting, answering incoming requests, switching network type and the
 * about and help panes. Reads of ScreenShareSettings, DeviceManager and the app settings mostly
 * run on worker threads, Timer threads or AsyncTask background steps, and their results return to
 * the UI thread through runOnUiThread, onPostExecute or a Handler. Settings changes arrive as
 * messages on mSettingsCallbackHandler, which is attached in onResume and detached in onPause. The
 * service drives dialogs through the "DialogControlCommand" intent extra, read in onCreate and
 * onNewIntent. Most background jobs keep a field that stays non-null while they run, guarded by
 * their own lock, so a request made while one is pending is dropped.
 */
package com.galvalia.screenshare.service.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.common.DeviceState;
import com.galvalia.screenshare.service.common.NotConnectedReason;
import com.galvalia.screenshare.service.common.ServiceState;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.DeviceManager;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.service.settings.StateChangeInfo;
import com.galvalia.screenshare.service.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener so the help, search, wireless-network and logo views can share
 * one onClick, which dispatches on the clicked view's id.
 */
public class MainActivity extends SupportActivity implements View.OnClickListener {

	/**
	 * Public key string; onCreate passes it to the ActivitySettings constructor together with
	 * mainInfo.
	 */
	public static final String key = "com.galvalia.screenshare.MainActivity";
	private static final String mainInfo = "com.galvalia.screenshare.activity";
	private static final String TAG = "MainActivity";
	/**
	 * Delay in milliseconds for mWaitingConfirmTimer: 60000 ms is 60 s. When it expires, an
	 * unanswered incoming-request dialog is closed and confirmAuthReq(false) is sent.
	 */
	private static final int AUTO_SHOW_DIALOG_TIMEOUT = 60000; //auto hide dialog after 1 minutes 
	private TextView devicelisttitle;
	private TextView deviceName;
	private TextView connStatus;
	private TextView connStatusReason;
	private TextView wirelessType;
	private ListView listViewPaired;
	private ListView listViewNoDevice;
	private ImageButton searchDeviceBtn;
	private ImageButton moreinfobtn;
	public boolean isServiceON;
	private AnimationDrawable scanningAnimation; // scanning icon animation
	private ImageView scanningIv;
	/**
	 * Non-null while a status refresh runs; updateUI starts a new task only when this is null, and
	 * the task clears it in onPostExecute.
	 */
	private UpdateUIAsyncTask mUpdateUIAsyncTask = null;

	private String wirelessTypeContent;
	/**
	 * The three status strings hold "on" or "off". getWireLessStatus writes them, possibly on a
	 * background thread, and the wireless dialog's wirelessStatusShow reads them on the UI thread.
	 */
	private String btstatusContent = "off";
	private String wfstatusContent = "off";
	private String hotspotstatusContent = "off";
	/**
	 * formatDeviceName cuts names longer than this to 20 characters plus "...", so a 25-character
	 * name is shown as 23 characters.
	 */
	private static final int MAX_DEVICE_NAME_LEN = 20;
	private Object mUpdateUILock = new Object();
	
    private SimpleAdapter mListAdapter = null;
    private Object mPairedInfoLock = new Object();
    /**
     * Sorted snapshot of the device list, guarded by mPairedInfoLock. The click handlers index it
     * by row position, and updateList builds the rows in this same order, skipping null entries.
     */
    private List<DeviceInfo> mPairedInfoList = new ArrayList<DeviceInfo>();
    /**
     * True while a request or prompt dialog owned by this screen is up. List clicks open
     * notConnectedDialog only when it is false, and showConfirmDialog ignores repeated service
     * requests while it is true.
     */
    private boolean isDialogShowing = false;
    /**
     * Keeps connectRememberedDialog from stacking a second copy while one is open; the dialog's
     * buttons and cancel listener reset it.
     */
    private boolean isConnectedRememberedDialog = false; 
    
    /**
     * Loading spinner shown by resumeUI. UpdateDeviceListThread posts DISMISS_PROGRESS to close it
     * once the device list has loaded.
     */
    private ProgressDialog progress;
    /**
     * Receives mSettingsCallbackHandler in onResume and null in onPause, so settings callbacks
     * reach the screen only while it is resumed.
     */
    private ActivitySettings activitySettings;
    
    
    /*
     * this dialog is used when client wants to connect to a server, meanwhile 
     * current device has connected to another server already
     */
    private AlertDialog mCanNotConnFromPhone = null; 
    
    //auto hide dialog if don't touch the dialog in 1 minutes
    private Timer mWaitingConfirmTimer = null;
    
    /* 
     * this dialog is shown on server side when client requests to connect to 
     * current device(server). 
     */
    private AlertDialog mWaitingConfirmDialog = null; 
    
    /**
     * Row data backing mListAdapter, with keys "name" and "status". It is also the monitor that
     * updateList holds, so only one rebuild runs at a time; its contents are replaced only inside
     * the UI-thread runnable.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    /**
     * True while updateList holds the mList monitor. The callback path without a new list skips
     * its rebuild when this is set.
     */
    private boolean mUpdatingList = false;
    /**
     * Set once by finish(). updateList, the switchService worker and the DISMISS_PROGRESS handler
     * check it so they do no more UI work after the screen is finishing.
     */
    private boolean mFinished = false;
    /**
     * Non-null while the device-list load thread runs; resumeUI starts a new one only when this is
     * null, under mUpdateLock.
     */
    private Thread mUpdateDeviceListThread = null;
    private Object mUpdateLock = new Object();
    
    private MyWirelessDialog wirelessDialog = null;
    private MyHelpDialog helpDialog = null;
    private AlertDialog normaPromptlDialog = null;
    /**
     * Serialises service enable and disable calls made from switchService worker threads.
     */
    private Object mSwitchServiceLock = new Object();
    private Object mShowSwitchBtnLock = new Object();
    private DisplayScanningTask mDisplayScanningTask = null;
    private Object mDisplayScanningTaskLock = new Object();
    private LinearLayout scanningLayout;
    private Object mStartSearchTaskLock = new Object();
    /**
     * One-shot timer for StartSearchTask; non-null means a search attempt is still pending.
     */
    private Timer mStartSearchTimer = null;
    private ShowWireLessStatusAsyncTask mShowWireLessStatusAsyncTask = null;
    private Object mShowWireLessStatusAsyncTaskLock = new Object();
    
    private static final int DISMISS_PROGRESS = -1;
    /**
     * A Handler created without a Looper binds to the thread that builds the activity, so
     * DISMISS_PROGRESS sent from UpdateDeviceListThread is handled on the UI thread.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DISMISS_PROGRESS:
            	try {
            		// Skips dismissal once finishing, and clears the field so that the next
            		// resumeUI can show a fresh spinner.
            		if (!mFinished && progress != null) {
                        progress.dismiss();
                        progress = null;
            		}
            	} catch(Exception e) {
            		e.printStackTrace();
            	}
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * The DeviceInfo is copied under the lock, and the lock is released before any dialog opens.
     * The bounds check drops clicks on a row whose index no longer exists after the list shrank.
     */
    private AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		DeviceInfo info;
    		synchronized (mPairedInfoLock) {
    			if (mPairedInfoList.size() == 0 || position < 0 || position >= mPairedInfoList.size()) {
    				return;
    			}
    			info = mPairedInfoList.get(position);
    		}
    		if (info == null) {
    			return;
    		}
    		int state = info.getState();
    		Log.i(TAG, "DeviceList, Click, position = " + position + ", info.mState = " + DeviceState.stringDesc(state));
    		// Device state 1 opens the connected menu and state 2 the authenticating dialog. Every
    		// other state, including 3 and 4, opens notConnectedDialog as a user-initiated request
    		// (afterClick true), but only when no other dialog is showing.
    		switch (state) {
    		case 1:
    			connectedDialog(info);
    			break;
    		case 2:
    			authenticatingDialog(info);
    			break;
    		case 3:
    		case 4:
    		default:
    			if (!isDialogShowing) {
    				notConnectedDialog(info, true);
    			}
    			break;
    		}
    	}
    };
    
    /**
     * Same as the click handler, except that states 3 and 4 open rememberDialog. Returning true
     * consumes the long press, so no normal click follows.
     */
    private AdapterView.OnItemLongClickListener listViewLongClickListener = new AdapterView.OnItemLongClickListener() {
    	@Override
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    		DeviceInfo info;
    		synchronized (mPairedInfoLock) {
    			if (mPairedInfoList.size() == 0 || position < 0 || position >= mPairedInfoList.size()) {
    				return true;
    			}
    			info = mPairedInfoList.get(position);
    		}
    		if (info == null) {
    			return true;
    		}
    		int state = info.getState();
    		Log.i(TAG, "DeviceList, LongClick, position = " + position + ", info.mState = " + DeviceState.stringDesc(state));
    		switch (state) {
    		case 1:
    			connectedDialog(info);
    			break;
    		case 2:
    			authenticatingDialog(info);
    			break;
    		case 3:
    		case 4:
    			rememberDialog(info);
    			break;
    		default:
    			if (!isDialogShowing) {
    				notConnectedDialog(info, true);
    			}
    			break;
    		}
    		return true;
    	}
    };
    
    private DownloadAlertDialog mDownloadAlertDialog = null;
    private Object mDownloadAlertDialogLock = new Object();
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The layout must be set before initUI looks up views. The launch intent is processed
    	// last, so a command from the service finds its views in place.
    	super.onCreate(savedInstanceState);
    	Log.i(TAG, "MainActivity.onCreate");
		setLayout();
		activitySettings = new ActivitySettings(this, key, mainInfo);
		initUI();
    	processCommandFromService(getIntent());
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        // Refreshes the wireless line, restores the last stored status and reason, may prompt for
        // setup, and then schedules an automatic search attempt.
        runShowWireLessStatusAsyncTask();
        
        //Check if service was not started and actived.
        //If so, show activites dialog.
        String reason = ServiceApplication.instance.mAppSettings.getReason();
        String st = ServiceApplication.instance.mAppSettings.getStatus();
        // With no stored reason, the screen shows state 1's description and the not-connected
        // reason instead of whatever status was stored.
        if (reason == null || TextUtils.isEmpty(reason)) {
        	reason = NotConnectedReason.getReasonNotConnected();
        	st = ServiceState.stringDesc(1);
        }
        // Connected and connecting statuses use black reason text; every other status uses red.
        if(st.equals(ResHelper.getStringServiceConnected()) || st.equals(ResHelper.getStringServiceConnecting())) {
        	setStatusAndReason(st, reason, Color.BLACK);
        }
        else
        	setStatusAndReason(st, reason, Color.RED);
        // The setup prompt appears only in service state 1 while mShowSetupDialog is set.
        // processCommandFromService clears that flag for each recognised command, so a launch
        // carrying a service command shows that dialog instead.
        if (1 == ScreenShareSettings.singleton().getServiceState() && mShowSetupDialog) {
        	Log.i(TAG, "MainActivity, onResume Service is not connected, show setup dialog");
        	showAlertDialogInternal(ResHelper.getStringServiceSetupDlgTitle(), 
        							ResHelper.getStringServiceSetupDlgContent(), 
        							true,
        							false);
        }
        // The search attempt fires 1500 ms later on a Timer thread.
        startStartSearchTimer();
    }
    
	@Override    
	public void onResume() {
		super.onResume();
    	Log.i(TAG, "MainActivity, onResume start");
    	Log.i(TAG, "ScreenShare Service Version: " + ServiceApplication.instance.getVersionName());
    	// The status refresh and the device-list reload both run in the background. The callback
    	// handler is attached last, after the views are populated.
    	updateUI();
    	resumeUI();
		activitySettings.setHandler(mSettingsCallbackHandler);
    	Log.i(TAG, "MainActivity, onResume end");
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "MainActivity, onPause");
		// Detaching here means messages from ActivitySettings no longer reach a paused screen.
		activitySettings.setHandler(null);
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
        // Closes every tracked dialog. An incoming-request dialog that is still showing is closed
        // with confirmAuthReq(false), so the remote side is not left waiting.
        dismissCurrentDialog();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {  
        // The activity handles the change itself: it inflates the layout for the new orientation,
        // rebinds every view field, reloads status and devices, and resizes the registered support
        // dialog.
        super.onConfigurationChanged(newConfig);  
        setLayout();
        initUI();
    	updateUI();
    	resumeUI();
        resetSupportDialogWidth();
    } 
	
	@Override
	public void onClick(View v) {
		final int clickId = v.getId();
		if (clickId == ResHelper.getIdServiceHelpinfobtn()) {
			if (aboutDialog == null) {
				aboutDialog = new MyAboutDialog(this);
				aboutDialog.show();
			}
		} else if (clickId == ResHelper.getIdServiceSearchdevicebtn()) {
			new Thread() {
				@Override
				public void run() {
					// startSearch runs on a new thread. A false result is reported to the user by
					// a toast posted back to the UI thread.
					DeviceManager.singleton().resetAllowAutoReconnectFlag();
					boolean started = ScreenShareSettings.singleton().startSearch(true);
					if (!started) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, 
												ResHelper.getStringServiceStartSearchFailed(), 
												Toast.LENGTH_LONG)
												.show();
							}
						});
					}
				};
			}.start();
		} else if (clickId == ResHelper.getIdServiceWirelessNetwrokMore()) {
			if (wirelessDialog == null) {
				wirelessDialog = new MyWirelessDialog(this);
				wirelessDialog.setTitle(ResHelper.getStringServiceWirelessNetwork());
				wirelessDialog.show();
			}
		} else if (clickId == ResHelper.getIdServiceLogo() && ServiceConfig.getDebugPing()) {
        	ScreenShareService.sendResult(300, "Ping");
        	Toast.makeText(this, "Send Ping to remote device", Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * this function is called from ScreenShareService.
	 * According DialogControlCommand extra value, MainAcitivity should 
	 * behave as following:
	 * 1 => show confirm dialog
	 * 2 => remove confirm dialog
	 * 5 => show download alert dialog
	 * 6 => show error confirm dialog
	 */
	private void processCommandFromService(Intent intent) {
		// Each recognised command clears mShowSetupDialog. The extra is removed at the end so that
		// the same intent, for example one returned again by getIntent, does not replay its
		// dialog.
		if (intent == null) {
			Log.i(TAG, "processCommandFromService, intent is null, return");
			return;
		}
		int cmd = intent.getIntExtra("DialogControlCommand", 0);
		Log.i(TAG, "processCommandFromService, DialogControlCommand = " + cmd);
    	switch(cmd) {
    	case 1:
    		mShowSetupDialog = false;
    		showConfirmDialog(intent);
    		break;
    	case 2:
    		mShowSetupDialog = false;
    		dismissConfirmDialog(intent);
    		break;
    	case 5:
    		mShowSetupDialog = false;
    		showDownloadAlertDialog();
    		break;
    	case 6:
    		mShowSetupDialog = false;
    		showErrorConfirmDialog();
    		break;
    	default:
    	    Log.i(TAG, "processCommandFromService, invalid DialogControlCommand = " + cmd);
    	    break;
    	}
    	intent.removeExtra("DialogControlCommand");
	}

	/**
	 * A rebooted Bluetooth stack is checked before a failed Bluetooth listen. If neither holds,
	 * only an error is logged and no dialog appears.
	 */
	private void showErrorConfirmDialog() {
		String title = ResHelper.getStringErrorDialogTitle();
		String content = null;
		if(Tools.isBluetoothRebooted(ServiceApplication.instance.mApp)) {
			content = ResHelper.getStringErrorDialogContentRebootDevice();
		}
		else if (Tools.isBluetoothListenFailed(ServiceApplication.instance.mApp)) {
			content = ResHelper.getStringErrorDialogContentRebootBT();
		}
		else {
		    Log.e(TAG, "showErrorConfirmDialog, invalid condition");
		}
		if (content != null) {
			showAlertDialogCommon(title, content, false);
		}
	}
	
	/**
	 * Only one attempt can be pending: a second call while mStartSearchTimer is set does nothing.
	 */
	private void startStartSearchTimer() {
		synchronized(mStartSearchTaskLock) {
			if (mStartSearchTimer == null) {
				mStartSearchTimer = new Timer();
				mStartSearchTimer.schedule(new StartSearchTask(), 1500);
			}
		}
	}
	
	/**
	 * Called by StartSearchTask after it runs and by MyHelpDialog.onStop. Exceptions from cancel
	 * are printed and not rethrown.
	 */
	private void cancelStartSearchTimer() {
		try {
			synchronized(mStartSearchTaskLock) {
				if (mStartSearchTimer != null) {
					mStartSearchTimer.cancel();
					mStartSearchTimer = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Runs the scanning check in DisplayScanningTask.onPostExecute. A request made while a task is
	 * pending is dropped.
	 */
	private void runDisplayScanningTask() {
		synchronized(mDisplayScanningTaskLock) {
			if (mDisplayScanningTask == null) {
				mDisplayScanningTask = new DisplayScanningTask();
				mDisplayScanningTask.execute("");
			}
		}
	}
	
	/**
	 * At most one wireless-status read runs at a time. Its onPostExecute clears the field, after
	 * which the next call starts again.
	 */
	private void runShowWireLessStatusAsyncTask() {
		synchronized(mShowWireLessStatusAsyncTaskLock) {
			if (mShowWireLessStatusAsyncTask == null) {
				mShowWireLessStatusAsyncTask = new ShowWireLessStatusAsyncTask();
				mShowWireLessStatusAsyncTask.execute();
			}
		}
	}
	
	private void showSwitchBtn(){
		Log.i(TAG, "showSwitchBtn");
		synchronized(mShowSwitchBtnLock) {
			// Both images use the same on drawable. The initial position comes from isOn, and
			// every flip is passed to switchService.
			SlipButton slipswitch_MSL = (SlipButton) findViewById(ResHelper.getIdServiceStatus());
			slipswitch_MSL.setImageResource(ResHelper.getDrawableServiceBtnOnDefault(), 
											ResHelper.getDrawableServiceBtnOnDefault());
			if(ScreenShareSettings.singleton().isOn()) {
				slipswitch_MSL.setSwitchState(true);
			}
			else {
				slipswitch_MSL.setSwitchState(false);
			}
			slipswitch_MSL.setOnSwitchListener(new SlipButton.OnSwitchListener() {
				@Override
				public void onSwitched(final boolean isSwitchOn) { 
					switchService(isSwitchOn);
				} 
			});
		}
	}
	public void switchService(final boolean flag){
		// Nothing happens when the requested state already matches isOn. The spinner appears on
		// the UI thread while setEnable runs on a worker thread under mSwitchServiceLock, and
		// updateUI is posted back afterwards. Once the screen is finishing, the change is skipped
		// and only the spinner is closed.
		if (ScreenShareSettings.singleton().isOn() != flag) {
			final ProgressDialog mProgress = ProgressDialog.show(MainActivity.this, "", 
								ResHelper.getStringServiceLoadingTip(), true);
			new Thread() {
				@Override
				public void run() {
					try {
						synchronized(mSwitchServiceLock) {
							if (mFinished) {
	            				if (mProgress.isShowing()) {
	            					try {
	            						mProgress.dismiss();
	            					} catch (Exception e) {
	            						e.printStackTrace();
	            					}
	            				}
								return;
							}
							ServiceApplication.instance.mAppSettings.setEnable(flag);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateUI();
								}
							});
						}
	            		if (mProgress.isShowing()) {
	            			try {
	            				mProgress.dismiss();
	            			} catch (Exception e) {
	            				e.printStackTrace();
	            			}
	            		}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
			}.start();
		}
	}
	/**
	 * Sends an ACTION_SENDTO mailto intent with the feedback subject and body. If startActivity
	 * throws, for example when no mail app handles it, a failure dialog is built on the UI thread
	 * and stored in normaPromptlDialog so that dismissCurrentDialog can close it.
	 */
	public void startFeedback() {
		new Thread() {
			@Override
			public void run() {
				try {
					String feedbackEmail = ResHelper.getStringServiceFeedbackEmail();
					String feedbackTitle = ResHelper.getStringServiceFeedbackTitle();
					String feedbackContent = ResHelper.getStringServiceFeedbackContent();
					//use email client to send feedback
					Uri uri = Uri.parse("mailto:" + feedbackEmail);
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackTitle);
					emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackContent);
					MainActivity.this.startActivity(emailIntent);
				} catch (Exception e) {
					e.printStackTrace(System.err);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isDialogShowing = true;
							final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setTitle(ResHelper.getStringServiceOpenFeedbackFailedTitle());
							builder.setMessage(ResHelper.getStringServiceOpenFeedbackFailedContent());
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
									Log.i(TAG, "dialog cancel   ..... ");
									isDialogShowing = false;
									normaPromptlDialog = null;
								}
							});
							builder.setPositiveButton(ResHelper.getStringServiceOk(), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, 
														int whichButton){
										isDialogShowing = false;
										normaPromptlDialog = null;
									}
								});
							normaPromptlDialog = builder.create();
							normaPromptlDialog.show();
						}
					});
				}
			}
		}.start();
	}

	private void showAlertDialogInternal(final String title, 
										final String content, 
										final boolean show_checkbox,
										final boolean oncePerDay ) {
		// Tools.canShowSetupDialog decides whether the dialog appears at all; show_checkbox is
		// passed through to showAlertDialogCommon.
		if (Tools.canShowSetupDialog(this)) {
			Log.i(TAG, "showAlertDialogInternal, show MyAlertDialog");
			showAlertDialogCommon(title, content, show_checkbox);
		}
		else {
			Log.i(TAG, "showAlertDialogInternal, donnot show MyAlertDialog");
		}
	}
	/**
	 * Handles a service request to connect. Both extras must be non-empty. If this device is not
	 * connected elsewhere, a prompt appears only while the service is waiting for auth
	 * confirmation and no dialog is showing. In state 3 it appears only when the requester differs
	 * from the selected device or that device has an empty id. In other states it always appears.
	 * The prompt uses afterClick false, so it carries the timeout and replies through
	 * confirmAuthReq.
	 */
	private void showConfirmDialog(Intent intent) {
		String deviceName = intent.getStringExtra("deviceName");
		String deviceId = intent.getStringExtra("deviceId");
		Log.i(TAG, "showConfirmDialog" 
					+ ", deviceName = " + deviceName
					+ ", deviceId = " + deviceId
					+ ", isDialogShowing = " + isDialogShowing);
		if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(deviceId)) {
			return;
		}
		boolean isConnectedOther = intent.getBooleanExtra("isConnectedOther", false);
		Log.i(TAG, "showConfirmDialog, isConnectedOther = " + isConnectedOther);
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.mDeviceName = deviceName;
		deviceInfo.mDeviceID = deviceId;
		if (!isConnectedOther) { //not connect to other device
			if (!ScreenShareService.isWaitingAuthConfirm()) {
				Log.e(TAG, "showConfirmDialog, isWaitingAuthConfirm = false");
			} else if (!isDialogShowing) { //donnot disply repeatly
				if (3 == ScreenShareSettings.singleton().getServiceState()) {
					DeviceInfo info = ScreenShareSettings.singleton().fetchSelectedDeviceInfo();
					if (info != null) {
						Log.i(TAG, "showConfirmDialog, Service is in Connected state" 
								+", connected to info.mDeviceID = " + info.mDeviceID);
						if (!TextUtils.isEmpty(info.mDeviceID)) {
							if (!info.mDeviceID.equals(deviceInfo.mDeviceID)) {
								notConnectedDialog(deviceInfo, false);
							}
						}
						else { //mDeviceID is invalid
							notConnectedDialog(deviceInfo, false);
						}
					}
					else {
						Log.e(TAG, "showConfirmDialog, Service is in Connected state" 
								+ ", but there is no selected Device");
					}
				}
				else if (deviceInfo != null){
					Log.i(TAG, "showConfirmDialog, " 
							+ "Service is in Not Connected state" 
							+ ", show Confirm dialog");
					notConnectedDialog(deviceInfo, false);
				}
			}
		} else { // already connected to other device
			// When this device is already connected to another one, connectRememberedDialog offers
			// to switch, and only one copy of it is shown.
			if (!isConnectedRememberedDialog) {
				Log.i(TAG, "showConfirmDialog, already connected to other device");
				connectRememberedDialog(deviceInfo);
			}
		}
	}
	private void dismissConfirmDialog(Intent intent) {
		dismissCurrentDialog();
	}
	
	/**
	 * Synchronised on the activity, the same monitor as stopWaitingConfirmTimer. Each field is
	 * read once into a local so that a listener or timer clearing it concurrently cannot null it
	 * between the check and the dismiss. Closing a still-showing waiting dialog also sends
	 * confirmAuthReq(false). The method ends by resetting both dialog-showing flags.
	 */
	private synchronized void dismissCurrentDialog() {
    	AlertDialog adCanNotConnFromPhone = mCanNotConnFromPhone;
    	if (adCanNotConnFromPhone != null) {
    		try {
	    		if (adCanNotConnFromPhone.isShowing()) {
	    			Log.i(TAG, "notConnectedDialog; to dismiss mCanNotConnFromPhone");
	    			adCanNotConnFromPhone.dismiss();
	    			mCanNotConnFromPhone = null;
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    			mCanNotConnFromPhone = null;
    		}
    	}
    	stopWaitingConfirmTimer();
    	AlertDialog ad = mWaitingConfirmDialog;
    	if (ad != null) {
    		try {
    			if (ad.isShowing()) {
    				ad.dismiss(); //turn off waiting dialog
    				ScreenShareService.confirmAuthReq(false);
		    		mWaitingConfirmDialog = null;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
		    	mWaitingConfirmDialog = null;
    		}
    	}
    	
    	try {
	    	if (mWaitingConfirmDialog != null) {
	    		if (mWaitingConfirmDialog.isShowing()) {
	    			mWaitingConfirmDialog.dismiss();
			    	mWaitingConfirmDialog = null;
	    		}
	    	}
		} catch (Exception e) {
			e.printStackTrace();
	    	mWaitingConfirmDialog = null;
		}
	    // The field is cleared before dismiss, so a listener firing during dismiss sees it already
	    // null.
	    if (normaPromptlDialog != null) {
	    	AlertDialog promptDialog = normaPromptlDialog;
	    	normaPromptlDialog = null;
	    	try {
	    		if (promptDialog.isShowing()) {
	    			Log.i(TAG, "onNewIntent; to dismiss normaPromptlDialog");
	    			promptDialog.dismiss();
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
	    }
		ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(false);
		isDialogShowing = false;
	}
	
	/**
	 * Runs on an AsyncTask thread and also on the UI thread from the wireless dialog's onCreate.
	 * The hotspot is probed only when Wi-Fi is off; while Wi-Fi is on, the hotspot is reported as
	 * "off".
	 */
	private void getWireLessStatus() {
		btstatusContent = Tools.isBTActivie()?"on":"off";
		wfstatusContent = Tools.isWiFiActive(this)?"on":"off";
		Log.i(TAG, "getWireLessStatus;wfstatusContent=" + wfstatusContent + ";");
		hotspotstatusContent = "off";
		if (wfstatusContent.equals("off")) {
			hotspotstatusContent = Tools.isApEnabled()?"on":"off";
			Log.i(TAG, "check hotspot ap = "+hotspotstatusContent);
		}
		wirelessTypeContent = ServiceApplication.instance.getNetworkAndStatus();
	}

	/**
	 * Must run on the UI thread. Network types other than 1 and 0 leave the list title unchanged.
	 */
	private void showWireLessStatus() {
		Log.i(TAG, "showWireLessStatus;wirelessTypeContent=="+wirelessTypeContent);
		wirelessType.setText(wirelessTypeContent);
		
		if (ScreenShareSettings.singleton().getNetworkType() == 1) { //bluetooth
			devicelisttitle.setText(ResHelper.getStringServiceBtDeviceListTitle());
		}
		else if (ScreenShareSettings.singleton().getNetworkType() == 0) { //wifi
			devicelisttitle.setText(ResHelper.getStringServiceWifiDeviceListTitle());
		}
		
		displaySearchButton();
	}

	/**
	 * Builds one of three dialogs. If the app cannot connect as a client and the user clicked a
	 * row, it shows a notice with only an OK button, stored in mCanNotConnFromPhone. Otherwise it
	 * shows a request dialog with OK and Cancel, stored in mWaitingConfirmDialog. For a service
	 * request (afterClick false) OK and Cancel answer through confirmAuthReq; for a click, OK
	 * calls connectToDevice.
	 */
	private void notConnectedDialog(final DeviceInfo deviceInfo, final boolean afterClick) {
		Log.i(TAG, "notConnectedDialog;" + "mCanNotConnFromPhone != null==" + (mCanNotConnFromPhone != null));
		final DeviceInfo info = deviceInfo;
		int serviceState = ScreenShareSettings.singleton().getServiceState();
		DeviceInfo currentDeviceInfo = ScreenShareSettings.singleton().fetchSelectedDeviceInfo();
		Log.i(TAG, "notConnectedDialog, ServiceState = " + serviceState + ", currentDeviceInfo : " + currentDeviceInfo);
		String message;
    	if (!ServiceApplication.instance.canConnectAsClient() 
    			&& afterClick) { 
    		// In state 3 with a different selected device, the notice offers to switch. Its text
    		// names the current device first and the clicked one second, each cut to 20
    		// characters.
    		if (3 == serviceState 
    				&& currentDeviceInfo != null
    				&& !info.mDeviceName.equals(currentDeviceInfo.mDeviceName)) {
    			message = ResHelper.getStringServiceSwitchConnectionContent();
    			message = String.format(message,
    					formatDeviceName(currentDeviceInfo.mDeviceName, MAX_DEVICE_NAME_LEN),
    					formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN));
    			AlertDialog.Builder canNotConnFromPhoneBuilder = new AlertDialog.Builder(this) 
    			    .setTitle(ResHelper.getStringServiceSwitchConnectionTitle()).setMessage(message)
    			    .setOnCancelListener(new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface arg0) {
    						Log.i(TAG, "dialog cancel   ..... ");
    						isDialogShowing = false;
    						mCanNotConnFromPhone = null;
    					}
    				})
    			   .setNegativeButton(ResHelper.getStringServiceOk(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton){
							isDialogShowing = false;
							mCanNotConnFromPhone = null;
						}
    			   });
    			mCanNotConnFromPhone = canNotConnFromPhoneBuilder.create();
    			mCanNotConnFromPhone.show();
    		}
    		else {
    			// The notice shows the disconnect tip only in state 2 with a different selected
    			// device; otherwise it shows the server-only message.
    			if (2 == serviceState
    					&& currentDeviceInfo != null
    					&& !info.mDeviceName.equals(currentDeviceInfo.mDeviceName)) {
    				message = ResHelper.getStringServiceNotConnectedDisconnectTip();
    				message = String.format(message,
    						formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN),
    						formatDeviceName(currentDeviceInfo.mDeviceName, MAX_DEVICE_NAME_LEN));
    			} else {
    				message = ResHelper.getStringServiceNotConnectedBtServerDialog();
    			}
                AlertDialog.Builder canNotConnFromPhoneBuilder = new AlertDialog.Builder(this)
                    .setTitle(ResHelper.getStringServiceNotConnectedDialogTitle())
                    .setMessage(message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            Log.i(TAG, "dialog cancel   ..... ");
                            ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(false);
                            isDialogShowing = false;
                            mCanNotConnFromPhone = null;
                        }
                    })
                   .setNegativeButton(ResHelper.getStringServiceOk(),
                           new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton){
                                    ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(false);
                                    isDialogShowing = false;
                                    mCanNotConnFromPhone = null;    
                                }
                           });
                mCanNotConnFromPhone = canNotConnFromPhoneBuilder.create();
                mCanNotConnFromPhone.show();
    		}
    	}
		else {
			// In state 3 with a different selected device, the request warns that the current
			// connection will end. Otherwise it names only the requesting device.
			if (3 == serviceState
    				&& currentDeviceInfo != null
    				&& !info.mDeviceName.equals(currentDeviceInfo.mDeviceName)) {
    			message = ResHelper.getStringServiceNotConnectedDisconnectTip();
    			message = String.format(message,
    					formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN),
    					formatDeviceName(currentDeviceInfo.mDeviceName, MAX_DEVICE_NAME_LEN));
    		}else {
				message = ResHelper.getStringServiceNotConnectedDlgMessage();
				message = String.format(message,
						formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN));
        	}
			// Both flags are raised before show, so a repeated service request arriving meanwhile
			// is ignored by showConfirmDialog.
			ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(true);
			isDialogShowing = true;
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(ResHelper.getStringServiceConnectionRequestTitle())
		    .setMessage(message)
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
				public void onCancel(DialogInterface arg0) {
		    		Log.i(TAG, "dialog cancel   ..... ");
		    		// Cancelling a service request stops the timeout and refuses the request.
		    		// Cancelling a user-initiated request sends nothing.
		    		if (!afterClick) {
		    			stopWaitingConfirmTimer();
		    			ScreenShareService.confirmAuthReq(false);
		    		}
		    		ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(false);
		    		isDialogShowing = false;
		    		mWaitingConfirmDialog = null;
				}
		    })
		    .setPositiveButton(ResHelper.getStringServiceOk(), 
		    	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						// A cancellable spinner covers the screen while the accept or connect call
						// runs on a worker thread. The worker then clears the dialog field and
						// flags and closes the spinner.
						final ProgressDialog ddf = ProgressDialog.show(MainActivity.this, "", 
								ResHelper.getStringServiceLoadingTip(), true);
						ddf.setCancelable(true);
						Log.i(TAG, "notConnectedDialog;setPositiveButton");
						new Thread(){
							@Override
							public void run(){
				    			if (!afterClick) {
				    				stopWaitingConfirmTimer();
				    				ScreenShareService.confirmAuthReq(true);
				    			}
				    			else {
				    				ServiceApplication.instance.mAppSettings.connectToDevice(info.mDeviceID);
				    			}
					    		mWaitingConfirmDialog = null;
						    	ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(false);
						    	try {
						    		ddf.dismiss();
					    		}catch (Exception e) {
					        		e.printStackTrace();
					        	}
						    	isDialogShowing = false;
						    }
							}.start();
				    }
			    }).setNegativeButton(ResHelper.getStringServiceCancle(), 
			    	new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int whichButton){
            				if (!afterClick) {
            					stopWaitingConfirmTimer();
            					ScreenShareService.confirmAuthReq(false);
            				}
				    		mWaitingConfirmDialog = null;
					   		ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(false);
					   		isDialogShowing = false;
			    		}
			    	});
			AlertDialog ad = alertDialog.create();
			ad.show();
			// Stored only after show; dismissCurrentDialog and the timeout task reach the dialog
			// through this field.
			mWaitingConfirmDialog = ad;
			// Only service requests get the 60 s timeout. Because the answer listeners clear
			// mWaitingConfirmDialog, a timer that fires after an answer only clears itself.
			// Otherwise it closes the dialog and refuses the request from the Timer thread.
			if (!afterClick) {
        		try {
        			mWaitingConfirmTimer = new Timer();
        			mWaitingConfirmTimer.schedule(new TimerTask(){
    					@Override
    					public void run() {
    						Log.i(TAG, "inTimer; to disappear dialog");
    						if (mWaitingConfirmDialog != null) {
    							try {
    								mWaitingConfirmDialog.dismiss();
            					} catch (Exception e) {
            						e.printStackTrace();
            					}
						    	ScreenShareService.confirmAuthReq(false);
						    	ServiceApplication.instance.mAppSettings.setConfirmDialogShowing(false);
						    	isDialogShowing = false;
    						}
					    	mWaitingConfirmTimer = null;
					    }
        			}, AUTO_SHOW_DIALOG_TIMEOUT);
        		} catch (Exception e) {
        			e.printStackTrace(System.err);
        		}
			}
		}
    }

	/**
	 * Stop cancels the in-progress connection on a worker thread; Cancel only closes the dialog.
	 */
	private void authenticatingDialog(final DeviceInfo deviceInfo) {
		final DeviceInfo info = deviceInfo;
    	String message = ResHelper.getStringServiceAuthDlgMessage();
    	message = String.format(message, info.mDeviceName);
    	new AlertDialog.Builder(this).setTitle(ResHelper.getStringServiceAuthDlgTitle())
        .setMessage(message)
        .setPositiveButton(ResHelper.getStringServiceStop(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				new Thread() {
					@Override
					public void run() {
						ServiceApplication.instance.mAppSettings.stopConnectingWithRemoteDevice(info);
					}
				}.start();
			}
        })
       .setNegativeButton(ResHelper.getStringServiceCancle(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
            	//choose nothing
			}
        }).show();
	}

	/**
	 * The title is the truncated device name. A choice takes effect only if the service is still
	 * in state 3 when the worker thread runs: item 0 disconnects, item 1 forgets the device, and
	 * any other index does nothing.
	 */
	private void connectedDialog(final DeviceInfo deviceInfo) {
		final DeviceInfo info = deviceInfo;
		String message = ResHelper.getStringServiceConnectedDlgMessage();
		String.format(message,
				formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN),
				formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN));
		new AlertDialog.Builder(this).setTitle(formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN))
        .setItems(ResHelper.getArrayServiceConnectedItem(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				new Thread() {
					@Override
					public void run() {
						if (3 == ScreenShareSettings.singleton().getServiceState()) {
							switch (which) {
							case 0:
								ScreenShareSettings.singleton().disconnectWithRemoteDevice(info.mDeviceID);
								break;
							case 1:
								ScreenShareSettings.singleton().forgetSelectedDevice(info.mDeviceID, false);
								break;
							default:
								break;
							}
						}
					}
				}.start();
			}
        }).create().show();
	}
	
	/**
	 * Every item of the list forgets the device; the selected index is not checked.
	 */
	private void rememberDialog(final DeviceInfo deviceInfo) {
		final DeviceInfo info = deviceInfo;
		String message;
		if(3 == ScreenShareSettings.singleton().getServiceState()){
			message = ResHelper.getStringServiceNotConnectedDisconnectTip();
			String connectedName = ScreenShareSettings.singleton().getPairedDeviceName();
			if(TextUtils.isEmpty(connectedName))
				connectedName = "";
			message = String.format(message,
					formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN),
					formatDeviceName(connectedName, MAX_DEVICE_NAME_LEN));
		}else {
			message = ResHelper.getStringServiceRememberedDlgMessage();
			message = String.format(message,
					formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN),
					formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN));
		}
		
		new AlertDialog.Builder(this).setTitle(formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN))
				.setItems(ResHelper.getArrayServiceRememberedItem(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ScreenShareSettings.singleton().forgetSelectedDevice(info.mDeviceID, false);
					}
				}).create().show();
	}
	
	/**
	 * Shows a connect-failed alert naming the selected device, unless the service is in state 3.
	 * Nothing appears when no device is selected, and missing resources are caught and printed.
	 */
	private void connecteFailedToast() {
		try {
			DeviceInfo info = ScreenShareSettings.singleton().fetchSelectedDeviceInfo();
			if (info != null) {
				int serviceState = ScreenShareSettings.singleton().getServiceState();
				DeviceInfo currentDeviceInfo = ScreenShareSettings.singleton().fetchSelectedDeviceInfo();
		    	Log.i(TAG, "connecteFailedDialog, ServiceState = " + serviceState + ", currentDeviceInfo : " + currentDeviceInfo);
		    	if (3 != serviceState) {
		    		String title = ResHelper.getStringServiceConnectFailedTitle();
		    		String message = ResHelper.getStringServiceConnectFailedContent();
		    		message = String.format(message,
		    					formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN));
		    		showAlertDialogCommon(title, message, false);
		    	}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The field is swapped to null before cancel, so the timeout task and dismissCurrentDialog see
	 * the timer as gone. Calling it when no timer exists does nothing.
	 */
	private synchronized void stopWaitingConfirmTimer() {
		Timer t = mWaitingConfirmTimer;
		mWaitingConfirmTimer = null;
		if (t != null) {
			t.cancel();
		}
	}
	
	/**
	 * Offers to drop the current connection for the requesting device. The template is filled with
	 * the two names only when a selected device exists.
	 */
	private void connectRememberedDialog(final DeviceInfo deviceInfo) {
		final DeviceInfo info = deviceInfo;
		DeviceInfo currentDeviceInfo = ScreenShareSettings.singleton().fetchSelectedDeviceInfo();
    	String message = ResHelper.getStringServiceNotConnectedDisconnectTip();
    	if (currentDeviceInfo != null) {
    		message = String.format(message,
    				formatDeviceName(info.mDeviceName, MAX_DEVICE_NAME_LEN),
    				formatDeviceName(currentDeviceInfo.mDeviceName, MAX_DEVICE_NAME_LEN));
    	}
    	isConnectedRememberedDialog = true;
    	new AlertDialog.Builder(this).setTitle("ScreenShare")
		    .setMessage(message)
    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
				public void onCancel(DialogInterface arg0) {
		    		Log.i(TAG, "dialog cancel   ..... ");
		    		isConnectedRememberedDialog = false;
				}
		    })
        .setPositiveButton(ResHelper.getStringServiceYes(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				final ProgressDialog ddf = ProgressDialog.show(MainActivity.this, "", 
									ResHelper.getStringServiceLoadingTip(), true);
				ddf.setCancelable(true);
				new Thread(){
					@Override
					public void run(){
						ServiceApplication.instance.mAppSettings.connectToDevice(info.mDeviceID); //connect with current device anyway	
						try {
							ddf.dismiss();
				    	}catch (Exception e) {
				    		e.printStackTrace();
				    	}
						isConnectedRememberedDialog = false;
				    }
				}.start();
		    }
		    
       }).setNegativeButton(ResHelper.getStringServiceNo(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				isConnectedRememberedDialog = false;
			}
        }).show();
	}
	
	/**
	 * Holds the mList monitor for the whole build, so concurrent callers on other threads queue
	 * behind it. It snapshots rows under mPairedInfoLock and posts the swap into mList to the UI
	 * thread. Device states 1 to 5 map to their own descriptions, and any other value shows state
	 * 5's description.
	 */
	private void updateList() {
		synchronized (mList) {
			if (mFinished) {
				return;
			}
			mUpdatingList = true;
			final ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();
			try {
				synchronized (mPairedInfoLock) {
					int count = mPairedInfoList.size();
					for (int i = 0; i < count; i++) {
						DeviceInfo info = (DeviceInfo)mPairedInfoList.get(i);
						if (info != null) {
			    			HashMap<String, String> map = new HashMap<String, String>();
							String listDeviceName = info.mDeviceName;
							listDeviceName = formatDeviceName(listDeviceName, MAX_DEVICE_NAME_LEN);
							map.put("name", listDeviceName);
							Log.i(TAG, "name = " + info.mDeviceName
									+ ", info.addressBT = " + info.mAddressBT
									+ ", info.mAddressWifi = " + info.mAddressWifi);
							int state = info.getState();
							switch(state) {
							case 1:
								map.put("status", DeviceState.stringDesc(1));
								break;
							case 2:
								map.put("status", DeviceState.stringDesc(2));
								break;
							case 3:
								map.put("status", DeviceState.stringDesc(3));
								break;
							case 4:
								map.put("status", DeviceState.stringDesc(4));
								break;
							case 5:
								map.put("status", DeviceState.stringDesc(5));
								break;
							default:
								map.put("status", DeviceState.stringDesc(5));
								break;
							}
							tmpList.add(map);
						}
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With no rows, the placeholder list is shown instead. When rows appear
						// while the reason still reads no-device-found, updateUI refreshes the
						// status line.
						if (tmpList.size() == 0) {
							listViewNoDevice.setVisibility(View.VISIBLE);
							listViewPaired.setVisibility(View.INVISIBLE);
						}
						else {
							listViewNoDevice.setVisibility(View.INVISIBLE);
							listViewPaired.setVisibility(View.VISIBLE);
							if (connStatusReason.getText().equals(NotConnectedReason.getReasonNoDeviceFound())) 
								updateUI();
						}
						mList.clear();
						mList.addAll(tmpList);
						mListAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
			// Cleared once the UI update is posted, which may be before the runnable has run.
			mUpdatingList = false;
		}
	}
	
	private void displaySearchButton(){
		searchDeviceBtn.setEnabled(true);
	}
	
	/**
	 * Runs from onCreate and onConfigurationChanged right after setContentView, rebinding every
	 * view field. mList keeps its rows across rebuilds, but the paired list starts invisible until
	 * updateList runs. The scanning image's background must be an AnimationDrawable for the cast
	 * to succeed.
	 */
	private void initUI(){
		isServiceON = ScreenShareSettings.singleton().isOn();
		moreinfobtn = (ImageButton) findViewById(ResHelper.getIdServiceHelpinfobtn());
		deviceName = (TextView) findViewById(ResHelper.getIdServiceDeviceName());
		connStatus = (TextView) findViewById(ResHelper.getIdServiceConnectionStatus());
		connStatusReason = (TextView) findViewById(ResHelper.getIdServiceConnectionStatusReason());
		wirelessType = (TextView) findViewById(ResHelper.getIdServiceWirelessType());
		searchDeviceBtn = (ImageButton) findViewById(ResHelper.getIdServiceSearchdevicebtn());
		listViewPaired = (ListView) findViewById(ResHelper.getIdServiceList());
		listViewNoDevice = (ListView) findViewById(ResHelper.getIdServiceListNoDevice());
		
		listViewPaired.setOnItemClickListener(listViewClickListener);
		listViewPaired.setOnItemLongClickListener(listViewLongClickListener);
		
		scanningIv = (ImageView) findViewById(ResHelper.getIdServiceScanning()); 
		scanningLayout = (LinearLayout) findViewById(ResHelper.getIdServiceScanLayout());
		scanningAnimation = (AnimationDrawable) scanningIv.getBackground(); // set scan icon  animation
		
		ImageButton wirelessNetwork = (ImageButton) findViewById(ResHelper.getIdServiceWirelessNetworkMore());
		devicelisttitle = (TextView) findViewById(ResHelper.getIdServiceDevicelisttitle());
		
		moreinfobtn.setOnClickListener(this);
		searchDeviceBtn.setOnClickListener(this);
		wirelessNetwork.setOnClickListener(this);
		
		// The placeholder list has a single row holding the no-device-found text.
		ArrayList<HashMap<String,String>> noDeviceList= new ArrayList<HashMap<String,String>>();
		HashMap<String,String> tempMap = new HashMap<String, String>();
		tempMap.put("desc", ResHelper.getStringServiceNoDeviceFound());
		noDeviceList.add(tempMap);
		SimpleAdapter noDeviceAdapter = new SimpleAdapter(this, noDeviceList, ResHelper.getLayoutServiceNoDeviceFound(), 
								new String[] { "desc" }, new int[] { ResHelper.getIdServiceNoDeviceFound() });
		listViewNoDevice.setAdapter(noDeviceAdapter);
        
        mListAdapter = new SimpleAdapter(this, mList, ResHelper.getLayoutServicePaired(), 
        		new String[] { "name", "status" }, new int[] { ResHelper.getIdServicePairedName(), ResHelper.getIdServicePairedStatus() });
        listViewPaired.setAdapter(mListAdapter);
        listViewPaired.setVisibility(View.INVISIBLE);
        
        ImageView logo = (ImageView) findViewById(ResHelper.getIdServiceLogo());
        logo.setOnClickListener(this);
	}
	
	/**
	 * Also shows a spinner if none is up and starts the device-list load unless one is already
	 * running; the load thread closes the spinner when it finishes.
	 */
	private void resumeUI(){
		String deviceNowName = DeviceManager.singleton().getMyselfDeviceName();
		deviceName.setText(formatDeviceName(deviceNowName, MAX_DEVICE_NAME_LEN));
		if (ScreenShareSettings.singleton().getNetworkType() == 1) { //bluetooth
			devicelisttitle.setText(ResHelper.getStringServiceBtDeviceListTitle());
		}
		else if (ScreenShareSettings.singleton().getNetworkType() == 0) { //wifi
			devicelisttitle.setText(ResHelper.getStringServiceWifiDeviceListTitle());
		}
		
		showSwitchBtn();//display on/off button
		runDisplayScanningTask();
        if (progress == null) {
            progress = ProgressDialog.show(this, "", ResHelper.getStringServiceLoadingTip(), true);
            progress.setCancelable(true);
        }
        synchronized(mUpdateLock) {
	        if (mUpdateDeviceListThread == null) {
	        	mUpdateDeviceListThread = new UpdateDeviceListThread();
	        	mUpdateDeviceListThread.start();
	        }
        }
 	}
	
	/**
	 * Requests made while a refresh is still running are dropped, not queued.
	 */
	private void updateUI(){
		synchronized(mUpdateUILock) {
			if (mUpdateUIAsyncTask == null) {
				mUpdateUIAsyncTask = new UpdateUIAsyncTask();
				mUpdateUIAsyncTask.execute();
			}
		}
	}
	
	/**
	 * Replaces the stored list with the given one, sorted ascending by state and then by name
	 * ignoring case. For example, (1,"beta"), (3,"Alpha") and (1,"alpha") become alpha(1),
	 * beta(1), Alpha(3).
	 */
	private void sortAndStorePairedList(List<DeviceInfo> list) {
		synchronized(mPairedInfoLock) {
			mPairedInfoList.clear();
			mPairedInfoList.addAll(list);
			Collections.sort(mPairedInfoList, new Comparator<DeviceInfo>() {
				@Override
				public int compare(DeviceInfo di1, DeviceInfo di2) {
					return (di1.getState() == di2.getState())? 
						 (di1.mDeviceName.compareToIgnoreCase(di2.mDeviceName)) : 
						 ((di1.getState() < di2.getState())? -1 : 1); 
				}
			});
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent; intent=" + intent);
        processCommandFromService(intent);
        super.onNewIntent(intent);
    }

    /**
     * Starts the animation only when the layout is not yet visible and a search is running, so
     * repeated calls do not restart it.
     */
    private void showScanning(){
    	Log.i(TAG, "showScanning()");
    	
    	if (scanningLayout.getVisibility() != View.VISIBLE
    			&& ScreenShareSettings.singleton().isSearching()) {
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	scanningLayout.setVisibility(View.VISIBLE);
					scanningAnimation.start();
				}
	    	});
    	}
    }

	/**
	 * Touches views directly, so callers must be on the UI thread. The layout is hidden only while
	 * no search is running.
	 */
	private void hideScanning(){
		if (scanningLayout.getVisibility() != View.GONE
    			&& !ScreenShareSettings.singleton().isSearching()) {
			scanningAnimation.stop();
			scanningLayout.setVisibility(View.GONE);
		}
	}
    
	/**
	 * Stores the status and reason in the app settings so that onStart can restore them. In state
	 * 2 or 3, a non-blank paired name becomes the reason in black; a blank name falls back to
	 * state 1's text and the not-connected reason in red. Every other state is shown as state 1,
	 * with the given tip or, when tip is null, the settings' reason.
	 */
	private void updateUIById(int serverState, int reasonState, String tip){
		String connstatus ;
		String connReason ;
		int reasonColor ;
        connstatus = ServiceState.stringDesc(serverState);
        ServiceApplication.instance.mAppSettings.setStatus(ServiceState.stringDesc(serverState));
        if (serverState == 3 || serverState == 2) {
        	String pairDevice = ScreenShareSettings.singleton().getPairedDeviceName();
            if(pairDevice != null && !TextUtils.isEmpty(pairDevice.trim())){
                ServiceApplication.instance.mAppSettings.setReason(pairDevice);
            	connReason = pairDevice;
            	reasonColor = Color.BLACK;
            }else{ //no paired device name
            	ServiceApplication.instance.mAppSettings.setReason(NotConnectedReason.getReasonNotConnected());
            	Log.i("hu test", "updatenot Connect");
            	connstatus = ServiceState.stringDesc(1);
            	connReason = NotConnectedReason.getReasonNotConnected();
            	reasonColor = Color.RED;
            }
        }
        else{
        	connstatus = ServiceState.stringDesc(1);
            reasonColor = Color.RED;
        	Log.i(TAG, "-->tipMessage = " + tip);
    		if(tip == null){
        		connReason = ScreenShareSettings.singleton().getNotConnectedReason();
        	}
        	else {
        		connReason = tip;
        	}
        	ServiceApplication.instance.mAppSettings.setReason(connReason);
        }
        setStatusAndReason(connstatus, connReason, reasonColor);
	}
	
	/**
	 * Names are truncated only when the status text equals state 2's or state 3's description;
	 * other reasons are shown in full.
	 */
	private void setStatusAndReason(String status, String reason, int reasonColor) {
		connStatus.setText(status);
		if (status.equals(ServiceState.stringDesc(3)) 
				|| status.equals(ServiceState.stringDesc(2))) {
			reason = formatDeviceName(reason, MAX_DEVICE_NAME_LEN);
		}
		connStatusReason.setText(reason);
		connStatusReason.setTextColor(reasonColor);
	}
	
	@Override
	public void finish(){
		if (!mFinished) {
			mFinished = true;
			super.finish();
		}
	}
	
	/**
	 * Null or empty input gives "". Otherwise the name is trimmed and cut: "  Kitchen tablet with
	 * long name  " trims to 29 characters and becomes "Kitchen tablet with ...". Length counts
	 * UTF-16 units.
	 */
	public String formatDeviceName(String src, int maxLen) {
    	String dst = null;
    	if (TextUtils.isEmpty(src)) {
    		dst = "";
    	} else {
    		dst = src.trim();
    		if (dst.length() > maxLen) {
    			dst = dst.substring(0, maxLen) + "...";
    		}
    	}
    	return dst;
    }

	private void setLayout() {
		// Portrait and landscape each have their own layout resource.
		int mCurrentOrientation = getResources().getConfiguration().orientation;
		if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(ResHelper.getLayoutServiceMain());
		} else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(ResHelper.getLayoutServiceMainLandscape());
		}
	}

	class DisplayScanningTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			return "";
		}
		
		@Override
	    protected void onPostExecute(String result) {
			if (ScreenShareSettings.singleton().isSearching()) {
				showScanning();
			} else {
				hideScanning();
			}
			mDisplayScanningTask = null;
		}
	}
	
	/**
	 * Every message first triggers a wireless-status refresh. -1000 hides the scanning bar, -100
	 * reports a device-list change, 1 means not connected with the reason code in arg1, 2 and 3
	 * update the status line, and 1000 means a search has started.
	 */
	private Handler mSettingsCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i(TAG, "mSettingsCallbackHandler, handleMessage, message what = " + msg.what);
			runShowWireLessStatusAsyncTask();
			switch(msg.what) {
			case -1000: //hide scanning bar
				hideScanning();
				break;
			case -100: //device list changed
				new Thread() {
					@Override
					public void run() {
						// State 3 shows the paired name in black and state 1 shows the
						// not-connected reason in red. In other states the name stays null and the
						// status line is left alone.
						String deviceName = null;
						String status = ServiceApplication.instance.mAppSettings.getStatus();
						int fontColor = Color.RED;
						int serviceState = ScreenShareSettings.singleton().getServiceState();
						if(3 == serviceState){
							deviceName = ScreenShareSettings.singleton().getPairedDeviceName();
							status = ServiceState.stringDesc(3);
							fontColor = Color.BLACK;
						}else if(1 == serviceState){
							status = ServiceState.stringDesc(1);
							deviceName = ScreenShareSettings.singleton().getNotConnectedReason();
						}
						if (!TextUtils.isEmpty(deviceName)) {
							final String theReason = deviceName;
							final String theStatus = status;
							final int theColor = fontColor;
							Log.d(TAG, "mSettingsCallbackHandler, receive deviceList changed handler reason = " + theReason);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setStatusAndReason(theStatus, theReason, theColor);
									// The scanning bar is also hidden when the service is off or
									// the network is disabled.
									if (!ScreenShareSettings.singleton().isOn() 
											|| !ServiceApplication.instance.mAppSettings.isNetWorkEnable()) {
										hideScanning();
									}
								}
							});
						}
					}
				}.start();
				// A list payload is sorted, stored and always rebuilt. Without one, the current
				// list is rebuilt only if no rebuild is already running.
				if (msg.obj != null && msg.obj instanceof List<?>) {
					Log.i(TAG, "clear device list");
					@SuppressWarnings("unchecked")
					final List<DeviceInfo> tmp = (List<DeviceInfo>) msg.obj;
					new Thread() {
						@Override
						public void run() {
							try {
								sortAndStorePairedList(tmp);
							} catch (Exception e) {
								e.printStackTrace(System.err);
							}
							// A rebuild already in progress is followed by this one, queued
							// behind the mList lock.
							updateList();
						}
					}.start();
				} else {
					new Thread() {
						@Override
						public void run() {
							if (!mUpdatingList) {
								updateList();
							}
						}
					}.start();
				}
				break;
			case 1:
				Log.i(TAG, "mSettingsCallbackHandler, handleMessage, SERVICE_NOT_CONNECTED, reason = " + msg.arg1);
				// The listed reason codes show the settings' not-connected reason. Code 5 needs a
				// non-null obj: when its text equals the always-connected string, the
				// not-connected tip is shown instead, and then the connect-failed dialog opens.
				// Other codes are ignored.
				switch(msg.arg1) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 14:
				case 15:
				case 16:
				case 17:
					updateUIById(msg.what, msg.arg1, null);
					return;
				case 5: {
					String tipreason = msg.obj.toString();
					Log.i(TAG, "mSettingsCallbackHandler, tipReason = " + tipreason);
					if (tipreason.equals(ResHelper.getStringServiceAlwaysConnected())){
						Log.i(TAG, "mSettingsCallbackHandler, run have tip");
						updateUIById(msg.what, msg.arg1, ResHelper.getStringServiceNotConnectedReasonNotConnected());
					}
					else{
						Log.i(TAG, "mSettingsCallbackHandler, run tip null");
						updateUIById(msg.what, msg.arg1, null);
					}
					connecteFailedToast();
					return;
				}
				default:
					return;
				}
			case 2:
			case 3:
				updateUIById(msg.what, msg.arg1, null);
				break;
			case 1000: //searching started
				runDisplayScanningTask();
				break;
			default:
				break;	
			}
		}
	};
	
	/**
	 * Registers itself as the activity's support dialog so that resetSupportDialogWidth resizes it
	 * on rotation. finishDialog unregisters it and clears aboutDialog so that it can be opened
	 * again.
	 */
	class MyAboutDialog extends SupportDialog{
		public MyAboutDialog(Context context) {
			super(context);
			MainActivity.this.setSupportDialog(this);
		}
		
		private TextView abCopyright;
		private Button abOKBtn;
		
		@Override
		public void resetWidth() {
			// Width is 40 less than getScreenWidth(), for example 1040 on a 1080-wide screen;
			// height wraps the content.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MainActivity.this.getScreenWidth()-40, FrameLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout layout = (LinearLayout) findViewById(ResHelper.getIdServiceAboutDlg());
			layout.setLayoutParams(params);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(ResHelper.getLayoutServiceAbout());
			resetWidth();
			setTitle(ResHelper.getStringServiceAboutContentTitle());
			abOKBtn = (Button) findViewById(ResHelper.getIdServiceAboutOk());
			abCopyright = (TextView) findViewById(ResHelper.getIdServiceCopyright());
			abOKBtn.setOnClickListener(abOKClickListener);
			
		}
		
		@Override
		protected void onStop() {
			Log.i(TAG, "onStop");
			finishDialog();
			super.onStop();
		}

		private synchronized void finishDialog() {
			try {
				if (isShowing()) {
					dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			MainActivity.this.setSupportDialog(null);
			aboutDialog = null;
		}
		
		private View.OnClickListener abOKClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int clickId = v.getId();
				if (clickId == ResHelper.getIdServiceAboutOk()) {
					finishDialog();
				}
			}
		};
	}
	
	/**
	 * Holds four help rows whose order matters: SimpleAdapter reports each row's position as its
	 * id, and the click handler switches on that id. Stopping the dialog also cancels a pending
	 * automatic search.
	 */
	class MyHelpDialog extends Dialog{

		public MyHelpDialog(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(ResHelper.getLayoutServiceHelpInfoDlg());
			
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("listtitle", ResHelper.getStringServiceQsg());
			list.add(map);	
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("listtitle", ResHelper.getStringServiceFaq());
			list.add(map1);
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2 = new HashMap<String, Object>();
			map2.put("listtitle", ResHelper.getStringServiceFeedback());
			list.add(map2);
			Map<String, Object> map3 = new HashMap<String, Object>();
			map3 = new HashMap<String, Object>();
			map3.put("listtitle", ResHelper.getStringServiceAbout());
			list.add(map3);
			
			SimpleAdapter adapter= new SimpleAdapter(MainActivity.this, list, ResHelper.getLayoutServiceHelpOptions(), 
					new String[]{"listtitle"}, new int[]{ResHelper.getIdServiceHelpOptionsTitle()});

			ListView helpTitlesList = (ListView) findViewById(ResHelper.getIdServiceOptionsList());
			helpTitlesList.setAdapter(adapter);
			helpTitlesList.setOnItemClickListener(helpListClickListener);
		}

		@Override
		protected void onStop() {
			Log.i(TAG, "onStop");
			finishDialog();
			cancelStartSearchTimer();
			super.onStop();
		}

		private synchronized void finishDialog() {
			try {
				if (isShowing()) {
					dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			helpDialog = null;
		}
		private AdapterView.OnItemClickListener helpListClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Log.i(TAG, "helpListClickListener, id="+id+";position="+position);
				// Rows 0 and 1 fire custom view actions, and any failure to start them is caught.
				// Row 2 starts feedback and row 3 opens the about dialog if it is not already
				// open.
				switch((int)id){
				case 0:
					try {
						Intent qsgIntent = new Intent("com.galvalia.screenshare.qsg.VIEW");
						MainActivity.this.startActivity(qsgIntent);
					} catch (Exception e) {
						e.printStackTrace(System.err);
						downloadBrowserDialog();
					}
					break;
				case 1:
					try {
						Intent faqIntent = new Intent("com.galvalia.screenshare.faq.VIEW");
						MainActivity.this.startActivity(faqIntent);
					} catch (Exception e) {
						e.printStackTrace(System.err);
						downloadBrowserDialog();
					}
					break;
				case 2:
					startFeedback();
					break;
				case 3:
					if (aboutDialog == null) {
						aboutDialog = new MyAboutDialog(MainActivity.this);
						aboutDialog.show();
					}
					break;
				default:
					break;
				}
				// The help dialog closes after every row click, whichever row it was.
				finishDialog();
		    }
		};
		private synchronized void downloadBrowserDialog(){
			
		}
	}
	
	private MyAboutDialog aboutDialog = null;

	
	/**
	 * Loads and sorts the device list, then posts -100 without a list so that the handler rebuilds
	 * the rows unless a rebuild is running. It then closes the spinner and clears its own field so
	 * that resumeUI can start another load.
	 */
	private class UpdateDeviceListThread extends Thread {
		@Override
		public void run() {
			List<DeviceInfo> tmp = ScreenShareSettings.singleton().getDeviceInfoList();
			Log.i(TAG, "UpdateDeviceListThread, tmp.size() = " + tmp.size());
			sortAndStorePairedList(tmp);
			mSettingsCallbackHandler.sendEmptyMessage(-100);
			handler.sendEmptyMessage(DISMISS_PROGRESS);
			synchronized(mUpdateLock) {
				mUpdateDeviceListThread = null;
			}
		}
	}
	
	class MyWirelessDialog extends SupportDialog {
		public MyWirelessDialog(Context context) {
			super(context);
			MainActivity.this.setSupportDialog(this);
		}
		private TextView btstatus;
		private TextView wfstatus;
		private TextView hotspotstatus;

		private RadioButton btRadioBtn;
		private RadioButton wifiRadioBtn;
		
		/**
		 * Read once when the dialog is created. A radio click switches only when the other type is
		 * current, and any click in the dialog closes it.
		 */
		private int currentWirelessType;

		@Override
		public void resetWidth() {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MainActivity.this.getScreenWidth()-40, FrameLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout layout = (LinearLayout) findViewById(ResHelper.getIdServiceWirelessDlg());
			layout.setLayoutParams(params);
		}


		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(ResHelper.getLayoutServiceWirelessDlg());
			ImageButton hotspot_settings = (ImageButton) findViewById(ResHelper.getIdServiceHotspotsettingsbtn());
			hotspot_settings.setVisibility(View.VISIBLE);
			hotspot_settings.setOnClickListener(wirelessTypeClickListener);
			hotspotstatus = (TextView) findViewById(ResHelper.getIdServiceHotspotstatus());
			
			resetWidth();
			setTitle(ResHelper.getStringServiceWirelessNetwork());
			
			ImageButton bluetooth_settings = (ImageButton) findViewById(ResHelper.getIdServiceBluetoothsettingsbtn());
			ImageButton wifi_settings = (ImageButton) findViewById(ResHelper.getIdServiceWifisettingsbtn());
			
			btRadioBtn = (RadioButton) findViewById(ResHelper.getIdServiceBluetoothselectedbtn());
			wifiRadioBtn = (RadioButton) findViewById(ResHelper.getIdServiceWifiselectedbtn());
			btstatus = (TextView) findViewById(ResHelper.getIdServiceBtstatus());
			wfstatus = (TextView) findViewById(ResHelper.getIdServiceWfstatus());
			
			currentWirelessType = ScreenShareSettings.singleton().getNetworkType();
			if (currentWirelessType == 1) { //bluetooth
				btRadioBtn.setChecked(true);
				wifiRadioBtn.setChecked(false);
			} else if (currentWirelessType == 0) { //wifi
				btRadioBtn.setChecked(false);
				wifiRadioBtn.setChecked(true);
			}
			
			btRadioBtn.setOnClickListener(wirelessTypeClickListener);
			wifiRadioBtn.setOnClickListener(wirelessTypeClickListener);
			
			bluetooth_settings.setOnClickListener(wirelessTypeClickListener);
			wifi_settings.setOnClickListener(wirelessTypeClickListener);
			
			// Runs getWireLessStatus on the UI thread before filling the three status texts.
			getWireLessStatus();
			wirelessStatusShow();
			
			showHotspotArea();
			
		}
		
		@Override
		protected void onStop() {
			Log.i(TAG, "onStop");
			finishDialog();
			super.onStop();
		}
		
		public void wirelessStatusShow() {
			btstatus.setText(btstatusContent);
			wfstatus.setText(wfstatusContent);
			hotspotstatus.setText(hotspotstatusContent);
		}
		private void showHotspotArea() {
		}
		
		/**
		 * Values 2 and 3 set the switch on and off with the shadow hidden. Two further values set
		 * on and off with the shadow shown, and any other value shows the shadow without moving
		 * the switch.
		 */
		private void initHotspotSwitch() {
			SlipButton hotspotSwitch = (SlipButton) findViewById(ResHelper.getIdServiceHotspotSwitch());
			ImageButton hotspotShadow = (ImageButton) findViewById(ResHelper.getIdServiceHotspotSwitchShadow());
			int wifiApStatus = ScreenShareSettings.singleton().getWifiApStatus();
			if (wifiApStatus == 2) {
				hotspotSwitch.setSwitchState(true);
				hotspotShadow.setVisibility(View.INVISIBLE);
			} else if (wifiApStatus == 3) {
				hotspotSwitch.setSwitchState(false);
				hotspotShadow.setVisibility(View.INVISIBLE);
			} else if (wifiApStatus == 268435458) {
				hotspotSwitch.setSwitchState(true);
				hotspotShadow.setVisibility(View.VISIBLE);
			} else if (wifiApStatus == 268435459) {
				hotspotSwitch.setSwitchState(false);
				hotspotShadow.setVisibility(View.VISIBLE);
			} else {
				hotspotShadow.setVisibility(View.VISIBLE);
			}
		}

		private View.OnClickListener wirelessTypeClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final int clickId = v.getId();
				if (clickId == ResHelper.getIdServiceBluetoothsettingsbtn()) {
					//start bluetooth setting
					onBluetoothSetting();
				} else if (clickId == ResHelper.getIdServiceWifisettingsbtn()) {
					//start wifi setting
					onWiFiSetting();
				} else if (clickId == ResHelper.getIdServiceHotspotsettingsbtn()) {
					//start hotspot setting
					onHotspotSetting();
				}else if (clickId == ResHelper.getIdServiceBluetoothselectedbtn()) {
					if (currentWirelessType == 0) {
						changeWirelessType(1);//bt selected
					}
				} else if (clickId == ResHelper.getIdServiceWifiselectedbtn()) {
					if (currentWirelessType == 1) {
						changeWirelessType(0);//wifi selected
					}
				}
				finishDialog();
			}
			};
		
		private synchronized void finishDialog() {
			try {
				if (isShowing()) {
					dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			MainActivity.this.setSupportDialog(null);
			wirelessDialog = null;
		}
		
		/**
		 * Opens the system wireless settings. If the hotspot text reads "off", it waits 500 ms and
		 * then shows a toast with a hint about setting up the hotspot.
		 */
		private void onHotspotSetting() {
			try {
				Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
			String s = hotspotstatus.getText().toString();
			if (s != null && s.equals("off"))
			{
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Toast toast = Toast.makeText(MainActivity.this, ResHelper.getStringServiceHotspotSetting(),Toast.LENGTH_LONG);
				toast.show();
			}
		}
		private void onWiFiSetting() {
			try {
				Intent intent = new Intent("android.settings.WIFI_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
		}

		private void onBluetoothSetting() {
			try {
				Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
			
		}
		
		/**
		 * The radio buttons flip immediately and the network change runs on a worker thread behind
		 * a cancellable spinner. For Bluetooth, a disabled adapter is only turned on; an enabled
		 * one has its service state reset, its connection and search environments reset, and a new
		 * search started.
		 */
		private void changeWirelessType(int selectedType) {
			final ProgressDialog dlg = ProgressDialog.show(MainActivity.this, "", ResHelper.getStringServiceSwitchingNetworkTip(), true);
			dlg.setCancelable(true);
			if (selectedType == 1) { //bluetooth
				btRadioBtn.setChecked(true);
				wifiRadioBtn.setChecked(false);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						ScreenShareSettings.singleton().setNetworkType(1);
						if (!Tools.isBTActivie()) {
							boolean bt_enabled = Tools.enableBT();
							Log.i("MainActivity", "changeWirelessType, bt_enabled = " + bt_enabled);
						} else {
							Log.i("MainActivity", "changeWirelessType, Switching network to BT, setServiceState");
							ScreenShareSettings.singleton().setServiceState(ScreenShareSettings.singleton().getServiceState(), 
									1,
									10,
									"");
							ScreenShareSettings.singleton().informResetConnectionEnv();
							ScreenShareSettings.singleton().resetSearchEnv(false, true);
							ScreenShareSettings.singleton().startSearch(true);
						}
						try {
				    		if (dlg.isShowing()) {
				    			dlg.dismiss();
				    		}
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
					}
				}).start();
			} else if (selectedType == 0) { //wifi
				btRadioBtn.setChecked(false);
				wifiRadioBtn.setChecked(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// With neither Wi-Fi nor a hotspot active, the user is told to turn Wi-Fi
						// on and networkTurnOff is called. With Wi-Fi on but not connected, only a
						// notice is shown. Otherwise the state is reset and a search starts, as in
						// the Bluetooth branch.
						ScreenShareSettings.singleton().setNetworkType(0);
						if (!Tools.isWiFiActive(MainActivity.this) && !Tools.isApEnabled()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
									builder.setMessage(ResHelper.getStringServiceOpenWifiTip())
									.setTitle(ResHelper.getStringServiceWirelessNetwork())
									.setPositiveButton(ResHelper.getStringServiceOk(), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton){
										}
									});
									Dialog dialog = builder.create();
									dialog.show();
								}
							});
							
							ScreenShareSettings.singleton().networkTurnOff();
						} else if (Tools.isWiFiActive(MainActivity.this) && !Tools.isWifiConnected(MainActivity.this)) {
							needConnectedWiFi();
						} else {
							ScreenShareSettings.singleton().setServiceState(ScreenShareSettings.singleton().getServiceState(), 
									1,
									10,
									"");
							ScreenShareSettings.singleton().informResetConnectionEnv();
							ScreenShareSettings.singleton().resetSearchEnv(false, true);
							ScreenShareSettings.singleton().startSearch(true);
						}
						try {
				    		if (dlg.isShowing()) {
				    			dlg.dismiss();
				    		}
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
					}
				}).start();
			}
		}
		private void needConnectedWiFi() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(ResHelper.getStringServiceWifiNotConnected())
					.setTitle(ResHelper.getStringServiceWirelessNetwork())
					.setPositiveButton(ResHelper.getStringServiceOk(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton){
						}
					});
					Dialog dialog = builder.create();
					dialog.show();
				}
			});
		}
    }
	
	/**
	 * The background step reloads the stored state and reason and reads the state-change info and
	 * the formatted paired name. onPostExecute shows states other than 2 and 3 in red with their
	 * reason, a state 2 or 3 with a name in black, and a state 2 or 3 without a name as state 1.
	 * It then chains a wireless-status refresh and clears mUpdateUIAsyncTask.
	 */
	private class UpdateUIAsyncTask extends AsyncTask<Void, Void, Void> {
		
		private StateChangeInfo info;
		private String pairedDeviceName;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ServiceApplication.instance.mAppSettings.initStateAndReason();
			info = ScreenShareSettings.singleton().getStateChangeInfo();
			pairedDeviceName = formatDeviceName(ScreenShareSettings.singleton().getPairedDeviceName(), MAX_DEVICE_NAME_LEN);
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			String connstatus ;
			String connReason ;
			int reasonColor ;
			// With no state-change info, the status line is left as it was; the wireless refresh
			// below still runs.
			if(info != null){
				if(info.newState != 3 && info.newState != 2){
	        		String reasonContent = info.notConnectedReason;
	        		if (TextUtils.isEmpty(reasonContent)) {
	        			reasonContent = "";
	        		}
	        		connstatus = ServiceState.stringDesc(info.newState);
	        		connReason = reasonContent;
	        		reasonColor = Color.RED;
	        	}
				else {
					String reason = pairedDeviceName;
					if (reason == null || TextUtils.isEmpty(reason)) {
						connstatus = ServiceState.stringDesc(1);
						connReason = NotConnectedReason.getReasonNotConnected();
						reasonColor = Color.RED;
					} else {
						connstatus = ServiceState.stringDesc(info.newState);
						connReason = reason;
						reasonColor = Color.BLACK;
					}
				}
				setStatusAndReason(connstatus, connReason, reasonColor);
			} else {
				Log.i(TAG, "info is null");
			}
			runShowWireLessStatusAsyncTask();
			mUpdateUIAsyncTask = null;
			super.onPostExecute(result);
        }
    }
	
	private class ShowWireLessStatusAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The probes run off the UI thread, and the results are applied to the main screen and to
		 * any open wireless dialog in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			getWireLessStatus();
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			if (wirelessDialog != null) {
				wirelessDialog.wirelessStatusShow();
			}
			showWireLessStatus();
			mShowWireLessStatusAsyncTask = null;
		}
	}
	
	/**
	 * Runs on a Timer thread. A search starts only when the service is idle: no search running, no
	 * connection in progress, and state 1.
	 */
	class StartSearchTask extends TimerTask {
		@Override
		public void run() {
			if (!ScreenShareSettings.singleton().isSearching() 
					&& !ScreenShareService.isConnecting()
					&& ScreenShareSettings.singleton().getServiceState() == 1) {
				Log.i(TAG, "resetAllowAutoReconnectFlag and startSearch");
				DeviceManager.singleton().resetAllowAutoReconnectFlag();
				ScreenShareSettings.singleton().startSearch(true);
			}
			// Cancelling the timer and clearing the field lets the next onStart schedule again.
			cancelStartSearchTimer();
		}
	}
    
    /**
     * Renders its content with Html.fromHtml. Yes opens mDownloadUrl through ACTION_VIEW and shows
     * a toast if nothing can handle it; both buttons close the dialog, and finishDialog clears
     * mDownloadAlertDialog.
     */
    class DownloadAlertDialog extends SupportDialog {
		
		private CheckBox neverShowCheckBox;
		private Button mYesBtn;
		private Button mNoBtn;
		private TextView contentTextView;
		private final String mTitle;
		private final String mContent;
		private final String mDownloadUrl;
		
		public DownloadAlertDialog(Context context, String title, String content, String downloadUrl) {
			super(context);
			MainActivity.this.setSupportDialog(this);
			mTitle = title;
			mContent = content;
			mDownloadUrl = downloadUrl;
		}

		
		@Override
		public void resetWidth() {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MainActivity.this.getScreenWidth()-40, FrameLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout layout = (LinearLayout) findViewById(ResHelper.getIdServiceDownloadAlertDlg());
			layout.setLayoutParams(params);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(ResHelper.getLayoutServiceDownloadAlertDlg());
			resetWidth();
			setTitle(mTitle);
			contentTextView =(TextView)findViewById(ResHelper.getIdServiceAlertContentText());
			contentTextView.setText(Html.fromHtml(mContent));
			mYesBtn = (Button)findViewById(ResHelper.getIdServiceAlertYes());
			mYesBtn.setOnClickListener(mMyClickListener);
			mNoBtn = (Button)findViewById(ResHelper.getIdServiceAlertNo());
			mNoBtn.setOnClickListener(mMyClickListener);
		}
		
		private View.OnClickListener mMyClickListener = new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				final int clickId = v.getId();
				if (clickId == ResHelper.getIdServiceAlertYes()) {
					try {
						Uri uri = Uri.parse(mDownloadUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						MainActivity.this.startActivity(it);
					} catch (Exception e) {
						Toast.makeText(MainActivity.this, ResHelper.getStringServiceHasNotGooglePlay(), Toast.LENGTH_LONG).show();
						e.printStackTrace(System.err);
					}
					finishDialog();
				} else if (clickId == ResHelper.getIdServiceAlertNo()) {
					finishDialog();
				}
			}
		};
		
		private synchronized void finishDialog() {
			try {
				if (isShowing()) {
					dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			MainActivity.this.setSupportDialog(null);
			mDownloadAlertDialog = null;
		}
		
		@Override
		protected void onStop() {
			Log.i(TAG, "DownloadAlertDialog, onStop");
			finishDialog();
			super.onStop();
		}
		
	}
	
	/**
	 * The URL is a market details link for this app's own package name. A second command arriving
	 * while the dialog is open does nothing.
	 */
	private void showDownloadAlertDialog() {
		synchronized(mDownloadAlertDialogLock) {
			if (mDownloadAlertDialog == null) {
				String title = ResHelper.getStringServiceNeedDownloadScreenshareTitle();
				String content = ResHelper.getStringServiceNeedDownloadScreenshareContent();
				final String url = "market://details?id=" + ServiceApplication.instance.mApp.getPackageName();
				mDownloadAlertDialog = new DownloadAlertDialog(this, title, content, url);
				mDownloadAlertDialog.show();
			}
		}
	}
}
