package com.spring.remotecontrolmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.spring.remotecontrolmediaplayer.android.AudioControllerActivity;
import com.spring.remotecontrolmediaplayer.android.RCMPDummyActivity;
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

/**
 * Job 6: on the tablet the organizer asks, through the no-UI activity, for media that is on the
 * phone; the phone's controller starts, or takes the new list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteRequestTest
{
	private Activity request(Rcmp tablet, String... paths)
	{
		Intent intent = new Intent("com.galvalia.remotecontrol.mediaplayer.dummy.free.VIEW");
		intent.putExtra("MEDIA_TYPE", "AUDIO_LIST");
		intent.putStringArrayListExtra("MEDIADATA_LIST_REMOTE", new ArrayList<String>(Arrays.asList(paths)));
		assertEquals(RCMPDummyActivity.class.getName(), tablet.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity dummy = Robolectric.buildActivity(RCMPDummyActivity.class, intent).setup().get();
		Rcmp.idle();
		return dummy;
	}

	private static String song(Rcmp side, String name) throws Exception
	{
		File f = new File(side.app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(new byte[16]);
		}
		return f.getPath();
	}

	@Test
	public void theTabletsRequestLaunchesThenUpdatesThePhonesController() throws Exception
	{
		Rcmp tablet = Rcmp.start(false);
		// Files on the phone (both sides share this JVM's files).
		String a = song(tablet, "a.mp3");
		String b = song(tablet, "b.mp3");
		Activity dummy = request(tablet, a, b);
		assertTrue(dummy.isFinishing());
		JSONObject req = tablet.lastSent("RP_AUDIO_CMD_REQ_URL");
		assertEquals(a + "|" + b, req.getString("AUDIO_LIST"));
		assertEquals(1, req.getInt("RP_AUDIO_CMD_REQ_RC_TO_FOREGROUND"));

		// The phone, with no controller running, starts one with the tablet's list.
		Rcmp phone = tablet.other(true);
		phone.receive(tablet.link.data.get(tablet.link.data.size() - 1));
		Intent launch = phone.nextStartedActivity();
		assertEquals("com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW", launch.getAction());
		assertEquals(Arrays.asList(a, b), launch.getStringArrayListExtra("MEDIADATA_LIST"));
		Robolectric.buildActivity(AudioControllerActivity.class, launch).setup();
		Rcmp.idle();
		assertEquals(a, phone.lastSent("RC_AUDIO_CMD_PLAY_DATA").getString("PARAMS_KEY_LOCALPATH"));

		// A second request while it runs: it comes to the front and streams the new list.
		String c = song(phone, "c.mp3");
		phone.receive(RCMP_COMMANDS.RP_AUDIO_REQURL_INDEX, Rcmp.extras("AUDIO_LIST", c, "RP_AUDIO_CMD_REQ_RC_TO_FOREGROUND", 1));
		Intent front = phone.nextStartedActivity();
		assertEquals(AudioControllerActivity.class.getName(), front.getComponent().getClassName());
		assertEquals(c, phone.lastSent("RC_AUDIO_CMD_PLAY_DATA").getString("PARAMS_KEY_LOCALPATH"));
	}
}
