/*
 * Finds peers in one of two ways. Over WiFi it sends this device's encoded info as UDP datagrams
 * to chosen or subnet-wide addresses. Over Bluetooth it feeds each bonded device's encoded info
 * straight into DeviceManager. For WiFi, a background server thread receives incoming scan
 * datagrams and hands each one to DeviceManager on its own thread, which may reply with this
 * device's info. resetEnvironment records the network type that scanDevice later branches on,
 * after destroyEnvironment has torn down a listener that no longer fits. Search progress is shared
 * with DeviceManager through its stop flag and the onAutoSearchStart and onAutoSearchEnd calls.
 */
package com.galvalia.screenshare.service.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.common.NetworkType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;

/**
 * Discovery Devices througth adapters.
 * 
 */
public class DeviceSearch {
	private static final String TAG = "DeviceDiscovery";

	private static DeviceSearch mDeviceSearch = null;
	/**
	 * Set only inside scanDevice while mSearchingLock is held, and cleared in its finally block.
	 */
	private boolean mSearching = false; // mark whether searching devices or not
	private Object mSearchingLock = new Object();

	// 0: WiFi, 1: BT
	private int mNetworkType = 0;

	private DeviceSearch() {
	}

	public static DeviceSearch singleton() {
		if (mDeviceSearch == null) {
			mDeviceSearch = new DeviceSearch();
		}
		return mDeviceSearch;
	}

	private WifiScanServerThread mWifiScanServerThread = null;
	/**
	 * Read by resetEnvironment to delay starting a new listener right after the old one was
	 * destroyed.
	 */
	private long mDestroyedTime = 0; // 上次销毁时间

	private Object mResetLock = new Object();

	public void resetEnvironment(int networkType, boolean mustReset) {

		synchronized (mResetLock) {
			// Tears down the current listener first, if the conditions in destroyEnvironment call
			// for it, before the new type is stored.
			destroyEnvironment(networkType, mustReset);

			boolean isOn = ScreenShareSettings.singleton().isOn();

			mNetworkType = networkType;

			Log.i(TAG, "resetEnvironment " + "mNetworkType = " + NetworkType.desc(mNetworkType) + ", isOn = " + isOn);

			if (isOn && ServiceApplication.instance.canListenAsServer()) {
				try {
					long now = System.currentTimeMillis();
					// Within 500 ms of a teardown this sleeps a full 500 ms rather than the
					// remainder. Example: destroyed 200 ms ago still sleeps 500 ms, not 300 ms.
					if (now - mDestroyedTime < 500) {
						Thread.sleep(500);
					}
				} catch (InterruptedException e) {
				}

				// Only type 0 (WiFi) gets a listener. Any other type starts nothing here.
				switch (networkType) {
				case 0:
					if (mWifiScanServerThread == null) {
						mWifiScanServerThread = new WifiScanServerThread();
						mWifiScanServerThread.start();
						Log.i(TAG, "resetEnvironment, wifiPairingThread started");
					} else {
						// A surviving listener is not recreated. Only threads waiting on its
						// monitor are woken.
						mWifiScanServerThread.resumeNow();
					}
					break;
				}
			}
		}
	}

	public void destroyEnvironment(int networkType, boolean mustReset) {

		// Destroys when forced, when the type changes from the stored one, or when the setting is
		// off, provided a listener exists. The timestamp feeds the delay in resetEnvironment.
		if ((mustReset || (networkType != mNetworkType) || !ScreenShareSettings.singleton().isOn())
				&& (mWifiScanServerThread != null)) {
			Log.i(TAG, "destroyEnvironment, destroy mWifiScanServerThread");
			mWifiScanServerThread.cancel();
			mWifiScanServerThread = null;
			mDestroyedTime = System.currentTimeMillis();
		}
	}

	public boolean isSearching() {
		return mSearching;
	}

