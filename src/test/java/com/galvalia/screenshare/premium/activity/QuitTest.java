package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.start.Host;
import com.nortetia.screensharesuite.SuiteActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9, quit: the browser waits 10 s for the ScreenShare service; when it does not come, it
 * says so and quits, back to the launcher, which it asks to exit.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class QuitTest
{
	@Test
	public void quitsToTheLauncherWhenTheServiceDoesNotCome() throws Exception
	{
		Host.setProcess(Host.find(MainActivity.class.getName()).process);
		Application app = RuntimeEnvironment.getApplication();
		// the service's process does not come up: its bind is answered with no service
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenShareService.class), null);
		MainActivity browser = Robolectric.buildActivity(MainActivity.class,
				new Intent().setClassName(app, MainActivity.class.getName())).setup().get();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals("Can not find Service! Quit at once.", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());
		Intent exit = shadowOf(browser).getNextStartedActivity();
		assertEquals("Exit", exit.getAction());
		assertEquals(SuiteActivity.class.getName(), exit.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, exit.getFlags());
	}
}
