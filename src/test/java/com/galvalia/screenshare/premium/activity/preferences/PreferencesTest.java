package com.galvalia.screenshare.premium.activity.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.start.HostPages;
import com.galvalia.screenshare.suite.browser.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebViewDatabase;

/**
 * Job 3: the settings that the browser's menu opens: general (home page, search engine, zoom),
 * privacy (clear history, form data, cache, cookies, passwords), advanced (plug-ins), about and
 * report; a change reaches the open browser.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreferencesTest
{
	private Browser browser;

	/**
	 * Taps a header of the settings and returns the screen it opens: the settings themselves
	 * with the header's fragment, or the settings started for the header's action.
	 */
	private PreferencesActivity header(PreferencesActivity headers, int position)
	{
		// what the screens opened before
		shadowOf(headers).clearNextStartedActivities();
		browser.tap(headers.getListView(), position);
		Intent intent = shadowOf(headers).getNextStartedActivity();
		if (intent == null)
		{
			return headers;
		}
		intent.setClass(browser.app, PreferencesActivity.class);
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	/** The settings fragment that the screen shows. */
	private static PreferenceFragment fragment(Activity screen)
	{
		List<Fragment> shown = screen.getFragmentManager().getFragments();
		return (PreferenceFragment) shown.get(shown.size() - 1);
	}

	private void tap(PreferenceFragment screen, String key)
	{
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == screen.findPreference(key))
			{
				browser.tap(list, i);
			}
		}
	}

	/** Chooses a value of a list preference in its dialog. */
	private void choose(PreferenceFragment screen, String key, String value)
	{
		tap(screen, key);
		browser.tap(ShadowAlertDialog.getLatestAlertDialog().getListView(), ((ListPreference) screen.findPreference(key)).findIndexOfValue(value));
	}

	@Test
	public void settingsReachTheOpenBrowser() throws Exception
	{
		browser = Browser.start("http://example.test/");
		final SpdWebView tab = browser.tab();
		HostPages.start(tab);
		HostPages.title(tab, "Example");
		HostPages.finish(tab);
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return BookmarksProviderWrapper.getStockHistory(browser.app.getContentResolver()).getCount() == 1;
			}
		});
		browser.menu(2);
		PreferencesActivity headers = Robolectric.buildActivity(PreferencesActivity.class,
				shadowOf(browser.activity).getNextStartedActivity()).setup().get();
		// general, privacy, advanced, about, report, rate, like: "install premium" is hidden
		assertEquals(7, headers.getListView().getAdapter().getCount());

		// general: search engine, zoom, and a custom home page that a new window opens
		PreferencesActivity general = header(headers, 0);
		// the screen shows the browser's own defaults (switching tabs by fling is on)
		assertTrue(((CheckBoxPreference) fragment(general).findPreference("UseSwitchTabFlingerMethod")).isChecked());
		tap(fragment(general), "GeneralHomePage");
		Intent homeIntent = shadowOf(general).getNextStartedActivityForResult().intent;
		HomepagePreferenceActivity home = Robolectric.buildActivity(HomepagePreferenceActivity.class, homeIntent).setup().get();
		((Spinner) home.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner)).setSelection(3);
		browser.idle();
		((EditText) home.findViewById(R.id.BaseSpinnerCustomPreferenceEditText)).setText("home.example.test");
		home.findViewById(R.id.BaseSpinnerCustomPreferenceOk).performClick();
		shadowOf(general).receiveResult(homeIntent, Activity.RESULT_OK, null);
		assertEquals("http://home.example.test", fragment(general).findPreference("GeneralHomePage").getSummary());
		choose(fragment(general), "GeneralSearchUrl", browser.activity.getString(R.string.browser_PreferencesActivity_SearchUrlBingValue));
		assertEquals("Bing", fragment(general).findPreference("GeneralSearchUrl").getSummary());
		int reloads = shadowOf(tab).getReloadInvocations();
		choose(fragment(general), "DefaultZoomLevel", "CLOSE");
		assertEquals("Close", fragment(general).findPreference("DefaultZoomLevel").getSummary());
		assertEquals(WebSettings.ZoomDensity.CLOSE, tab.getSettings().getDefaultZoom());
		assertEquals(reloads + 1, shadowOf(tab).getReloadInvocations());
		browser.activity.findViewById(R.id.newWindowBtn).performClick();
		assertEquals("http://home.example.test", shadowOf(browser.tab()).getLastLoadedUrl());

		// privacy: all five cleared after the confirmation
		CookieManager.getInstance().setCookie("http://example.test/", "session=1");
		WebViewDatabase.getInstance(browser.app).setHttpAuthUsernamePassword("example.test", "realm", "ann", "secret");
		PreferencesActivity privacy = header(headers, 1);
		tap(fragment(privacy), "PrivacyClear");
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 5; i++)
		{
			browser.tap(choices.getListView(), i);
		}
		choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		browser.idle();
		browser.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, BookmarksProviderWrapper.getStockHistory(browser.app.getContentResolver()).getCount());
		assertTrue(shadowOf(tab).wasClearHistoryCalled());
		assertTrue(((ShadowWebViewDatabase) Shadow.extract(WebViewDatabase.getInstance(browser.app))).wasClearFormDataCalled());
		assertTrue(shadowOf(tab).wasClearCacheCalled());
		assertNull(CookieManager.getInstance().getCookie("http://example.test/"));
		assertFalse(WebViewDatabase.getInstance(browser.app).hasHttpAuthUsernamePassword());

		// advanced: plug-ins (the list; the old check box is removed)
		PreferencesActivity advanced = header(headers, 2);
		assertNull(fragment(advanced).findPreference("BrowserEnablePluginsEclair"));
		choose(fragment(advanced), "BrowserEnablePlugins", "ON");
		assertEquals("Always on", fragment(advanced).findPreference("BrowserEnablePlugins").getSummary());
		assertEquals(WebSettings.PluginState.ON, tab.getSettings().getPluginState());

		// about: the dialog with the version; report: a mail to support
		header(headers, 3);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().contains(browser.app.getPackageManager()
				.getPackageInfo(browser.app.getPackageName(), 0).versionName));
		PreferencesActivity report = header(headers, 4);
		assertTrue(report.isFinishing());
		Intent mail = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@vendor.example", mail.getDataString());
		// the memory header ends its own line, and the totals start on the next
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("] **\npidMemoryInfo.getTotalPrivateDirty(): "));
	}
}
