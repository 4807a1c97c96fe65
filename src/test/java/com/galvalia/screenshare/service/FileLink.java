package com.galvalia.screenshare.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.ScreenShareServiceProxy;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The phone's service with an app bound through ScreenShareServiceProxy, linked with the tablet
 * stand-in, and their apps' connection on: where the file tests start.
 */
final class FileLink
{
	static final String PHONE_APP = "com.example.files.phone";
	static final String TABLET_APP = "com.example.files.tablet";

	final Application app;
	final TabletPeer tablet;
	ScreenShareServiceProxy proxy;
	/** What the phone app's callback got (the proxy's messages). */
	final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

	/**
	 * Starts the phone's service. A tablet that listens for files takes the transfer port at its
	 * own address first: on one machine the phone's own file listener then can't have it.
	 */
	FileLink(TabletPeer tablet, boolean tabletListens) throws Exception
	{
		this.tablet = tablet;
		Host.setProcess(Host.find(ScreenShareService.class.getName()).process);
		app = RuntimeEnvironment.getApplication();
		if (tabletListens)
		{
			tablet.listenFiles(ServiceConfig.getTransferFileWifiPort());
		}
		Host.startServices(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Discovery and pairing over Wi-Fi from the tablet's wizard (let in without a prompt). */
	void linkWifi() throws Exception
	{
		tablet.mPhoneAddress = "127.0.0.1";
		PairingTest.discover(tablet);
		tablet.connectWifi(ServiceConfig.getFirstWifiPort(), 1);
		connected();
	}

	/**
	 * Pairing over Bluetooth from the tablet's wizard: the phone switches to Bluetooth (as its
	 * settings screen does), the bonded tablet connects to its RFCOMM listener.
	 */
	void linkBluetooth(final BluetoothDevice radio) throws Exception
	{
		DiscoveryTest.switchToBluetooth();
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return PairingOverBluetoothTest.Radio.sListening != null
						&& ScreenShareSettings.singleton().getDeviceInfoByDeviceID(radio.getAddress()) != null;
			}
		});
		BluetoothSocket socket = shadowOf(PairingOverBluetoothTest.Radio.sListening).deviceConnected(radio);
		tablet.connectStreams(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), 1);
		connected();
	}

	/** After the tablet's connect: both sides connected. */
	void connected() throws Exception
	{
		assertEquals("AUTH_RESP 2", event());
		assertEquals("CONNECTED", event());
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ScreenShareSettings.singleton().getServiceState() == 3;
			}
		});
	}

	/** The phone app binds; the tablet app asks for their connection and the phone lets it. */
	void connectApps() throws Exception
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
				return true;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		tablet.registerApp(TABLET_APP, PHONE_APP, "TabletApp");
		tablet.enableApp(TABLET_APP, PHONE_APP, null);
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return proxy.getAppConnectionState() == 2 && tablet.isAppConnected(TABLET_APP);
			}
		});
	}

	/** A folder on this machine whose free space the phone's storage check sees. */
	static File storage(File dir)
	{
		dir.mkdirs();
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
		return dir;
	}

	/** The next state the phone app is told for one file (what 5 sent, 2 received). */
	int fileState(int what, String extraInfo) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Message m = messages.poll(20, TimeUnit.MILLISECONDS);
			if (m != null && m.what == what && extraInfo.equals(m.getData().getString("extraInfo")))
			{
				return m.getData().getInt("state");
			}
		}
		throw new AssertionError("no state for " + extraInfo);
	}

	/** The states the phone app is told for one file up to the final one (100 or an error). */
	List<Integer> fileStates(int what, String extraInfo) throws Exception
	{
		List<Integer> states = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 30000;
		int state;
		do
		{
			state = fileState(what, extraInfo);
			states.add(state);
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no final state for " + extraInfo + ", got " + states.subList(0, Math.min(10, states.size())));
			}
		}
		while (state != 100 && state >= 0);
		return states;
	}

	/** The first state after 0, the file's start: a percentage while it goes. */
	static boolean hasProgress(List<Integer> states)
	{
		return states.size() > 2 && states.get(0) == 0 && states.get(1) > 0 && states.get(1) < 100;
	}

	String fileEvent() throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		String e = null;
		while (e == null && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			e = tablet.nextFileEvent(20);
		}
		return e;
	}

	String event() throws Exception
	{
		return PairingTest.event(tablet);
	}
}
