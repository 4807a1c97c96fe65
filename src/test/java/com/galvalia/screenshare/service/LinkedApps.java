package com.galvalia.screenshare.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.ScreenShareServiceProxy;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone and the tablet stand-in linked over Wi-Fi on 127.0.0.1 (the tablet paired from its
 * setup wizard, which the phone lets in without a prompt), and a phone app bound to the service
 * through ScreenShareServiceProxy, as the parts use it. The tests of jobs on the link start here.
 */
public final class LinkedApps
{
	static final String PHONE_APP = "com.galvalia.screenshare.phone";
	static final String TABLET_APP = "com.galvalia.screenshare.tablet";

	final Application app;
	public final TabletPeer tablet = new TabletPeer("Tablet of Ann", "tablet-0001");
	ScreenShareServiceProxy proxy;
	/** What the phone app's callback got (the proxy's messages). */
	final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

	LinkedApps() throws Exception
	{
		this(startInServiceProcess());
	}

	/** The tablet linked to this phone, whose Application runs the ScreenShare service already. */
	public LinkedApps(Application app) throws Exception
	{
		this.app = app;
		tablet.mPhoneAddress = "127.0.0.1";
		PairingTest.discover(tablet);
		tablet.connectWifi(ServiceConfig.getFirstWifiPort(), 1);
		assertEquals("AUTH_RESP 2", event());
		assertEquals("CONNECTED", event());
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ScreenShareSettings.singleton().getServiceState() == 3;
			}
		});
	}

	private static Application startInServiceProcess() throws Exception
	{
		Host.setProcess(Host.find(ScreenShareService.class.getName()).process);
		Application app = RuntimeEnvironment.getApplication();
		Host.startServices(app);
		return app;
	}

	/** Binds the phone app; the phone then tells the tablet that it runs. */
	ScreenShareServiceProxy bindPhoneApp() throws Exception
	{
		proxy = new ScreenShareServiceProxy(app, PHONE_APP, TABLET_APP);
		proxy.setCallbackListener(new ScreenShareServiceProxy.IScreenShareServiceCallbackListener()
		{
			public void onCallbackCalled(Message msg)
			{
				messages.add(Message.obtain(msg));
			}

			public boolean onHttpDownloadFile(String filePath, String remoteInfo)
			{
				return false;
			}
		});
		// the bind is answered on the main thread (the organizer's proxy of this package may
		// have registered it with the service already)
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				synchronized (tablet.mPhoneApps)
				{
					return tablet.mPhoneApps.containsKey(PHONE_APP);
				}
			}
		});
		return proxy;
	}

	/** The next callback message of that kind (3 state, 6 app connection state, 1 data ...). */
	Message message(int what) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Message m = messages.poll(20, TimeUnit.MILLISECONDS);
			if (m != null && m.what == what)
			{
				return m;
			}
		}
		throw new AssertionError("no message " + what);
	}

	/** The phone app's next app connection change, as "old->new reason". */
	String appStateChange() throws Exception
	{
		Message m = message(6);
		return m.getData().getInt("oldState") + "->" + m.getData().getInt("newState") + " " + m.getData().getInt("reason");
	}

	String event() throws Exception
	{
		return PairingTest.event(tablet);
	}

	/** The tablet apps' next event (see TabletPeer.mAppEvents), skipping register infos. */
	String appEvent() throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			String e = tablet.nextAppEvent(20);
			if (e != null && !e.startsWith("REGISTERINFOS"))
			{
				return e;
			}
		}
		return null;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		DiscoveryTest.waitFor(condition);
	}
}
