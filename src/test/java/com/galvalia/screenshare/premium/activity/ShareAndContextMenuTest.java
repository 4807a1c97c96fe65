package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.webkit.WebView;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.view.SpdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 5: the menu shares the page; a long press on a link or an image opens its menu: copy the
 * link, open it in a new tab, download it, share the image.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareAndContextMenuTest
{
	private Browser browser;

	/**
	 * Long-presses what the page shows there (the host's hit test; for an image in a link the host
	 * also answers the link's address, href), then taps that item of its menu.
	 */
	private void longPress(int type, String extra, String href, String item)
	{
		SpdWebView tab = browser.tab();
		shadowOf(tab).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		tab.showContextMenu();
		if (href != null)
		{
			Message answer = browser.activity.getHandler().obtainMessage(5000);
			answer.getData().putString("url", href);
			answer.sendToTarget();
		}
		browser.idle();
		browser.choose(item);
	}

	@Test
	public void sharePageAndLinkAndImageMenus() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		browser = Browser.start("http://example.test/page");
		SpdWebView page = browser.tab();

		browser.menu(5);
		Intent chooser = shadowOf(browser.activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://example.test/page", send.getStringExtra(Intent.EXTRA_TEXT));

		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.test/link", null, "Copy link");
		ClipboardManager clipboard = (ClipboardManager) browser.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://example.test/link", clipboard.getText().toString());

		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.test/link", null, "Open in new tab");
		assertEquals(2, browser.activity.getAllWebViewsWithOrder().size());
		assertNotSame(page, browser.tab());
		assertEquals("http://example.test/link", shadowOf(browser.tab()).getLastLoadedUrl());

		// downloads go to this machine, where nothing answers on port 9
		longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1:9/file.zip", null, "Download");
		assertEquals("http://127.0.0.1:9/file.zip", Controller.getInstance().getDownloadList().get(0).getUrl());

		// an image in a link
		String image = "http://127.0.0.1:9/cat.png";
		longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, "http://example.test/cats", "Share image link");
		send = shadowOf(browser.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(image, send.getStringExtra(Intent.EXTRA_TEXT));
		longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, "http://example.test/cats", "Save image");
		assertEquals(image, Controller.getInstance().getDownloadList().get(0).getUrl());
		SpdWebView linked = browser.tab();
		longPress(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image, "http://example.test/cats", "Open image in new tab");
		assertEquals(3, browser.activity.getAllWebViewsWithOrder().size());
		assertSame(browser.activity.getAllWebViewsWithOrder().get(2), browser.tab());
		assertNotSame(linked, browser.tab());
		assertEquals(image, shadowOf(browser.tab()).getLastLoadedUrl());
	}
}
