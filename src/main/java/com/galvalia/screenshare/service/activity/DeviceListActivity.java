package com.galvalia.screenshare.service.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;

import java.util.ArrayList;
import java.util.Set;

/**
 * This Activity appears as a dialog. It lists any paired devices and
 * devices detected in the area after discovery. When a device is chosen
 * by the user, the BluetoothDevice is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";

	/*
	 * The Intent extra's key for the device we should pair
	 */
	public static String EXTRA_DEVICE = "device_address";
	// Member fields
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	private LinearLayout scanningLayout;
	private ImageView scanningIv;
	private AnimationDrawable scanningAnimation;

	private Button findMyPhone;

	private boolean mFinished = false;

	private final ArrayList<BluetoothDevice> mPairedDeviceList = new ArrayList<BluetoothDevice>();
	private final ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Setup the window
		setContentView(ResHelper.getLayoutServiceSetupWizardDeviceList());

		findMyPhone = (Button) findViewById(ResHelper
				.getIdServiceSetupWizardDeviceListFindMyPhone());
		findMyPhone.setOnClickListener(mOnClickListener);

		scanningIv = (ImageView) findViewById(ResHelper.getIdServiceScanning());
		scanningLayout = (LinearLayout) findViewById(ResHelper.getIdServiceScanLayout());
		scanningAnimation = (AnimationDrawable) scanningIv.getBackground();

		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
				ResHelper.getLayoutServiceSetupWizardDeviceName());
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				ResHelper.getLayoutServiceSetupWizardDeviceName());

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(ResHelper
				.getIdServiceSetupWizardPairedDevices());
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mPairedDeviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(ResHelper
				.getIdServiceSetupWizardNewDevices());
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Button cancelButton = (Button) findViewById(ResHelper
				.getIdServiceSetupWizardCancel());
		cancelButton.setOnClickListener(mOnClickListener);
		showPariedDevices();
	}

	@Override
	protected void onDestroy() {
		// Stop the paired-device task first. A cancelled AsyncTask skips onPostExecute, so it
		// cannot start discovery after the activity is gone.
		stopShowPariedDevices();
		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	@Override
	public void finish() {
		// Both list click handlers and the cancel button can call finish(). This flag makes only
		// the first call take effect, and the scanning thread reads it to avoid showing views
		// after finishing.
		if (!mFinished) {
			mFinished = true;
			super.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// AsyncTask for showPariedDevices
	private class ShowPariedDevicesTask extends
			AsyncTask<Void, BluetoothDevice, Void> {
		private Set<BluetoothDevice> mPairedDevices = null;

		public ShowPariedDevicesTask() {
		}

		@Override
		protected void onPreExecute() {
			BluetoothAdapter mAdapter = ServiceApplication.instance
					.getAdapter();
			// If the adapter is missing or disabled, or nothing is bonded, mPairedDevices stays
			// null. doInBackground then publishes nothing, but onPostExecute still starts
			// discovery.
			if (mAdapter != null && mAdapter.isEnabled()) {
				Set<BluetoothDevice> pairedDevices = mAdapter
						.getBondedDevices();
				if (pairedDevices != null && pairedDevices.size() != 0) {
					mPairedDevices = pairedDevices;
					TextView tv = (TextView) findViewById(ResHelper
							.getIdServiceSetupWizardDeviceListPariedTitle());
					tv.setVisibility(View.VISIBLE);
				} else {
					Log.i(TAG,
							"showPariedDevices, Can't get BT getBondedDevices");
					return;
				}
			}

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (mPairedDevices != null) {
				for (BluetoothDevice device : mPairedDevices) {
					publishProgress(device);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(BluetoothDevice... devices) {
			if (devices == null || devices.length != 1) {
				return;
			}
			BluetoothDevice device = devices[0];
			if (device == null) {
				return;
			}
			// Use the trimmed name, falling back to the address when the name is null or blank. A
			// device with neither is skipped, so adapter rows and mPairedDeviceList stay
			// index-aligned.
			String deviceMac = device.getName();
			if (deviceMac != null) {
				deviceMac = deviceMac.trim();
			}
			if (TextUtils.isEmpty(deviceMac)) {
				deviceMac = device.getAddress();
			}
			if (!TextUtils.isEmpty(deviceMac)) {
				mPairedDevicesArrayAdapter.add(deviceMac);
				mPairedDeviceList.add(device);

			}
		}

		@Override
		protected void onPostExecute(Void unused) {
			doDiscovery();
		}
	}

	private Object mShowPariedDevicesLock = new Object();
	private ShowPariedDevicesTask mShowPariedDevicesTask = null;

	private void showPariedDevices() {
		synchronized (mShowPariedDevicesLock) {
			if (mShowPariedDevicesTask == null) {
				mShowPariedDevicesTask = new ShowPariedDevicesTask();
				mShowPariedDevicesTask.execute();
			}
		}
	}

	private void stopShowPariedDevices() {
		synchronized (mShowPariedDevicesLock) {
			if (mShowPariedDevicesTask != null) {
				if (!mShowPariedDevicesTask.isCancelled()) {
					mShowPariedDevicesTask.cancel(true);
				}
			}
			mShowPariedDevicesTask = null;
		}
	}

	// The on-click listener for the paired devices ListView
	private AdapterView.OnItemClickListener mPairedDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
			// Cancel discovery because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();

			// Row position indexes mPairedDeviceList directly, which relies on rows and devices
			// being added together.
			if ((position >= 0) && (position < mPairedDeviceList.size())) {

				BluetoothDevice device = mPairedDeviceList.get(position);
				// Create the result Intent and include the device
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE, device);
				// Set result and finish this Activity
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	};

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		if (!mBtAdapter.isEnabled()) {
			setTitle(ResHelper.getStringServiceSetupWizardBtSelectDevice());
			findMyPhone.setVisibility(View.VISIBLE);
			return;
		}
		showScanning();
		setTitle(ResHelper.getStringServiceSetupWizardBtScanning());

		// request discover from BluetoothAdapter
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();

	}

	// The on-click listener for the newly discovered devices ListView
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
			// Cancel discovery because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();
			BluetoothDevice device = null;
			synchronized (mDeviceList) {
				// The "none found" row is added to the adapter but never to mDeviceList. Its
				// position falls outside this range, so clicking it does nothing.
				if ((position >= 0) && (position < mDeviceList.size())) {
					device = mDeviceList.get(position);

					// Create the result Intent and include the device
					Intent intent = new Intent();
					intent.putExtra(EXTRA_DEVICE, device);
					// Set result and finish this Activity
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	};

	// The BroadcastReceiver that listens for discovered devices and
	// changes the title when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// If it's already paired, skip it, because it's been listed
				// already
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					return;
				}

				synchronized (mDeviceList) {
					// Duplicates are matched by address, ignoring case. Discovery can report the
					// same device more than once.
					if (isExist(device, mDeviceList)) {
						return;
					}

					// Same labelling rule as the paired list: trimmed name, else address, else
					// skip. This keeps mNewDevicesArrayAdapter and mDeviceList index-aligned.
					String deviceAddress = device.getName();
					if (deviceAddress != null) {
						deviceAddress = deviceAddress.trim();
					}
					if (TextUtils.isEmpty(deviceAddress)) {
						deviceAddress = device.getAddress();
					}
					if (!TextUtils.isEmpty(deviceAddress)) {
						mNewDevicesArrayAdapter.add(deviceAddress);
						mDeviceList.add(device);

					} else {
						Log.e(TAG, "onReceive, invalid device");
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

				hideScanning();
				setTitle(ResHelper.getStringServiceSetupWizardBtSelectDevice());

				// The placeholder is added only when nothing was found, and it has no matching
				// entry in mDeviceList.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					String noDevices = ResHelper
							.getStringServiceSetupWizardBtNoneFound();
					mNewDevicesArrayAdapter.add(noDevices);
				}

			}
		}
	};

	private boolean isExist(BluetoothDevice device,
			ArrayList<BluetoothDevice> deviceList) {
		// Any exception while comparing ends the scan and returns false, so the device is treated
		// as new.
		try {
			for (BluetoothDevice item : deviceList) {
				if (device.getAddress().equalsIgnoreCase(item.getAddress())) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return false;
	}

	public void setTitle(String title) {
		TextView mSelectDeviceTextView = (TextView) findViewById(ResHelper
				.getIdServiceMyDialogTitle());

		// Does nothing if the layout has no title view.
		if (mSelectDeviceTextView != null) {
			mSelectDeviceTextView.setText(title);
		}
	}

	// The on-click listener for the cancel and find-my-phone buttons
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == ResHelper.getIdServiceSetupWizardCancel()) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else if (v.getId() == ResHelper
					.getIdServiceSetupWizardDeviceListFindMyPhone()) {
				doDiscovery();
			}

		}
	};

	private void showScanning() {
		Log.i(TAG, "showScanning()");
		// Only a transition from hidden to visible clears the new-device rows. A repeated scan
		// request while already scanning keeps them.
		if (scanningLayout.getVisibility() != View.VISIBLE) {
			synchronized (mDeviceList) {
				mDeviceList.clear();
				mNewDevicesArrayAdapter.clear();
			}
			findMyPhone.setVisibility(View.GONE);
			// The scanning view is shown after a 100 ms delay on a background thread, then posted
			// back to the UI thread. The mFinished check skips it if the dialog has already
			// finished.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!mFinished) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								scanningLayout.setVisibility(View.VISIBLE);
								scanningAnimation.start();
							}
						});
					}
				};
			}.start();
		}

	}

	private void hideScanning() {
		// Reverses showScanning and brings back the find-my-phone button so the user can scan
		// again.
		if (scanningLayout.getVisibility() != View.GONE) {
			scanningAnimation.stop();
			scanningLayout.setVisibility(View.GONE);
			findMyPhone.setVisibility(View.VISIBLE);
		}

	}

	public void resetWidth() {

		// The dialog is 40 px narrower than getScreenWidth(): 1200 becomes 1160, and 720 becomes
		// 680.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				getScreenWidth() - 40, FrameLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout lay = (LinearLayout) this
				.findViewById(ResHelper.getIdServiceDeviceListDlg());
		lay.setLayoutParams(lp);

	}

	/**
	 * In landscape, 80 px is taken off the width. For example, 1280x720 gives 1200 and 720x1280
	 * gives 720.
	 */
	private final int getScreenWidth() {
		DisplayMetrics metric = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metric);

		int widthPixels = metric.widthPixels;

		int heightPixels = metric.heightPixels;

		if (widthPixels > heightPixels) {

			widthPixels -= 80;

		}

		return widthPixels;

	}

}
