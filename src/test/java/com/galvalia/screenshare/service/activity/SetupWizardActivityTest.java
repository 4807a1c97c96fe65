/*
 * Runs the tablet's setup wizard under Robolectric, with a shadowed adapter and one bonded device
 * named Phone. The install is marked as the client and saved before the host's services start;
 * then each step is driven by clicking Next and answering the activity requests by hand. The first
 * Bluetooth enable request is refused and a picker opened with the radio off is checked; the
 * second request is accepted and starts DeviceListActivity. The picker's result is fed back to the
 * wizard, which starts connecting, and a faked connect-success event takes it to its last step.
 */
package com.galvalia.screenshare.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.service.synchronize.RMConnection;
import com.galvalia.screenshare.servicesdk.R;
import com.galvalia.screenshare.start.Host;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Bluetooth setup wizard on the tablet (the client), which picks the phone with the device
 * picker. Robolectric's Bluetooth shadows are the radio.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SetupWizardActivityTest
{
	/**
	 * Set at the top of the test; text reads resources from it, so text cannot be used before that
	 * assignment.
	 */
	private Application app;

	/**
	 * Polls condition every 20 ms and fails with "timed out" after 30 seconds. The main looper is
	 * drained before each check, so posted UI work and delivered broadcasts land between polls; a
	 * condition already met by queued work passes without any sleep.
	 */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Waits until a dialog of cls is showing and returns the most recently shown one. Unlike
	 * MyAlertDialog-only helpers, any subclass matches, so ProgressDialog can be looked up too.
	 */
	private static Dialog showing(final Class<? extends Dialog> cls) throws Exception
	{
		// A one-element array, because the lambda can only write through an effectively final
		// holder.
		final Dialog[] found = new Dialog[1];
		await(() -> {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			// Scans from the newest entry and stops at the first match, so an older dialog of the
			// same class that is still open is never picked.
			for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--)
			{
				if (dialogs.get(i).isShowing() && cls.isInstance(dialogs.get(i)))
				{
					found[0] = dialogs.get(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private String text(int id, Object... args)
	{
		return app.getString(id, args);
	}

	/**
	 * Reads the text of the view with that id in the given activity; the view must be a TextView.
	 */
	private static String shown(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tabletPicksThePhoneAndReachesTheLastStep() throws Exception
	{
		// Switches to the process that Host.find gives for the wizard before the application is
		// fetched and the services start.
		Host.setProcess(Host.find(SetupWizardActivity.class.getName()).process);
		app = RuntimeEnvironment.getApplication();
		// this install is the tablet
		ServiceConfig.setIsServer(false);
		// Written to the config file before Host.startServices, so the services start after this
		// install is saved as the client.
		ServiceConfig.saveConfigToFile(app);
		Host.startServices(app);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(phone).setName("Phone");
		shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
		// One bonded device, so the picker's paired list later has exactly one row.
		shadowOf(adapter).setBondedDevices(Collections.singleton(phone));

		// setup() takes the activity through create, start and resume.
		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class).setup().get();
		Button next = wizard.findViewById(R.id.ss_service_setupwizard_next);
		assertEquals(text(R.string.ss_service_setupwizard_next_1), next.getText().toString());
		next.performClick();

		// step 2: install it on the phone too
		String phoneWord = text(R.string.ss_service_setupwizard_next_phone);
		assertEquals(text(R.string.ss_service_setupwizard_2_desc, phoneWord), shown(wizard, R.id.ss_service_setupwizard_2_desc));
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.ss_service_setupwizard_2_image_3).getVisibility());
		next = wizard.findViewById(R.id.ss_service_setupwizard_next);
		assertEquals(text(R.string.ss_service_setupwizard_next_2, phoneWord), next.getText().toString());
		next.performClick();

		// step 3: the service is on Bluetooth now; Search asks to turn the radio on. Refused,
		// the wizard says so; accepted, it opens the device picker.
		assertTrue(ScreenShareSettings.singleton().isOn());
		// Type 1 is the Bluetooth network, as the step comment above says.
		assertEquals(1, ScreenShareSettings.singleton().getNetworkType());
		assertEquals(text(R.string.ss_service_setupwizard_3_tablet_desc_1), shown(wizard, R.id.ss_service_setupwizard_3_desc_1));
		next = wizard.findViewById(R.id.ss_service_setupwizard_next);
		assertEquals(text(R.string.ss_service_setupwizard_next_3_tablet), next.getText().toString());
		next.performClick();
		// Next does not turn the radio on itself: it starts ACTION_REQUEST_ENABLE for a result,
		// which the test answers through receiveResult.
		ShadowActivity.IntentForResult enable = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// RESULT_CANCELED while the adapter stays off is what makes the wizard show the "not
		// enabled" alert.
		shadowOf(wizard).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
		Dialog refused = showing(SupportActivity.MyAlertDialog.class);
		assertEquals(text(R.string.ss_service_bt_not_enabled_leaving), ((TextView) refused.findViewById(R.id.ss_service_alert_content_text)).getText().toString());
		refused.findViewById(R.id.ss_service_alert_ok).performClick();
		// a picker opened with the radio still off does not scan: it keeps Find my phone for later
		ActivityController<DeviceListActivity> offPicker = Robolectric.buildActivity(DeviceListActivity.class).setup();
		// Pressing Find my phone with the radio off keeps the select-device title and leaves the
		// button visible instead of starting a scan.
		offPicker.get().findViewById(R.id.ss_service_bt_find_my_phone).performClick();
		assertEquals(text(R.string.ss_service_bt_select_device), shown(offPicker.get(), R.id.ss_service_myDialogTitle));
		assertEquals(View.VISIBLE, offPicker.get().findViewById(R.id.ss_service_bt_find_my_phone).getVisibility());
		// Destroyed before the real picker is built, so only one picker is alive for the rest of
		// the test.
		offPicker.destroy();

		// Reuses the step-3 button; a second click starts a new enable request.
		next.performClick();
		enable = shadowOf(wizard).getNextStartedActivityForResult();
		// The adapter is turned on before RESULT_OK arrives, so the wizard sees an enabled radio
		// when it handles the result.
		shadowOf(adapter).setEnabled(true);
		shadowOf(wizard).receiveResult(enable.intent, Activity.RESULT_OK, null);
		// After RESULT_OK the wizard's next request is the device picker.
		ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());

		// the picker lists the paired phone, then what discovery finds
		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		final ListView paired = picker.findViewById(R.id.ss_service_bt_paired_devices);
		final ListView found = picker.findViewById(R.id.ss_service_bt_new_devices);
		// Waits for both the single paired row and the discovery the picker starts by itself.
		await(() -> paired.getAdapter().getCount() == 1 && adapter.isDiscovering());
		assertEquals("Phone", paired.getAdapter().getItem(0));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.ss_service_bt_title_paired_devices).getVisibility());
		// While discovery runs the title reads scanning; the ACTION_DISCOVERY_FINISHED broadcast
		// below switches it back to select device.
		assertEquals(text(R.string.ss_service_bt_scanning), shown(picker, R.id.ss_service_myDialogTitle));
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(other).setName("Other phone");
		// An ACTION_FOUND broadcast is how a discovered device reaches the new-devices list.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		await(() -> found.getAdapter().getCount() == 1);
		assertEquals("Other phone", found.getAdapter().getItem(0));
		assertEquals(text(R.string.ss_service_bt_select_device), shown(picker, R.id.ss_service_myDialogTitle));
		// Tapping the paired row finishes the picker with RESULT_OK and the chosen device in
		// EXTRA_DEVICE.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent picked = shadowOf(picker).getResultIntent();
		// BluetoothDevice equality compares addresses, so the parcelled device equals phone.
		assertEquals(phone, picked.getParcelableExtra(DeviceListActivity.EXTRA_DEVICE));

		// the wizard connects to the picked phone and shows that it does
		shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		// State 2 is reached once the wizard starts connecting to the picked phone; a progress
		// dialog shows meanwhile.
		await(() -> ScreenShareSettings.singleton().getServiceState() == 2);
		// Kept so that it can be checked closed after the link comes up.
		Dialog connecting = showing(ProgressDialog.class);

		// the link comes up (as the connection reports it): the last step
		ScreenShareService.onEvent(RMConnection.EVENT_CONNECT_SUCCESS, "true", phone.getAddress());
		// The Next label changes to next_4 only after the connect event is handled on the main
		// looper.
		await(() -> ((Button) wizard.findViewById(R.id.ss_service_setupwizard_next)).getText().toString().equals(text(R.string.ss_service_setupwizard_next_4)));
		assertFalse(connecting.isShowing());
		assertFalse(wizard.isFinishing());
		wizard.findViewById(R.id.ss_service_setupwizard_next).performClick();
		// Next on the last step finishes the wizard.
		assertTrue(wizard.isFinishing());
	}
}
