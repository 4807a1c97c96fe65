/*
 * Keeps two lists of remote devices: the current search results and a remembered history that is
 * saved to the app file "paired.data". Each entry moves through numeric states as a connection is
 * requested, made and dropped. Records from the peer arrive through onDeviceInfoReceived, which
 * parses their JSON and merges each one into the current list by ID or by address, taking the
 * remembered state and last-connected time from the history. A connection normally runs through
 * selectRemoteDeviceToConnect, then setDeviceConnected once the link is up, and then
 * disconnectWithRemoteDevice or forgetSelectedDevice, and each of these writes the history back
 * through save. load reads the history and sets the local service ID, name and network type, and
 * mScreenShareSettings must be assigned from outside before most methods run, since they call it
 * without a null check. The current list is guarded by its own monitor, the history by its
 * monitor, and connect, disconnect and forget are serialized on mLock.
 */
package com.galvalia.screenshare.service.settings;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.common.BluetoothInfo;
import com.galvalia.screenshare.service.common.DeviceState;
import com.galvalia.screenshare.service.common.ServiceState;
import com.galvalia.screenshare.service.tools.Tools;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor; the only instance is built eagerly when the class loads
 * and is returned by singleton().
 */
public class DeviceManager {

	private static final String TAG = "DeviceManager";
	
	/**
	 * Shared search engine that does the actual scanning; startSearch, startSearchForRemembered
	 * and resetSearchEnv hand their work to it.
	 */
	public final DeviceSearch mDeviceSearch = DeviceSearch.singleton();
	
	/**
	 * Assigned from outside and never null-checked here; notifications, service-state changes and
	 * the Context that save needs all come from it.
	 */
	public ScreenShareSettings mScreenShareSettings = null;

	/**
	 * Serializes onDeviceInfoReceived so that two incoming records cannot merge into the lists at
	 * the same time.
	 */
	private Object mDeviceInfoReceivedLock = new Object();
	private Object mChangeServiceNameLock = new Object();
	
	/**
	 * Local name sent to peers; encodeDeviceInfo(boolean) returns null until load or
	 * createServiceName fills this in.
	 */
	public String mServiceName = null;
	public String mServiceID = null;
	/**
	 * Selects the address kind used throughout: 0 compares mAddressWifi and 1 compares mAddressBT.
	 * load replaces it with Tools.getNetworkType.
	 */
	public int mServiceNetworkType = 0;
	
	/**
	 * ID of the device being connected or already connected, compared without regard to case; ""
	 * means no selection, and save persists it.
	 */
	private String mSelectedDeviceID = "";
	
	/**
	 * Held by forget, connect, disconnect and the connecting-to-not-connected reset so their state
	 * changes on entries do not interleave.
	 */
	private Object mLock = new Object();
	private Object mAutoReconnectLock = new Object();
	/**
	 * Remembered devices, written to paired.data by save and refilled by load; addHistory replaces
	 * any entry that has the same ID.
	 */
	private ArrayList<DeviceInfo> mDeviceInfoHistoryList = new ArrayList<DeviceInfo>();

	/**
	 * Devices seen by recent searches; every loop over it runs inside its own monitor, and
	 * getDeviceInfoList hands out a copy.
	 */
	private ArrayList<DeviceInfo> mDeviceInfoList = new ArrayList<DeviceInfo>();
	private boolean mStopSearch = false;

	/**
	 * Return codes of onDeviceInfoReceivedInternal. Each one is assigned, not combined, so only
	 * the last change checked survives: a name change followed by a Wi-Fi change returns 0x0001.
	 * The 0x100 bit is OR-ed on afterwards.
	 */
	private final static int PAIREDINFO_STATE_NOCHANGED = 0x0000;
	private final static int PAIREDINFO_STATE_WIFICHANGED = 0x0001;
	private final static int PAIREDINFO_STATE_BTCHANGED = 0x0002;
	private final static int PAIREDINFO_STATE_NAMECHANGED = 0x0003;

	private static DeviceManager mPairedManager = new DeviceManager();

	public static DeviceManager singleton() {
		return mPairedManager;
	}

	private DeviceManager() {
	}

	/**
	 * Reads the size without taking the list monitor, so the value may already be out of date when
	 * it is used.
	 */
	public int getDeviceInfoListSize() {
		return mDeviceInfoList.size();
	}

	/**
	 * Copies the list under its monitor so callers can iterate it while searches keep changing the
	 * original.
	 */
	public ArrayList<DeviceInfo> getDeviceInfoList() {
		ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
		synchronized (mDeviceInfoList) {
			list.addAll(mDeviceInfoList);
		}
		return list;
	}
	
	public void setSelectedDeviceID(String id) {
		Log.i(TAG, "setSelectedDeviceID, " + mSelectedDeviceID + " -> " + id);
		mSelectedDeviceID = id;
	}
	
	public String getSelectedDeviceID() {
		// Never returns null, so callers can call equalsIgnoreCase on the result directly.
		return (mSelectedDeviceID == null) ? "" : mSelectedDeviceID;
	}

	public synchronized void setStopSearch(boolean stopSearch) {
		mStopSearch = stopSearch;
	}

	public boolean isSearchStopped() {
		return mStopSearch;
	}

	/**
	 * Raises the stop flag before the search environment is reset. forceStopListen also restarts
	 * the auth server thread, and refreshUI pushes the change to the UI.
	 */
	public void resetSearchEnv(boolean refreshUI, boolean forceStopListen) {
		Log.i(TAG, "resetDiscoverEnv currentNetworkType = "
				+ mServiceNetworkType);
		setStopSearch(true);
		mDeviceSearch.resetEnvironment(mServiceNetworkType, forceStopListen);
		if (forceStopListen) {
			ScreenShareService.restartAuthServerThread();
		}
		if (refreshUI) {
			mScreenShareSettings.informDeviceListChanged();
		}
	}

	public void clearDeviceInfoList(boolean refreshUI) {
		// The list is emptied only when it has entries and the service state is 1. The UI is
		// refreshed even without refreshUI when the network is inactive, so no stale entries stay
		// on screen.
		if (mDeviceInfoList.size() != 0
				&& mScreenShareSettings.getServiceState() == 1) {
			Log.i(TAG, "clearDeviceInfoList, start");
			synchronized (mDeviceInfoList) {
				mDeviceInfoList.clear();
			}
			Log.i(TAG, "clearDeviceInfoList, end");
			if (refreshUI
					|| !Tools.isNetworkActive(ServiceApplication.instance.mApp)) {
				Log.i(TAG, "clearDeviceInfoList, refresh");
				mScreenShareSettings.informDeviceListChanged();
			}
		} else if (refreshUI) {
			Log.i(TAG, "clearDeviceInfoList, refresh, mDeviceInfoList.size() = " + mDeviceInfoList.size());
			mScreenShareSettings.informDeviceListChanged();
		}
	}

