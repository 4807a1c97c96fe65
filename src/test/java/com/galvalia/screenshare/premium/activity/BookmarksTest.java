package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 3: the current page is bookmarked from the bottom bar; the bookmark list (the bar's
 * bookmarks button) sorts as the sort-mode preference says, edits, adds, deletes, and opens a
 * bookmark here or in a new tab.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookmarksTest
{
	private Browser browser;

	/** Fills the bookmark editor and taps Ok. */
	private void save(EditBookmarkActivity editor, String title, String url)
	{
		if (title != null)
		{
			((EditText) editor.findViewById(R.id.EditBookmarkActivity_TitleValue)).setText(title);
		}
		if (url != null)
		{
			((EditText) editor.findViewById(R.id.EditBookmarkActivity_UrlValue)).setText(url);
		}
		editor.findViewById(R.id.EditBookmarkActivity_BtnOk).performClick();
		browser.idle();
	}

	/** Adds a bookmark from the list's menu. */
	private void add(FragmentBookmarkHistoryTabs screen, String title, String url)
	{
		shadowOf(screen).clickMenuItem(1);
		browser.idle();
		EditBookmarkActivity editor = browser.open(EditBookmarkActivity.class);
		save(editor, title, url);
		browser.result(screen, editor);
	}

	private String field(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static ListView list(FragmentBookmarkHistoryTabs screen)
	{
		return ((ListFragment) screen.getSupportFragmentManager().findFragmentByTag("bookmark")).getListView();
	}

	/** The titles of the list's rows, in order. */
	private String rows(ListView list)
	{
		return browser.rows(list, R.id.BookmarkRow_Title);
	}

	private FragmentBookmarkHistoryTabs bookmarks()
	{
		browser.activity.findViewById(R.id.bookmarksBtn).performClick();
		return browser.open(FragmentBookmarkHistoryTabs.class);
	}

	@Test
	public void addEditSortOpenAndDeleteBookmarks() throws Exception
	{
		browser = Browser.start("http://example.test/start");
		browser.visit("news.example.test", "News");
		browser.activity.findViewById(R.id.addBookmarkBtn).performClick();
		EditBookmarkActivity editor = browser.open(EditBookmarkActivity.class);
		// the host's page is titled by its url
		assertEquals("http://news.example.test", field(editor, R.id.EditBookmarkActivity_TitleValue));
		assertEquals("http://news.example.test", field(editor, R.id.EditBookmarkActivity_UrlValue));
		save(editor, "Breaking news", null);
		assertTrue(editor.isFinishing());

		// a title left empty: the url stands for it
		browser.visit("mail.example.test", "Mail");
		browser.activity.findViewById(R.id.addBookmarkBtn).performClick();
		save(browser.open(EditBookmarkActivity.class), "", null);

		// the list: newest first (the sort mode preference unset); by name once chosen
		FragmentBookmarkHistoryTabs screen = bookmarks();
		ListView list = list(screen);
		assertEquals("http://mail.example.test, Breaking news", rows(list));
		shadowOf(screen).clickMenuItem(2);
		browser.idle();
		browser.choose("Name");
		assertEquals("Breaking news, http://mail.example.test", rows(list));

		// edit
		browser.longPress(list, 1, "Edit bookmark");
		editor = browser.open(EditBookmarkActivity.class);
		assertEquals("http://mail.example.test", field(editor, R.id.EditBookmarkActivity_TitleValue));
		save(editor, "Mail", null);
		browser.result(screen, editor);
		assertEquals("Breaking news, Mail", rows(list));

		// add from the list's menu: nothing is saved without an address
		add(screen, "Nowhere", "");
		assertEquals("Breaking news, Mail", rows(list));
		add(screen, "Shop", "shop.example.test");
		assertEquals("Breaking news, Mail, Shop", rows(list));

		// delete
		browser.longPress(list, 0, "Delete bookmark");
		assertEquals("Mail, Shop", rows(list));

		// open in a new tab
		SpdWebView first = browser.tab();
		browser.longPress(list, 1, "Open in new tab");
		assertTrue(screen.isFinishing());
		browser.result(browser.activity, screen);
		assertEquals(2, browser.activity.getAllWebViewsWithOrder().size());
		assertNotSame(first, browser.tab());
		assertEquals("http://shop.example.test", shadowOf(browser.tab()).getLastLoadedUrl());

		// open here
		screen = bookmarks();
		list = list(screen);
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		browser.result(browser.activity, screen);
		assertEquals(2, browser.activity.getAllWebViewsWithOrder().size());
		assertEquals("http://mail.example.test", shadowOf(browser.tab()).getLastLoadedUrl());
	}
}
