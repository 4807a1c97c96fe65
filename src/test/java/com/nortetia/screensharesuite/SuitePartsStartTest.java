/*
 * Checks that the manifest's process assignment decides how the application starts. For each
 * activity, the test finds its process with Host.find and switches to it with Host.setProcess
 * before RuntimeEnvironment.getApplication() creates the lazily loaded app. It then reads the
 * third ScreenShareApplication log line, which shows whether BrowserApplication.onCreate ran in
 * its own process. Finally it builds the activity, drains the main looper and checks the
 * activity's first state.
 */
package com.nortetia.screensharesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.galvalia.screenshare.premium.activity.BrowserApplication;
import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.start.Host;
import com.nortetia.organizer.OrganizerHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What the launcher's grid opens starts in the process the manifest gives it: the browser in
 * :remoteScreenShareBrowser, the organizer home in the main process.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SuitePartsStartTest
{
	@Test
	public void browserStartsInItsProcessWithTheHelpPageInItsFirstTab() throws Exception
	{
		String process = Host.find(MainActivity.class.getName()).process;
		assertEquals("com.galvalia.screenshare.phone:remoteScreenShareBrowser", process);
		// Must come before getApplication(): with LazyApplication ON, the app is created on first
		// access, in the process set here.
		Host.setProcess(process);
		Application app = RuntimeEnvironment.getApplication();
		// The third log line for the tag reports whether BrowserApplication.onCreate ran in its
		// own process; here it must say true.
		assertTrue(ShadowLog.getLogsForTag("ScreenShareApplication").get(2).msg.endsWith("BrowserApplication.onCreate, in its process = true"));
		assertTrue(BrowserApplication.instance != null);

		// Uses the same intent the launcher's help cell starts.
		Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///android_asset/ScreenshareHelp.htm"));
		help.setClassName(app, MainActivity.class.getName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, help).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		// the page waits for the ScreenShare service, which is bound from its own process
		assertEquals(1, Controller.getInstance().getWebViewList().size());
	}

	@Test
	public void organizerHomeStartsInTheMainProcessWithItsFourCategories() throws Exception
	{
		String process = Host.find(OrganizerHomeActivity.class.getName()).process;
		assertEquals("com.galvalia.screenshare.phone", process);
		Host.setProcess(process);
		Application app = RuntimeEnvironment.getApplication();
		// In the main process, the same log line reports false.
		assertTrue(ShadowLog.getLogsForTag("ScreenShareApplication").get(2).msg.endsWith("BrowserApplication.onCreate, in its process = false"));
		// Storage is marked mounted first; SuiteLauncherTest shows the organizer does not open
		// when storage is unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Intent intent = new Intent();
		intent.setClassName(app, OrganizerHomeActivity.class.getName());
		OrganizerHomeActivity activity = Robolectric.buildActivity(OrganizerHomeActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
		GridView grid = (GridView) activity.findViewById(R.id.organizer_activity_gridview);
		assertEquals(4, grid.getAdapter().getCount());

		// the first start builds the index (refresh in the background, then its notification)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Polls up to 100 times, 100 ms apart, for about 10 seconds. It idles the main looper each
		// time so the work the background refresh hands to the main thread can set IS_REFRESHED.
		for (int i = 0; i < 100 && !prefs.getBoolean("IS_REFRESHED", false); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(prefs.getBoolean("IS_REFRESHED", false));
	}
}
