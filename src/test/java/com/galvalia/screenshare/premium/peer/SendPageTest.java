package com.galvalia.screenshare.premium.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.galvalia.screenshare.premium.PairedBrowsers;
import com.galvalia.screenshare.suite.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 10: the phone's browser sends its page (address, cookies, desktop view) to the tablet's
 * browser, which opens it and acknowledges; the phone's waiting spinner closes. The first time
 * there is no app connection yet: the browser makes one with its launch intent, which opens the
 * tablet's browser on the page; then the page goes as app data.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendPageTest
{
	private static final String TABLET = PairedBrowsers.class.getName() + ".";

	@Test
	public void pagesOpenOnTheTabletWithCookiesAndDesktopView() throws Exception
	{
		String first = "http://example.test/news";
		String second = "http://example.org/sports";
		try (PairedBrowsers b = PairedBrowsers.start(first))
		{
			CookieManager.getInstance().setCookie(first, "session=42");
			b.phone.activity.onSetDesktopView(true);
			long sent = System.currentTimeMillis();
			sync(b);
			assertEquals(first + " desktop", b.waitForTablet(first + " desktop", "page"));
			assertEquals("session=42", b.tablet.call(TABLET + "cookies", first));

			// now over the app connection; the browser takes one request each 3 s
			b.phone.activity.onSetDesktopView(false);
			b.phone.tab().loadUrl(second);
			CookieManager.getInstance().setCookie(second, "team=blue");
			CookieManager.getInstance().setCookie(second, "seat=12");
			b.waitFor(() -> System.currentTimeMillis() - sent > 3500);
			sync(b);
			assertEquals(second, b.waitForTablet(second, "page"));
			assertEquals("team=blue; seat=12", b.tablet.call(TABLET + "cookies", second));
		}
	}

	/** Taps Sync: the spinner shows until the tablet acknowledges. */
	private static void sync(PairedBrowsers b) throws Exception
	{
		Dialog before = ShadowDialog.getLatestDialog();
		b.phone.activity.findViewById(R.id.SyncBtn).performClick();
		b.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(b.phone.activity.getString(R.string.browser_sync_current_URL), shadowOf(spinner).getMessage().toString());
		long shown = SystemClock.uptimeMillis();
		b.waitFor(() -> !spinner.isShowing());
		// closed by the acknowledgement, not by the browser's 30 s time-out
		assertTrue(SystemClock.uptimeMillis() - shown < 30000);
	}
}
