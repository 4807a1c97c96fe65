/*
 * Tests SuiteActivity as the system starts it. launch() switches to the process registered for
 * SuiteActivity, stores today's date as the last update check so no check runs, marks external
 * storage mounted and builds the activity. With MAIN and LAUNCHER it runs the full setup() and
 * keeps the controller for later lifecycle steps; with any other intent it runs only create().
 * click() taps a grid cell and returns the intent the activity started, or null if it started
 * none.
 */
package com.nortetia.screensharesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.galvalia.screenshare.start.Host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher started as the system starts it (MAIN + LAUNCHER, main process) and its grid.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SuiteLauncherTest
{
	private Application app;
	/**
	 * Set only by launch(true); a launch(false) leaves it unset. The lifecycle test therefore
	 * launches as the launcher.
	 */
	private ActivityController<SuiteActivity> controller;

	private SuiteActivity launch(boolean asLauncher) throws Exception
	{
		Host.setProcess(Host.find(SuiteActivity.class.getName()).process);
		app = RuntimeEnvironment.getApplication();
		// checked today already: no update check (SuiteUpdateTest covers it)
		String today = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SuiteActivity.UPDATE_CHECK_DATE, today).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent();
		intent.setClassName(app, SuiteActivity.class.getName());
		if (asLauncher)
		{
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// a launcher that finish()es in onCreate is not resumed (the system skips it; setup() would not)
		if (!asLauncher)
		{
			return Robolectric.buildActivity(SuiteActivity.class, intent).create().get();
		}
		controller = Robolectric.buildActivity(SuiteActivity.class, intent).setup();
		return controller.get();
	}

	private static Intent click(SuiteActivity activity, int position)
	{
		GridView grid = (GridView) activity.findViewById(R.id.suite_activity_gridview);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		// Returns null when the click started nothing, which the unmounted-storage check relies
		// on.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void gridOpensBrowserOrganizerServiceWizardAndHelp() throws Exception
	{
		SuiteActivity activity = launch(true);
		// The permission is granted before any click, so cell 0 opens the browser directly. In the
		// next test, which skips this grant, cell 0 asks for the permission first.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(!activity.isFinishing());
		GridView grid = (GridView) activity.findViewById(R.id.suite_activity_gridview);
		// The five cells are, in order: browser, organizer, service, setup wizard and help. The
		// help cell opens the browser activity on an asset page.
		assertEquals(5, grid.getAdapter().getCount());

		assertEquals("com.galvalia.screenshare.premium.activity.MainActivity", click(activity, 0).getComponent().getClassName());
		assertEquals("com.nortetia.organizer.OrganizerHomeActivity", click(activity, 1).getComponent().getClassName());
		assertEquals("com.galvalia.screenshare.service.activity.MainActivity", click(activity, 2).getComponent().getClassName());
		assertEquals("com.galvalia.screenshare.service.activity.SetupWizardActivity", click(activity, 3).getComponent().getClassName());
		Intent help = click(activity, 4);
		assertEquals("com.galvalia.screenshare.premium.activity.MainActivity", help.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("file:///android_asset/ScreenshareHelp.htm", help.getDataString());
	}

	@Test
	public void browserAndOrganizerWaitForTheStoragePermissionAndTheOrganizerForMountedStorage() throws Exception
	{
		SuiteActivity activity = launch(true);
		// Without the write permission, cell 0 starts a permission request with code 1213.
		// Granting it through onRequestPermissionsResult then starts the browser.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", click(activity, 0).getAction());
		assertEquals(1213, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(1213, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("com.galvalia.screenshare.premium.activity.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With storage unmounted, the organizer cell starts nothing and shows the storage_unmount
		// message instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(click(activity, 1));
		assertEquals(activity.getString(R.string.storage_unmount), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void anExitIntentWhilePausedFinishesAndTheResumeStillCompletes() throws Exception
	{
		SuiteActivity activity = launch(true);
		// An Exit intent delivered between pause and resume finishes the activity and sets its
		// exit flag, and resume() still completes.
		controller.pause().newIntent(new Intent("Exit")).resume();
		assertTrue(activity.isFinishing());
		assertTrue(activity.exit);
	}

	@Test
	public void anotherIntentIsDroppedAndTheLauncherStartedAgainWithMainAndLauncher() throws Exception
	{
		// A plain intent without MAIN and LAUNCHER makes the activity finish in create and start
		// itself again with MAIN, LAUNCHER and its own class.
		SuiteActivity activity = launch(false);
		assertTrue(activity.isFinishing());
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, again.getAction());
		assertTrue(again.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(SuiteActivity.class.getName(), again.getComponent().getClassName());
	}
}
