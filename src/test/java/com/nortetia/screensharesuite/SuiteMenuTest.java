/*
 * Tests SuiteActivity's menu handlers and its daily update check. launch() switches to
 * SuiteActivity's process and, when checkedToday is true, stores TODAY as the last check date.
 * With false, the launch runs checkSuitVersionThread. The update tests set
 * SpringServerAgent.SERVER_URL to a local UpdateServer or to a closed port before launch, join the
 * thread for up to 20 seconds, and then pause and resume the activity so its result dialog
 * appears. Dialogs are read from the latest AlertDialog; clickYes presses the positive button and
 * drains the main looper.
 */
package com.nortetia.screensharesuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.galvalia.screenshare.gcm.GCMConsoleActivity;
import com.galvalia.screenshare.start.Host;
import com.nortetia.screensharesuite.stub.UpdateServer;

import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.robolectric.shadows.ShadowProcess;

/**
 * The launcher's about dialog, rate, like, feedback, upgrade, exit and its daily update check
 * against the stand-in update server (stubs/update-server) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SuiteMenuTest
{
	/**
	 * Written as the last check date by launch(true), and expected under the same key after a
	 * successful check.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date());
	private Application app;
	private SharedPreferences prefs;

	private ActivityController<SuiteActivity> launch(boolean checkedToday) throws Exception
	{
		Host.setProcess(Host.find(SuiteActivity.class.getName()).process);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		if (checkedToday)
		{
			prefs.edit().putString(SuiteActivity.UPDATE_CHECK_DATE, TODAY).commit();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app, SuiteActivity.class.getName());
		return Robolectric.buildActivity(SuiteActivity.class, intent).setup();
	}

	private static AlertDialog clickYes()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the work triggered by the click has run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void tap(TextView view, int action)
	{
		// Builds the event with down time, event time, x, y and meta state all 0; only the action
		// varies.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void threeTapsOnTheAboutTextOpenThePushConsoleAndTheLinkOpensInTheBrowser() throws Exception
	{
		SuiteActivity activity = launch(true).get();
		activity.onAboutClick(null);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) about.findViewById(R.id.screenshare_about_textview1);
		assertTrue(text.getText().toString().startsWith(activity.getString(R.string.about_version_title) + " 6.0.0"));

		tap(text, MotionEvent.ACTION_DOWN);
		tap(text, MotionEvent.ACTION_UP);
		tap(text, MotionEvent.ACTION_UP);
		// After one DOWN and two UPs no activity has started yet. The third UP opens the console.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		tap(text, MotionEvent.ACTION_UP);
		Intent console = shadowOf(activity).getNextStartedActivity();
		assertEquals(GCMConsoleActivity.class.getName(), console.getComponent().getClassName());
		GCMConsoleActivity opened = Robolectric.buildActivity(GCMConsoleActivity.class, console).setup().get();
		// The console's text includes the organizer version, the same one the about text shows.
		assertTrue(((TextView) opened.findViewById(R.id.text1)).getText().toString().contains("Organizer Version: 6.0.0"));

		// A DOWN on the second about text alone opens the company page in the suite's browser
		// activity.
		tap((TextView) about.findViewById(R.id.screenshare_about_textview2), MotionEvent.ACTION_DOWN);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.galvalia.screenshare.premium.activity.MainActivity", link.getComponent().getClassName());
		assertEquals(activity.getString(R.string.about_company_url), link.getDataString());
	}

	@Test
	public void rateLikeFeedbackAndUpgradeOpenTheirPages() throws Exception
	{
		SuiteActivity activity = launch(true).get();
		activity.onRateClick(null);
		assertEquals("market://details?id=com.galvalia.screenshare.phone", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onLikeUsClick(null);
		Intent like = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.galvalia.screenshare.premium.activity.MainActivity", like.getComponent().getClassName());
		assertEquals("http://social.example/pages/product?", like.getDataString());

		activity.onFeedbackClick(null);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@vendor.example", mail.getDataString());
		assertEquals("Report bugs : ScreenShare v6.0.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("** MEMINFO in pid " + Process.myPid()));

		// the phone package is the free edition: upgrade leads to the professional server package
		activity.onUpgradeClick(null);
		assertEquals("market://details?id=com.galvalia.screenshare.premium.server", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutStoreAndMailAppsRateFallsBackToTheWebPageAndFeedbackSaysSo() throws Exception
	{
		SuiteActivity activity = launch(true).get();
		// Makes intents resolve only against registered activities, so the market and mailto
		// intents find no handler. Rate then falls back to a web page in the browser activity, and
		// feedback shows a dialog instead.
		shadowOf(app).checkActivities(true);
		activity.onRateClick(null);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.galvalia.screenshare.premium.activity.MainActivity", page.getComponent().getClassName());
		assertEquals("https://play.google.com/store/apps/details?id=com.galvalia.screenshare.phone", page.getDataString());

		activity.onFeedbackClick(null);
		assertEquals(activity.getString(R.string.browser_not_found_email_apk_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void exitEndsTheProcessAndClearsTheNotification() throws Exception
	{
		SuiteActivity activity = launch(true).get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts notification 100 first, so the test can show that exit clears it.
		nm.notify(100, new Notification());
		activity.onExit(null);
		assertEquals(activity.getString(R.string.exit_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickYes();
		// Confirming exit kills the current process, and the notification manager is left empty.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void dailyCheckFindsANewerVersionAndYesOpensItsStorePage() throws Exception
	{
		UpdateServer server = new UpdateServer(0, 601).start();
		try
		{
			// Must be set before launch, because the launch starts the check thread that reads it.
			SpringServerAgent.SERVER_URL = server.getUrl();
			ActivityController<SuiteActivity> controller = launch(false);
			controller.get().checkSuitVersionThread.join(20000);
			assertEquals(TODAY, prefs.getString(SuiteActivity.UPDATE_CHECK_DATE, ""));
			// The newer-version dialog only appears after this pause and resume, so clickYes finds
			// it only after the cycle.
			controller.pause().resume();

			AlertDialog dialog = clickYes();
			assertEquals(app.getString(R.string.browser_checkversion_title), shadowOf(dialog).getTitle().toString());
			Intent store = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// a debug build asks for the test package (SuiteActivity's check thread)
			assertEquals("market://details?id=com.galvalia.screenshare.version.test", store.getDataString());
			// After yes, no stored update content remains.
			assertFalse(prefs.contains(SuiteActivity.UPDATE_CONTENT));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void dailyCheckWithNoNewerVersionOffersNothing() throws Exception
	{
		// Differs from the previous test only in the second constructor argument, 600 instead of
		// 601. This time no update is offered.
		UpdateServer server = new UpdateServer(0, 600).start();
		try
		{
			SpringServerAgent.SERVER_URL = server.getUrl();
			ActivityController<SuiteActivity> controller = launch(false);
			controller.get().checkSuitVersionThread.join(20000);
			assertEquals(TODAY, prefs.getString(SuiteActivity.UPDATE_CHECK_DATE, ""));
			assertFalse(prefs.contains(SuiteActivity.UPDATE_CONTENT));
			controller.pause().resume();
			// With no newer version, resume shows the install_message_free_phone message instead.
			assertEquals(app.getString(R.string.install_message_free_phone),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void anUnreachableServerLeavesTheCheckForTheNextStart() throws Exception
	{
		// Binding port 0 on loopback takes a free port; closing the socket leaves nothing
		// listening there, so the check's connection fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		SpringServerAgent.SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/update";
		ActivityController<SuiteActivity> controller = launch(false);
		controller.get().checkSuitVersionThread.join(20000);
		// A failed check writes no date, so the next start checks again.
		assertFalse(prefs.contains(SuiteActivity.UPDATE_CHECK_DATE));
	}
}
