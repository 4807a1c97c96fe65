/*
 * Robolectric tests of the phone-side AudioControllerActivity, driven through the Rcmp helper,
 * which records every command the controller sends to the peer as JSON in its link. setUp starts
 * the controller side first and then writes two small files into its cache folder. startController
 * checks that the intent resolves to the controller activity, then builds and resumes it. Each
 * test then reads the sent commands back with sentCommands or lastSent, and feeds in player
 * replies with phone.receive.
 */
package com.spring.remotecontrolmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.spring.remotecontrolmediaplayer.android.AudioControllerActivity;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

/** Job 1: the audio controller on the phone streams a list of local files to the player. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioControllerTest
{
	/**
	 * A fresh controller side for each test; its link keeps every command sent to the player in
	 * order.
	 */
	private Rcmp phone;
	private File first;
	private File second;

	@Before
	public void setUp() throws Exception
	{
		// Must run before the files are written, because the cache folder comes from the
		// application that this call creates.
		phone = Rcmp.start(true);
		File dir = new File(phone.app.getCacheDir(), "music");
		dir.mkdirs();
		// The space in the name is kept on purpose: the first test expects it unescaped in the
		// play URL.
		first = write(new File(dir, "first song.mp3"), "ID3 first");
		second = write(new File(dir, "second.mp3"), "ID3 second");
	}

	/**
	 * The stream is closed by try-with-resources before the File is returned, so the bytes are on
	 * disk when the controller reads the list.
	 */
	private static File write(File f, String content) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(content.getBytes("UTF-8"));
		}
		return f;
	}

	/** As the organizer starts it: the free action with the list of paths. */
	private Activity startController() throws Exception
	{
		// The list extra holds both paths in order, so the first path is the current item and the
		// second is the last one.
		Intent intent = new Intent("com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW");
		intent.putStringArrayListExtra("MEDIADATA_LIST", new ArrayList<String>(Arrays.asList(first.getPath(), second.getPath())));
		ResolveInfo ri = phone.app.getPackageManager().resolveActivity(intent, 0);
		// This proves that the manifest routes the action to the controller; the activity is then
		// built directly from the same intent.
		assertEquals(AudioControllerActivity.class.getName(), ri.activityInfo.name);
		ActivityController<AudioControllerActivity> c = Robolectric.buildActivity(AudioControllerActivity.class, intent).setup();
		// Drains the main looper so that commands posted during create/start/resume are in the
		// link before anything is asserted.
		Rcmp.idle();
		return c.get();
	}

	@Test
	public void servesTheCurrentFileAndSendsItsPlayData() throws Exception
	{
		startController();

		JSONObject play = phone.lastSent("RC_AUDIO_CMD_PLAY_DATA");
		assertEquals(first.getPath(), play.getString("PARAMS_KEY_LOCALPATH"));
		// The service's HTTP file server serves the file's folder; the player puts the phone's
		// address into the URL.
		assertEquals(first.getParent(), phone.link.servedFolder);
		assertTrue(phone.link.servedUrl, phone.link.servedUrl.matches(":\\d+/"));
		assertEquals("http" + phone.link.servedUrl + "first song.mp3", play.getString("PARAMS_KEY_URL"));
		// containsAll only checks that both commands are present; it does not check their order.
		assertTrue(phone.sentCommands().containsAll(Arrays.asList("RC_AUDIO_CMD_STOP", "RC_AUDIO_CMD_LAUNCHED_ACK")));
	}

	@Test
	public void buttonsSendCommandsAndPlayerRepliesUpdateTheView() throws Exception
	{
		Activity activity = startController();
		// These are player replies: a duration of 60000 ms, state 4 and progress 30000 ms, which
		// the view shows as 00:30 and 01:00.
		phone.receive(RCMP_COMMANDS.RP_AUDIO_PREPARED_INDEX, Rcmp.extras("PARAMS_KEY_DURATION", 60000));
		phone.receive(RCMP_COMMANDS.RP_AUDIO_STATE_INDEX, Rcmp.extras("PARAMS_KEY_STATE", 4));
		phone.receive(RCMP_COMMANDS.RP_AUDIO_PLAYINFO_INDEX, Rcmp.extras("PARAMS_KEY_PROGRESS", 30000));

		assertEquals("00:30", ((TextView) activity.findViewById(R.id.rcmp_time_current)).getText().toString());
		assertEquals("01:00", ((TextView) activity.findViewById(R.id.rcmp_time)).getText().toString());
		Button pause = (Button) activity.findViewById(R.id.rcmp_pause);
		assertEquals(R.drawable.rcmp_bt_pause, shadowOf(pause.getBackground()).getCreatedFromResId());

		// Clears the record so that the next assertion lists only the commands caused by the
		// clicks below.
		phone.link.data.clear();
		pause.performClick();
		((Button) activity.findViewById(R.id.rcmp_ffwd)).performClick();
		SeekBar volume = (SeekBar) activity.findViewById(R.id.rcmp_volume_seekBar);
		// Calls the listener directly with fromUser = true, as a drag of the bar to 700 would.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 700, true);
		Rcmp.idle();
		assertEquals(Arrays.asList("RC_AUDIO_CMD_PAUSE", "RC_AUDIO_CMD_REQ_RP_TO_FOREGROUND", "RC_AUDIO_CMD_SEEK", "RC_AUDIO_CMD_VOLUME_REQ"),
				phone.sentCommands());
		assertEquals(35000, phone.lastSent("RC_AUDIO_CMD_SEEK").getInt("PARAMS_KEY_SEEK"));
		assertEquals(700, phone.lastSent("RC_AUDIO_CMD_VOLUME_REQ").getInt("PARAMS_KEY_VOLUME"));

		// Clears again, so that lastSent below can only return play data caused by the next click.
		phone.link.data.clear();
		pause.performClick();
		((Button) activity.findViewById(R.id.rcmp_next)).performClick();
		Rcmp.idle();
		JSONObject play = phone.lastSent("RC_AUDIO_CMD_PLAY_DATA");
		assertEquals(second.getPath(), play.getString("PARAMS_KEY_LOCALPATH"));
		// LASTITEM is 1 because the second path is the last entry of the two-item list.
		assertEquals(1, play.getInt("PARAMS_KEY_LASTITEM"));
		assertTrue(phone.sentCommands().containsAll(Arrays.asList("RC_AUDIO_CMD_PLAY", "RC_AUDIO_CMD_STOP")));

		((Button) activity.findViewById(R.id.rcmp_prev)).performClick();
		// Prev goes back to the first entry of the list.
		Rcmp.idle();
		assertEquals(first.getPath(), phone.lastSent("RC_AUDIO_CMD_PLAY_DATA").getString("PARAMS_KEY_LOCALPATH"));
	}
}
