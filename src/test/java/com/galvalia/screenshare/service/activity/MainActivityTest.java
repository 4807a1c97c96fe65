package com.galvalia.screenshare.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.settings.DeviceManager;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.service.synchronize.RMConnection;
import com.galvalia.screenshare.servicesdk.R;
import com.galvalia.screenshare.start.Host;

import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The service's settings screen in its process. This device joins a Wi-Fi network, so the service
 * sweeps the subnet: run it through .ci/test (a private network namespace) only.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest
{
	private Application app;

	private static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 40000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The newest dialog of that class that is showing. */
	private static <T extends Dialog> T shown(final Class<T> cls) throws Exception
	{
		final Dialog[] found = new Dialog[1];
		await(() -> {
			java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--)
			{
				Dialog d = dialogs.get(i);
				if (d.isShowing() && cls.isInstance(d) && !(d instanceof ProgressDialog))
				{
					found[0] = d;
					return true;
				}
			}
			return false;
		});
		return cls.cast(found[0]);
	}

	private String text(int id, Object... args)
	{
		return app.getString(id, args);
	}

	private static String row(ListView list, int position, int id)
	{
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, int position)
	{
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void longPress(ListView list, int position)
	{
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Waits until the service listens on its own auth port, then gives a free port of this
	 * machine, which nobody listens on.
	 */
	private static int portNobodyListensOn() throws Exception
	{
		int own = ServiceConfig.getFirstWifiPort();
		await(() -> {
			try (ServerSocket probe = new ServerSocket(own))
			{
				return false;
			}
			catch (BindException e)
			{
				return true;
			}
		});
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			return free.getLocalPort();
		}
	}

	/** A joined Wi-Fi lets the service sweep the subnet: only the .ci/test namespace may see it. */
	private static void onlyInsideTheTestNamespace() throws Exception
	{
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			for (InetAddress address : Collections.list(nif.getInetAddresses()))
			{
				if (address instanceof Inet4Address && !address.isLoopbackAddress())
				{
					assertTrue("run this test through .ci/test, not on " + address.getHostAddress(),
							address.getHostAddress().startsWith("10.77.0."));
				}
			}
		}
	}

	private static void click(Dialog dialog, int id)
	{
		dialog.findViewById(id).performClick();
	}

	@Test
	public void switchSearchConnectDisconnectForgetAndBluetoothRefusal() throws Exception
	{
		Host.setProcess(Host.find(MainActivity.class.getName()).process);
		app = RuntimeEnvironment.getApplication();
		Host.startServices(app);
		// this device has joined a Wi-Fi network (the service's watchdog notices it)
		onlyInsideTheTestNamespace();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice tablet = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(tablet).setName("Tablet BT");

		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final TextView status = activity.findViewById(R.id.ss_service_connection_status);
		final TextView reason = activity.findViewById(R.id.ss_service_connection_status_reason);
		final ListView list = activity.findViewById(R.id.ss_service_list);
		final TextView listTitle = activity.findViewById(R.id.ss_service_devicelisttitle);

		// the setup advice comes first; OK closes it
		Dialog setup = shown(SupportActivity.MyAlertDialog.class);
		assertEquals(text(R.string.ss_service_setup_dialog_title), ((TextView) setup.findViewById(R.id.ss_service_myDialogTitle)).getText().toString());
		click(setup, R.id.ss_service_alert_ok);
		assertFalse(setup.isShowing());

		// the help button shows the about dialog
		activity.findViewById(R.id.ss_service_helpinfobtn).performClick();
		Dialog about = shown(MainActivity.MyAboutDialog.class);
		assertEquals(text(R.string.ss_service_about_content_title), ((TextView) about.findViewById(R.id.ss_service_myDialogTitle)).getText().toString());
		click(about, R.id.ss_service_about_ok);
		assertFalse(about.isShowing());

		// switch off: the service stops and says so; a search now is refused with a toast
		activity.findViewById(R.id.ss_service_service_status).performClick();
		await(() -> !ScreenShareSettings.singleton().isOn() && reason.getText().toString().equals(text(R.string.ss_service_nc_reason_service_off)));
		activity.findViewById(R.id.ss_service_searchdevicebtn).performClick();
		await(() -> text(R.string.ss_service_start_search_failed).equals(ShadowToast.getTextOfLatestToast()));
		activity.findViewById(R.id.ss_service_service_status).performClick();
		await(() -> ScreenShareSettings.singleton().isOn());
		await(() -> !reason.getText().toString().equals(text(R.string.ss_service_nc_reason_service_off)));

		// a tablet on Wi-Fi is found (as discovery reports it); tapping it asks, OK connects.
		// Nothing answers on its auth port (a setting), so the attempt fails and says so.
		await(() -> ServiceApplication.instance.mAppSettings.isNetWorkJoin());
		ServiceConfig.setFirstWifiPort(portNobodyListensOn());
		JSONObject tabletInfo = new JSONObject().put("myName", "Tablet").put("myID", "tablet-1").put("needReturn", false)
				.put("myVersionName", "ScreenShare V6.0.0").put("myOsVersion", "Android 15(35)").put("myWiFiMac", "02:00:00:00:00:01");
		DeviceManager.singleton().onDeviceInfoReceived(tabletInfo.toString(), 0, "127.0.0.1", System.currentTimeMillis(), false);
		await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
		assertEquals("Tablet", row(list, 0, R.id.ss_service_paired_name));
		assertEquals(text(R.string.ss_service_device_status_not_connected), row(list, 0, R.id.ss_service_paired_status));
		tap(list, 0);
		AlertDialog ask = shown(AlertDialog.class);
		assertEquals(text(R.string.ss_service_notconnectedDialogMessage, "Tablet"), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dialog failed = shown(SupportActivity.MyAlertDialog.class);
		assertEquals(text(R.string.ss_service_connect_failed_content, "Tablet"), ((TextView) failed.findViewById(R.id.ss_service_alert_content_text)).getText().toString());
		click(failed, R.id.ss_service_alert_ok);
		assertEquals(text(R.string.ss_service_device_status_not_connected), row(list, 0, R.id.ss_service_paired_status));

		// the link comes up (as the connection reports it; with no peer behind it, its first
		// package fails and breaks it on the next turn of the main loop). A tap before that
		// offers Disconnect and Forget; Disconnect leaves the tablet remembered.
		shadowOf(Looper.getMainLooper()).idle();
		ScreenShareService.onEvent(RMConnection.EVENT_CONNECT_SUCCESS, "true", "127.0.0.1");
		while (ScreenShareSettings.singleton().getServiceState() != 3)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		tap(list, 0);
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Tablet", shadowOf(actions).getTitle().toString());
		assertEquals(app.getResources().getStringArray(R.array.ss_service_connectedItem)[0], shadowOf(actions).getItems()[0].toString());
		shadowOf(actions).clickOnItem(0);
		long end = System.currentTimeMillis() + 20000;
		while (ScreenShareSettings.singleton().getServiceState() != 1 || !DeviceManager.singleton().getSelectedDeviceID().isEmpty())
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		await(() -> text(R.string.ss_service_device_status_remembered_without).equals(row(list, 0, R.id.ss_service_paired_status))
				&& status.getText().toString().equals(text(R.string.ss_service_connection_status_not_connected)));

		// a long press on a remembered device offers to forget it
		longPress(list, 0);
		AlertDialog forget = shown(AlertDialog.class);
		assertTrue(forget != actions);
		shadowOf(forget).clickOnItem(0);
		await(() -> list.getAdapter().getCount() == 0 && activity.findViewById(R.id.ss_service_list_no_device).getVisibility() == View.VISIBLE);

		// the wireless dialog: Wi-Fi is chosen; picking Bluetooth turns the radio on and lists
		// Bluetooth devices
		activity.findViewById(R.id.ss_service_wireless_netwrok_more).performClick();
		Dialog wireless = shown(MainActivity.MyWirelessDialog.class);
		assertTrue(((RadioButton) wireless.findViewById(R.id.ss_service_wifiselectedbtn)).isChecked());
		assertEquals("off", ((TextView) wireless.findViewById(R.id.ss_service_btstatus)).getText().toString());
		click(wireless, R.id.ss_service_bluetoothselectedbtn);
		assertFalse(wireless.isShowing());
		await(() -> adapter.isEnabled() && ScreenShareSettings.singleton().getNetworkType() == 1
				&& listTitle.getText().toString().equals(text(R.string.ss_service_device_list_bt_title)));
		// what the radio tells the system once it is on
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		await(() -> reason.getText().toString().equals(text(R.string.ss_service_nc_reason_no_paired_device)));

		// once the tablet is paired, a search lists it
		shadowOf(adapter).setBondedDevices(Collections.singleton(tablet));
		activity.findViewById(R.id.ss_service_searchdevicebtn).performClick();
		await(() -> list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE);
		assertEquals("Tablet BT", row(list, 0, R.id.ss_service_paired_name));

		// on Bluetooth the phone only listens: tapping the tablet says to start from there
		tap(list, 0);
		AlertDialog refused = shown(AlertDialog.class);
		assertEquals(text(R.string.ss_service_notconnectedDialogTitle), shadowOf(refused).getTitle().toString());
		assertEquals(text(R.string.ss_service_not_connect_bt_server_dialog), shadowOf(refused).getMessage().toString());
	}
}
