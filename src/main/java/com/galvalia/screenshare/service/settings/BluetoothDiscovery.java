/*
 * Drives classic Bluetooth discovery on the application's adapter. registerReceiver subscribes one
 * receiver instance to device-found and discovery-finished broadcasts, doDiscovery starts a scan
 * and cancelDiscovery stops it. Both scan methods return false when the application has no
 * adapter.
 */
package com.galvalia.screenshare.service.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;

public class BluetoothDiscovery {

	private static final String TAG = "BluetoothDiscovery";

	private final Context mContext;

	public BluetoothDiscovery(Context context) {
		mContext = context;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				device.getBondState();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			}
		}
	};

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		mContext.registerReceiver(mReceiver, filter);
		// The same receiver is registered a second time with another filter. A single
		// unregisterReceiver call later removes it from both, because Android unregisters a
		// receiver from every filter it was registered with.
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mContext.registerReceiver(mReceiver, filter);
	}

	public void unregisterReceiver() {
		mContext.unregisterReceiver(mReceiver);
	}

	public boolean doDiscovery() {
		Log.d(TAG, "doDiscovery()");
		boolean result = false;
		BluetoothAdapter mBtAdapter = ServiceApplication.instance.getAdapter();
		if (mBtAdapter == null) {
			result = false;
		} else {
			// A scan already running is cancelled first, so startDiscovery begins a fresh one. The
			// method returns whatever startDiscovery reports.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
			result = mBtAdapter.startDiscovery();
		}
		return result;
	}

	public boolean cancelDiscovery() {
		Log.d(TAG, "cancelDiscovery()");
		BluetoothAdapter mBtAdapter = ServiceApplication.instance.getAdapter();
		if (mBtAdapter == null) {
			return false;
		} else {
			return mBtAdapter.cancelDiscovery();
		}
	}
}
