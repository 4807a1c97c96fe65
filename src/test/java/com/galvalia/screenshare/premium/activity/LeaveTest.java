package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.suite.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 9: a long BACK moves the browser's task to the back, its tabs kept; the menu's home goes
 * back to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LeaveTest
{
	@Test
	public void longBackMovesTheTaskToTheBackAndHomeLeaves() throws Exception
	{
		Browser browser = Browser.start("http://example.test/");
		for (int i = 0; i < 2; i++)
		{
			browser.activity.findViewById(R.id.newWindowBtn).performClick();
		}

		// held down: the key's repeats, the first one past the long-press time
		long t = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		browser.activity.dispatchKeyEvent(down);
		browser.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 500, 1, KeyEvent.FLAG_LONG_PRESS));
		assertTrue(shadowOf(browser.activity).isTaskMovedToBack());
		assertFalse(browser.activity.isFinishing());

		browser.menu(6);
		assertTrue(browser.activity.isFinishing());
	}
}
