/*
 * Starts the browser side of screen sharing in one named process and turns messages from
 * MyScreenShareService into broadcasts that stay inside this app. create and onCreate build the
 * single static instance only when the current process name ends with BROWSER_PROCESS_NAME. The
 * constructor tunes the VM heap, sets up cookie syncing, builds a JSON package-info string and
 * starts either the local proxy or the client server, depending on the master flag. mHandler gets
 * service messages only after connectWithService gives it to the service. Every result goes out as
 * an Intent with PREMIUMBROWSER_BROADCAST_ACTION and a command int under
 * PREMIUMBROWSER_BROADCAST_COMMAND.
 */
package com.galvalia.screenshare.premium.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain object, not an Application subclass: it wraps the Application given to create, and
 * callers reach it through the static instance field.
 */
public class BrowserApplication {
    private static final String TAG = "BrowserApp";
    /**
     * Not final, so onCreate can overwrite it; until then it holds the value Constants.DEBUG_ALL
     * had when the class loaded.
     */
    private static boolean DEBUG     = Constants.DEBUG_ALL;

	/**
	 * The action and the extra keys shared with whoever receives these broadcasts; the senders
	 * here and the receivers must use the same strings.
	 */
	public static final String PREMIUMBROWSER_BROADCAST_ACTION = "com.galvalia.screenshare.browser.ACTION";
	public static final String PREMIUMBROWSER_BROADCAST_COMMAND = "com.galvalia.screenshare.browser.command";
	public static final String BROWSER_SYNC_URL = "url";
	public static final String BROWSER_COOKIES = "cookies";
	public static final String BROWSER_USER_AGENT = "user_agent";
	public static final String BROWSER_NETWORK_CHANGED = "network_changed";
	public static final String REMOTE_CONTROL_CMD_STRING = "remote_pannel";
	public static final String REMOTE_CONTROL_EVENT_STRING = "remote_event";
	public static final String REMOTE_PAGE_INFO = "remote_info";
	public static final String REMOTE_PAGE_DATA = "remote_image";
	public static final String REMOTE_PAGE_FILENAME = "r_image_name";
	public static final String REMOTE_PAGE_FILEINFO = "r_image_info";
	public static final String REMOTE_PAGE_FILESTATE = "r_image_state";
	public static final String BROWSER_NETWORK_UP = "l_network_up";
	public static final String BROWSER_VERSIONCODE = "version_code";
	public static final String BROWSER_NETWORK_STATE = "wifi_state";
	/**
	 * Matched as a suffix of the running process name, so a process named
	 * "<package>:remoteScreenShareBrowser" counts as the browser process.
	 */
	public static final String BROWSER_PROCESS_NAME = ":remoteScreenShareBrowser";
	public static final String BROWSER_SYNC_BY_REMOTE = "remote_sync";
	public static final String BROWSER_RELOAD_AFTER_PREFERENCES = "force_reload_by_settings";
	public static final String CONNECTION_STATUS = "is_connected";
	public static final String SERVICE_METHOLD_RESULT = "method_result";
	public static final String BROWSER_VERSION = "b_version";
	public static final String BROWSER_SYNC_ECHO = "remote_echo";
	public static final String FORCE_RELOAD_COMMAND = "force_reload";
	/**
	 * Static copy of mIsHost set by the constructor; startBrowserServer, restartBrowserServer and
	 * the constructor read it to choose the proxy role or the client role.
	 */
	public static boolean mRunAsMaster = false;

	public final static int SYNC_BY_NONE = 0;
	public final static int SYNC_BY_NORMAL = 1;
	public final static int SYNC_BY_REMOTECONTROL = 2;

	/**
	 * Values sent under PREMIUMBROWSER_BROADCAST_COMMAND, one per broadcast method below; they
	 * must stay distinct because a receiver tells the commands apart by this value alone.
	 */
	public final static int OPEN_REMOTE_URL_CMD = 1;
	public final static int DISMISS_SPIN_UI_CMD = 2;
	public final static int NOTIFY_REMOTE_NETWORK_CHANGED_CMD = 3;
	public final static int SHOW_UPDATEAPP_DLG_CMD = 4;
	public final static int APPLY_PREFERENCES_CMD = 5;
	public final static int NOTIFY_SERVICE_CONNECT_CMD = 6;
	public final static int NOTIFY_BROWSER_CONNECT_CMD = 7;
	public final static int DISMISS_SPIN_UI_EX_CMD = 8;
	public final static int NOTIFY_LOCAL_NETWORK_STATUS_CMD = 9;