	public void startSearch(final ArrayList<DeviceInfo> infoList) {
		if (mSearching) {
			Log.i(TAG, "Scaning now, return");
		} else {
			Log.i(TAG, "startSearch, before enter mLock");
			Log.i(TAG, "startSearch, in mLock");
			DeviceManager.singleton().setStopSearch(false);

			Log.i(TAG, "startSearch, in mLock, before scanDevice");
			scanDevice(infoList);
		}
	}

	public void setScanState(String address, boolean scanOK) {
		// An unknown address is ignored. Success resets the failure count to 0, and each failure
		// adds 1.
		DeviceInfo info = DeviceManager.singleton().fetchDeviceInfoByAddress(address);
		if (info != null) {
			if (scanOK) {
				info.mScanFailedCount = 0;
			} else {
				info.mScanFailedCount++;
			}
		}
	}

	private void sendWifiScanMessage(String ip, String message) {
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			InetAddress address = InetAddress.getByName(ip);
			byte[] data = message.getBytes();

			DatagramPacket dp = null;
			// The port is chosen by role: a server sends to the client port and a client to the
			// host port. These are the reverse of the ports the listener below binds, so each side
			// reaches the port its peer listens on.
			if (ServiceConfig.isServer()) {
				dp = new DatagramPacket(data, data.length, address, ServiceConfig.getSearchWifiClientPort());
			} else {
				dp = new DatagramPacket(data, data.length, address, ServiceConfig.getSearchWifiHostPort());
			}

			ds.send(dp);
			// The 5 ms pause after each send paces a subnet sweep. 253 addresses take at least
			// about 1.3 s.
			Thread.sleep(5);
			ds.close();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			if (ds != null) {
				try {
					ds.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
	}

	private void scanDevice(ArrayList<DeviceInfo> infoList) {

		final String myInfo = DeviceManager.singleton().encodeDeviceInfo(true);
		Log.i(TAG, "scanDevice mNetworkType = " + mNetworkType + ";myInfo==" + myInfo);

		// With no encoded self info, the method returns before mSearching or onAutoSearchStart are
		// touched.
		if (TextUtils.isEmpty(myInfo)) {
			return;
		}

		synchronized (mSearchingLock) {
			try {
				mSearching = true;
				DeviceManager.singleton().onAutoSearchStart();
				if (mNetworkType == 0) {
					// No target list means sweeping the whole local subnet. A non-empty list
					// probes only those devices' WiFi addresses.
					if ((infoList == null) || (infoList.size() == 0)) {
						scanAllWifi(myInfo);
					} else {
						scanWifi(myInfo, infoList);
					}
				} else if (mNetworkType == 1) {
					scanAllBt(myInfo);
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			} finally {
				// Runs even after an exception, so onAutoSearchEnd always follows
				// onAutoSearchStart and the searching flag never stays set.
				mSearching = false;
				DeviceManager.singleton().onAutoSearchEnd();
			}
		}
	}

	private void scanWifi(final String myinfo, ArrayList<DeviceInfo> infoList) {

		Log.i(TAG, "WIFI Scan start");

		for (DeviceInfo info : infoList) {
			// A stop request is consumed here, since the flag is reset to false, so the next
			// search starts unblocked.
			if (DeviceManager.singleton().isSearchStopped()) {
				Log.i(TAG, "scanAllWifi need stop scan");
				DeviceManager.singleton().setStopSearch(false);
				return;
			}

			// 如果网络类型不是WiFi，则退出搜索
			if (DeviceManager.singleton().mServiceNetworkType != 0) {
				Log.i(TAG, "scanAllWifi networkType = " + DeviceManager.singleton().mServiceNetworkType);
				return;
			}

			// 如果地址为空，则跳过
			if (TextUtils.isEmpty(info.mAddressWifi)) {
				Log.i(TAG, "Invalid IP during scanWifi, address = " + info.mAddressWifi);
				continue;
			}

			scanOneWifi(info.mAddressWifi, myinfo);
		}

		Log.i(TAG, "WIFI Scan end");
	}

	private void scanAllBt(final String myinfo) {
		try {
			BluetoothAdapter mAdapter = ServiceApplication.instance.getAdapter();
			if (mAdapter == null || !mAdapter.isEnabled()) {
				Log.i(TAG, "scanAllBt BluetoothAdapter is null or disabled");
				return;
			}

			Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
			if (pairedDevices == null) {
				Log.i(TAG, "scanAllBt Can't get BT getBondedDevices");
				return;
			}

			// Every bonded device shares one timestamp, and only the final one is marked last.
			// Example: with 3 devices, the third call gets isLast true.
			if (pairedDevices.size() > 0) {
				final long timeStamp = System.currentTimeMillis();

				int i = 0;
				for (BluetoothDevice device : pairedDevices) {
					i++;
					scanOneBt(myinfo, device, timeStamp, (i == pairedDevices.size()));
				}
			} else {
				// With no bonded devices, nothing is passed to DeviceManager and its device list
				// is cleared instead.
				DeviceManager.singleton().clearDeviceInfoList(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void scanOneWifi(String address, String myinfo) {

		// Nothing is sent unless the configured network type is WiFi and no type change is in
		// progress.
		if ((ScreenShareSettings.singleton().getNetworkType() == 0)
				&& !ScreenShareSettings.singleton().isSettingNetworkType()
				&& !TextUtils.isEmpty(address) && !TextUtils.isEmpty(myinfo)) {
			sendWifiScanMessage(address, myinfo);
		} else {
			Log.i(TAG, "scanOneWifi, dont allow scanWiFi");
		}
	}

	private void scanOneBt(final String myinfo, final BluetoothDevice device, final long timeStamp,
			final boolean isLast) {

		if (TextUtils.isEmpty(myinfo) || (device == null)) {
			Log.i(TAG, "scanOneBt stop, myInfo or device is invalid, or device's state is not BOND_BONDED");
			return;
		}

		// No network traffic happens for Bluetooth. The remote info is built locally from the
		// bonded device and reported with type 1 and the device's MAC address.
		final String remoteInfo = DeviceManager.singleton().encodeDeviceInfo(device);
		if (TextUtils.isEmpty(remoteInfo)) {
			return;
		}

		DeviceManager.singleton().onDeviceInfoReceived(remoteInfo, 1, device.getAddress(), timeStamp,
				isLast);
	}

	private void scanAllWifi(final String myinfo) {
		try {
			Log.i(TAG, "WIFI Scan All start");

			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			InetAddress ip;

			while (interfaces.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) interfaces.nextElement();

				Enumeration<InetAddress> address = ni.getInetAddresses();
				while (address.hasMoreElements()) {

					ip = (InetAddress) address.nextElement();
					// Skips loopback addresses and any address whose text contains ':', which
					// leaves IPv4. The length check below guards that it has 4 bytes.
					if (!ip.isLoopbackAddress() && (ip.getHostAddress().indexOf(":") == -1)) {

						byte[] subnet = ip.getAddress();
						if (null == subnet || (4 != subnet.length)) {
							continue;
						}

						for (int i = 1; i < 255; i++) {
							// Each of the three checks is repeated per address, so a stop request,
							// a network change or a state change ends the sweep within one send.
							if (DeviceManager.singleton().isSearchStopped()) {
								Log.i(TAG, "scanAllWifi need stop scan");
								DeviceManager.singleton().setStopSearch(false);

								return;
							}

							// 如果网络类型不是WiFi，则退出搜索
							if (DeviceManager.singleton().mServiceNetworkType != 0) {
								Log.i(TAG, "scanAllWifi networkType = " + DeviceManager.singleton().mServiceNetworkType);
								return;
							}

							// 如果不在未连接状态，则退出
							if (DeviceManager.singleton().mScreenShareSettings.getServiceState() != 1) {
								Log.i(TAG, "scanAllWifi Service does not in Not Connected state, stop Scan");
								return;
							}

							if (i != (subnet[3] & 0xFF)) {

								// Masking with 0xFF turns Java's signed bytes into 0–255. Example:
								// byte -64 becomes 192.
								String addr = (subnet[0] & 0xFF) + "." + (subnet[1] & 0xFF) + "."
										+ (subnet[2] & 0xFF) + "." + i;
								scanOneWifi(addr, myinfo);
							}
						}
					}
				}
			}

			Log.i(TAG, "WIFI Scan All end");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scanOneWiFi(String ip) {
		// Sends the info encoded with false, while a full search encodes with true.
		scanOneWifi(ip, DeviceManager.singleton().encodeDeviceInfo(false));
	}

	private class WifiScanServerThread extends Thread {

		private boolean mRunning = true;
		private DatagramSocket mSocket = null;
		private byte[] mData = new byte[512];

		public WifiScanServerThread() {
			super();
			this.setName("DeviceSearch-WifiScanServerThread");
		}

		public void cancel() {
			try {
				Log.i(TAG, "WiFi scan, Stop WifiScanServerThread");
				this.mRunning = false;

				preFinish();

				// Closing the socket in preFinish makes a blocked receive throw. With mRunning
				// false, the loop in run then exits.
				if (!isInterrupted()) {
					interrupt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void resumeNow() {
			synchronized (this) {
				this.notifyAll();
			}
		}

		@Override
		public void run() {
			while (mRunning) {
				try {
					// The socket is recreated on the next pass after any error closed it. The
					// listener keeps running until cancel clears mRunning.
					if (mSocket == null || mSocket.isClosed()) {
						if (ServiceConfig.isServer()) {
							mSocket = new DatagramSocket(ServiceConfig.getSearchWifiHostPort());
						} else {
							mSocket = new DatagramSocket(ServiceConfig.getSearchWifiClientPort());
						}
					}

					// Each datagram gets its own 512-byte buffer, as it is decoded on its own thread
					// while the next one is received. Longer datagrams are truncated.
					DatagramPacket packet = new DatagramPacket(new byte[mData.length], mData.length);
					Log.d(TAG, "WiFi scan, mSocket.receive(packet) before");
					mSocket.receive(packet);
					Log.d(TAG, "WiFi scan, mSocket.receive(packet) end");

					// Datagrams are still received, but are dropped unless WiFi is the configured
					// type and no type change is in progress.
					if ((ScreenShareSettings.singleton().getNetworkType() == 0)
							&& !ScreenShareSettings.singleton().isSettingNetworkType()) {
						new ProcessSearchReqThread(packet).start();
					} else {
						Log.d(TAG, "WiFi scan, current networkType is not WiFi");
					}
				} catch (Exception ex) {
					// Any receive or bind failure closes the socket so the next loop pass starts
					// over with a new one.
					preFinish();
					ex.printStackTrace(System.err);
				}
			}
		}

		public void preFinish() {
			try {
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			} catch (Exception e) {
				mSocket = null;
				e.printStackTrace();
			}
		}

		class ProcessSearchReqThread extends Thread {
			private final DatagramPacket packet;

			public ProcessSearchReqThread(DatagramPacket packet) {
				this.packet = packet;
			}

			@Override
			public void run() {
				try {
					// Decodes only the received bytes, using offset and length, with the platform
					// default charset.
					final String content = new String(packet.getData(), packet.getOffset(), packet.getLength());
					final String ip = packet.getAddress().getHostAddress();

					int state = DeviceManager.singleton().onDeviceInfoReceived(content, 0, ip,
							System.currentTimeMillis(), false);

					Log.d(TAG, "WiFi scan, state = " + state);

					// 0x100: the remote side needs our own info sent back
					if ((state & 0x100) != 0) {
						scanOneWifi(ip, DeviceManager.singleton().encodeDeviceInfo(false));
						Log.i(TAG, "WiFi scan, need send back self info");
					} else {
						Log.i(TAG, "WiFi scan, don't need send back self info");
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}
}
