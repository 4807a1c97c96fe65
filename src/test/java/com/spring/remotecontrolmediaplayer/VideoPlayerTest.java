/*
 * One test plays a video on the tablet side. It feeds a RC_VIDEO_PLAY_DATA command to a
 * tablet-side Rcmp, builds the VideoPlayerActivity that the command starts, and fakes the surface
 * coming up. It then checks the prepared and state reports, a seek, and what is sent once the clip
 * ends. The shadow MediaPlayer supplies a 90000 ms duration for the clip's address.
 */
package com.spring.remotecontrolmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.spring.remotecontrolmediaplayer.android.VideoPlayerActivity;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Job 4: the video player on the tablet plays what the controller serves, on its surface. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoPlayerTest
{
	/**
	 * Holds the MediaPlayer that the activity creates, caught by the shadow's create listener, so
	 * that the test can query its state and position.
	 */
	private MediaPlayer player;

	@Test
	public void playsThePeersVideoOnItsSurfaceAndAsksForTheNext() throws Exception
	{
		Rcmp tablet = Rcmp.start(false);
		// The media info is registered under the full loopback address, while the command below
		// carries the short form "http:18080/...". Playback only succeeds if the player opens the
		// full address.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tablet.app, Uri.parse("http://127.0.0.1:18080/holiday.mp4")),
				new ShadowMediaPlayer.MediaInfo(90000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);

		tablet.receive(RCMP_COMMANDS.RC_VIDEO_PLAY_DATA_INDEX, Rcmp.extras("PARAMS_KEY_URL", "http:18080/holiday.mp4",
				"PARAMS_KEY_LOCALPATH", "/sdcard/Movies/holiday.mp4", "PARAMS_KEY_TITLE", "holiday"));
		Intent intent = tablet.nextStartedActivity();
		assertEquals("com.galvalia.remotecontrol.mediaplayer.player.video.free.VIEW", intent.getAction());
		assertEquals(VideoPlayerActivity.class.getName(), tablet.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// The window's surface comes up.
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.rcmp_surface);
		SurfaceHolder holder = surface.getHolder();
		// Calls each registered callback's surfaceCreated by hand, through a copied array, so that
		// a callback changing the holder's list does not disturb the loop.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]))
		{
			cb.surfaceCreated(holder);
		}
		Rcmp.idle();

		assertEquals(90000, tablet.lastSent("RP_VIDEO_CMD_PREPARED").getInt("PARAMS_KEY_DURATION"));
		assertEquals(4, tablet.lastSent("RP_VIDEO_CMD_STATE").getInt("PARAMS_KEY_STATE"));
		assertTrue(player.isPlaying());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		tablet.receive(RCMP_COMMANDS.RC_VIDEO_SEEK_INDEX, Rcmp.extras("PARAMS_KEY_SEEK", 30000));
		// The position is allowed to differ by up to 100 ms.
		assertEquals(30000, player.getCurrentPosition(), 100);

		// After the seek to 30 s, advancing the looper by 61 s passes 91 s, beyond the 90 s clip.
		// The clip therefore completes, and the player asks for the next one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(1, tablet.lastSent("RP_VIDEO_CMD_NEXT").getInt("PARAMS_KEY_NEXT_FROM_RP"));
		assertEquals(7, tablet.lastSent("RP_VIDEO_CMD_STATE").getInt("PARAMS_KEY_STATE"));
	}
}