	public void clearDeviceInfoList(long timeStamp) {
		// Prunes entries left from older search rounds. Entries stamped 0 or stamped with this
		// timeStamp survive; for stamps 0, 500 and 700 with timeStamp 700, the 500 entry is
		// dropped. A zero argument prunes nothing.
		if (timeStamp == 0)
			return;

		synchronized (mDeviceInfoList) {
			// Survivors are collected into a copy and then swapped in, rather than removed inside
			// the for-each, which would throw ConcurrentModificationException.
			ArrayList<DeviceInfo> tmp = new ArrayList<DeviceInfo>();
			for (DeviceInfo di : mDeviceInfoList) {
				if (di.mUpdateTimeStamp != 0 && di.mUpdateTimeStamp != timeStamp)
					continue;
				tmp.add(di);
			}
			mDeviceInfoList.clear();
			mDeviceInfoList.addAll(tmp);
		}
	}

	/**
	 * Returns false without doing anything while a search is running. scanAll passes null to
	 * DeviceSearch and otherwise passes a copy of the current list. Auto-reconnect starts only
	 * after startSearch returns, on the same thread that ran it.
	 */
	public boolean startSearch(boolean scanAll, boolean runInBackground,
			final boolean autoReconnect) {
		Log.i(TAG, "startSearch, scanAll = " + scanAll + ", mDeviceSearch.mSearching = " + mDeviceSearch.isSearching());
		
		if (mDeviceSearch.isSearching()) {
			Log.i(TAG, "startSearch, is searching now, stop this request");
			return false;
		}
		
		// The copy is taken here, on the caller's thread, so a background search works on the list
		// as it was at request time.
		final ArrayList<DeviceInfo> dil = scanAll ? null : getDeviceInfoList();
				
		Log.i(TAG, "startSearch, startSearch, deviceInfoList == null ?  " + (dil == null));
		if (runInBackground) {
			Thread startSearch = new Thread() {
				@Override
				public void run() {
					mDeviceSearch.startSearch(dil);
					Log.i(TAG, "startSearch and runInBackground");
					if (autoReconnect) {
						ScreenShareSettings.singleton()
								.startAutoReconnect();
					}
				}
			};
			startSearch.setName("ScreenShareSettings-TmpThread-startSearch");
			startSearch.start();
		} else {
			mDeviceSearch.startSearch(dil);
			if (autoReconnect) {
				ScreenShareSettings.singleton().startAutoReconnect();
			}
		}

		return true;
	}
	
	public void startSearchForRemembered() {
		// Searches only for history entries in state 3 or 4, copied under the history monitor so
		// the search gets a list that does not change.
		if (mDeviceSearch.isSearching()) {
			Log.i(TAG, "startSearchForRemembered, is searching now, stop this request");
			return;
		}
		
		final ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
		synchronized (mDeviceInfoHistoryList) {
			for (DeviceInfo di : mDeviceInfoHistoryList) {
				if (di.getState() != 3
						&& di.getState() != 4)
					continue;

				deviceInfoList.add(di);
			}
		}

		Log.i(TAG, "startSearchForRemembered, startSearch(deviceInfoList)");
		mDeviceSearch.startSearch(deviceInfoList);	
	}

	/*
	 * Remove the information about the peer device,
	 * including from mDeviceInfoList and mDeviceInfoHistoryList.
	 * 
	 */
	public void forgetSelectedDevice(String deviceID, boolean isRemoteForget) {
		// Removes the ID from both lists. Only if the removed entry was the selected one does the
		// service state drop to 1, the selection clear and a disconnect go out, with reason 20 for
		// a remote forget and 1 otherwise. The UI is refreshed even when the ID was unknown.
		synchronized (mLock) {
			Log.i(TAG, "forget in forgetPairedDevice, deviceID = " + deviceID);
			DeviceInfo di = removeDeviceInfo(deviceID);
			removeDeviceInfoHistory(deviceID);
			if (di != null && isSelectedDevice(di.mDeviceID)) {
				mScreenShareSettings.changeServiceState(1, 1, "");

				setSelectedDeviceID("");

				mScreenShareSettings.informDisconnect("ScreenShare",
						(isRemoteForget) ? 20 : 1);
			}
			mScreenShareSettings.informDeviceListChanged();
			return;
		}
	}
	
