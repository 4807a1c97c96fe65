/*
 * Three tests drive VideoControllerActivity on a phone-side Rcmp: each builds a VIEW intent, sets
 * the activity up, idles, and then checks the JSON commands recorded on the link and what the
 * activity shows. The first test streams a two-file list and answers the player's prepared and
 * next messages. The second passes a stream address as the intent's data. The third passes an
 * empty list.
 */
package com.spring.remotecontrolmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.spring.remotecontrolmediaplayer.android.VideoControllerActivity;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the video controller on the phone streams a list of local videos to the player. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoControllerTest
{
	@Test
	public void streamsTheVideoListAndFollowsThePlayer() throws Exception
	{
		Rcmp phone = Rcmp.start(true);
		// The videos live under the cache dir, in a "movies" folder, and are given 2048 bytes each
		// so that they are real, non-empty files.
		File dir = new File(phone.app.getCacheDir(), "movies");
		dir.mkdirs();
		File clip = new File(dir, "holiday.mp4");
		File next = new File(dir, "party.mp4");
		for (File f : new File[] { clip, next })
		{
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(new byte[2048]);
			}
		}
		Intent intent = new Intent("com.galvalia.remotecontrol.mediaplayer.controller.video.pro.VIEW");
		intent.putStringArrayListExtra("MEDIADATA_LIST", new ArrayList<String>(Arrays.asList(clip.getPath(), next.getPath())));
		// Confirms that the manifest routes this action to VideoControllerActivity, so the intent
		// built here is one the platform would deliver.
		assertEquals(VideoControllerActivity.class.getName(), phone.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(VideoControllerActivity.class, intent).setup().get();
		Rcmp.idle();

		JSONObject play = phone.lastSent("RC_VIDEO_CMD_PLAY_DATA");
		assertTrue(play.getString("PARAMS_KEY_URL").matches("http:\\d+/holiday\\.mp4"));
		assertEquals("holiday", play.getString("PARAMS_KEY_TITLE"));
		assertEquals("mp4", play.getString("PARAMS_KEY_FORMAT"));
		// No frame can be grabbed here: the default picture stands in.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rcmp_image).getVisibility());

		// The player's report of width and duration is reflected in the views. The 90000 ms
		// duration becomes 90 s, shown as "01:30".
		phone.receive(RCMP_COMMANDS.RP_VIDEO_PREPARED_INDEX,
				Rcmp.extras("PARAMS_KEY_VIDEO_WIDTH", 640, "PARAMS_KEY_VIDEO_HEIGHT", 360, "PARAMS_KEY_DURATION", 90000));
		assertEquals("640", ((TextView) activity.findViewById(R.id.rcmp_tv_width)).getText().toString());
		assertEquals("01:30", ((TextView) activity.findViewById(R.id.rcmp_time)).getText().toString());

		// The recorded commands are cleared so that the MONITOR_VOLUME command found next can only
		// come from this click.
		phone.link.data.clear();
		((Button) activity.findViewById(R.id.rcmp_volume)).performClick();
		Rcmp.idle();
		assertEquals(1, phone.lastSent("RC_VIDEO_CMD_MONITOR_VOLUME").getInt("PARAMS_KEY_VOLUME_MONITOR"));

		// The player finished the clip and asks for the next one.
		phone.receive(RCMP_COMMANDS.RP_VIDEO_NEXT_INDEX, Rcmp.extras("PARAMS_KEY_NEXT_FROM_RP", 1));
		// After the next request, party.mp4, the second list entry, is sent, and a STOP command
		// also appears among the sent commands.
		assertEquals(next.getPath(), phone.lastSent("RC_VIDEO_CMD_PLAY_DATA").getString("PARAMS_KEY_LOCALPATH"));
		assertTrue(phone.sentCommands().contains("RC_VIDEO_CMD_STOP"));
	}

	@Test
	public void aViewIntentWithOnlyAStreamUrlHasThatStreamPlayed() throws Exception
	{
		Rcmp phone = Rcmp.start(true);
		// The intent carries no list, only a data URI.
		Intent intent = new Intent("com.galvalia.remotecontrol.mediaplayer.controller.video.pro.VIEW",
				Uri.parse("http://example.com/movies/stream.mp4"));
		Robolectric.buildActivity(VideoControllerActivity.class, intent).setup();
		Rcmp.idle();

		JSONObject play = phone.lastSent("RC_VIDEO_CMD_PLAY_DATA");
		assertEquals("http://example.com/movies/stream.mp4", play.getString("PARAMS_KEY_URL"));
		// The same address fills both the URL and LOCALPATH fields, since no local file stands
		// behind it.
		assertEquals("http://example.com/movies/stream.mp4", play.getString("PARAMS_KEY_LOCALPATH"));
	}

	@Test
	public void anEmptyListReportsThatThereIsNothingToPlay() throws Exception
	{
		Rcmp phone = Rcmp.start(true);
		Intent intent = new Intent("com.galvalia.remotecontrol.mediaplayer.controller.video.pro.VIEW");
		intent.putStringArrayListExtra("MEDIADATA_LIST", new ArrayList<String>());
		Robolectric.buildActivity(VideoControllerActivity.class, intent).setup();
		Rcmp.idle();

		// With an empty list no play command is sent, and an alert dialog is left showing instead.
		assertNull(phone.lastSent("RC_VIDEO_CMD_PLAY_DATA"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
