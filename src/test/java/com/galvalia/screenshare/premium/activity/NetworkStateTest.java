package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.utils.UrlUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Job 6: when the network changes to one that may not reach the internet (Bluetooth), the
 * browser asks its probe hosts; it goes offline (and says so) when none answers, and back online
 * when one does. The probe host is a setting; here it is a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkStateTest
{
	private static void bluetoothNetwork(Browser browser)
	{
		NetworkInfo bluetooth = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED);
		browser.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, bluetooth));
	}

	@Test
	public void goesOfflineAndBackOnlineAsTheProbesFindIt() throws Exception
	{
		ServerSocket probed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final int port = probed.getLocalPort();
		// a probe host given with a secure scheme is passed over, not fatal to the probe
		UrlUtils.PROBE_HOSTS = new String[] { "https://127.0.0.1", "127.0.0.1:" + port };
		final Browser browser = Browser.start("http://example.test/");
		assertTrue(browser.activity.isNetworkUp());

		probed.close();
		bluetoothNetwork(browser);
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !browser.activity.isNetworkUp();
			}
		});
		final AlertDialog suspended = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(suspended.isShowing());

		probed = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		bluetoothNetwork(browser);
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return browser.activity.isNetworkUp();
			}
		});
		assertFalse(suspended.isShowing());
		probed.close();
	}
}
