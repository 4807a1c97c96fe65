/*
 * Drives one tab through a typed address, a typed search and a blank entry, and checks what the
 * tab loaded each time. Browser.start opens the activity on a first page, and browser.type enters
 * text in the URL bar. HostPages then plays the page's callbacks in order (start, title, finish),
 * so the progress bar, the activity title and the bar can be checked after each one. The search
 * engine is switched in the default shared preferences between two typings.
 */
package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.start.HostPages;
import com.galvalia.screenshare.suite.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 1: what is typed in the URL bar loads in the current tab, an address as it is, search
 * words through the search engine the preferences name; the bar, the progress and the title
 * follow the page's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BrowseTest
{
	@Test
	public void typedAddressOrSearchWordsLoadInTheCurrentTab() throws Exception
	{
		// The start page is already loaded before anything is typed, so later checks compare
		// against a known last URL.
		Browser browser = Browser.start("http://example.test/start");
		TextView bar = (TextView) browser.activity.findViewById(R.id.UrlText);
		ProgressBar progress = (ProgressBar) browser.activity.findViewById(R.id.LoadingProgress);
		assertEquals("http://example.test/start", shadowOf(browser.tab()).getLastLoadedUrl());

		browser.type("www.example.test/news");
		assertEquals("http://www.example.test/news", shadowOf(browser.tab()).getLastLoadedUrl());
		assertEquals(1, browser.activity.getAllWebViewsWithOrder().size());
		HostPages.start(browser.tab());
		assertTrue(browser.tab().isLoading());
		// Once the page has started, the progress bar shows 10 and the tab reports that it is
		// loading.
		assertEquals(10, progress.getProgress());
		HostPages.title(browser.tab(), "News");
		// The activity title is the fixed prefix followed by the tab's current title.
		assertEquals("ScreenShare Browser - " + browser.tab().getTitle(), browser.activity.getTitle());
		HostPages.finish(browser.tab());
		assertFalse(browser.tab().isLoading());
		assertEquals(0, progress.getProgress());
		assertEquals("http://www.example.test/news", bar.getText().toString());

		// commit writes the value at once, so the engine is already changed when the next words
		// are typed.
		PreferenceManager.getDefaultSharedPreferences(browser.app).edit()
				.putString("GeneralSearchUrl", browser.activity.getString(R.string.browser_PreferencesActivity_SearchUrlBingValue)).commit();
		browser.type("red apples");
		// The words are appended unencoded, space included, after the engine's query prefix.
		assertEquals("https://www.bing.com/search?q=red apples", shadowOf(browser.tab()).getLastLoadedUrl());

		// blank: nothing loads, the bar shows the page again
		browser.type("   ");
		// Spaces alone count as blank, so the last loaded URL stays the Bing search.
		assertEquals("https://www.bing.com/search?q=red apples", shadowOf(browser.tab()).getLastLoadedUrl());
		assertFalse(browser.tab().isLoading());
		assertEquals("https://www.bing.com/search?q=red apples", bar.getText().toString());
	}
}
