/*
 * Robolectric tests of background notifications and exits on both sides. Each test starts its own
 * side with Rcmp.start, builds the activity, and uses the ActivityController to pause and resume
 * it. Pausing posts a notification on the side's NotificationManager and resuming cancels it. The
 * controller's back dialog chooses between closing the player too and closing the controller
 * alone. The player closes when the controller asks it to.
 */
package com.spring.remotecontrolmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.spring.remotecontrolmediaplayer.android.AudioControllerActivity;
import com.spring.remotecontrolmediaplayer.android.AudioPlayerActivity;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 7: in the background each side shows a notification, back in front it goes; exiting the
 * controller alone or the player too.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackgroundAndExitTest
{
	/**
	 * Returns the side's NotificationManager; the tests read it through its shadow.
	 */
	private static NotificationManager notifications(Rcmp side)
	{
		return (NotificationManager) side.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Writes one 16-byte file and starts the controller with it as the only list entry. The
	 * ActivityController is returned, not the activity, so that tests can pause and resume it.
	 */
	private static ActivityController<AudioControllerActivity> controller(Rcmp phone) throws Exception
	{
		File song = new File(phone.app.getCacheDir(), "song.mp3");
		try (FileOutputStream out = new FileOutputStream(song))
		{
			out.write(new byte[16]);
		}
		Intent intent = new Intent("com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW");
		intent.putStringArrayListExtra("MEDIADATA_LIST", new ArrayList<String>(Arrays.asList(song.getPath())));
		ActivityController<AudioControllerActivity> c = Robolectric.buildActivity(AudioControllerActivity.class, intent).setup();
		Rcmp.idle();
		return c;
	}

	@Test
	public void controllerNotifiesInTheBackgroundAndExitsWithThePlayer() throws Exception
	{
		Rcmp phone = Rcmp.start(true);
		ActivityController<AudioControllerActivity> c = controller(phone);

		// Pausing puts the controller in the background; it posts its notification under id 6930.
		c.pause();
		Rcmp.idle();
		Notification n = shadowOf(notifications(phone)).getNotification(6930);
		assertNotNull(n);
		assertEquals(R.drawable.rcmp_free_notify_icon, n.icon);
		assertEquals("ScreenShare 6.0.0", shadowOf(n).getContentTitle().toString());
		// Coming back to the front cancels that notification.
		c.resume();
		Rcmp.idle();
		assertNull(shadowOf(notifications(phone)).getNotification(6930));

		// Back: the exit dialog; "Exit player" asks the player to close.
		c.get().onBackPressed();
		// The latest dialog is the one opened by onBackPressed just above.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(phone.app.getString(R.string.rcmp_exit_player), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Rcmp.idle();
		assertNotNull(phone.lastSent("RC_AUDIO_CMD_REQ_RP_EXIT"));
		assertFalse(c.get().isFinishing());

		// The player has closed: the controller follows.
		phone.receive(RCMP_COMMANDS.RP_AUDIO_EXIT_INDEX, null);
		// receive drains the looper itself, so the exit reply has already closed the controller,
		// sent CLOSE and cancelled the notification.
		assertTrue(c.get().isFinishing());
		assertNotNull(phone.lastSent("RC_AUDIO_CMD_CLOSE"));
		assertNull(shadowOf(notifications(phone)).getNotification(6930));
	}

	@Test
	public void exitControllerLeavesThePlayerAndANotificationToComeBack() throws Exception
	{
		Rcmp phone = Rcmp.start(true);
		ActivityController<AudioControllerActivity> c = controller(phone);
		c.get().onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The neutral button closes the controller alone: CLOSE is sent, but no exit request goes
		// to the player.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Rcmp.idle();

		assertTrue(c.get().isFinishing());
		assertNotNull(phone.lastSent("RC_AUDIO_CMD_CLOSE"));
		assertNull(phone.lastSent("RC_AUDIO_CMD_REQ_RP_EXIT"));
		// The shadow of the notification's PendingIntent gives the saved intent, which leads back
		// to the controller activity.
		Intent back = shadowOf(shadowOf(notifications(phone)).getNotification(6930).contentIntent).getSavedIntent();
		assertEquals(AudioControllerActivity.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void playerNotifiesInTheBackgroundAndExitsOnTheControllersRequest() throws Exception
	{
		Rcmp tablet = Rcmp.start(false);
		// Media info is registered for the URL the player builds from "http:18080/song.mp3" and
		// the peer address.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tablet.app, Uri.parse("http://127.0.0.1:18080/song.mp3")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		tablet.receive(RCMP_COMMANDS.RC_AUDIO_PLAY_DATA_INDEX, Rcmp.extras("PARAMS_KEY_URL", "http:18080/song.mp3", "PARAMS_KEY_TITLE", "Song"));
		// The player is built from the intent that the play data started.
		ActivityController<AudioPlayerActivity> p = Robolectric.buildActivity(AudioPlayerActivity.class, tablet.nextStartedActivity()).setup();
		Rcmp.idle();

		p.pause();
		Rcmp.idle();
		// Pausing the player posts notification 6931, whose text is the title from the play data.
		assertEquals("Song", shadowOf(shadowOf(notifications(tablet)).getNotification(6931)).getContentText().toString());
		p.resume();
		Rcmp.idle();
		assertNull(shadowOf(notifications(tablet)).getNotification(6931));

		// An exit request from the controller closes the player, which then sends
		// RP_AUDIO_CMD_EXIT.
		tablet.receive(RCMP_COMMANDS.RC_AUDIO_REQ_RP_EXIT_INDEX, null);
		assertTrue(p.get().isFinishing());
		assertNotNull(tablet.lastSent("RP_AUDIO_CMD_EXIT"));
		// With no player left, a later play asks the controller for its item again.
		tablet.receive(RCMP_COMMANDS.RC_AUDIO_PLAY_INDEX, null);
		assertNotNull(tablet.lastSent("RP_AUDIO_CMD_REQ_URL"));
	}
}
