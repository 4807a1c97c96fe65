package com.galvalia.screenshare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.galvalia.screenshare.ScreenShareServiceProxy;
import com.galvalia.screenshare.service.activity.DeviceListActivity;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;

/**
 * Job 4, starting things on the other device: the phone app's activity, broadcast and service
 * intents reach the tablet with their action, data, type and typed extras; the phone starts the
 * activity, broadcast and service the tablet sends, but not a component of its own that it
 * doesn't export.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteIntentTest
{
	/** A service of another app (services are started by explicit intents only). */
	private static final ComponentName SYNC = new ComponentName("com.example.sync", "com.example.sync.SyncService");

	@Test
	public void intentsAreStartedOnTheOtherDeviceAsSent() throws Exception
	{
		// Links the tablet over Wi-Fi and waits until the service state is 3 before anything is
		// sent.
		final LinkedApps link = new LinkedApps();
		TabletPeer tablet = link.tablet;
		// Binding returns only once the tablet lists the phone app, so the sends below have a
		// receiver on the tablet side.
		ScreenShareServiceProxy proxy = link.bindPhoneApp();

		// One extra of each kind (string, int, boolean, long, string array, Uri) shows that every
		// type survives the round trip, not only strings.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.mp3"), "audio/mpeg")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("title", "A song").putExtra("position", 42)
				.putExtra("loop", true).putExtra("size", 5L).putExtra("names", new String[] {"a", "b"})
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.jpg"));
		// Each send returns 1 when accepted; whether the intent arrived is checked later through
		// the tablet's queue.
		assertEquals(1, proxy.sendRemoteActivity(view));
		assertEquals(1, proxy.sendRemoteBroadcast(new Intent("com.galvalia.screenshare.tablet.PING")));
		assertEquals(1, proxy.sendRemoteService(new Intent("com.galvalia.screenshare.tablet.SYNC").setComponent(SYNC)));
		// Entries are {kind, intent} in send order. poll gives null after 10 seconds, so a lost
		// intent fails on the next line instead of hanging.
		Object[] started = tablet.mStarted.poll(10, TimeUnit.SECONDS);
		assertEquals("ACTIVITY", started[0]);
		Intent got = (Intent) started[1];
		assertEquals(Intent.ACTION_VIEW, got.getAction());
		assertEquals("file:///sdcard/a.mp3", got.getDataString());
		assertEquals("audio/mpeg", got.getType());
		assertEquals("A song", got.getStringExtra("title"));
		assertEquals(42, got.getIntExtra("position", 0));
		assertTrue(got.getBooleanExtra("loop", false));
		assertEquals(5L, got.getLongExtra("size", 0));
		assertEquals("b", got.getStringArrayExtra("names")[1]);
		assertEquals(Uri.parse("file:///sdcard/a.jpg"), got.getParcelableExtra(Intent.EXTRA_STREAM));
		started = tablet.mStarted.poll(10, TimeUnit.SECONDS);
		assertEquals("BROADCAST", started[0]);
		assertEquals("com.galvalia.screenshare.tablet.PING", ((Intent) started[1]).getAction());
		started = tablet.mStarted.poll(10, TimeUnit.SECONDS);
		assertEquals("SERVICE", started[0]);
		assertEquals("com.galvalia.screenshare.tablet.SYNC", ((Intent) started[1]).getAction());
		assertEquals(SYNC, ((Intent) started[1]).getComponent());

		// the phone receives: its own unexported activity is refused, the rest is started
		final ShadowApplication phone = shadowOf(link.app);
		// Drops activities and services started earlier in the session, so the wait below sees
		// only what the tablet sends.
		phone.clearNextStartedActivities();
		phone.clearStartedServices();
		// As used here, the second argument picks the kind: 1 activity, 2 broadcast, 3 service.
		// This first intent explicitly addresses the phone's own DeviceListActivity, which the
		// phone must refuse.
		tablet.sendIntent(new Intent(link.app, DeviceListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 1);
		tablet.sendIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/b.pdf"), "application/pdf")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("page", 3), 1);
		tablet.sendIntent(new Intent("com.galvalia.screenshare.phone.PING").putExtra("from", "tablet"), 2);
		tablet.sendIntent(new Intent("com.galvalia.screenshare.phone.SYNC").setComponent(SYNC), 3);
		final Intent[] activity = new Intent[1];
		LinkedApps.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// getNextStartedActivity removes the intent it returns, so the first one found is
				// kept across polls.
				if (activity[0] == null)
				{
					activity[0] = phone.getNextStartedActivity();
				}
				// peekNextStartedService leaves the service queued for the check on the last line.
				return activity[0] != null && phone.peekNextStartedService() != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, activity[0].getAction());
		assertEquals("application/pdf", activity[0].getType());
		assertEquals(3, activity[0].getIntExtra("page", 0));
		// With the view activity already taken, an empty queue shows that the DeviceListActivity
		// intent was never started.
		assertEquals(null, phone.getNextStartedActivity());
		List<Intent> broadcasts = phone.getBroadcastIntents();
		Intent ping = null;
		// Keeps the last PING among all recorded broadcasts. If none arrived, ping stays null and
		// the next line fails.
		for (Intent b : broadcasts)
		{
			ping = "com.galvalia.screenshare.phone.PING".equals(b.getAction()) ? b : ping;
		}
		assertEquals("tablet", ping.getStringExtra("from"));
		assertEquals("com.galvalia.screenshare.phone.SYNC", phone.getNextStartedService().getAction());
	}
}
