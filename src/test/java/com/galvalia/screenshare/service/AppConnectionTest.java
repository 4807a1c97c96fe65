package com.galvalia.screenshare.service;

import static com.galvalia.screenshare.service.LinkedApps.PHONE_APP;
import static com.galvalia.screenshare.service.LinkedApps.TABLET_APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvalia.screenshare.ScreenShareServiceProxy;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 1, the app-to-app connection: a phone app asks for its tablet app, which isn't running;
 * the tablet starts it with the given intent and refuses for now (the phone app is told reason
 * 6), the started app registers (checkRemotePackage now finds it), the phone app asks again and
 * both sides are connected; then it disconnects. The other way round, the tablet's app asks the
 * phone's idle app, which the phone starts with the tablet's intent and connects.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppConnectionTest
{
	@Test
	public void phoneAppStartsAndConnectsTabletAppThenDisconnectsAndTabletAppConnectsBack() throws Exception
	{
		LinkedApps link = new LinkedApps();
		TabletPeer tablet = link.tablet;
		tablet.mInstalledApps.add(TABLET_APP);
		ScreenShareServiceProxy proxy = link.bindPhoneApp();
		assertEquals("ScreenShareServiceProxy" + PHONE_APP, tablet.mPhoneApps.get(PHONE_APP));
		assertNull(proxy.checkRemotePackage());

		// not running on the tablet: started with the intent, refused for now (4 -> reason 6)
		Intent start = new Intent("com.galvalia.screenshare.tablet.START").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(1, proxy.enableAppConnection(start, "", ""));
		assertEquals("1->3 1", link.appStateChange());
		assertEquals("3->1 6", link.appStateChange());
		Object[] started = tablet.mStarted.poll(5, TimeUnit.SECONDS);
		assertEquals("ACTIVITY", started[0]);
		assertEquals("com.galvalia.screenshare.tablet.START", ((Intent) started[1]).getAction());
		assertEquals("TabletApp " + TABLET_APP, proxy.checkRemotePackage());

		// running but idle: connected on both sides (and brought up with the intent again)
		assertEquals(1, proxy.enableAppConnection(start, "", ""));
		assertEquals("1->3 1", link.appStateChange());
		assertEquals("3->2 1", link.appStateChange());
		assertEquals(2, proxy.getAppConnectionState());
		assertEquals(TabletPeer.APP_CONNECTED, tablet.appState(TABLET_APP));
		assertEquals(-10, proxy.enableAppConnection(start, "", ""));

		assertEquals(1, proxy.disableAppConnection());
		assertEquals("2->4 1", link.appStateChange());
		assertEquals("4->1 1", link.appStateChange());
		assertEquals(TabletPeer.APP_NOT_CONNECTED, tablet.appState(TABLET_APP));
		assertEquals(-11, proxy.disableAppConnection());

		// the tablet's app asks the phone's idle app: the phone starts it with the tablet's intent
		link.messages.clear();
		tablet.mAppEvents.clear();
		Intent back = new Intent("com.galvalia.screenshare.phone.OPEN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		tablet.enableApp(TABLET_APP, PHONE_APP, back);
		assertEquals("1->2 2", link.appStateChange());
		assertEquals("APP " + TABLET_APP + " 1->3 1", link.appEvent());
		assertEquals("ENABLE_RESP " + TABLET_APP + " 0", link.appEvent());
		assertEquals("APP " + TABLET_APP + " 3->2 1", link.appEvent());
		Intent opened = shadowOf(link.app).getNextStartedActivity();
		assertEquals("com.galvalia.screenshare.phone.OPEN", opened.getAction());
		assertEquals(2, proxy.getAppConnectionState());
	}
}
