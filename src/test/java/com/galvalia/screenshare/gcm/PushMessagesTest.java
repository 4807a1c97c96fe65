package com.galvalia.screenshare.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galvalia.screenshare.gcm.stub.AppServer;
import com.galvalia.screenshare.start.Host;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.PushService;
import com.nortetia.screensharesuite.R;
import com.nortetia.screensharesuite.SuiteActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push messages from the program's start (the launcher's process): registration with the push
 * service stand-in (stubs/gcm-client) and the app server stand-in (stubs/push-server) on
 * 127.0.0.1, messages in the push console, dialog messages and their answers.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushMessagesTest
{
	private static final String PKG = "com.galvalia.screenshare.phone";
	/**
	 * Stays null when the server is down, so stopServer then has nothing to stop.
	 */
	AppServer server;
	Application app;

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/**
	 * Starts the program in the launcher's process, the app server up or not, the device with a
	 * Google account or without, and lets the push service answer its registration.
	 */
	void start(boolean serverUp, boolean account) throws Exception
	{
		if (serverUp)
		{
			// Port 0 lets the system pick a free port; the program reaches the server at the
			// address the server reports.
			server = new AppServer(0).start();
			CommonUtilities.SERVER_ADDRESS = server.getAddress();
		}
		else
		{
			// A loopback port is bound and closed again at once, so the address names a port with
			// no listener, and the program's call to the app server cannot connect.
			ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			closed.close();
			CommonUtilities.SERVER_ADDRESS = "http://127.0.0.1:" + closed.getLocalPort();
		}
		// This must come before getApplication, since lazy loading creates the Application in
		// whatever process is set at that point.
		Host.setProcess(Host.find(SuiteActivity.class.getName()).process);
		app = RuntimeEnvironment.getApplication();
		if (account)
		{
			// Without a Google account, the push service answers with ACCOUNT_MISSING instead of
			// an id.
			shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.org", "com.google"));
		}
		runPushIntents();
	}

	/**
	 * As the system does: delivers the broadcasts, then runs GCMIntentService with each intent that
	 * the program's receivers started it with, until it is done.
	 */
	private void runPushIntents() throws Exception
	{
		// Delivers pending broadcasts first, because the program's receivers are what start the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Started services are taken one at a time until none are left; a service that
		// GCMIntentService starts is picked up in the same loop. Intents for any other service are
		// taken and dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName()))
			{
				// startCommand only queues the intent on the IntentService's own looper. Idling
				// that looper runs the intent's handling here, and idling the main looper then
				// runs what that handling posted.
				GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private boolean send(String regId, String msgId, String message, String memo) throws Exception
	{
		Bundle data = new Bundle();
		data.putString("msgId", msgId);
		data.putString("type", "1");
		data.putString("message", message);
		data.putString("memo", memo);
		// Returns whether the push service took the message; runPushIntents then lets the program
		// handle it.
		boolean sent = PushService.send(app, regId, data);
		runPushIntents();
		return sent;
	}

	private String log()
	{
		// Each entry in this log begins with a line break, so the whole log reads, for example,
		// "\nA\nB".
		return CommonUtilities.readGcmInfo(app, CommonUtilities.PREFERENCE_GCM_COMMONLOG);
	}

	@Test
	public void registrationIdIsStoredAndSentToTheAppServerAndTakenOffWhenThePushServiceUnregisters() throws Exception
	{
		start(true, true);
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.startsWith("APA91b"));
		assertEquals(regId, CommonUtilities.readGcmInfo(app, CommonUtilities.PREFERENCE_GCM_REGID));
		// Exactly one registration is held for the phone package: the stored id.
		assertEquals(Collections.singleton(regId), server.getRegistrations(PKG));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		PushService.unregister(app);
		runPushIntents();
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertTrue(server.getRegistrations(PKG).isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("\n" + app.getString(R.string.gcm_registered) + "\n" + app.getString(R.string.gcm_unregistered), log());
		// The registration log records register and then unregister for the same id, both answered
		// "ok".
		assertEquals("\nregister, regId:" + regId + ", ok\nunregister, regId:" + regId + ", ok",
				CommonUtilities.readGcmInfo(app, CommonUtilities.PREFERENCE_GCM_REGLOG));
	}

	@Test
	public void aPushServiceErrorIsLoggedAndNothingIsRegistered() throws Exception
	{
		start(true, false);
		assertEquals("\n" + app.getString(R.string.gcm_error, "ACCOUNT_MISSING"), log());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertTrue(server.getRegistrations(PKG).isEmpty());
	}

	@Test
	public void anIdTheAppServerDidNotTakeIsUnregisteredAtTheNextStart() throws Exception
	{
		// With the app server down, the id is still stored but is not marked as registered on the
		// server.
		start(false, true);
		assertTrue(GCMRegistrar.getRegistrationId(app).startsWith("APA91b"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// the next start tries the app server again, in the background, then gives the id up
		new SpringGCMClient(app);
		// Waits up to 100 rounds of 50 ms (about 5 s, plus the time of each round) for the
		// background retry to give the id up.
		for (int i = 0; i < 100 && !GCMRegistrar.getRegistrationId(app).isEmpty(); i++)
		{
			runPushIntents();
			Thread.sleep(50);
		}
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertTrue(log().endsWith("\n" + app.getString(R.string.gcm_unregistered)));
	}

	@Test
	public void aMessageIsLoggedAndShownInThePushConsole() throws Exception
	{
		start(true, true);
		String regId = server.getRegistrations(PKG).iterator().next();
		assertTrue(send(regId, "7", "Hello", ""));
		// As logged, msgId and type are joined without a separator: "msgId:7type:1, message:Hello,
		// memo:".
		assertTrue(log().endsWith("\nmsgId:7type:1, message:Hello, memo:"));

		SuiteActivity suite = Robolectric.buildActivity(SuiteActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, SuiteActivity.class.getName())).setup().get();
		suite.onAboutClick(null);
		TextView about = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.screenshare_about_textview1);
		// Three touches on the about text make the launcher start the push console.
		for (int action : new int[] { MotionEvent.ACTION_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_UP })
		{
			about.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		}
		Intent open = shadowOf(suite).getNextStartedActivity();
		GCMConsoleActivity console = Robolectric.buildActivity(GCMConsoleActivity.class, open).setup().get();
		TextView messages = (TextView) console.findViewById(R.id.et_message1);
		assertTrue(messages.getText().toString().contains("message:Hello"));
		// the Registration tab shows the registration with the app server
		console.findViewById(R.id.r2).performClick();
		TextView registrations = (TextView) console.findViewById(R.id.et_message2);
		assertEquals(View.VISIBLE, registrations.getVisibility());
		// The tab shows the registration log, with one "register ... ok" line for the id.
		assertEquals("\nregister, regId:" + regId + ", ok", registrations.getText().toString());

		// one that arrives while the console is open is added to it
		assertTrue(send(regId, "8", "Again", ""));
		// The console adds the new entry with a "message:" prefix after a line break.
		assertTrue(messages.getText().toString().endsWith("\nmessage:msgId:8type:1, message:Again, memo:"));
	}

	@Test
	public void aDialogMessageOpensItsUrlInTheBrowserAndSendsTheAnswer() throws Exception
	{
		start(true, true);
		String regId = GCMRegistrar.getRegistrationId(app);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(send(regId, "42", "See the offer", "www.example.org/offer"));
		assertTrue(send(regId, "43", "Another", "http://www.example.org/other"));

		// tapping the notification shows the message as a dialog over the launcher
		shadowOf(notifications).getNotification(42).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Taking the launcher's start here leaves the browser's start as the next one.
		assertEquals(SuiteActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("See the offer", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.org/offer", browser.getDataString());
		assertEquals("com.galvalia.screenshare.premium.activity.MainActivity", browser.getComponent().getClassName());

		shadowOf(notifications).getNotification(43).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the launcher's start, so that the check below sees only what the negative button
		// starts.
		shadowOf(app).getNextStartedActivity();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		for (int i = 0; i < 100 && server.getResponses().size() < 2; i++)
		{
			Thread.sleep(50);
		}
		// Each answer is "package regId msgId answer": ok for the positive button, cancel for the
		// negative, in the order given.
		assertEquals(Arrays.asList(PKG + " " + regId + " 42 ok", PKG + " " + regId + " 43 cancel"), server.getResponses());
	}
}