	public final static int SHOW_REMOTE_WEBVIEW_INFO = 10;
	public final static int SHOW_REMOTE_WEBVIEW_IMAGE = 12;
	public final static int OPEN_REMOTE_CONTROL_CMD = 13;
	public final static int OPEN_REMOTE_CONTROL_MOTIONEVENT = 14;
	public final static int OPEN_REMOTE_CONTROL_KEYEVENT = 15;


	public final static int CURRENT_SERVICE_VERSION = 1;
	public final static int SUPPORTED_SERVICE_VERSION_TO = 10;

	/**
	 * Set once, by the first create call made inside the browser process; stays null in every
	 * other process.
	 */
	public static BrowserApplication instance = null;
    public final Application mApp;
    private final boolean mIsHost;
	public MyScreenShareService mScreenShareService = null;

	/**
	 * The state numbers read from the "newState" and "oldState" ints of a status message: not
	 * connected is 1, connecting is 2, connected is 3.
	 */
	private static final int SERVICESTATE_NOTCONNECTED = 1;
	private static final int SERVICESTATE_CONNECTING = SERVICESTATE_NOTCONNECTED + 1;
	private static final int SERVICESTATE_CONNECTED = SERVICESTATE_CONNECTING + 1;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so
	 * handleMessage and the delayed ack in sendReceivedUrlMessage run on that thread; the data
	 * field is reused by each message case.
	 */
	Handler mHandler = new Handler() {
		Bundle data;
		@Override
		public void handleMessage(Message msg) {
			if (DEBUG) {
				Log.i(TAG, "msg = " + msg.what);
			}

			switch (msg.what) {
				// Custom data: arg1 carries the code that updateWebViewDataByRemote switches on. A
				// message whose obj is null is dropped.
				case 100: {
					byte[] content = (byte[]) msg.obj;
					if (content != null) {
						int expectedCrc = msg.arg1;
						int dataType = msg.arg2;
						updateWebViewDataByRemote(expectedCrc, dataType, content);
					}
				}
					break;
				// Only a drop from connected (3) to not connected (1) reports false, and any new
				// state of connected reports true. For example, old 2 and new 3 sends true, while
				// old 2 and new 1 sends nothing. Any exception here is swallowed.
				case 4: {
					try {
						data = msg.getData();
						int state = data.getInt("newState");
						int oldstate = data.getInt("oldState");
						int reason = data.getInt("reason");

						if (DEBUG) {
							Log.e(TAG, "ScreenShareMethod.DATA_STATUS : state = " + state + ", oldState=" + oldstate + ", reason =" + reason);
						}
						if (oldstate == SERVICESTATE_CONNECTED && state == SERVICESTATE_NOTCONNECTED) {
							broadcastServiceConnection(false);
						} else if (state == SERVICESTATE_CONNECTED){
							broadcastServiceConnection(true);
						}
					} catch (Exception e) {
					}
				}
				break;
				// Only state 100 forwards the file name and its info; any other state is ignored.
				case 5 : {
					data = msg.getData();
					int state = data.getInt("state");
					String filename = data.getString("file");
					String filePanel = data.getString("info");
					if (state == 100) {
						broadcastRemoteWebViewImage(filename, filePanel, state);
					}
				}
					break;
				// Result of a service method call. For enableAppConnection, 0 reports connected
				// and 3 dismisses the spinner without a reload; other codes send nothing. For
				// disableAppConnection, only 0 is reported.
				case 6:
				{
					try {
						data = msg.getData();
						int result = data.getInt("result");
						String methodName = data.getString("methodName");
						String extraInfo = data.getString("extra");
						if (DEBUG) {
							Log.i(TAG, "methodName = " + methodName +", result = " + result + ", extraInfo = " + extraInfo );
							}
						if ("enableAppConnection".equals(methodName)) {
							if (result == 0) {

								if (DEBUG) {
									Log.d(TAG, "SyncingMode enabled");
								}
								broadcastBrowserConnection(true, result);
							} else {
								if (DEBUG) {
									Log.d(TAG, "SyncingMode enable failed");
								}
								if (result == 3) {
									broadcastDismissSpinUI(false);
								}
							}
						} else if ("disableAppConnection".equals(methodName)) {
							if (result == 0) {
								if (DEBUG) {
									Log.d(TAG, "SyncingMode disabled");
								}
								broadcastBrowserConnection(false, result);
							}
						} else if ("checkAppConnection".equals(methodName)) {
							// connection checks need no action here
						} else {
							// For any other method name, codes 1, 2, 3, 5, 6 and 7 are broadcast
							// as a failed connection together with the code. Codes -1 and 4 are
							// only logged, and unlisted codes do nothing.
							if (result == -1) {
								if (DEBUG) {
									Log.e(TAG, "RESULT_UNKNOWN");
								}
							} else if (result == 1) {
								if (DEBUG) {
									Log.e(TAG, "RM_NOTPAIRED");
								}
								broadcastBrowserConnection(false, result);
							} else if (result == 2) {
								if (DEBUG) {
									Log.e(TAG, "RM_NOTCONNECTED");
								}
								broadcastBrowserConnection(false, result);
							} else if (result == 3) {
								if (DEBUG) {
									Log.e(TAG, "RM_NOTEXIST");
								}
								broadcastBrowserConnection(false, result);
							} else if (result == 4) {
								if (DEBUG) {
									Log.e(TAG, "RM_NOTSTARTUP");
								}
							} else if (result == 5) {
								if (DEBUG) {
									Log.e(TAG, "RM_NOTALLOW_LOCAL");
								}
								broadcastBrowserConnection(false, result);
							} else if (result == 6) {
								if (DEBUG) {
									Log.e(TAG, "RM_NOTALLOW_REMOTE");
								}
								broadcastBrowserConnection(false, result);
							} else if (result == 7) {
								if (DEBUG) {
									Log.e(TAG, "RESULT_NOT_SCREENSHARE");
								}
								broadcastBrowserConnection(false, result);
							}
						}
					} catch (Exception e) {}
				}
				break;

			}
		}
    };

