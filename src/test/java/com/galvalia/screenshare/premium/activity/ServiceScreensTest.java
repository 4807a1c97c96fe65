package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.service.activity.SetupWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 14: from the browser, the ScreenShare service's device selection (its settings screen, from
 * the menu and from the remote control panel while no device is linked) and its setup wizard
 * (from the panel) open.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ServiceScreensTest
{
	@Test
	public void deviceSelectionAndSetupWizardOpenFromTheBrowser() throws Exception
	{
		Browser browser = Browser.start("http://example.test/");
		// menu "ScreenShare service"
		browser.menu(3);
		Intent selection = shadowOf(browser.activity).getNextStartedActivityForResult().intent;
		assertEquals(com.galvalia.screenshare.service.activity.MainActivity.class.getName(), selection.getComponent().getClassName());
		assertEquals(4, selection.getIntExtra("DialogControlCommand", 0));
		opens(selection);

		// the remote control panel, no device linked: manual setup (device selection) or the wizard
		Robolectric.buildActivity(RemoteControlPannel.class, new Intent(browser.app, RemoteControlPannel.class)).setup();
		browser.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(com.galvalia.screenshare.service.activity.MainActivity.class.getName(),
				shadowOf(browser.app).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(RemoteControlPannel.class, new Intent(browser.app, RemoteControlPannel.class)).setup();
		browser.press(DialogInterface.BUTTON_NEUTRAL);
		Intent wizard = shadowOf(browser.app).getNextStartedActivity();
		assertEquals(SetupWizardActivity.class.getName(), wizard.getComponent().getClassName());
		opens(wizard);
	}

	/** The screen starts and shows, as the system starts it. */
	private static void opens(Intent intent) throws Exception
	{
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		assertFalse(screen.isFinishing());
	}
}
