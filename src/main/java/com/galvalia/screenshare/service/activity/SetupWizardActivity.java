/*
 * Drives a four-page setup wizard that turns the screen-share service on and pairs two devices
 * over Bluetooth, with mCurrentStep as the one piece of state every method reads. onCreate or
 * onNewIntent picks the starting page, onStart draws it, and each Next click either advances
 * through nextStep or, on page 3, starts the Bluetooth flow: the server side asks to become
 * discoverable and the client side opens DeviceListActivity to pick a peer. Service state changes
 * reach MySettingsCallback, which posts messages to mHandler, so the progress dialog and the jump
 * to page 4 happen on the handler's thread. Scan-mode broadcasts redraw the current page.
 */
package com.galvalia.screenshare.service.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.DeviceManager;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;

import java.util.List;

public class SetupWizardActivity extends SupportActivity implements View.OnClickListener {
    private static final String TAG = "SetupWizardActivity";

    /**
     * Registration key for the settings callback; onStart registers and onStop unregisters under
     * this same key, so both calls must use it.
     */
    private static final String KEY = "com.galvalia.screenshare.activity.SetupWizardActivity";

    /**
     * Current page, 1 to MAX_STEP once onCreate has run; 0 only before the first nextStep, and
     * above MAX_STEP only as the activity finishes.
     */
    private int mCurrentStep = 0;
    private static final int MAX_STEP = 4;

    // 120 is the max time for being visible to other devices.
    public static final int MAX_WAITING_TIME = 120;
    /**
     * Message codes that MySettingsCallback.stateChanged sends to mHandler.
     */
    private static final int ID_CONNECTING = 1;
    private static final int ID_CONNECTED = 2;
    private static final int ID_NOT_CONNECTED = 3;
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private BroadcastReceiver mBroadcast = new MyBluetoothReceiver();

    private Object mProgressLock = new Object();
    private ProgressDialog mProgress;

    private MySettingsCallback mMySettingsCallback = new MySettingsCallback();

