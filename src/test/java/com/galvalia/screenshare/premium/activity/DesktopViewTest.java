/*
 * Toggles the desktop view twice through the same menu item and checks three things each time: the
 * tab's user agent string, the count of reloads and the stored preference. The first toggle
 * switches to an X11 Linux agent without "Mobile". The second restores the exact mobile string
 * read at the start.
 */
package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.view.SpdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 4: the menu's desktop view turns the desktop user agent on and off; the page reloads with
 * it, and the choice is kept.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DesktopViewTest
{
	@Test
	public void desktopUserAgentOnAndOffReloadsThePage() throws Exception
	{
		Browser browser = Browser.start("http://example.test/");
		SpdWebView tab = browser.tab();
		// This is the agent before any toggle; it is kept so the second toggle can be compared
		// with it exactly.
		String mobile = tab.getSettings().getUserAgentString();
		assertTrue(mobile.contains("Mobile"));

		// Menu item 1 flips the desktop view on each call.
		browser.menu(1);
		String desktop = tab.getSettings().getUserAgentString();
		// The agent string is the failure message, so a wrong agent shows itself.
		assertTrue(desktop, desktop.contains("(X11; Linux x86_64)") && !desktop.contains("Mobile"));
		// Each toggle reloads once, so the count goes 1, then 2.
		assertEquals(1, shadowOf(tab).getReloadInvocations());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(browser.app).getBoolean("BrowserUseDesktopUserAgent", false));

		browser.menu(1);
		assertEquals(mobile, tab.getSettings().getUserAgentString());
		assertEquals(2, shadowOf(tab).getReloadInvocations());
		// The default given here is true, so the check passes only if false was really stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(browser.app).getBoolean("BrowserUseDesktopUserAgent", true));
	}
}