	public void selectRemoteDeviceToConnect(String deviceID, int authType, int retryCountIfFailed) {
		// Returns quietly for an unknown ID, while the service state is 2, or when the network
		// setting is off. Another selected device in state 1 or 2 is first demoted, recorded in
		// the history and disconnected with reason 9. Every exception, including the interrupted
		// sleep, is printed and swallowed.
		try {
			DeviceInfo di = fetchDeviceInfo(deviceID);
			if (di == null) {
				Log.i(TAG, "selectRemoteDeviceToConnect, Device does not exist or ReconnectCount > 5");
				return;
			}

			if (mScreenShareSettings.getServiceState() == 2) {
				Log.i(TAG, "selectRemoteDeviceToConnect, ServiceState is CONNECTING now, stop");
				return;
			}
			
			DeviceInfo selectedInfo = fetchDeviceInfo(getSelectedDeviceID());

			if (ServiceApplication.instance.mAppSettings.isNetWorkEnable()) {
				if (selectedInfo != null) {
					Log.i(TAG, "selectRemoteDeviceToConnect, pi.id = "
							+ di.mDeviceID + ", piEx.id = "
							+ selectedInfo.mDeviceID);
					boolean isEqual = di.isEqual(selectedInfo);
					Log.i(TAG, "selectRemoteDeviceToConnect, --> pi.isEqual(piEx) = "
									+ isEqual);
					
					// Asking for the device that is already selected does nothing if it is in
					// state 1; in any other state it goes on to a new connect.
					if (isEqual) {
						if (di.getState() == 1) {
							return;
						}
					} else if (selectedInfo.getState() == 1
							|| selectedInfo.getState() == 2) {
						Log.i(TAG, "selectRemoteDeviceToConnect, select remote device piEx.mState = "
										+ DeviceState.stringDesc(selectedInfo.getState()));
						// A state-1 device becomes 4, and a state-2 device goes back to the state
						// saved before connecting began.
						if (selectedInfo.getState() == 1) {
							selectedInfo
									.setState(4);
						} else if (selectedInfo.getState() == 2) {
							selectedInfo.setState(selectedInfo.getOldState());
						}

						updateDeviceInfoHistory(selectedInfo);
						mScreenShareSettings.changeServiceState(
								1,
								9,
								"");
						mScreenShareSettings
								.informDisconnect(
										"ScreenShare",
										9);
						// Blocks the caller for five seconds after the disconnect, outside mLock,
						// before the new connect is attempted.
						Thread.sleep(5000);
					}
				}

				synchronized (mLock) {
					Log.i(TAG, "selectRemoteDeviceToConnect, let RMConnection start to connect");
					// On Wi-Fi the target address is scanned by itself first, with a short 100 ms
					// pause before connecting.
					if (mServiceNetworkType == 0) {
						DeviceSearch.singleton().scanOneWiFi(di.mAddressWifi);
						SystemClock.sleep(100);
					}

					// Set before informConnect so the connect request carries the requested auth
					// type.
					di.mAuthType = authType;
					boolean passed = mScreenShareSettings.informConnect(
							"ScreenShare", di, retryCountIfFailed);
					// Only an accepted request changes state. The current state is saved as the
					// old state, and resetConnectingFlag runs before setState(2); in the reverse
					// order it would immediately revert this entry too.
					if (passed) {
						di.setOldState(di.getState());
						resetConnectingFlag();
						di.setState(2);
						setSelectedDeviceID(di.mDeviceID);
						mScreenShareSettings.changeServiceState(2,
								9, "");
						mScreenShareSettings.informDeviceListChanged();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Disconnects from the selected remote device and stores its
	 * remembered state in the history.
	 */
	public void disconnectWithRemoteDevice(String id, int reason, boolean reconnect) {
		Log.i(TAG, "disconnectWithRemoteDevice, deviceID = " + id);
		
		synchronized (mLock) {
			// Acts only when the ID is known and selected. State 2 reverts to its saved old state,
			// and state 1 becomes 3 when reconnect is true or 4 when it is false, with the
			// disconnect time stamped.
			DeviceInfo di = fetchDeviceInfo(id);
			if (di != null && isSelectedDevice(id)) {
				mScreenShareSettings.changeServiceState(
						1, reason, "");
				Log.i(TAG,
						"disconnectWithRemoteDevice pi.mState = "
								+ di.getState() + ", pi.oldState = "
								+ di.getOldState());
				if (di.getState() == 2) {
					di.setState(di.getOldState());
				} else if (di.getState() == 1) {
					Log.i(TAG, "disconnectWithRemoteDevice needReconnect = " + reconnect);
					if (reconnect) {
						di.setState(3);
					} else {
						Log.i(TAG, "disconnectWithRemoteDevice, set device state to DEVICE_REMEMBERED_WITHOUT_RECONNECT");
						di.setState(4);
					}
					di.mLastDisconnectTime = System.currentTimeMillis();
				}
				// Old state is made equal to the new one so that a later resetConnectingFlag
				// cannot bring back a state from before this disconnect.
				di.setOldState(di.getState());
				Log.i(TAG, "disconnectWithRemoteDevice pi.mState = " + di.getState());
				updateDeviceInfoHistory(di);
				setSelectedDeviceID("");
				Log.i(TAG, "disconnectWithRemoteDevice, do it");
				mScreenShareSettings.informDisconnect("ScreenShare", reason);
				Log.i(TAG, "disconnectWithRemoteDevice, done");

				mScreenShareSettings.informDeviceListChanged();
				// A new search starts right after every successful disconnect.
				mScreenShareSettings.startSearch(true, false);
			} else {
				Log.e(TAG, "disconnectWithRemoteDevice, device does not exist, cannot disconnect");
			}
			return;
		}
	}

	
	public DeviceInfo fetchDeviceInfo(String id) {
		// Scans from the end, so among duplicate IDs the most recently added entry wins. Matching
		// ignores case, and an empty or null ID returns null.
		if (!TextUtils.isEmpty(id)) {
			synchronized (mDeviceInfoList) {
				Log.i(TAG, "fetchDeviceInfo mDeviceInfoList.size() = "
						+ mDeviceInfoList.size());
				for (int i = mDeviceInfoList.size() - 1; i >= 0; i--) {
					DeviceInfo info = mDeviceInfoList.get(i);
					if (info.mDeviceID.equalsIgnoreCase(id))
						return info;
				}
			}
		}

		return null;
	}

	public DeviceInfo fetchDeviceInfoByAddress(String address) {
		// Matches either address kind. For each entry the Bluetooth address is checked before
		// Wi-Fi, scanning from the newest entry.
		if (!TextUtils.isEmpty(address)) {
			synchronized (mDeviceInfoList) {
				for (int i = mDeviceInfoList.size() - 1; i >= 0; i--) {
					DeviceInfo info = mDeviceInfoList.get(i);
					if (!TextUtils.isEmpty(info.mAddressBT)
							&& info.mAddressBT.equalsIgnoreCase(address)) {
						return info;
					} else if (!TextUtils.isEmpty(info.mAddressWifi)
							&& info.mAddressWifi.equalsIgnoreCase(address)) {
						return info;
					}
				}
			}
		}

		return null;
	}

	public DeviceInfo fetchDeviceInfoByAddressAndNetworkType(
			String address, int networkType) {
		// Compares only the address kind chosen by networkType (1 Bluetooth, 0 Wi-Fi); any other
		// networkType value always yields null.
		if (!TextUtils.isEmpty(address)) {
			synchronized (mDeviceInfoList) {
				for (int i = mDeviceInfoList.size() - 1; i >= 0; i--) {
					DeviceInfo info = mDeviceInfoList.get(i);
					if (networkType == 1) {
						if (!TextUtils.isEmpty(info.mAddressBT)
								&& info.mAddressBT.equalsIgnoreCase(address)) {
							return info;
						} 
					} else if (networkType == 0) {
						if (!TextUtils.isEmpty(info.mAddressWifi)
								&& info.mAddressWifi.equalsIgnoreCase(address)) {
							return info;
						}
					}
				}
			}
		}

		return null;
	}

	public void onAutoSearchStart() {
		mScreenShareSettings.informAutoSearchStart();
	}

	public void onAutoSearchEnd() {
		mScreenShareSettings.informAutoSearchEnd();
	}
	
	/*
	 *  Handles device information (name, ID, OS version and Wi-Fi MAC) received
	 *  from a remote device and merges it into the device list and history.
	 */
	public int onDeviceInfoReceived(String deviceInfo, int mediaType, String address, long timeStamp, boolean completed) {
		// All merging runs under one lock, so records arriving at the same moment are applied one
		// at a time.
		synchronized (mDeviceInfoReceivedLock) {
			return onDeviceInfoReceivedInternal(deviceInfo, mediaType, address, timeStamp, completed);
		}
	}

	/**
	 * Returns 0 for an empty record or address, when the settings are off, when the network is
	 * disabled, or when mediaType differs from mServiceNetworkType. Any exception while parsing or
	 * merging leaves the code as it was when it was thrown.
	 */
	private int onDeviceInfoReceivedInternal(String deviceInfo, int mediaType, String address, long timeStamp, boolean completed) {
		int ret = PAIREDINFO_STATE_NOCHANGED;
		if (TextUtils.isEmpty(deviceInfo) || TextUtils.isEmpty(address)) {
			return ret;
		} else if (!ScreenShareSettings.singleton().isOn()) {
			return ret;
		}
		
		if (!ServiceApplication.instance.mAppSettings.isNetWorkEnable()) {
			return ret;
		}
		Log.i(TAG, "onDeviceInfoReceived, mediaType = " + mediaType
				+ ", networkType = " + mServiceNetworkType);

		if (mediaType == mServiceNetworkType) {
			try {

				JSONObject json = new JSONObject(deviceInfo);

				String name = getJsonString(json, "myName");
				String id = getJsonString(json, "myID");
				
				String myOsVersion = getJsonString(json, "myOsVersion");
				String myWiFiMac = getJsonString(json, "myWiFiMac");
				
				// getBoolean throws when "needReturn" is missing, so the catch then drops the
				// whole record with code 0.
				boolean needReturn = json.getBoolean("needReturn");

				Log.i(TAG, "onDeviceInfoReceived, PairedManager paired:"
						+ name + ",id:" + id + ",needReturn:" + needReturn);

				// Lookup by ID comes first; the address is used only when the ID is not found.
				DeviceInfo pi = fetchDeviceInfo(id);
				
				Log.e(TAG, "(pi == null ) " + (pi == null));

				if (pi == null) {
					// On Bluetooth an entry with the same address is reused, which means the
					// peer's ID changed. On Wi-Fi an entry holding this address under another ID
					// is removed from both lists, and pi stays null, so a fresh entry is made.
					if (mediaType == 1) {
						pi = fetchDeviceInfoByAddress(address); //find from current list
					} else if (mediaType == 0) {
						DeviceInfo deviceInfo2 = fetchDeviceInfoByAddress(address); //find from current list
						if (deviceInfo2 != null) { //same address from a different device
							Log.i(TAG, "onDeviceInfoReceived, remote duplicated device, address = " + address);
							removeDeviceInfo(deviceInfo2.mDeviceID);
							removeDeviceInfoHistory(deviceInfo2.mDeviceID);
						}
					}
					
					/*
					 * Device has never been added to the list of scan results, insert to the list
					 */
					if (pi == null) {
						pi = new DeviceInfo();
						pi.mDeviceID = id;
						pi.mDeviceName = name;
						
						synchronized (mDeviceInfoList) {
							mDeviceInfoList.add(pi);
						}
						
					} else {
						// device ID changed, fix the old entry found by address
						Log.i(TAG, "onDeviceInfoReceived, DeviceID changed, repair it, from:" + pi.mDeviceID + " to:" + id);
						
						pi.mExists = true;

						// The history entry is looked up under the new ID first and then the old
						// one, and renamed so later history lookups follow the new ID.
						DeviceInfo pi_his = fetchDeviceInfoHistory(id);
						if (pi_his == null) {
							pi_his = fetchDeviceInfoHistory(pi.mDeviceID);
						}

						if (pi_his != null) {
							pi_his.mDeviceID = id;
						}
						
						pi.mDeviceID = id;
						
						if (!pi.mDeviceName.equalsIgnoreCase(name)) {
							Log.e(TAG, "onDeviceInfoReceived, mDeviceName = " + name);
							pi.mDeviceName = name;
							ret = PAIREDINFO_STATE_NAMECHANGED;
						}
					}
				} else { //the data exist in mDeviceInfoList, but the name may be changed.
					pi.mExists = true;
					if (!pi.mDeviceName.equalsIgnoreCase(name)) {
						Log.e(TAG, "name = " + name);
						pi.mDeviceName = name;
						ret = PAIREDINFO_STATE_NAMECHANGED;
					}
				}

				Log.i(TAG, "onDeviceInfoReceived, address = " + address
						+ ",pi.mAddressWifi = " + pi.mAddressWifi
						+ ", pi.mAddressBt = " + pi.mAddressBT);
				// A new or changed address for the media type sets the Wi-Fi or BT code,
				// overwriting a name-change code set just above.
				if (mediaType == 0) {
					if (TextUtils.isEmpty(pi.mAddressWifi)
							|| !pi.mAddressWifi.equalsIgnoreCase(address)) {
						ret = PAIREDINFO_STATE_WIFICHANGED;
						pi.mAddressWifi = address;
					}
				} else if (mediaType == 1) {
					if (TextUtils.isEmpty(pi.mAddressBT)
							|| !pi.mAddressBT.equalsIgnoreCase(address)) {
						ret = PAIREDINFO_STATE_BTCHANGED;
						pi.mAddressBT = address;
					}
				}

				// The history entry, when one exists, supplies the remembered state and
				// last-connected time and receives the current name and address.
				DeviceInfo record = fetchDeviceInfoHistory(pi.mDeviceID);
				Log.e(TAG, "record == null " + (record == null));
				
				if (record != null) {
					record.mDeviceName = name;
					Log.i(TAG, "onDeviceInfoReceived, pi.mState = "
							+ pi.getState() + ", record.mState = "
							+ record.getState() + ", record.name  = "
							+ record.mDeviceName
							+ ",mDeviceInfoHistoryList.size = "
							+ mDeviceInfoHistoryList.size());
					
					//Get the last connection time and connection status of the 
					//device from the historical record.
					
					if (pi.getState() != 1
							&& pi.getState() != 2) {
						
						// If the history says state 1 while some current entry is already in state
						// 1, 3 or 2, the history entry is demoted to 4 before its state is copied
						// into pi.
						if (record.getState() == 1) {
							boolean exist = false;
							synchronized (mDeviceInfoList) {
								for (DeviceInfo di : mDeviceInfoList) {
									if (di.getState() == 1
											|| di.getState() == 3
											|| di.getState() == 2) {
										exist = true;
										break;
									}
								}
							}

							if (exist) {
								Log.i(TAG, "onDeviceInfoReceived, set device state to DEVICE_REMEMBERED_WITHOUT_RECONNECT");
								record.setState(4);
							}
						}

						// The history state is copied only when pi is not in state 1 or 2, so a
						// live connection or connect attempt is never overwritten by remembered
						// data.
						pi.setState(record.getState());
					}

					pi.mLastConnectedTime = record.mLastConnectedTime;
					if (mediaType == 0) {
						record.mAddressWifi = pi.mAddressWifi;
					} else if (mediaType == 1) {
						record.mAddressBT = pi.mAddressBT;
					}
					Log.i(TAG, "onDeviceInfoReceived, pi.mState = "
							+ pi.getState() + ", record.mAddressWifi = "
							+ record.mAddressWifi + ", record.mAddressBT = "
							+ record.mAddressBT);
				}

				// The selected device becomes state 1 while the service state is 3; any other
				// entry arriving in state 1 is lowered to 3.
				if (isSelectedDevice(pi.mDeviceID)
						&& mScreenShareSettings.getServiceState() == 3) {
					pi.setState(1);
				} else if (pi.getState() == 1) {
					pi.setState(3);
					Log.i(TAG, "onDeviceInfoReceived, isSelectedDevice(id ) = "
							+ isSelectedDevice(pi.mDeviceID) + ",pi.mState = "
							+ pi.getState());
				}
				
				pi.mRemoteOsVersion = myOsVersion;
				pi.mRemoteWiFiMac = myWiFiMac;

				// Stamps the entry with this search round. When completed is true, entries from
				// older rounds are pruned, keeping any stamped 0.
				pi.mUpdateTimeStamp = timeStamp;
				
				if (completed) {
					singleton().clearDeviceInfoList(timeStamp);
				}

				mScreenShareSettings.informDeviceListChanged();
				
				// on the tablet side, start auto-reconnect for a remembered Wi-Fi device
				if (!ServiceConfig.isServer() && mediaType == 0) {
					// Auto-reconnect is started only for an entry in state 3 whose
					// mAllowAutoReconnect flag is still set.
					if (pi.getState() == 3 && pi.mAllowAutoReconnect) {
						mScreenShareSettings.startAutoReconnect();
					}
				}
				
				if (needReturn) {
					// Flags the peer's request for a reply without losing the change code; a Wi-Fi
					// change plus needReturn gives 0x101.
					ret |= 0x100;
				}

			} catch (Exception e) {
				e.printStackTrace(System.err);
			}

		}
		
		return ret;
	}

	/*
	 * return: will be a safe String
	 */
	private String getJsonString(JSONObject json, 	String name) {
		// Returns "" for a null object, an empty key, or a missing key (getString throws and the
		// catch keeps ""); otherwise it returns the trimmed value.
		String ret = "";
		if (json == null || TextUtils.isEmpty(name)) {
			return ret ;
		}

		try {
			ret = json.getString(name);
			Log.i(TAG, "getJsonString, name = " + name + ", value = " + ret);
			
			if (ret == null) {
				ret = "";
			}
			
			ret = ret.trim();
		} catch (JSONException e) {
			e.printStackTrace(System.err);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return ret;
		
	}
	
	public void setDeviceNotConnectedFromConnecting(int prevState, int state) {
		// Only the move from service state 2 to 1 reverts entries stuck in state 2 and refreshes
		// the UI.
		if (prevState == 2
				&& state == 1) {
			synchronized (mLock) {
				resetConnectingFlag();
				mScreenShareSettings.informDeviceListChanged();
			}
		}
	}

	public void setDeviceConnected(final String address) {
		// Runs under the history monitor because the history is reordered and saved below. If the
		// service state is already 3, a disconnect with reason 2 goes out unless the address
		// belongs to the selected device.
		synchronized (mDeviceInfoHistoryList) {
			final int serviceState = ScreenShareSettings.singleton()
					.getServiceState();
			Log.i(TAG, "setDeviceConnected, address = " + address
					+ ", currentServiceState = "
					+ ServiceState.stringDesc(serviceState));
			final String selectedDeviceID = getSelectedDeviceID();
			Log.i(TAG, "setDeviceConnected, old SelectedDeviceID = " + selectedDeviceID);
			if (serviceState == 3) {
				final DeviceInfo currConnectedInfo = fetchDeviceInfo(selectedDeviceID);
				if (currConnectedInfo == null
						|| !currConnectedInfo.getAddress(mServiceNetworkType)
								.equalsIgnoreCase(address)) {
					Log.i(TAG,
							"setDeviceConnected, Error, Service already connected, Disconnect");
					mScreenShareSettings.informDisconnect("ScreenShare",
							2);
				}
			} else {

				// Matches only the address kind of the current network type; an unknown address is
				// answered with a disconnect with reason 2.
				DeviceInfo info = fetchDeviceInfoByAddressAndNetworkType(
						address, mServiceNetworkType);

				if (info != null) {
					
					setSelectedDeviceID(info.mDeviceID);
					
					info.mAllowAutoReconnect = true; //for reconnect
					
					Log.i(TAG,
							"setDeviceConnected,, new SelectedDeviceID = " + info.mDeviceID
							+ ",info.mState = "
							+ info.getState() + ", info.getOldState = "
							+ info.getOldState());

					// The update is skipped when the entry is already in state 1. When the
					// settings are off, a disconnect with reason 8 is sent instead.
					if (info.getState() != 1) {

						int newState = 3;
						int newReason = 4;
						if (mScreenShareSettings.isOn()) {
							mScreenShareSettings.changeServiceState(newState,
									newReason, "");
							// Earlier connected entries go back to their old state before this
							// entry is set to 1, so the reset cannot undo the new connection.
							resetConnectedFlag();
							info.setOldState(info.getState());
							info.setState(1);
							info.mLastConnectedTime = System.currentTimeMillis();
							resetConnectingFlag();

							// Demotes every other state-3 entry to 4, in both lists; this entry is
							// already 1, so it is left alone.
							resetRememberedWithFlag();

							// A matching history entry is removed and added again through
							// addHistory, which puts it at the end of the history; otherwise a
							// copy of the current entry is appended.
							int confInx = -1;
							for (int i = 0; i < mDeviceInfoHistoryList.size(); i++) {
								DeviceInfo di = mDeviceInfoHistoryList.get(i);

								if (di.isEqual(info)) {
									confInx = i;
									break;
								}
							}
							if (confInx != -1) {
								DeviceInfo di = mDeviceInfoHistoryList
										.remove(confInx);
								di.setState(info.getState());
								di.mLastConnectedTime = info.mLastConnectedTime;
								addHistory(di);
							} else {
								DeviceInfo di = new DeviceInfo();
								di.copyFrom(info);
								addHistory(di);
							}

							save(mScreenShareSettings.getContext());
						} else {
							mScreenShareSettings
									.informDisconnect(
											"ScreenShare",
											8);
						}

						mScreenShareSettings.informDeviceListChanged();
					}
					
					try {
						// Sends a bracketed description of this device. On the server side only
						// result 104 goes out; otherwise result 103 with this device's own address
						// and then 104 are sent.
						if (ServiceConfig.isServer()) {
							String phoneInfo = "[Phone, " 
									+ Tools.uppercaseFirst(Build.BRAND) + ", "
									+ Tools.uppercaseFirst(Build.MANUFACTURER) 
									+ ", " + Build.MODEL + ", "
									+ ServiceApplication.instance.getAndroidVersion() 
									+ ", " + ServiceApplication.instance.getVersionName() 
									+ "]";
							ScreenShareService.sendResult(
									104, phoneInfo);
						} else {
							String addr = null;
							if (mServiceNetworkType == 1) {
								BluetoothInfo bi = ServiceApplication.instance
										.getBluetoothInfo(true);
								// With no Bluetooth info the string reads "BT null", because the
								// null address is concatenated.
								addr = (bi == null) ? null : bi.mAddress;
								addr = "BT " + addr;
							} else {
								addr = Tools
										.getWifiMacAddress(ServiceApplication.instance.mApp);
								addr = "Wi-Fi MAC " + addr;
							}
							String pariedInfo = "[Tablet, " 
									+ Tools.uppercaseFirst(Build.BRAND) 
									+ ", " + Tools.uppercaseFirst(Build.MANUFACTURER) 
									+ ", " + Build.MODEL + ", " 
									+ ServiceApplication.instance.getAndroidVersion() 
									+ ", " + "{NETWORK_AND_STATUS}, " 
									+ addr + "]";
							
							ScreenShareService.sendResult(
									103, pariedInfo);
							
							
							String phoneInfo = "[Tablet, " 
									+ Tools.uppercaseFirst(Build.BRAND) + ", "
									+ Tools.uppercaseFirst(Build.MANUFACTURER) 
									+ ", " +  Build.MODEL + ", " 
									+ ServiceApplication.instance.getAndroidVersion() 
									+ ", " + ServiceApplication.instance.getVersionName() 
									+ "]";
							ScreenShareService.sendResult(
									104, phoneInfo);
						}
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				} else {
					Log.i(TAG, "setDeviceConnected, Connected DeviceInfo is null");
					mScreenShareSettings
							.informDisconnect(
									"ScreenShare",
									2);
				}
			}
		}
	}

	public String fetchSelectedDeviceName() {
		DeviceInfo info = fetchDeviceInfo(getSelectedDeviceID());
		return (info == null) ? null : info.mDeviceName;
	}

	public int fetchServiceNetworkType() {
		return mServiceNetworkType;
	}

	public String fetchSelectedDeviceAddress() {
		// Uses the network type from ScreenShareSettings rather than mServiceNetworkType, and
		// returns null when no device is selected or the matching address is empty.
		String address = null;
		DeviceInfo pi = fetchDeviceInfo(getSelectedDeviceID());
		if (pi != null) {
			int networkType = ScreenShareSettings.singleton()
					.getNetworkType();
			if (networkType == 0) {
				if (pi.mAddressWifi != null && pi.mAddressWifi.length() > 0) {
					address = pi.mAddressWifi;
				}
			} else if (networkType == 1) {
				if (pi.mAddressBT != null && pi.mAddressBT.length() > 0) {
					address = pi.mAddressBT;
				}
			}
		}
		return address;
	}

	public DeviceInfo fetchSelectedDeviceInfo() {
		Log.i(TAG, "mSelectedDeviceID = " + getSelectedDeviceID());
		return fetchDeviceInfo(getSelectedDeviceID());
	}

	/*
	 * Encoding peer device information, which includes the device name, device
	 * ID and the address of the connection mode, connection mechanism is based
	 * on the type of encoding.
	 */
	public String encodeSelectedDeviceInfo() {
		// Returns null when nothing is selected. When the selected device has no address for the
		// current type, no "address" key is put, getString throws, and the catch leaves content
		// null.
		String content = null;
		DeviceInfo pi = fetchDeviceInfo(getSelectedDeviceID());

		if (pi != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("name", pi.mDeviceName);
				json.put("id", pi.mDeviceID);

				if (mServiceNetworkType == 0) {
					if (!TextUtils.isEmpty(pi.mAddressWifi)) {
						json.put("type", 0);
						json.put("address", pi.mAddressWifi);
					}
				} else if (mServiceNetworkType == 1) {
					if (!TextUtils.isEmpty(pi.mAddressBT)) {
						json.put("type", 1);
						json.put("address", pi.mAddressBT);
					}
				}

				Log.i("ok", "json.address = " + json.getString("address"));
				content = json.toString();
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		return content;
	}

	/*
	 * Encodes the local device information, or returns null when the
	 * service name is not known yet.
	 */
	public String encodeDeviceInfo(boolean forceReturn) {
		// Sends the local service ID as myID with a fixed version label; forceReturn becomes
		// needReturn, which asks the peer to answer.
		if (mServiceName == null) {
			return null;
		}

		return encodeDeviceInfo(mServiceName, "ScreenShare V5.0.0",
				mServiceID, forceReturn, ServiceApplication.instance.getAndroidVersion(),
				Tools.getWifiMacAddress(ServiceApplication.instance.mApp));
	}

	public String encodeDeviceInfo(BluetoothDevice btDevice) {
		// Builds the same JSON for a Bluetooth device, using its address as the ID and as the name
		// when it has none. A null device gives "", an empty address gives null, and an exception
		// gives "".
		String result = null;
		if (btDevice == null) {
			return "";
		} else {
			try {
				String deviceAddress = btDevice.getAddress();
				if (TextUtils.isEmpty(deviceAddress)) {
					Log.e(TAG, "encodeDeviceInfo, invalid deviceAddress");
					return result;
				}
				String deviceName = btDevice.getName();
				if (deviceName != null) {
					deviceName = deviceName.trim();
				}

				if (TextUtils.isEmpty(deviceName)) {
					deviceName = deviceAddress;
				}

				if (TextUtils.isEmpty(deviceName)) {
					Log.e(TAG, "encodeDeviceInfo, invalid deviceName");
					return result;
				}

				result = encodeDeviceInfo(deviceName, ServiceApplication
						.instance.getVersionName(), deviceAddress, false, "", "");
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
		}

		return result;
	}

	private String encodeDeviceInfo(String name, String versionName,
			String id, boolean needReturn, String myOsVersion, String myWiFiMac) {
		String content = null;
		try {
			JSONObject json = new JSONObject();
			json.put("myName", name);
			json.put("myVersionName", versionName);
			json.put("myID", id);
			json.put("needReturn", needReturn);
			json.put("myOsVersion", myOsVersion);
			json.put("myWiFiMac", myWiFiMac);
			
			content = json.toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			content = "";
		}
		return content;
	}

	public boolean autoReconnect() {
		// The candidate is chosen outside the lock and then checked again inside it. Clearing
		// mAllowAutoReconnect means each entry is tried once until resetAllowAutoReconnectFlag
		// sets the flag again. Returns true only when a connect with auth type 0 and 4 retries was
		// started.
		boolean needAutoReconnect = false;
		DeviceInfo info = getNextAutoReconnectDevice();
		if (info == null) {
			return needAutoReconnect;
		}

		synchronized (mAutoReconnectLock) {
			Log.i(TAG, "autoReconnect, before");
			if (info.getState() == 3
					&& info.mAllowAutoReconnect) {
				info.mAllowAutoReconnect = false;
				
				Log.i(TAG, "autoReconnect, start");
				selectRemoteDeviceToConnect(info.mDeviceID, 
						0, 4);
				Log.i(TAG, "autoReconnect, end");
				needAutoReconnect = true;
			}
		}
		return needAutoReconnect;
	}

	public void resetConnectingFlag() {
		// Reverts every entry in state 2 to its saved old state.
		synchronized (mDeviceInfoList) {
			for (int i = 0; i < mDeviceInfoList.size(); i++) {
				DeviceInfo di = mDeviceInfoList.get(i);
				if (di.getState() == 2) {
					di.setState(di.getOldState());
				}
			}
		}
	}

	public void resetRememberedWithFlag() {
		// Demotes every state-3 entry to 4 in the current list and also in its history entry found
		// by ID.
		synchronized (mDeviceInfoList) {
			for (int i = 0; i < mDeviceInfoList.size(); i++) {
				DeviceInfo di = mDeviceInfoList.get(i);
				if (di != null
						&& di.getState() == 3) {
					Log.i(TAG,
							"resetRememberedWithFlag, set state to DEVICE_REMEMBERED_WITHOUT_RECONNECT di.mDeviceName = "
									+ di.mDeviceName);
					di.setState(4);

					fetchDeviceInfoHistory(di.mDeviceID).setState(
							4);
				}
			}
		}
	}

	public void resetAllowAutoReconnectFlag() {
		Log.i(TAG, "resetAllowAutoReconnectFlag");
		synchronized (mDeviceInfoList) {
			for (int i = 0; i < mDeviceInfoList.size(); i++) {
				DeviceInfo di = mDeviceInfoList.get(i);
				if (di != null && !di.mAllowAutoReconnect) {
					di.mAllowAutoReconnect = true;
				}
			}
		}
	}

	public boolean isAllowAutoReconnect() {
		// True when any entry is in state 3 with the flag still set; the loop does not stop early,
		// but that does not change the result.
		boolean allow = false;
		synchronized (mDeviceInfoList) {
			for (int i = 0; i < mDeviceInfoList.size(); i++) {
				DeviceInfo di = mDeviceInfoList.get(i);
				if (di != null 
						&& di.getState() == 3
						&& di.mAllowAutoReconnect) {
					allow = true;
				}
			}
		}
		
		Log.i(TAG, "isAllowAutoReconnect, allow = " + allow);
		return allow;
	}

	private void resetConnectedFlag() {
		// Reverts every entry in state 1 to its saved old state.
		synchronized (mDeviceInfoList) {
			for (int i = 0; i < mDeviceInfoList.size(); i++) {
				DeviceInfo di = mDeviceInfoList.get(i);
				if (di.getState() == 1) {
					di.setState(di.getOldState());
				}
			}
		}
	}

	public boolean isNotConnected() {
		// True when no entry is in state 1 or 2, and also true for an empty list.
		synchronized (mDeviceInfoList) {
			for (int i = 0; i < mDeviceInfoList.size(); i++) {
				DeviceInfo di = mDeviceInfoList.get(i);
				if (di.getState() == 2
						|| di.getState() == 1) {
					return false;
				}
			}
		}
		return true;
	}

	private DeviceInfo getNextAutoReconnectDevice() {
		// Picks the eligible entry with the largest mLastConnectedTime; on a tie the earlier entry
		// stays, so times 100, 300 and 300 pick the second entry.
		synchronized (mDeviceInfoList) {
			DeviceInfo ret = null;
			for (int i = 0; i < mDeviceInfoList.size(); i++) {
				DeviceInfo di = mDeviceInfoList.get(i);

				if (!di.mAllowAutoReconnect
						|| di.getState() != 3) {
					continue;
				} else if (ret == null) {
					ret = di;
				} else {
					if (di.mLastConnectedTime > ret.mLastConnectedTime) {
						ret = di;
					}
				}
			}

			return ret;
		}
	}

	public boolean load(Context context) {
		// Empties the current list, while the history is refilled through addHistory, which
		// replaces entries by ID. Returns true only after a full read; a missing file or any other
		// error returns false, and the finally block runs in every case.
		synchronized (mDeviceInfoList) {
			DeviceInfo info = null;
			mDeviceInfoList.clear();
			Log.e(TAG, "load list");

			try {
				// Reads the whole file into memory in 1 KB chunks; bos.toString decodes with the
				// default charset, the same one save uses through getBytes.
				FileInputStream is = context.openFileInput("paired.data");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte buf[] = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				bos.close();
				is.close();

				String content = bos.toString();

				JSONObject json = new JSONObject(content);

				mServiceID = json.getString("ServiceID");
				setSelectedDeviceID(json.getString("SelectedDeviceID"));
				mServiceNetworkType = json.getInt("ServiceNetworkType");
				int nt = Tools.getNetworkType(context);
				Log.i(TAG, "load --> mServiceNetworkType = " + mServiceNetworkType
						+ ", chooseType = " + nt);
				// The network type actually available replaces the saved value.
				if (mServiceNetworkType != nt) {
					mServiceNetworkType = nt;
				}
				JSONArray arr = json.getJSONArray("recordList");
				int count = arr.length();

				Log.e(TAG, "count = " + count);
				for (int i = 0; i < count; i++) {
					JSONObject o = arr.getJSONObject(i);
					info = new DeviceInfo();

					info.mDeviceName = o.getString("mDeviceName");
					info.mDeviceID = o.getString("mDeviceID");

					// Optional fields default to "" or 0 when missing, but a missing name, ID or
					// mState throws and stops the load.
					try {
						info.mAddressWifi = o.getString("mAddressWifi");
					} catch (JSONException e) {
						info.mAddressWifi = "";
					}

					try {
						info.mAddressBT = o.getString("mAddressBT");
					} catch (JSONException e) {
						info.mAddressBT = "";
					}

					try {
						info.mLastConnectedTime = o.getLong("mLastConnectedTime");
					} catch (JSONException e) {
						info.mLastConnectedTime = 0;
					}

					info.setState(o.getInt("mState"));
					// State-3 records get the load time as their disconnect time, since the real
					// one is not saved.
					if (info.getState() == 3) {
						info.mLastDisconnectTime = System.currentTimeMillis(); // not precise
					}

					addHistory(info);
				}

				Log.i(TAG, "mDeviceInfoHistoryList.size = "
						+ mDeviceInfoHistoryList.size());

				mServiceName = Tools.getDeviceName(context);

				return true;
			} catch (IOException e) {
				Log.i(TAG, "file paired.data not found");

				return false;
			} catch (Exception e) {
				Log.e(TAG, "load exception");
				e.printStackTrace(System.err);
			} finally {
				// Runs even after a successful return, so these values replace the loaded ones.
				// The ID falls back to the Bluetooth address and then to the device ID, and the
				// name to createServiceName.
				mServiceNetworkType = Tools.getNetworkType(context);
				BluetoothInfo bi = null;
				if (TextUtils.isEmpty(mServiceID)) {
					bi = ServiceApplication.instance.getBluetoothInfo(true);
					if (bi != null) {
						mServiceID = bi.mAddress;
					}
				}

				if (TextUtils.isEmpty(mServiceID)) {
					mServiceID = ServiceApplication.instance.getDeviceID();
				}

				mServiceName = Tools.getDeviceName(context);

				if (TextUtils.isEmpty(mServiceName)) {
					createServiceName(bi);
				}
			}

			return false;
		}
	}

	private String intToString(int v, int len) {
		String ret = v + "";
		while (ret.length() < len) {
			ret = "0" + ret;
		}

		return ret;
	}
	
	public boolean save(Context context) {
		// Rewrites the whole file from the history under its monitor. The name is written too, but
		// load takes the name from Tools instead. Any exception returns false.
		synchronized (mDeviceInfoHistoryList) {
			try {
				Log.i(TAG, "save mServiceNetworkType = " + mServiceNetworkType);
				JSONObject json = new JSONObject();
				json.put("ServiceName", mServiceName);
				json.put("ServiceID", mServiceID);
				
				json.put("SelectedDeviceID", getSelectedDeviceID());
				json.put("ServiceNetworkType", mServiceNetworkType);
				JSONArray arr = new JSONArray(); 
				json.put("recordList", arr);

				int count = mDeviceInfoHistoryList.size();
				Log.e(TAG, "save count = " + count);
				for (int i = 0; i < count; i++) {
					DeviceInfo r = mDeviceInfoHistoryList.get(i);
					JSONObject o = new JSONObject();
					o.put("mDeviceName", r.mDeviceName);
					o.put("mDeviceID", r.mDeviceID);

					o.put("mAddressWifi",
							r.mAddressWifi == null ? "" : r.mAddressWifi);
					o.put("mAddressBT", r.mAddressBT == null ? "" : r.mAddressBT);

					o.put("mLastConnectedTime", r.mLastConnectedTime);

					int state = r.getState();

					// Passing states are not stored: state 2 is saved as its old state and state 1
					// as 3, so a connected device reloads as state 3.
					if (r.getState() == 2) {
						state = r.getOldState();
					} else if (r.getState() == 1) {
						state = 3;
					}

					o.put("mState", state);
					arr.put(o);
				}

				FileOutputStream os = context.openFileOutput("paired.data", Context.MODE_PRIVATE);
				String content = json.toString();
				os.write(content.getBytes());

				os.close();

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}
	}

	private DeviceInfo removeDeviceInfo(String id) {
		// Removes the first entry whose ID matches without regard to case and returns it, or null
		// when the ID is empty or not found.
		DeviceInfo ret = null;
		synchronized (mDeviceInfoList) {
			if (!TextUtils.isEmpty(id)) {
				int inx = -1;
				for (int i = 0; i < mDeviceInfoList.size(); i++) {
					DeviceInfo info = mDeviceInfoList.get(i);

					if (id.equalsIgnoreCase(info.mDeviceID)) {
						inx = i;
						break;
					}
				}

				if (inx != -1) {
					ret = mDeviceInfoList.remove(inx);
				}
			}

			return ret;
		}
	}

	private DeviceInfo removeDeviceInfoHistory(String id) {
		// Saves the file only when an entry was actually removed.
		synchronized (mDeviceInfoHistoryList) {
			Log.i(TAG, "forget in removeDeviceInfoHistory, deviceID = " + id);
			DeviceInfo ret = null;
			if (!TextUtils.isEmpty(id)) {
				int inx = -1;
				for (int i = 0; i < mDeviceInfoHistoryList.size(); i++) {
					DeviceInfo info = mDeviceInfoHistoryList.get(i);
					if (id.equalsIgnoreCase(info.mDeviceID)) {
						inx = i;
						break;
					}
				}

				if (inx != -1) {
					Log.i(TAG, "forget mDeviceInfoHistoryList.size = "
							+ mDeviceInfoHistoryList.size());
					DeviceInfo info = mDeviceInfoHistoryList
							.remove(inx);
					ret = info;
					Log.i(TAG, "forget removeHistory info.id = " + info.mDeviceID
							+ ", info.mDeviceName =" + info.mDeviceName
							+ ", mDeviceInfoHistoryList.size = "
							+ mDeviceInfoHistoryList.size());

					save(mScreenShareSettings.getContext());
				}
			}

			return ret;
		}
	}

	private boolean isSelectedDevice(String id) {
		// An empty ID is never treated as selected, even while the selection is also "".
		return TextUtils.isEmpty(id) ? 
				false : id.equalsIgnoreCase(getSelectedDeviceID());
	}

	private DeviceInfo fetchDeviceInfoHistory(String id) {
		// Returns the first match in insertion order, or null for an empty ID.
		if (!TextUtils.isEmpty(id)) {
			synchronized (mDeviceInfoHistoryList) {
				for (int i = 0; i < mDeviceInfoHistoryList.size(); i++) {
					DeviceInfo r = mDeviceInfoHistoryList.get(i);
					if (r.mDeviceID.equalsIgnoreCase(id)) {
						return r;
					}
				}
			}
		}

		return null;
	}
	
	private void updateDeviceInfoHistory( DeviceInfo info) {
		// An existing entry takes the current state as both its state and old state, plus the
		// disconnect time, and keeps its other fields; otherwise a copy of the entry is added. The
		// history is saved in both cases.
		DeviceInfo his = fetchDeviceInfoHistory(info.mDeviceID); 
		if (his != null) {
			his.setOldState(info.getState());
			his.setState(info.getState());
			his.mLastDisconnectTime = info.mLastDisconnectTime;
			Log.i(TAG, "histroy.mState = " + his.getState());
		} else {
			DeviceInfo hi = new DeviceInfo();
			hi.copyFrom(info);
			synchronized (mDeviceInfoHistoryList) {
				addHistory(hi);
			}
		}
		save(mScreenShareSettings.getContext());
	}

	private void addHistory(DeviceInfo deviceInfo) {
		// Does no locking itself; setDeviceConnected and updateDeviceInfoHistory call it inside
		// the history monitor. Entries with the same ID are removed, and any address the new entry
		// lacks is copied from the old one before it is appended at the end.
		for (int i = 0; i < mDeviceInfoHistoryList.size(); i++) {
			DeviceInfo r = mDeviceInfoHistoryList.get(i);
			if (r.mDeviceID.equalsIgnoreCase(deviceInfo.mDeviceID)) {
				mDeviceInfoHistoryList.remove(i);

				if (TextUtils.isEmpty(deviceInfo.mAddressWifi)) {
					deviceInfo.mAddressWifi = r.mAddressWifi;
				}

				if (TextUtils.isEmpty(deviceInfo.mAddressBT)) {
					deviceInfo.mAddressBT = r.mAddressBT;
				}
			}
		}

		mDeviceInfoHistoryList.add(deviceInfo);
	}

	public void createServiceName(BluetoothInfo bi) {
		// Fallback chain for the local name: the Bluetooth name, then the device model, then the
		// service ID. A non-empty result is stored through Tools.saveDeviceName, and any exception
		// is printed and swallowed.
		try {
			if (bi == null) {
				bi = ServiceApplication.instance.getBluetoothInfo(true);
			}
			
			if (bi != null && !bi.mName.equals(mServiceName)) {
				mServiceName = bi.mName;
			}

			if (mServiceName != null) {
				mServiceName = mServiceName.trim();
			}

			if (TextUtils.isEmpty(mServiceName)) {
				mServiceName = android.os.Build.MODEL;
			}

			if (TextUtils.isEmpty(mServiceName)) {
				mServiceName = mServiceID;
			}
			
			if (!TextUtils.isEmpty(mServiceName)) {
				Log.i(TAG, "mServiceName = " + mServiceName);
				Tools.saveDeviceName(ServiceApplication.instance.mApp, mServiceName);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public String getMyselfDeviceName() {
		return mServiceName;
	}
}
