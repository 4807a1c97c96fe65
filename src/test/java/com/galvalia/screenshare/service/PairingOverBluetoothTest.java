package com.galvalia.screenshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.activity.SetupWizardActivity;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Job 3 over Bluetooth: the bonded tablet stand-in connects to the phone's RFCOMM listener from
 * its setup wizard, is let in without a prompt, both sides are connected; the tablet then forgets
 * the phone and the phone drops it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PairingOverBluetoothTest.Radio.class)
public class PairingOverBluetoothTest
{
	/** Robolectric's adapter, keeping the phone's last RFCOMM listener for the tablet to reach. */
	@Implements(BluetoothAdapter.class)
	public static class Radio extends ShadowBluetoothAdapter
	{
		static volatile BluetoothServerSocket sListening;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
		{
			sListening = super.listenUsingRfcommWithServiceRecord(name, uuid);
			return sListening;
		}
	}

	@Test
	public void bondedTabletPairsFromItsWizardThenForgetsThePhone() throws Exception
	{
		Host.setProcess(Host.find(ScreenShareService.class.getName()).process);
		Application app = RuntimeEnvironment.getApplication();
		Host.startServices(app);
		final ScreenShareSettings settings = ScreenShareSettings.singleton();

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		final BluetoothDevice tabletRadio = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(tabletRadio).setName("Tablet BT");
		shadowOf(adapter).setBondedDevices(Collections.singleton(tabletRadio));
		DiscoveryTest.switchToBluetooth();
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Radio.sListening != null && settings.getDeviceInfoByDeviceID(tabletRadio.getAddress()) != null;
			}
		});

		// the tablet's wizard connects (auth type 1): the phone lets it in and turns its wizard to step 3
		BluetoothSocket link = shadowOf(Radio.sListening).deviceConnected(tabletRadio);
		TabletPeer tablet = new TabletPeer("Tablet BT", tabletRadio.getAddress());
		tablet.connectStreams(shadowOf(link).getOutputStreamSink(), shadowOf(link).getInputStreamFeeder(), 1);
		assertEquals("AUTH_RESP 2", PairingTest.event(tablet));
		assertEquals("CONNECTED", PairingTest.event(tablet));
		Intent wizard = shadowOf(app).getNextStartedActivity();
		assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
		assertEquals(3, wizard.getIntExtra("step", 0));
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return settings.getServiceState() == 3;
			}
		});
		assertEquals(1, settings.getDeviceInfoByDeviceID(tabletRadio.getAddress()).getState());
		assertEquals(1, settings.getPairedNetworkType());
		assertTrue(savedPairs().contains("\"mDeviceID\":\"" + tabletRadio.getAddress()));
		tablet.tick();
		assertEquals("TICK_RESP", PairingTest.event(tablet));
		assertTrue(tablet.mPhoneInfo.startsWith("[Phone, "));

		// the tablet forgets the phone: the phone disconnects and no longer remembers it
		tablet.forget();
		assertEquals("CLOSED", PairingTest.event(tablet));
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return settings.getServiceState() == 1 && !savedPairs().contains("\"mDeviceID\":\"" + tabletRadio.getAddress());
			}
		});
	}

	/** The phone's saved list of remembered devices (recordList) and its selection. */
	private static String savedPairs() throws Exception
	{
		InputStream in = RuntimeEnvironment.getApplication().openFileInput("paired.data");
		try
		{
			return new String(in.readAllBytes(), "UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
