package com.galvalia.screenshare.premium.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galvalia.screenshare.premium.PairedBrowsers;
import com.galvalia.screenshare.premium.view.SpdWebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Jobs 12 and 13: the tablet's remote control panel drives the phone's browser. Opening it
 * connects the browsers; it shows the phone's page (image and address); a tap on the image
 * reaches the phone's page where it shows; page down and up scroll the phone's page (the panel
 * shows the scroll), stop stops its loading, back goes back, an address typed in the panel opens
 * on the phone. Text typed on the remote keyboard reaches the phone's page as key events. The
 * browser comes back over them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteControlTest
{
	private static final String TABLET = PairedBrowsers.class.getName() + ".";

	@Test
	public void theTabletDrivesThePhonesBrowser() throws Exception
	{
		String url = "http://example.test/news";
		try (PairedBrowsers b = PairedBrowsers.start(url))
		{
			SpdWebView page = b.phone.tab();
			List<String> got = PairedBrowsers.pageEngine(page);
			shadowOf(page).setCanGoBack(true);

			// the tablet's user opens the browser, then its remote control panel
			b.tablet.call(TABLET + "open");
			assertEquals("http://www.start-page.example", b.waitForTablet("http://www.start-page.example", "page"));
			b.tablet.call(TABLET + "remoteControl");
			assertEquals(url + " scroll 0 image", b.waitForTablet(url + " scroll 0 image", "panel"));

			b.tablet.call(TABLET + "tapPanel");
			b.waitFor(() -> got.size() >= 2);
			String middle = " " + page.getWidth() / 2 + "," + page.getHeight() / 2;
			assertTrue(got.toString(), near(got.get(0), "touch " + MotionEvent.ACTION_DOWN + middle) && near(got.get(1), "touch " + MotionEvent.ACTION_UP + middle));

			b.tablet.call(TABLET + "control", "down");
			String down = url + " scroll " + page.getHeight() + " image";
			assertEquals(down, b.waitForTablet(down, "panel"));
			b.tablet.call(TABLET + "control", "up");
			assertEquals(url + " scroll 0 image", b.waitForTablet(url + " scroll 0 image", "panel"));

			assertTrue(page.isLoading());
			b.tablet.call(TABLET + "control", "stop");
			b.waitFor(() -> !page.isLoading());
			b.tablet.call(TABLET + "control", "back");
			b.waitFor(() -> shadowOf(page).getGoBackInvocations() == 1);

			String other = "http://example.test/sports";
			b.tablet.call(TABLET + "openOnPhone", other);
			b.waitFor(() -> other.equals(shadowOf(page).getLastLoadedUrl()));

			// the remote keyboard
			got.clear();
			b.tablet.call(TABLET + "keyboard");
			b.waitForTablet("typed", "type", "Hi");
			b.waitFor(() -> got.size() >= 2);
			assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_H, "key " + KeyEvent.KEYCODE_I), got);
			// an input method that composes the word: each key sends the letter typed
			got.clear();
			b.tablet.call(TABLET + "compose", "Ok");
			b.waitFor(() -> got.size() >= 2);
			assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_O, "key " + KeyEvent.KEYCODE_K), got);
			assertFalse(b.phone.activity.isFinishing());

			// the browser again: the keyboard and the panel below it close
			b.tablet.call(TABLET + "open");
			assertEquals("http://www.start-page.example", b.tablet.call(TABLET + "page"));
		}
	}

	/** The same event at the same place, within a pixel (the panel's scale rounds). */
	private static boolean near(String got, String expected)
	{
		String[] g = got.split("[ ,]");
		String[] e = expected.split("[ ,]");
		return g[1].equals(e[1]) && Math.abs(Integer.parseInt(g[2]) - Integer.parseInt(e[2])) <= 1
				&& Math.abs(Integer.parseInt(g[3]) - Integer.parseInt(e[3])) <= 1;
	}
}