    /**
     * Built with the default constructor, so it is bound to the looper of the thread that
     * constructs the activity, and callbacks from the settings are handled there in order.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The step is checked again here because it can change between the callback posting a
            // message and this handler running it; messages arriving off page 3 are dropped.
            if (mCurrentStep != 3) {
                Log.e(TAG, "handleMessage, ignore mCurrentStep = " + mCurrentStep);
                return;
            }

            switch (msg.what) {
            case ID_CONNECTING:
                showProgress();
                break;

            case ID_CONNECTED:
                // Advancing before dismissing means the page-4 layout is already set when the
                // dialog closes; from page 3 nextStep always reaches 4.
                nextStep(true);
                dismissProgress();
                break;

            case ID_NOT_CONNECTED:
                dismissProgress();
                Toast.makeText(SetupWizardActivity.this,
                        ResHelper.getStringServiceSetupWizardConnectFailed(), Toast.LENGTH_LONG)
                        .show();
                break;
            }
        }
    };

    private void showProgress() {
        synchronized (mProgressLock) {
            // Only one dialog exists at a time, so repeated connecting states show a single
            // dialog.
            if (mProgress == null) {
                mProgress = ProgressDialog.show(this, "",
                        ResHelper.getStringServiceSetupWizard3connecting(), true);
                mProgress.setCancelable(true);
            }
        }
    }

    private void dismissProgress() {
        synchronized (mProgressLock) {
            if (mProgress != null) {
                mProgress.dismiss();
                // Clearing the field lets the next showProgress create a fresh dialog.
                mProgress = null;
            }
        }
    }

    /**
     * Reads and consumes the "step" extra. Results: -1 for a null intent, -2 when the extra is
     * absent, -3 for 0 or anything above MAX_STEP, otherwise the value as sent, so step 5 gives -3
     * and step 3 gives 3. Callers treat any value below 1 as no command.
     */
    private int processCommandFromService(Intent intent) {
        int step = -1;

        if (intent != null) {
            step = intent.getIntExtra("step", -2);
            // Removing the extra stops the same intent from forcing the page again when it is read
            // a second time.
            intent.removeExtra("step");
        }

        if (step > MAX_STEP || step == 0) {
            Log.e(TAG, "processCommandFromService, step is invalid: " + step);
            step = -3;
        }

        return step;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent; intent=" + intent);

        int step = processCommandFromService(intent);
        // Only a positive step changes the page, and it is drawn straight away through showPage.
        if (step > 0) {
            mCurrentStep = step;
            showPage(mCurrentStep);
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        int step = processCommandFromService(this.getIntent());
        // Without a valid command the wizard starts from 0 and nextStep moves it to 1, or straight
        // to 4 when the service state is already 3; nothing is drawn here because onStart calls
        // showPage.
        if (step < 1) {
            nextStep(false);
        } else {
            mCurrentStep = step;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");

        // Paired with the unregisterCallback and unregisterReceiver calls in onStop.
        ScreenShareSettings.singleton().registerCallback(mMySettingsCallback, KEY, "");
        showPage(mCurrentStep);

        IntentFilter fBroadcast = new IntentFilter();
        // Scan-mode changes redraw the page, which is how page 3 switches its text and hides Next
        // once the adapter becomes discoverable.
        fBroadcast.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
        registerReceiver(mBroadcast, fBroadcast);
    }

    @Override
    protected void onStop() {
        // The progress dialog is closed before the activity stops so it is not left showing over a
        // stopped activity.
        dismissProgress();

        unregisterReceiver(mBroadcast);

        ScreenShareSettings.singleton().unregisterCallback(KEY);

        super.onStop();
    }

    public void onClick(View v) {
        if (v.getId() == ResHelper.getIdServiceSetupWizardNextStep()) {
            // On page 3 Next does not advance; the page moves to 4 only when stateChanged reports
            // state 3 through mHandler.
            if (mCurrentStep == 3) {
                // Server becomes discoverable, client launches the DeviceListActivity to scan
                if (ServiceConfig.isServer()) {
                    // When Bluetooth is off, the enable request goes first and onActivityResult
                    // continues with requestDiscoverable or startScan once it returns RESULT_OK.
                    if (ServiceApplication.instance.getAdapter().isEnabled()) {
                        requestDiscoverable();
                    } else {
                        requestEnableBluetooth();
                    }
                } else {
                    if (ServiceApplication.instance.getAdapter().isEnabled()) {
                        startScan();
                    } else {
                        requestEnableBluetooth();
                    }
                }
            } else {
                // Leaving page 2 turns the service on and calls changeNetworkTypeFromWifiToBt
                // before page 3 is shown. On page 4, nextStep moves past MAX_STEP and finishes the
                // activity.
                if (mCurrentStep == 2) {
                    if (!ScreenShareSettings.singleton().isOn()) {
                        ScreenShareSettings.singleton().turnOn();
                    }

                    changeNetworkTypeFromWifiToBt();
                }

                nextStep(true);
            }
        }
    }

    private void requestEnableBluetooth() {
        Log.i(TAG, "requestEnableBluetooth");

        Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Handles the two flows started from page 3. A chosen device is handed to the settings with 1
     * as the second argument; success shows up later through stateChanged and mHandler, and only a
     * false return or a missing device gives the failure toast here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == RESULT_OK) {
                boolean rt = false;
                BluetoothDevice device = (BluetoothDevice) data.getExtras().get(
                        DeviceListActivity.EXTRA_DEVICE);

                if (device != null) {
                    Log.i(TAG, "onActivityResult, REQUEST_CONNECT_DEVICE, before connect");
                    rt = ScreenShareSettings.singleton().selectRemoteDeviceToConnectBt(device, 1);
                }
                if (!rt) {
                    Log.i(TAG, "onActivityResult, REQUEST_CONNECT_DEVICE, connect failed");
                    Toast.makeText(this, ResHelper.getStringServiceSetupWizardConnectFailed(),
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == RESULT_OK) {
                if (ServiceConfig.isServer()) {
                    requestDiscoverable();
                } else {
                    startScan();
                }
            } else {
                // A refused enable request shows the alert with no title and no never-show box,
                // and the wizard stays on page 3.
                showAlertDialogCommon(null,
                        ResHelper.getStringServiceSetupWizardBtEnableFailed(), false);
            }
            break;
        }
    }

    /**
     * Turns the service on before DeviceListActivity opens; the picked device comes back under
     * REQUEST_CONNECT_DEVICE.
     */
    private void startScan() {
        if (!ScreenShareSettings.singleton().isOn()) {
            ScreenShareSettings.singleton().turnOn();
        }

        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    /**
     * Turns the service on and, only when the adapter is connectable but not discoverable, asks
     * the system to make it discoverable for MAX_WAITING_TIME seconds. In any other scan mode
     * nothing is requested. A resulting mode change arrives as a SCAN_MODE_CHANGED broadcast.
     */
    private void requestDiscoverable() {
        Log.i(TAG, "requestDiscoverable");

        if (!ScreenShareSettings.singleton().isOn()) {
            ScreenShareSettings.singleton().turnOn();
        }

        // 21: connectable but not discoverable
        if (ServiceApplication.instance.getAdapter().getScanMode() == 21) {
            Intent discoverableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
            discoverableIntent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION",
                    MAX_WAITING_TIME);
            // Started without a result; the page reacts through the broadcast receiver instead.
            startActivity(discoverableIntent);
        }
    }

    /**
     * Advances one page and finishes once past 4. When the service state is 3, any page before the
     * last is skipped, so from page 1 the step goes to 2 and is then set to 4. showPage is false
     * only from onCreate, where onStart draws the page later.
     */
    private void nextStep(boolean showPage) {
        mCurrentStep++;
        if (mCurrentStep > 4) {
            finish();
        } else {
            // Already connected: skip to the last page
            if (mCurrentStep != MAX_STEP
                    && ScreenShareSettings.singleton().getServiceState() == 3) {
                mCurrentStep = MAX_STEP;
            }

            if (showPage) {
                showPage(mCurrentStep);
            }
        }
    }

    /**
     * Rebuilds the whole content view for the step, so every lookup after setLayout finds the new
     * layout's views and the Next listener is attached again on each draw. Out-of-range steps
     * finish the activity. Pages 1 and 4 need only the button; pages 2 and 3 fill in text for the
     * device's role.
     */
    private void showPage(int step) {
        if (step < 1 || step > MAX_STEP) {
            finish();
            return;
        }

        setLayout(step);

        Button btnNext = (Button) findViewById(ResHelper.getIdServiceSetupWizardNextStep());
        btnNext.setOnClickListener(this);
        // Made visible on every draw because an earlier draw of page 3 may have hidden it.
        btnNext.setVisibility(View.VISIBLE);

        switch (step) {
        case 2: {
            String desc, btnText;
            boolean isLandscape = isLandscape();
            // Selects one of four images for showImage: 1 and 2 for the server in portrait and
            // landscape, 3 and 4 for the client.
            int ivId = 1;
            TextView tv = (TextView) findViewById(ResHelper.getIdServiceSetupWizard2desc());

            // Server is Tablet
            if (ServiceConfig.isServer()) {
                desc = ResHelper.getStringServiceSetupWizard2desc(ResHelper
                        .getStringServiceSetupWizardTablet());
                btnText = ResHelper.getStringServiceSetupWizardNext2(ResHelper
                        .getStringServiceSetupWizardTablet());
                if (isLandscape) {
                    ivId = 2;
                } else {
                    ivId = 1;
                }
            } else {
                desc = ResHelper.getStringServiceSetupWizard2desc(ResHelper
                        .getStringServiceSetupWizardPhone());
                btnText = ResHelper.getStringServiceSetupWizardNext2(ResHelper
                        .getStringServiceSetupWizardPhone());
                if (isLandscape) {
                    ivId = 4;
                } else {
                    ivId = 3;
                }
            }

            tv.setText(desc);
            showImage(ivId);
            btnNext.setText(btnText);
        }
            break;

        case 3:
            String desc_1, desc_2, btnText;
            TextView tv_1 = (TextView) findViewById(ResHelper.getIdServiceSetupWizard3desc1());
            TextView tv_2 = (TextView) findViewById(ResHelper.getIdServiceSetupWizard3desc2());

            if (ServiceConfig.isServer()) {
                // 23: connectable and discoverable
                if (ServiceApplication.instance.getAdapter().getScanMode() == 23) {
                    // When the adapter is already discoverable there is nothing left to press, so
                    // Next is hidden and the text changes; a later redraw in another scan mode
                    // shows the button again.
                    desc_1 = ResHelper.getStringServiceSetupWizard3phoneDesc3();
                    btnNext.setVisibility(View.GONE);
                } else {
                    desc_1 = ResHelper.getStringServiceSetupWizard3phoneDesc1();
                }

                // Includes this device's name from DeviceManager; the result is rendered as HTML
                // below.
                desc_2 = ResHelper.getStringServiceSetupWizard3phoneDesc2(DeviceManager
                        .singleton().getMyselfDeviceName());
                btnText = ResHelper.getStringServiceSetupWizardNext3phone();
            } else {
                desc_1 = ResHelper.getStringServiceSetupWizard3tabletDesc1();
                desc_2 = ResHelper.getStringServiceSetupWizard3tabletDesc2();
                btnText = ResHelper.getStringServiceSetupWizardNext3tablet();
            }

            tv_1.setText(desc_1);
            tv_2.setText(Html.fromHtml(desc_2));
            btnNext.setText(btnText);
            break;
        }
    }

    /**
     * Hides all four images, then shows the one at pos; a pos outside 1 to 4 leaves all hidden.
     */
    private void showImage(int pos) {
        ImageView iv1 = (ImageView) findViewById(ResHelper.getIdServiceSetupWizard2image1());
        iv1.setVisibility(View.GONE);

        ImageView iv2 = (ImageView) findViewById(ResHelper.getIdServiceSetupWizard2image2());
        iv2.setVisibility(View.GONE);

        ImageView iv3 = (ImageView) findViewById(ResHelper.getIdServiceSetupWizard2image3());
        iv3.setVisibility(View.GONE);

        ImageView iv4 = (ImageView) findViewById(ResHelper.getIdServiceSetupWizard2image4());
        iv4.setVisibility(View.GONE);

        switch (pos) {
        case 1:
            iv1.setVisibility(View.VISIBLE);
            break;
        case 2:
            iv2.setVisibility(View.VISIBLE);
            break;
        case 3:
            iv3.setVisibility(View.VISIBLE);
            break;
        case 4:
            iv4.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Redraws the current page so the orientation-specific layout and image are chosen, then
     * resizes any showing support dialog.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        showPage(mCurrentStep);

        resetSupportDialogWidth();
    }

    /**
     * Pages 1 and 3 have separate landscape layouts; pages 2 and 4 use one layout each. Any other
     * step would leave the id at 0, which the range check in showPage keeps from happening.
     */
    private void setLayout(int step) {
        boolean isLandscape = isLandscape();
        int nextLayoutId = 0;
        switch (step) {
        case 1:
            if (isLandscape) {
                nextLayoutId = ResHelper.getLayoutServiceSetupWizard1Landscape();
            } else {
                nextLayoutId = ResHelper.getLayoutServiceSetupWizard1();
            }
            break;

        case 2:
            nextLayoutId = ResHelper.getLayoutServiceSetupWizard2();
            break;

        case 3:
            if (isLandscape) {
                nextLayoutId = ResHelper.getLayoutServiceSetupWizard3Landscape();
            } else {
                nextLayoutId = ResHelper.getLayoutServiceSetupWizard3();
            }
            break;

        case 4:
            nextLayoutId = ResHelper.getLayoutServiceSetupWizard4();
            break;
        }

        setContentView(nextLayoutId);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Does nothing when the network type is already 1. Otherwise, only when the service state is
     * 1, sets the type to 1, resets the connection and search environments and starts a new
     * search; in any other state the type is left unchanged.
     */
    private void changeNetworkTypeFromWifiToBt() {
        int type = ScreenShareSettings.singleton().getNetworkType();

        if (type == 1) {
            return;
        }

        int st = ScreenShareSettings.singleton().getServiceState();
        if (st == 1) {
            ScreenShareSettings.singleton().setNetworkType(1);
        }

        if (st == 1) {
            ScreenShareSettings.singleton().informResetConnectionEnv();
            ScreenShareSettings.singleton().resetSearchEnv(false, true);

            ScreenShareSettings.singleton().startSearch(true);
        }
    }

    class MyBluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int btState;
            Bundle bundle;

            String action = intent.getAction();
            Log.i(TAG, "NetworkBroadcastReceiver, action = " + action);

            // A null or empty action is ignored.
            if (TextUtils.isEmpty(action))
                return;

            if (action.equals("android.bluetooth.adapter.action.SCAN_MODE_CHANGED")) {
                bundle = intent.getExtras();
                if (bundle != null) {
                    // Every value read here leads to the same redraw of the current page.
                    btState = bundle.getInt("android.bluetooth.adapter.extra.STATE");
                    switch (btState) {
                    case 23:
                        showPage(mCurrentStep);
                        break;

                    default:
                        showPage(mCurrentStep);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Only stateChanged acts; the other callbacks are empty and connect returns false.
     */
    class MySettingsCallback implements ScreenShareSettings.ISettingsCallback {

        @Override
        public void autoScanCanceled() {
        }

        @Override
        public void autoScanEnd() {
        }

        @Override
        public void autoScanStart() {
        }

        @Override
        public boolean connect(DeviceInfo di, int reason) {
            return false;
        }

        @Override
        public void deviceListChanged(List<DeviceInfo> list) {
        }

        @Override
        public void disconnect(int reason) {
        }

        @Override
        public void resetConnectionEnv(boolean needNotify) {
        }

        @Override
        public void stateChanged(int oldState, int newState, int finalstate, String reason) {
            // Forwarded only while on page 3: new state 2 shows the progress dialog, 3 moves to
            // page 4, and any other value closes the dialog with a failure toast. UI work goes
            // through mHandler, which checks the step again.
            if (mCurrentStep == 3) {
                if (newState == 2) {
                    mHandler.sendEmptyMessage(ID_CONNECTING);
                } else if (newState == 3) {
                    mHandler.sendEmptyMessage(ID_CONNECTED);
                } else {
                    mHandler.sendEmptyMessage(ID_NOT_CONNECTED);
                }
            }
        }

    }

}
