package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.suite.browser.R;

import java.io.InputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 8: the help actions (the ScreenShare service's help list sends them) open the quick start
 * guide and the FAQ from the program's assets, in French where the locale is French.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpPagesTest
{
	private static String page(Browser browser) throws Exception
	{
		String url = shadowOf(browser.tab()).getLastLoadedUrl();
		InputStream asset = browser.app.getAssets().open(url.substring("file:///android_asset/".length()));
		assertTrue(asset.read() >= 0);
		asset.close();
		return url;
	}

	@Test
	public void quickStartGuideAndFaqInTheLocalesLanguage() throws Exception
	{
		Locale.setDefault(Locale.ENGLISH);
		Browser browser = Browser.start(new Intent("com.galvalia.screenshare.qsg.VIEW"));
		assertEquals("file:///android_asset/QSG.htm", page(browser));
		assertEquals("QSG.htm", ((TextView) browser.activity.findViewById(R.id.UrlText)).getText().toString());

		Locale.setDefault(Locale.FRANCE);
		browser.controller.newIntent(new Intent("com.galvalia.screenshare.faq.VIEW"));
		browser.idle();
		assertEquals("file:///android_asset/FAQ_fr.htm", page(browser));
		browser.controller.newIntent(new Intent("com.galvalia.screenshare.qsg.VIEW"));
		browser.idle();
		assertEquals("file:///android_asset/QSG_fr.htm", page(browser));

		// started afresh while the service can't be bound: the page gets a tab of its own
		shadowOf(browser.app).declareComponentUnbindable(new ComponentName(browser.app, com.galvalia.screenshare.ScreenShareService.class));
		MainActivity fresh = Browser.show(Robolectric.buildActivity(MainActivity.class, new Intent("com.galvalia.screenshare.faq.VIEW")).setup()).get();
		browser.idle();
		assertEquals("file:///android_asset/FAQ_fr.htm", shadowOf(fresh.getCurrentWebView()).getLastLoadedUrl());
	}
}
