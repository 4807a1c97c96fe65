/*
 * Checks URL completion in the browser's URL bar and in the remote control panel's URL box. The
 * test visits one page, adds one bookmark, and waits until the history has its entry. It then
 * types queries through suggest, which waits for the box's adapter to receive a new cursor and
 * renders the rows as a single "title url" string. Taking the first row either loads that page or
 * fills the box with its URL.
 */
package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.suite.browser.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 5: what is typed in the URL bar, or in the URL box of the remote control panel, is
 * completed from the bookmarks and the history (bookmarks first); a suggestion taken loads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UrlSuggestionsTest
{
	private Browser browser;

	/** Types text in the box, waits for its suggestions and returns them as "title url" rows. */
	private String suggest(final AutoCompleteTextView box, String text) throws Exception
	{
		// The current cursor is saved so the wait can detect a fresh one; without it, the rows
		// read could still be those of the previous query.
		final Cursor before = ((CursorAdapter) box.getAdapter()).getCursor();
		box.requestFocus();
		box.setText(text);
		// the suggestions are looked up on a thread of their own
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The check is by identity: the lookup is done once the adapter holds a different
				// cursor object.
				return ((CursorAdapter) box.getAdapter()).getCursor() != before;
			}
		});
		// The popup shows exactly when there are rows, so for "weather", with a count of zero, it
		// must be hidden.
		assertEquals(box.getAdapter().getCount() > 0, box.isPopupShowing());
		ListAdapter suggestions = box.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < suggestions.getCount(); i++)
		{
			View row = suggestions.getView(i, null, null);
			rows.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.AutocompleteTitle)).getText())
					.append(' ').append(((TextView) row.findViewById(R.id.AutocompleteUrl)).getText());
		}
		return rows.toString();
	}

	@Test
	public void typedTextIsCompletedFromBookmarksAndHistory() throws Exception
	{
		browser = Browser.start("http://example.test/start");
		browser.visit("news.example.test", "News");
		BookmarksProviderWrapper.setAsBookmark(browser.app.getContentResolver(), -1, "Recipes",
				"http://food.example.test/recipes", true);
		// The history write lands off the test thread; a count of one means the visit is stored
		// before any suggestions are queried.
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return BookmarksProviderWrapper.getStockHistory(browser.app.getContentResolver()).getCount() == 1;
			}
		});

		browser.activity.findViewById(R.id.UrlText).performClick();
		AutoCompleteTextView bar = (AutoCompleteTextView) browser.activity.findViewById(R.id.RealUrlText);
		assertEquals("Recipes http://food.example.test/recipes, News http://news.example.test", suggest(bar, "example"));
		assertEquals("Recipes http://food.example.test/recipes", suggest(bar, "recip"));
		assertEquals("", suggest(bar, "weather"));
		// Only the News entry contains "new", so row 0 is that history entry, and idle lets the
		// tab load it.
		suggest(bar, "new");
		bar.setListSelection(0);
		bar.performCompletion();
		browser.idle();
		assertEquals("http://news.example.test", shadowOf(browser.tab()).getLastLoadedUrl());

		// the remote control panel, as the peer starts it
		Intent start = new Intent(Intent.ACTION_MAIN).setClass(browser.app, RemoteControlPannel.class);
		RemoteControlPannel panel = Browser.show(Robolectric.buildActivity(RemoteControlPannel.class, start).setup()).get();
		panel.findViewById(R.id.urlText).performClick();
		AutoCompleteTextView box = (AutoCompleteTextView) panel.findViewById(R.id.urlInputBox);
		assertEquals("News http://news.example.test", suggest(box, "news"));
		box.setListSelection(0);
		box.performCompletion();
		// In the panel, taking a suggestion only fills the box with its URL.
		assertEquals("http://news.example.test", box.getText().toString());
	}
}
