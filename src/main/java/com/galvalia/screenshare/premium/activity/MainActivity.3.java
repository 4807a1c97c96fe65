package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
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
public class MainActivity extends Activity implements View.OnTouchListener,
		SlideMenu.onMenuClickListener, IDownloadEventsListener, DownloadListener,
		WebView.PictureListener {

	private int mRemoteVersion = -1;
	private boolean mIsConnectingBrowsers = false;

	private SpdWebView mCurrentWebView;

	MyScreenShareService mScreenShareService;

	private ViewFlipper mViewFlipper;

	private List<SpdWebView> mWebViews;

	AlertDialog mCheckVersionDlg = null;

	AlertDialog mSingleAlertDlg = null;
	AlertDialog mSingleAlertDlgEx = null;

	private boolean mIsNetworkUp = false;
	private int mRemoteDeviceHasNetwork = 0;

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
			// If the reply does not parse, mRemoteVersion keeps its earlier value (-1 until one
			// succeeds). The method always returns true.
			JSONObject json = new JSONObject(data);
			mRemoteVersion = json.getInt("b_version");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public boolean checkRemoteVersion() {
		String data = mScreenShareService.checkRemotePackage();
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "check : " + data);
		}

		try {
			// A null reply leaves both remote fields unchanged.
			if (data != null) {
				JSONObject json = new JSONObject(data);
				mRemoteVersion = json.getInt("b_version");
				// 2 means the remote network is up and 1 means it is down. 0 stays until a reply
				// parses, and if "b_version" parses but "l_network_up" does not, only the version
				// is updated.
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

	public void showInitCheckLocalApplicationDlg(final String resp) {
		// All three version dialogs share mCheckVersionDlg. On reuse only the message is reset, so
		// the title, icon and buttons stay those of whichever method built it.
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

		// Sends the local version code to the remote side as the decimal string's bytes, e.g. code
		// 37 becomes the bytes of "37".
		this.mScreenShareService.sendCustomerData(
				-684,
				Integer.toString(BrowserApplication.instance
						.getAppVersionCode()).getBytes());
	}

	public boolean hasBrowsersConnected() {
		return this.mScreenShareService.checkAppConnection();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "on Low Memory");
		}

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// Trimming starts only when available memory is at or below 24 MiB (1024 * 1024 * 24 =
		// 25,165,824 bytes) and at least one WebView exists.
		if ((memoryInfo.availMem <= (1024 * 1024 * 24))
				&& mWebViews.size() != 0) {
			/*
			 * Current WebView is the only WebView. 
			 */
			if (mWebViews.size() == 1) {
				
				// This mismatch is only logged; the code below still acts on mCurrentWebView.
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

				// The current WebView is never freed or closed here; every other view is freed
				// before any of them is removed.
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

				// Tabs are removed while holding the flipper's lock, so other code that locks on
				// mViewFlipper cannot change its children during removal.
				synchronized (mViewFlipper) {
					// Removes just over half of the other tabs, newest first: with 5 other tabs
					// 5/2+1 = 3 are closed, and with 1 other tab that one is closed.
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
		// Returns 0 when this package cannot be found.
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

	public boolean hasServiceConnected() {
		// -1 from the service means no remote device is connected.
		return mScreenShareService.getRemoteDeviceType() != -1;
	}

	/**
	 * Always returns false. As master, a call without sync shows nothing.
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
							// Declining falls back to loading the pending url in the local view,
							// if there is one.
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
	 * Returns -1 if the service is not bound and a rebind was requested, 1 if no remote device is
	 * connected, 2 if enableAppConnection did not return 1, and 0 if the remote launch was
	 * requested.
	 */
	public int connectRemoteBrowser(final String url, final int syncType) {
		int ret = 1;

		if (!mScreenShareService.isScreenShareServiceBinded()) {
			mScreenShareService.rebindScreenShareService(false, 1000);
			// Now, only try to rebind aidl service ...
			ret = -1;
		} else if (!hasServiceConnected()) {
			// A non-null url counts as a sync request, which chooses the sync wording of the
			// dialog.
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
			// syncType 2 opens the remote control panel and any other value opens the remote
			// browser. Which package is the target depends on whether this side runs as master.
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

			// The page's cookie string, which may be null, and the desktop user-agent flag go with
			// the url so the remote side can open the same page.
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
			// Same encoding as mRemoteDeviceHasNetwork: 2 means the network is up and 1 means it
			// is down.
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

	private ShowSpinUIRunnable mShowSpinUIRunnable = new ShowSpinUIRunnable();

	public void showSpinUI(int rsId) {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "showSpinUI ... ");
		}
		mShowSpinUIRunnable.showDialog(rsId);
	}

	public void dismissSpinUI() {
		if (Constants.DEBUG_ALL) {
			Log.e("BrowserActivity", "dismissSpinUI ... ");
		}
		mShowSpinUIRunnable.dismissDialog();
	}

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

	public void showSingleAlertDlg(int title, int message) {
		if (mSingleAlertDlg == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed with Back, and the search key is consumed, so only
			// the OK button closes it.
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
			// On reuse the title and message are replaced, and show() is called only if the dialog
			// is hidden.
			if (!mSingleAlertDlg.isShowing()) {
				mSingleAlertDlg.show();
			}
		}
	}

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

				// Yes/No labels are used only for the load-suspended message; every other message
				// gets Ok/Cancel. A listener passed by the caller replaces the default one, so
				// that caller must clear mSingleAlertDlgEx itself.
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

	public boolean installServiceFromPackage() {
		File mFile = ApplicationUtils.getFileFromAssets(this,
				BrowserApplication.mRunAsMaster ? "ScreenShareServer.apk"
						: "ScreenShareClient.apk");
		// Returns false if the asset file could not be obtained or no installer activity exists.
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
				// Cancelling also starts the uninstall, then schedules quitDelayed(3).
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

		// Each branch sets one flag and clears the other, because FLAG_FORCE_NOT_FULLSCREEN takes
		// precedence over FLAG_FULLSCREEN when both are set.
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
}
