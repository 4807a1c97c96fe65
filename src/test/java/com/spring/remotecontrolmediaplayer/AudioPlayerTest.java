/*
 * Robolectric tests of the tablet-side AudioPlayerActivity. They feed in the controller's play
 * data through Rcmp.receive, take the activity intent this starts, and build the player from it.
 * They then check the commands the player sends back. ShadowMediaPlayer is given media info for
 * each exact stream URL, so preparing gives the listed duration. Advancing main-looper time drives
 * playback progress and completion.
 */
package com.spring.remotecontrolmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.spring.remotecontrolmediaplayer.android.AudioPlayerActivity;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 3: the audio player on the tablet plays what the controller serves. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioPlayerTest
{
	/**
	 * The player side, created anew by setUp for each test.
	 */
	private Rcmp tablet;

	@Before
	public void setUp() throws Exception
	{
		// With false, Rcmp re-creates RCMPApplication as the non-host side.
		tablet = Rcmp.start(false);
		// The stream the phone's file server gives, at the peer's address (this machine).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tablet.app, Uri.parse("http://127.0.0.1:18080/first%20song.mp3")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The controller's play data; the player activity is started by the intent it leads to. */
	private Activity play() throws Exception
	{
		tablet.receive(RCMP_COMMANDS.RC_AUDIO_PLAY_DATA_INDEX, Rcmp.extras("PARAMS_KEY_URL", "http:18080/first song.mp3",
				"PARAMS_KEY_LOCALPATH", "/sdcard/Music/first song.mp3", "PARAMS_KEY_TITLE", "First song", "PARAMS_KEY_ARTIST", "Band"));
		// This takes the intent the play data started from the application; the action and the
		// manifest resolution are then checked.
		Intent intent = tablet.nextStartedActivity();
		assertEquals("com.galvalia.remotecontrol.mediaplayer.player.audio.free.VIEW", intent.getAction());
		assertEquals(AudioPlayerActivity.class.getName(), tablet.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
		Rcmp.idle();
		return activity;
	}

	@Test
	public void playsThePeersUrlAndReportsPreparedStateAndPosition() throws Exception
	{
		Activity activity = play();

		assertEquals("First song", ((TextView) activity.findViewById(R.id.rcmp_maintitle)).getText().toString());
		// The 60000 comes from the MediaInfo registered in setUp, reported once the player has
		// prepared.
		assertEquals(60000, tablet.lastSent("RP_AUDIO_CMD_PREPARED").getInt("PARAMS_KEY_DURATION"));
		assertEquals(4, tablet.lastSent("RP_AUDIO_CMD_STATE").getInt("PARAMS_KEY_STATE"));
		assertNotNull(tablet.lastSent("RP_AUDIO_CMD_LAUNCHED_ACK"));

		// Moves the clock 3 s forward; the progress check allows a delta of 1000, so any report
		// from 2000 to 4000 ms passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		JSONObject info = tablet.lastSent("RP_AUDIO_CMD_PLAYINFO");
		assertEquals(3000, info.getInt("PARAMS_KEY_PROGRESS"), 1000);

		// Sending a pause straight to the running player changes the reported state from 4 to 5.
		tablet.receive(RCMP_COMMANDS.RC_AUDIO_PAUSE_INDEX, null);
		assertEquals(5, tablet.lastSent("RP_AUDIO_CMD_STATE").getInt("PARAMS_KEY_STATE"));
	}

	@Test
	public void asksForTheNextItemOnCompletionUnlessItWasTheLast() throws Exception
	{
		play();
		// 61 s passes the 60000 ms end, so completion sends RP_AUDIO_CMD_NEXT with
		// PARAMS_KEY_NEXT_FROM_RP set to 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(1, tablet.lastSent("RP_AUDIO_CMD_NEXT").getInt("PARAMS_KEY_NEXT_FROM_RP"));

		// The controller stops the player and sends its next item, the last of its list: the
		// running player takes it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tablet.app, Uri.parse("http://127.0.0.1:18080/second.mp3")),
				new ShadowMediaPlayer.MediaInfo(20000, 0));
		// Clears the record so that the later NEXT check only sees commands sent after the stop.
		tablet.link.data.clear();
		tablet.receive(RCMP_COMMANDS.RC_AUDIO_STOP_INDEX, null);
		tablet.receive(RCMP_COMMANDS.RC_AUDIO_PLAY_DATA_INDEX, Rcmp.extras("PARAMS_KEY_URL", "http:18080/second.mp3",
				"PARAMS_KEY_LOCALPATH", "/sdcard/Music/second.mp3", "PARAMS_KEY_LASTITEM", 1));
		// No new activity is started, because the running player takes the new item itself.
		assertNull(tablet.nextStartedActivity());
		assertEquals(20000, tablet.lastSent("RP_AUDIO_CMD_PREPARED").getInt("PARAMS_KEY_DURATION"));
		// 21 s passes the 20000 ms length; state 7 is reported, and no NEXT is sent because
		// LASTITEM was 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals(7, tablet.lastSent("RP_AUDIO_CMD_STATE").getInt("PARAMS_KEY_STATE"));
		assertNull(tablet.lastSent("RP_AUDIO_CMD_NEXT"));
	}
}
