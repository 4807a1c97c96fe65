package com.galvalia.screenshare.service;

import static com.galvalia.screenshare.service.LinkedApps.PHONE_APP;
import static com.galvalia.screenshare.service.LinkedApps.TABLET_APP;
import static org.junit.Assert.assertEquals;

import com.galvalia.screenshare.ScreenShareServiceProxy;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 2, data between connected apps: refused before the app connection, then what the phone app
 * sends (sendData, sendDataWithPriority) reaches the tablet app in order, an unknown priority is
 * refused, and what the tablet app sends reaches the phone app's onReceivedData.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppDataTest
{
	@Test
	public void dataGoesBothWaysInOrderOnceTheAppsAreConnected() throws Exception
	{
		LinkedApps link = new LinkedApps();
		TabletPeer tablet = link.tablet;
		tablet.registerApp(TABLET_APP, PHONE_APP, "TabletApp");
		ScreenShareServiceProxy proxy = link.bindPhoneApp();
		assertEquals(-2, proxy.sendData("early".getBytes("UTF-8")));

		assertEquals(1, proxy.enableAppConnection(null, "", ""));
		// Each appStateChange is one "from->to reason" step; 1->3 then 3->2 leaves the connection
		// up.
		assertEquals("1->3 1", link.appStateChange());
		assertEquals("3->2 1", link.appStateChange());

		assertEquals(1, proxy.sendData("one".getBytes("UTF-8")));
		assertEquals(1, proxy.sendDataWithPriority(2, "two".getBytes("UTF-8")));
		assertEquals(1, proxy.sendData("three".getBytes("UTF-8")));
		assertEquals(-7, proxy.sendDataWithPriority(3, "four".getBytes("UTF-8")));
		// "urgent" is sent only once one, two and three have been polled, so the order checked is
		// plain send order; the refused "four" must never show up.
		for (String expected : new String[] { "one", "two", "three", "urgent" })
		{
			if (expected.equals("urgent"))
			{
				assertEquals(1, proxy.sendDataWithPriority(1, "urgent".getBytes("UTF-8")));
			}
			// Each entry is the sending app's package, then the raw bytes.
			Object[] got = tablet.mReceivedData.poll(10, TimeUnit.SECONDS);
			assertEquals(TABLET_APP, got[0]);
			assertEquals(expected, new String((byte[]) got[1], "UTF-8"));
		}

		tablet.sendData(PHONE_APP, "hello phone".getBytes("UTF-8"));
		tablet.sendData(PHONE_APP, "and again".getBytes("UTF-8"));
		// Both payloads arrive in sending order, each under the bundle key "data".
		assertEquals("hello phone", new String(link.message(1).getData().getByteArray("data"), "UTF-8"));
		assertEquals("and again", new String(link.message(1).getData().getByteArray("data"), "UTF-8"));
	}
}
