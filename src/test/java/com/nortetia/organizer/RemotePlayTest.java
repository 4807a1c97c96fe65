/*
 * One test selects two videos and one song on the phone and checks the intents the organizer
 * starts for the remote-control player. It then runs the video controller in the controller's
 * process and polls the linked tablet until that player receives a play command. LinkedApps
 * supplies the tablet side. The player's package is added to the tablet's installed apps before
 * waiting for SyncManager to report the phone's info. The poll loop calls idle between reads of
 * the tablet's queue, so the controller's work and the incoming data advance together.
 */
package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.galvalia.screenshare.phone.BuildConfig;
import com.galvalia.screenshare.service.DiscoveryTest;
import com.galvalia.screenshare.service.LinkedApps;
import com.galvalia.screenshare.start.Host;
import com.nortetia.organizer.music.MusicTabActivity;
import com.nortetia.screensharesuite.R;
import com.spring.remotecontrolmediaplayer.android.VideoControllerActivity;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 10 of the organizer: selected videos and songs played on the tablet through the
 * remote-control media player, with the tablet (stubs/tablet-peer) linked over Wi-Fi on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemotePlayTest
{
	/**
	 * The player's package: listed among the tablet's installed apps, and the tag matched against
	 * data[0] of what the tablet receives.
	 */
	private static final String PLAYER = "com.spring.remotecontrolmediaplayer";

	@Test
	public void selectedVideosAndSongsStartTheirControllerWithTheListAndTheVideoControllerHasTheTabletPlayTheFirst() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		File trip = device.file("Movies/trip.mp4", "video one");
		File party = device.file("Movies/party.mp4", "video two");
		File song = device.song("Music/Early/01.mp3", "Morning", "The Band", "Early", 1);
		device.refresh();
		LinkedApps link = new LinkedApps(device.app);
		link.tablet.mInstalledApps.add(PLAYER);
		// Waits until SyncManager knows the current phone, which happens only after the link is
		// up.
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return SyncManager.i().getCurrentPhoneInfo() != null;
			}
		});

		VideoListActivity videos = device.open(VideoListActivity.class, new Intent());
		GridView grid = (GridView) videos.findViewById(R.id.videos_activity_gridview);
		// Both grid items are selected by long press, position 1 first.
		for (int i : new int[] { 1, 0 })
		{
			grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(i, null, grid), i, i);
		}
		videos.onStreamToRemoteDevice(null);
		Intent stream = shadowOf(videos).getNextStartedActivity();
		assertEquals("com.galvalia.remotecontrol.mediaplayer.controller.video.free.VIEW", stream.getAction());
		assertEquals(Arrays.asList(trip.getPath(), party.getPath()), stream.getStringArrayListExtra("MEDIADATA_LIST"));
		// The package manager must resolve the stream action to VideoControllerActivity.
		assertEquals(VideoControllerActivity.class.getName(), device.app.getPackageManager().resolveActivity(stream, 0).activityInfo.name);

		MusicTabActivity music = device.open(MusicTabActivity.class, new Intent().putExtra(BaseOrganizerActivity.EXTRA_MUSIC_TAB, "all"));
		ListView tracks = (ListView) music.getSupportFragmentManager().findFragmentById(R.id.allFragment).getView().findViewById(R.id.organizer_music_track_list);
		// Ticking the checkbox of the first track row selects the only song.
		tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.music_checkbox).performClick();
		music.onStreamToRemoteDevice(null);
		Intent audio = shadowOf(music).getNextStartedActivity();
		assertEquals("com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW", audio.getAction());
		assertEquals(Arrays.asList(song.getPath()), audio.getStringArrayListExtra("MEDIADATA_LIST"));

		// the video controller starts in its own process, which the system brings up with its hook
		Host.switchProcess(Host.find(VideoControllerActivity.class.getName()).process);
		RCMPApplication.onCreate(device.app, true, BuildConfig.DEBUG);
		Robolectric.buildActivity(VideoControllerActivity.class, stream).setup();
		// it connects to the tablet's player, which the tablet starts, and sends it the first video
		JSONObject play = null;
		// Polls for up to 60 s; each round runs queued work, then waits up to 100 ms for data from
		// the tablet.
		long end = System.currentTimeMillis() + 60000;
		while (play == null && System.currentTimeMillis() < end)
		{
			OrganizerDevice.idle();
			Object[] data = link.tablet.mReceivedData.poll(100, TimeUnit.MILLISECONDS);
			// data[0] names the receiving app and data[1] holds UTF-8 JSON bytes; commands other
			// than RC_VIDEO_CMD_PLAY_DATA leave play null, so polling goes on.
			if (data != null && PLAYER.equals(data[0]))
			{
				JSONObject command = new JSONObject(new String((byte[]) data[1], "UTF-8"));
				play = command.getString("RCMP_CMD").equals("RC_VIDEO_CMD_PLAY_DATA") ? command : null;
			}
		}
		assertNotNull(play);
		// The first video sent is trip, the first path in MEDIADATA_LIST.
		assertEquals(trip.getPath(), play.getString("PARAMS_KEY_LOCALPATH"));
	}
}
