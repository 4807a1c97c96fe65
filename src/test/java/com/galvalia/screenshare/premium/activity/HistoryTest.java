package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.view.ExpandableListFragment;
import com.galvalia.screenshare.start.HostPages;
import com.galvalia.screenshare.suite.browser.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 4: the pages visited are recorded with their title and favicon; the history tab of the
 * bookmarks screen lists them by day, opens one here or in a new tab, deletes one and clears
 * them all (clearing from the privacy settings: PreferencesTest).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HistoryTest
{
	private Browser browser;

	/** The bookmarks screen, its history tab shown. */
	private FragmentBookmarkHistoryTabs history()
	{
		browser.activity.findViewById(R.id.bookmarksBtn).performClick();
		FragmentBookmarkHistoryTabs screen = browser.open(FragmentBookmarkHistoryTabs.class);
		// a tap on the tab (Robolectric's tab host keeps no tab views)
		((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		browser.idle();
		assertEquals("History", screen.getTitle().toString());
		return screen;
	}

	private static ExpandableListView list(FragmentBookmarkHistoryTabs screen)
	{
		return ((ExpandableListFragment) screen.getSupportFragmentManager().findFragmentByTag("history"))
				.getExpandableListView();
	}

	/** The rows of the list, group titles and page titles, in order. */
	private String rows(ExpandableListView list)
	{
		browser.idle();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.HistoryRow_Title);
			rows.append(i == 0 ? "" : ", ").append(title != null ? title.getText()
					: ((TextView) row.findViewById(android.R.id.text1)).getText());
		}
		return rows.toString();
	}

	@Test
	public void visitedPagesListedByDayOpenedDeletedAndCleared() throws Exception
	{
		browser = Browser.start("http://example.test/start");
		// a page seen yesterday, as the store keeps it
		BookmarksProviderWrapper.insertRawRecord(browser.app.getContentResolver(), "Weather", "http://weather.example.test",
				1, System.currentTimeMillis() - 24 * 3600 * 1000L, 0, false, null);
		Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// the icon may come before the title
		browser.type("news.example.test");
		HostPages.start(browser.tab());
		HostPages.icon(browser.tab(), red);
		HostPages.title(browser.tab(), "News");
		HostPages.finish(browser.tab());
		browser.visit("mail.example.test", "Mail");
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return BookmarksProviderWrapper.getStockHistory(browser.app.getContentResolver()).getCount() == 3
						&& BookmarksProviderWrapper.getFavicon(browser.app.getContentResolver(), "http://news.example.test", 0) != null;
			}
		});

		FragmentBookmarkHistoryTabs screen = history();
		ExpandableListView list = list(screen);
		assertEquals("Today (2), Mail, News, Yesterday (1), Last 7 days (0), Last month (0), Older (0)",
				rows(list));
		ImageView icon = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.HistoryRow_Thumbnail);
		assertEquals(Color.RED, ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1));

		// open in a new tab
		browser.longPress(list, 2, "Open in new tab");
		assertTrue(screen.isFinishing());
		browser.result(browser.activity, screen);
		assertEquals(2, browser.activity.getAllWebViewsWithOrder().size());
		assertEquals("http://news.example.test", shadowOf(browser.tab()).getLastLoadedUrl());

		// open here: yesterday's page
		screen = history();
		list = list(screen);
		list.expandGroup(1);
		browser.idle();
		list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));
		assertTrue(screen.isFinishing());
		browser.result(browser.activity, screen);
		assertEquals(2, browser.activity.getAllWebViewsWithOrder().size());
		assertEquals("http://weather.example.test", shadowOf(browser.tab()).getLastLoadedUrl());

		// delete one, then clear all from the menu
		screen = history();
		list = list(screen);
		browser.longPress(list, 1, "Delete from history");
		assertEquals("Today (1), News, Yesterday (1), Last 7 days (0), Last month (0), Older (0)", rows(list));
		shadowOf(screen).clickMenuItem(1);
		browser.idle();
		browser.press(DialogInterface.BUTTON_POSITIVE);
		list = list(screen);
		assertEquals("Today (0), Yesterday (0), Last 7 days (0), Last month (0), Older (0)", rows(list));
		assertEquals(0, BookmarksProviderWrapper.getStockHistory(browser.app.getContentResolver()).getCount());
	}
}