    /**
     * 12 * 1024 * 1024 = 12,582,912 bytes, passed as the minimum heap size.
     */
    public static final long CWJ_HEAP_SIZE = 12 * 1024 * 1024; // 12M Heap size
    private static final float TARGET_HEAP_UTILIZATION = 0.75f;

    /**
     * mRunAsMaster must be set before initBrowserEnv runs, because that method and
     * startBrowserServer read it to pick the role.
     */
    private BrowserApplication(Application app, boolean isHost) {
        mApp = app;
        mIsHost = isHost;
		mRunAsMaster = mIsHost;
        initBrowserEnv();
    }

    /**
     * Returns whether this is the browser process even when the instance already exists; isHost
     * from any later call is ignored.
     */
    public static boolean create(Application app, boolean isHost) {
        boolean isBrowserProcess = isBrowserProcess(app);
        if (instance == null && isBrowserProcess) {
            instance = new BrowserApplication(app, isHost);
        }
        return isBrowserProcess;
    }

    /**
     * The debug flags are set before create so that logging during construction already follows
     * enableDebug.
     */
    public static boolean onCreate(Application app, boolean isHost, boolean enableDebug) {
		Constants.DEBUG_ALL = enableDebug;
		DEBUG = enableDebug;
        return create(app, isHost);
    }

