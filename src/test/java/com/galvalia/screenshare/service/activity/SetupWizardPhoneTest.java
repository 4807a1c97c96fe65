/*
 * Opens the setup wizard straight at step 3 through the "step" extra, with the adapter on but only
 * connectable. Next starts a discoverable request whose duration is MAX_WAITING_TIME. After the
 * scan mode changes to discoverable and the matching broadcast is delivered, the step text
 * switches to desc_3 and Next is hidden.
 */
package com.galvalia.screenshare.service.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvalia.screenshare.service.settings.DeviceManager;
import com.galvalia.screenshare.servicesdk.R;
import com.galvalia.screenshare.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The wizard's Bluetooth step on the phone (the server): it is made visible instead of searching.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SetupWizardPhoneTest
{
	@Test
	public void stepThreeAsksToBeVisibleAndSaysSoOnceItIs() throws Exception
	{
		// Switches to the wizard's process before the application is fetched and the services
		// start.
		Host.setProcess(Host.find(SetupWizardActivity.class.getName()).process);
		Application app = RuntimeEnvironment.getApplication();
		Host.startServices(app);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Connectable but not discoverable, so step 3 opens in its state that asks to be made
		// visible.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);

		// the service opens the wizard at a step
		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class,
				new Intent(app, SetupWizardActivity.class).putExtra("step", 3)).setup().get();
		assertEquals(app.getString(R.string.ss_service_setupwizard_3_phone_desc_1),
				((TextView) wizard.findViewById(R.id.ss_service_setupwizard_3_desc_1)).getText().toString());
		// desc_2 holds markup around this device's own name; passing it through Html.fromHtml and
		// toString drops the markup so it matches the plain text shown.
		assertEquals(Html.fromHtml(app.getString(R.string.ss_service_setupwizard_3_phone_desc_2, DeviceManager.singleton().getMyselfDeviceName())).toString(),
				((TextView) wizard.findViewById(R.id.ss_service_setupwizard_3_desc_2)).getText().toString());
		Button next = wizard.findViewById(R.id.ss_service_setupwizard_next);
		assertEquals(app.getString(R.string.ss_service_setupwizard_next_3_phone), next.getText().toString());

		next.performClick();
		Intent visible = shadowOf(wizard).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, visible.getAction());
		// The default of 0 makes the check fail if the duration extra is missing.
		assertEquals(SetupWizardActivity.MAX_WAITING_TIME, visible.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		// the radio is visible now and says so
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		// The shadow's scan mode is set first, so the adapter and the broadcast report the same
		// mode.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
		// Delivers the broadcast and runs whatever the wizard posts in response.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.ss_service_setupwizard_3_phone_desc_3),
				((TextView) wizard.findViewById(R.id.ss_service_setupwizard_3_desc_1)).getText().toString());
		// Once the radio is visible there is nothing left to press on this step.
		assertEquals(View.GONE, wizard.findViewById(R.id.ss_service_setupwizard_next).getVisibility());
	}
}
