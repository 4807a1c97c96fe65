package com.galvalia.screenshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.activity.MainActivity;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 3 over Wi-Fi, the phone being the server: the tablet stand-in asks to pair on 127.0.0.1,
 * the phone's user confirms on the settings screen, both sides are connected; the phone
 * disconnects, the remembered tablet comes back without a prompt, the phone forgets it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PairingTest
{
	private Application mApp;

	@Test
	public void tabletPairsOverWifiAfterConfirmThenIsDisconnectedAndForgotten() throws Exception
	{
		Host.setProcess(Host.find(ScreenShareService.class.getName()).process);
		mApp = RuntimeEnvironment.getApplication();
		Host.startServices(mApp);
		final ScreenShareSettings settings = ScreenShareSettings.singleton();
		int authPort = ServiceConfig.getFirstWifiPort();

		// the phone answers no auth request from an address it hasn't found
		TabletPeer tablet = new TabletPeer("Tablet of Ann", "tablet-0001");
		tablet.mPhoneAddress = "127.0.0.1";
		tablet.connectWifi(authPort, 0);
		assertEquals("CLOSED", event(tablet));

		discover(tablet);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();

		// an older version is refused: "your version is low"
		tablet.mVersion = "ScreenShare V5.0.0";
		tablet.connectWifi(authPort, 0);
		assertEquals("AUTH_RESP 3", event(tablet));
		assertEquals("REFUSED 2", event(tablet));
		assertEquals("CLOSED", event(tablet));
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ResHelper.getStringServiceVersionNotMatch().equals(ShadowToast.getTextOfLatestToast());
			}
		});
		tablet.mVersion = "ScreenShare V6.0.0";

		// a new device waits for the phone's user
		tablet.connectWifi(authPort, 0);
		assertEquals("AUTH_RESP 2", event(tablet));
		Intent command = nextCommand();
		assertEquals("Tablet of Ann", command.getStringExtra("deviceName"));
		assertEquals("tablet-0001", command.getStringExtra("deviceId"));
		screen.newIntent(command);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ResHelper.getStringServiceConnectionRequestTitle(), shadowOf(confirm).getTitle().toString());
		assertTrue(shadowOf(confirm).getMessage().toString().contains("Tablet of Ann"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("CONNECTED", event(tablet));
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return settings.getServiceState() == 3;
			}
		});
		DeviceInfo onPhone = settings.getDeviceInfoByDeviceID("tablet-0001");
		assertEquals(1, onPhone.getState());
		assertEquals("Tablet of Ann", settings.getPairedDeviceName());
		DiscoveryTest.waitForRow(screen.get(), "Tablet of Ann", 1);
		tablet.tick();
		assertEquals("TICK_RESP", event(tablet));
		assertTrue(tablet.mPhoneInfo.startsWith("[Phone, "));

		// the phone's user disconnects: the tablet is told and both remember each other
		settings.disconnectWithRemoteDevice("tablet-0001");
		assertEquals("DISCONNECT", event(tablet));
		assertEquals("CLOSED", event(tablet));
		assertEquals(1, settings.getServiceState());
		assertEquals(4, onPhone.getState());
		assertEquals(TabletPeer.REMEMBERED_WITHOUT_RECONNECT, tablet.mPhoneState);

		// a remembered device is let in without asking
		tablet.connectWifi(authPort, 0);
		assertEquals("AUTH_RESP 1", event(tablet));
		assertEquals("CONNECTED", event(tablet));
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return settings.getServiceState() == 3;
			}
		});

		// the phone's user forgets it: the tablet is told, neither lists the other any more
		settings.forgetSelectedDevice("tablet-0001", false);
		assertEquals("FORGET", event(tablet));
		assertEquals("CLOSED", event(tablet));
		assertNull(tablet.mPhoneId);
		assertEquals(1, settings.getServiceState());
		assertNull(settings.getDeviceInfoByDeviceID("tablet-0001"));
	}

	/** The tablet announces itself until the phone has answered (DiscoveryTest covers this). */
	static void discover(TabletPeer tablet) throws Exception
	{
		tablet.openSearch(ServiceConfig.getSearchWifiClientPort());
		boolean answered = false;
		for (int i = 0; i < 20 && !answered; i++)
		{
			tablet.announce("127.0.0.1", ServiceConfig.getSearchWifiHostPort(), true);
			answered = tablet.receiveAnnouncement(500, ServiceConfig.getSearchWifiHostPort());
		}
		tablet.closeSearch();
		assertTrue(answered);
	}

	/** The settings screen intent that the service starts with a dialog command. */
	private Intent nextCommand() throws Exception
	{
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Intent i = shadowOf(mApp).getNextStartedActivity();
				if (i != null && i.getIntExtra("DialogControlCommand", 0) != 0)
				{
					found[0] = i;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static String event(TabletPeer tablet) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		String e = null;
		while (e == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			e = tablet.nextEvent(20);
		}
		return e;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		DiscoveryTest.waitFor(condition);
	}
}