    private void initBrowserEnv() {
        // Set the heap size for the application.
        try {
            // Reflection on the Dalvik runtime class; if the class or either method is missing,
            // the exception is caught and logged, and startup goes on with the default heap
            // settings.
            Class<?> cls = Class.forName("dalvik.system.VMRuntime");
            if (cls != null) {
                Object runtime = cls.getDeclaredMethod("getRuntime").invoke(null, (Object[])null);
                if (runtime != null) {
                    ApplicationUtils.invokeMethod(runtime, "setMinimumHeapSize",
                            new Object[] { new Long(CWJ_HEAP_SIZE) }, long.class);
                    ApplicationUtils.invokeMethod(runtime, "setTargetHeapUtilization",
                            new Object[] { new Float(TARGET_HEAP_UTILIZATION) }, float.class);
                }
            }
        } catch (ClassNotFoundException e) {
            if (DEBUG) {
                Log.e(TAG, "ClassNotFoundException!", e);
            }
        } catch (Exception e) {
            if (DEBUG) {
                Log.e(TAG, "Exception", e);
            }
        }

        // Android requires CookieSyncManager.createInstance before any getInstance call, so it is
        // done here at process start.
        CookieSyncManager.createInstance(mApp);
        if (DEBUG) {
        	Log.e(TAG, "mRunAsMaster = " + mRunAsMaster);
        }

		// Produces, for example, {"l_network_up":true,"b_version":3}. If a put fails, the string
		// passed to the service lacks that key.
		JSONObject packageInfo = new JSONObject();
		try {
			packageInfo.put(BROWSER_NETWORK_UP, getNetworkStatus());
			packageInfo.put(BROWSER_VERSION, getAppVersionCode());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (DEBUG) {
			Log.e(TAG, "package Info = " + packageInfo.toString());
		}
		// The master passes the server package name first and the client second; the other role
		// passes them in swapped order.
		if (mRunAsMaster) {
			mScreenShareService = new MyScreenShareService(mApp,
					ExConstants.SPRINGNET_SERVER_PACKAGENAME,
					ExConstants.SPRINGNET_CLIENT_PACKAGENAME,
					packageInfo.toString());
		} else {
			mScreenShareService = new MyScreenShareService(mApp,
					ExConstants.SPRINGNET_CLIENT_PACKAGENAME,
					ExConstants.SPRINGNET_SERVER_PACKAGENAME,
					packageInfo.toString());
		}
		// Started last so that mScreenShareService already exists when the proxy or client server
		// is started.
		startBrowserServer();
    }

	/**
	 * Finds the entry whose pid matches this process; returns null when none matches.
	 */
	private static String getCurProcessName(Context context) {
		final int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return null;
	}

    private static boolean isBrowserProcess(Application app) {
        if (!TextUtils.isEmpty(BROWSER_PROCESS_NAME)) {
            String procName = getCurProcessName(app);
			// Requires the suffix, so the app's main process, whose name is usually the bare
			// package name, is rejected.
			return procName != null && procName.endsWith(BROWSER_PROCESS_NAME);
        }
        return true;
    }

	public void disConnectWithService() {
		// Handing the service a null handler means this object's handleMessage no longer receives
		// its messages.
		mScreenShareService.setHandler(null);
	}

	public void connectWithService() {
		mScreenShareService.setHandler(mHandler);
	}

	/**
	 * True only when an active network exists and reports itself available; no active network
	 * gives false.
	 */
	public boolean getNetworkStatus() {
		ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the part of versionName before the first dot, so "3.2.1" gives 3. A name with no dot
	 * makes substring(0, -1) throw, and a null name throws too; both are caught and the method
	 * returns -1.
	 */
	public int getAppVersionCode() {
		int versionCode = -1;
		try {
			PackageManager manager = mApp.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mApp.getPackageName(), 0);
			String vn = info.versionName;
			vn = vn.substring(0, vn.indexOf("."));
			versionCode = Integer.valueOf(vn);
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionCode;
	}

	public void startBrowserServer() {
		if (DEBUG) {
			Log.e(TAG, "START browser server : master ? " + mRunAsMaster);
		}

		if (mRunAsMaster){
			mScreenShareService.startLocalProxy();
		} else {
			mScreenShareService.startClientServer();
		}
	}

	/**
	 * The proxy role restarts its proxy, but the client role simply calls startClientServer again.
	 */
	public void restartBrowserServer() {
		if (mRunAsMaster){
			mScreenShareService.restartLocalProxy();
		} else {
			mScreenShareService.startClientServer();
		}
	}

	/**
	 * Stops both servers whatever the role, so it can be called without checking mRunAsMaster.
	 */
	public void stopBrowserServer() {
		mScreenShareService.stopLocalProxy();
		mScreenShareService.stopClientServer();
	}

	/**
	 * commit writes synchronously, so the URL is stored before this method returns.
	 */
	public static void saveExtraUrlAvoidCrash(Context context, String extraUrl){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SAVE_EXTRAURL_TOAVOID_CRASH_DATALOST", extraUrl);
		editor.commit();
	}

	/**
	 * Dispatches on the code in expectedCrc; codes not listed are ignored. new String(content)
	 * decodes the bytes with the platform default charset.
	 */
	public void updateWebViewDataByRemote(int expectedCrc, int dataType, byte[] content){
		if (expectedCrc == -678) {
			if (DEBUG) {
				Log.e(TAG, "handle open extend mode begin: cookies, useragent and url data");
			}
			String extraUrl = null;
			String cookies = null;
			boolean isDesktopUA = false;
			try {
				JSONObject jobj = new JSONObject(new String(content));
				// A payload without "cookies" (the sender had none) or "user_agent" still opens the
				// URL, with cookies null and isDesktopUA false. A payload without "url", or one that
				// is not JSON, does nothing.
				extraUrl = jobj.getString("url");
				cookies = jobj.optString("cookies", null);
				isDesktopUA = jobj.optBoolean("user_agent");
			} catch (JSONException e) {
			} catch (Exception e) {

			}
			// The ack to the sender is scheduled first, then the URL is stored and the open
			// command is broadcast with the cookies and the desktop user-agent flag.
			if (extraUrl != null) {
				if (DEBUG) {
					Log.e(TAG, "handle open extend mode end");
				}
				if (DEBUG) {
					Log.e(TAG, "CUSTOMDATA_OPEN_EXTENDURL = " + extraUrl);
				}

				if (DEBUG){
					Log.e(TAG, "add tab begin");
				}
				sendReceivedUrlMessage(extraUrl);
				saveExtraUrlAvoidCrash(mApp, extraUrl); // fix crash because data lost
				broadcastOpenSyncedUrl(extraUrl, cookies, isDesktopUA);
				if (DEBUG) {
					Log.e(TAG, "add tab end");
				}
			}
		} else if (expectedCrc == -679) {
			// The content is only logged; this is the same code that sendReceivedUrlMessage sends
			// back as its acknowledgement.
			String receivedUrl = new String(content);
			if (DEBUG) {
				Log.e(TAG, "CUSTOMDATA_RECEIVED_EXTENDURL = " + receivedUrl );
					}
			broadcastDismissSpinUI();
		} else if (expectedCrc == -673){
			String bookmark = new String(content);
			int mark = bookmark.indexOf('\n');
			if (mark > 0) {
				String mTitleEditText = bookmark.substring(0, mark);
				String mUrlEditText = bookmark.substring(mark+1);

				if (mTitleEditText != null) {

					BookmarksProviderWrapper.setAsBookmark(mApp.getContentResolver(), -1, mTitleEditText, mUrlEditText, true);
				}
			}
		} else if (expectedCrc == -682) {
			String wifi = new String(content);
			if (DEBUG) {
				Log.e(TAG, "received CUSTOMDATA_SPEC_NETWORK_STATUS = " + wifi);
					}
			if (wifi != null) {
				// Only "ON" in any letter case gives true; any other text, including an empty
				// payload, gives false.
				boolean status = wifi.equalsIgnoreCase("ON");
				broadcastRemoteNetworkChanged(status);
			}

		}else if (expectedCrc == -683) {
			String wifi = new String(content);
			if (DEBUG) {
				Log.e(TAG, "received CUSTOMDATA_SPEC_GET_NETWORK_STATUS = " + wifi);
					}
			if (wifi != null) {
				boolean status = wifi.equalsIgnoreCase("ON");
				broadcastRemoteNetworkChanged(status);
			}
			// Besides reporting the remote status, this asks receivers to send back the local
			// network status.
			broadcastLocalNetworkStatus();

		} else if (expectedCrc == -684){
			broadcastShowUpdateAppMessage();
		} else if (expectedCrc == -561) {
			// The raw bytes go into the extra unchanged; the receiver decodes them.
			broadcastRemoteWebViewInfo(content);
		} else if (expectedCrc == -560) {
			String cmdStr = new String(content);
			if (DEBUG) {
				Log.e(TAG, "received CUSTOMDATA_SET_REMOTECONTROL = " + cmdStr);
					}
			if (cmdStr != null) {
				broadcastRemoteControlCommand(cmdStr);
			}
		} else if (expectedCrc == -566) {
			String cmdStr = new String(content);
			if (DEBUG) {
				Log.e(TAG, "received CUSTOMDATA_REMOTECONTROL_EVENT = " + cmdStr);
					}
			if (cmdStr != null) {
				broadcastRemoteControlEvent(cmdStr);
			}
		} else if (expectedCrc == -569) {
			String cmdStr = new String(content);
			if (DEBUG) {
				Log.e(TAG, "received CUSTOMDATA_REMOTECONTROL_KEYEVENT = " + cmdStr);
					}
			if (cmdStr != null) {
				broadcastRemoteKeyEvent(cmdStr);
			}
		}
	}


	/**
	 * Posts the acknowledgement with a 1000 ms delay on mHandler's thread, sending the URL bytes
	 * back under code -679.
	 */
	public void sendReceivedUrlMessage(String url) {
		final String req = url;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (DEBUG) {
					Log.e(TAG, "sendReceivedUrlMessage ... " + req);
				}
				mScreenShareService.sendCustomerData(-679, (req == null ?null : req.getBytes()));
			}
		}, 1 * 1000);
	}

