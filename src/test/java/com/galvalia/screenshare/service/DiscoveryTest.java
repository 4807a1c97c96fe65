package com.galvalia.screenshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.activity.MainActivity;
import com.galvalia.screenshare.service.common.DeviceState;
import com.galvalia.screenshare.service.settings.DeviceManager;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 2: the phone finds the tablet stand-in by UDP on 127.0.0.1 and answers it; after a switch
 * to Bluetooth it lists the bonded devices. The settings screen shows each.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DiscoveryTest
{
	@Test
	public void tabletFoundOverWifiAndBondedDeviceOverBluetoothAreListed() throws Exception
	{
		Host.setProcess(Host.find(ScreenShareService.class.getName()).process);
		Application app = RuntimeEnvironment.getApplication();
		Host.startServices(app);

		// Wi-Fi: the tablet announces itself and asks for an answer; the phone lists it and answers
		TabletPeer tablet = new TabletPeer("Tablet of Ann", "tablet-0001");
		tablet.openSearch(ServiceConfig.getSearchWifiClientPort());
		boolean answered = false;
		for (int i = 0; i < 20 && !answered; i++)
		{
			tablet.announce("127.0.0.1", ServiceConfig.getSearchWifiHostPort(), true);
			answered = tablet.receiveAnnouncement(500, ServiceConfig.getSearchWifiHostPort());
		}
		assertTrue(answered);
		assertEquals(DeviceManager.singleton().mServiceName, tablet.mPhoneName);
		assertEquals(DeviceManager.singleton().mServiceID, tablet.mPhoneId);
		assertEquals("127.0.0.1", ScreenShareSettings.singleton().getDeviceInfoByDeviceID("tablet-0001").mAddressWifi);

		// two datagrams in a row are each read from their own bytes: the first one is still answered
		tablet.mPhoneName = null;
		tablet.announce("127.0.0.1", ServiceConfig.getSearchWifiHostPort(), true);
		tablet.mName = "Tablet of Ann, renamed";
		tablet.announce("127.0.0.1", ServiceConfig.getSearchWifiHostPort(), false);
		assertTrue(tablet.receiveAnnouncement(3000, ServiceConfig.getSearchWifiHostPort()));
		tablet.closeSearch();

		final MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForRow(screen, "Tablet of Ann", 5);

		// Bluetooth: bonded devices only, no radio discovery
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bonded).setName("Tablet BT");
		shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
		switchToBluetooth();
		waitForRow(screen, "Tablet BT", 5);
		assertEquals("00:11:22:33:44:55", ScreenShareSettings.singleton().getDeviceInfoByDeviceID("00:11:22:33:44:55").mAddressBT);
	}

	/** What the settings screen's network dialog runs when Bluetooth is chosen and on. */
	static void switchToBluetooth() throws Exception
	{
		Thread t = new Thread()
		{
			public void run()
			{
				ScreenShareSettings s = ScreenShareSettings.singleton();
				s.setNetworkType(1);
				s.setServiceState(s.getServiceState(), 1, 10, "");
				s.informResetConnectionEnv();
				s.resetSearchEnv(false, true);
				s.startSearch(true);
			}
		};
		t.start();
		while (t.isAlive())
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits until the screen's device list shows a row whose name starts so, in that state. */
	@SuppressWarnings("unchecked")
	static void waitForRow(final MainActivity screen, final String name, final int state) throws Exception
	{
		final ListView list = (ListView) screen.findViewById(ResHelper.getIdServiceList());
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				ListAdapter a = list.getAdapter();
				for (int i = 0; a != null && i < a.getCount(); i++)
				{
					Map<String, ?> row = (Map<String, ?>) a.getItem(i);
					if (((String) row.get("name")).startsWith(name) && DeviceState.stringDesc(state).equals(row.get("status"))
							&& list.getVisibility() == View.VISIBLE)
					{
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Runs the main looper (the service posts its events there) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		waitFor(condition, 15000);
	}

	/** The same, for at most timeout ms. */
	public static void waitFor(Callable<Boolean> condition, long timeout) throws Exception
	{
		long end = System.currentTimeMillis() + timeout;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
