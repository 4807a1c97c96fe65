package com.galvalia.screenshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvalia.screenshare.RemoteDevice;
import com.galvalia.screenshare.ScreenShareServiceProxy;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;

import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 7, the devices as a phone app sees them: the list holds the tablet found, connected; the
 * linked tablet's id, name and address, its link a Wi-Fi one (type 2, as the organizer tests it).
 * Once the phone disconnects, no device is linked and the list shows the tablet not connected.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteDeviceTest
{
	@Test
	public void devicesFoundAndTheLinkedOneAreReported() throws Exception
	{
		LinkedApps link = new LinkedApps();
		ScreenShareServiceProxy proxy = link.bindPhoneApp();
		TreeMap<String, RemoteDevice> devices = devices(proxy.getRemoteDeviceList().getRemoteDeviceList());
		assertEquals("[tablet-0001]", devices.keySet().toString());
		assertEquals("Tablet of Ann", devices.get("tablet-0001").getDeviceName());
		assertTrue(devices.get("tablet-0001").isConnected());

		RemoteDevice linked = proxy.getRemoteDevice();
		assertEquals("tablet-0001", linked.getDeviceID());
		assertEquals("Tablet of Ann", linked.getDeviceName());
		assertTrue(linked.isConnected());
		assertEquals("Tablet of Ann", proxy.getRemoteDeviceName());
		assertEquals("127.0.0.1", proxy.getRemoteDeviceAddress());
		assertEquals(2, proxy.getRemoteDeviceType());

		ScreenShareSettings.singleton().disconnectWithRemoteDevice("tablet-0001");
		assertEquals("DISCONNECT", link.event());
		assertNull(proxy.getRemoteDevice());
		assertNull(proxy.getRemoteDeviceName());
		devices = devices(proxy.getRemoteDeviceList().getRemoteDeviceList());
		assertEquals("Tablet of Ann", devices.get("tablet-0001").getDeviceName());
		assertFalse(devices.get("tablet-0001").isConnected());
	}

	private static TreeMap<String, RemoteDevice> devices(List<RemoteDevice> list)
	{
		TreeMap<String, RemoteDevice> byId = new TreeMap<String, RemoteDevice>();
		for (RemoteDevice d : list)
		{
			byId.put(d.getDeviceID(), d);
		}
		return byId;
	}
}