public void broadcastOpenSyncedUrl(String url, String cookies, boolean isDesktopUA) {
    	Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
    	intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, OPEN_REMOTE_URL_CMD);
    	intent.putExtra(BROWSER_SYNC_URL, url);
    	intent.putExtra(BROWSER_COOKIES, cookies);
    	intent.putExtra(BROWSER_USER_AGENT, isDesktopUA);
    	sendAppBroadcast(intent);
    }

	private void sendAppBroadcast(Intent intent) {
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(mApp.getPackageName());
		mApp.sendBroadcast(intent);
	}

	public void broadcastDismissSpinUI() {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, DISMISS_SPIN_UI_CMD);
		sendAppBroadcast(intent);
	}

	/**
	 * Differs from the no-argument overload by its command value and the FORCE_RELOAD_COMMAND
	 * boolean extra.
	 */
	public void broadcastDismissSpinUI(boolean forceReload) {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, DISMISS_SPIN_UI_EX_CMD);
		intent.putExtra(FORCE_RELOAD_COMMAND, forceReload);
		sendAppBroadcast(intent);
	}

	public void broadcastRemoteNetworkChanged(boolean status) {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, NOTIFY_REMOTE_NETWORK_CHANGED_CMD);
		intent.putExtra(BROWSER_NETWORK_CHANGED, status);
		sendAppBroadcast(intent);
	}

	public void broadcastRemoteControlCommand(String cmdStr) {
		try {
			Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
			intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, OPEN_REMOTE_CONTROL_CMD);
			intent.putExtra(REMOTE_CONTROL_CMD_STRING, cmdStr);
			sendAppBroadcast(intent);
		} catch(NumberFormatException ne) {
			ne.printStackTrace();
		}
	}

	public void broadcastRemoteControlEvent(String eventStr) {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, OPEN_REMOTE_CONTROL_MOTIONEVENT);
		intent.putExtra(REMOTE_CONTROL_EVENT_STRING, eventStr);
		sendAppBroadcast(intent);
	}

	/**
	 * Reuses the REMOTE_CONTROL_EVENT_STRING key; receivers tell key events from motion events
	 * only by the command value.
	 */
	public void broadcastRemoteKeyEvent(String keyCodeStr) {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, OPEN_REMOTE_CONTROL_KEYEVENT);
		intent.putExtra(REMOTE_CONTROL_EVENT_STRING, keyCodeStr);
		sendAppBroadcast(intent);
	}
	public void broadcastLocalNetworkStatus() {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, NOTIFY_LOCAL_NETWORK_STATUS_CMD);
		sendAppBroadcast(intent);
	}

	public void broadcastShowUpdateAppMessage() {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, SHOW_UPDATEAPP_DLG_CMD);
		sendAppBroadcast(intent);
	}

	public void broadcastRemoteWebViewImage(String filename, String pageInfo, int state) {
		if (DEBUG) {
			Log.e(TAG, "broadcastRemoteWebViewImage : " + filename + ", info :" + pageInfo);
				}
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, SHOW_REMOTE_WEBVIEW_IMAGE);
		intent.putExtra(REMOTE_PAGE_FILENAME, filename);
		intent.putExtra(REMOTE_PAGE_FILEINFO, pageInfo);
		intent.putExtra(REMOTE_PAGE_FILESTATE, state);
		sendAppBroadcast(intent);
	}

	public void broadcastRemoteWebViewInfo(byte[] pageInfo) {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, SHOW_REMOTE_WEBVIEW_INFO);
		intent.putExtra(REMOTE_PAGE_INFO, pageInfo);
		sendAppBroadcast(intent);
	}

	/**
	 * Reports the service link state only; broadcastBrowserConnection uses a different command and
	 * also carries the method result code.
	 */
	public void broadcastServiceConnection(boolean connectOk) {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, NOTIFY_SERVICE_CONNECT_CMD);
		intent.putExtra(CONNECTION_STATUS, connectOk);
		sendAppBroadcast(intent);
	}

	public void broadcastBrowserConnection(boolean connectOk, int result) {
		Intent intent = new Intent(PREMIUMBROWSER_BROADCAST_ACTION);
		intent.putExtra(PREMIUMBROWSER_BROADCAST_COMMAND, NOTIFY_BROWSER_CONNECT_CMD);
		intent.putExtra(CONNECTION_STATUS, connectOk);
		intent.putExtra(SERVICE_METHOLD_RESULT, result);
		sendAppBroadcast(intent);
	}
}
