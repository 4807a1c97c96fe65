/*
 * Sets up the plugin entry on the advanced settings screen. Depending on API level it removes one
 * of two plugin preferences. On newer levels it shows the stored plugin mode as the summary and
 * keeps that summary in step as the user changes it.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.webkit.WebSettings;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.suite.browser.R;

public class AdvancedSettingsHelper {

	private IPreferenceHelper mInterface;

	/**
	 * A null host is rejected up front because every lookup below goes through it.
	 */
	public AdvancedSettingsHelper(IPreferenceHelper i) throws Exception {
		if (i == null) {
			throw new Exception("mInterface == null");
		}
		mInterface = i;

		final SharedPreferences preferences = Controller.getInstance().getPreferences();

		PreferenceScreen browserPreferenceCategory = (PreferenceScreen) mInterface
				.findPreference("BrowserPreferenceCategory");
		Preference enablePluginsEclairPreference = mInterface
				.findPreference("BrowserEnablePluginsEclair");
		final Preference enablePlugins = mInterface
				.findPreference("BrowserEnablePlugins");

		// At API level 7 and below only BrowserEnablePluginsEclair stays in the category; above it
		// BrowserEnablePlugins stays and gets the summary logic.
		if (Build.VERSION.SDK_INT <= 7) {
			browserPreferenceCategory.removePreference(enablePlugins);
		} else {
			browserPreferenceCategory
					.removePreference(enablePluginsEclairPreference);
			// Used only when nothing is stored: OFF above API level 16, ON_DEMAND otherwise.
			String defaultStyle = (Build.VERSION.SDK_INT > 16) ? WebSettings.PluginState.OFF
					.toString() : WebSettings.PluginState.ON_DEMAND.toString();
			final String enablePluginsBrowser = preferences.getString(
					"BrowserEnablePlugins", defaultStyle);
			// Case-insensitive match: "ON" and "OFF" pick their own summaries, and any other
			// value, ON_DEMAND included, falls to the on-demand summary.
			if (enablePluginsBrowser.equalsIgnoreCase("ON")) {
				enablePlugins
						.setSummary(R.string.browser_PreferencesActivity_PluginsAlwaysOn);
			} else if (enablePluginsBrowser.equalsIgnoreCase("OFF")) {
				enablePlugins
						.setSummary(R.string.browser_PreferencesActivity_PluginsAlwaysOff);
			} else {
				enablePlugins
						.setSummary(R.string.browser_PreferencesActivity_PluginsOnDemand);
			}
			enablePlugins
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							String mEnablePluginsBrowser = (String) newValue;
							if (mEnablePluginsBrowser
									.equalsIgnoreCase("ON")) {
								enablePlugins
										.setSummary(R.string.browser_PreferencesActivity_PluginsAlwaysOn);
							} else if (mEnablePluginsBrowser
									.equalsIgnoreCase("OFF")) {
								enablePlugins
										.setSummary(R.string.browser_PreferencesActivity_PluginsAlwaysOff);
							} else {
								enablePlugins
										.setSummary(R.string.browser_PreferencesActivity_PluginsOnDemand);
							}
							// Returning true lets the preference save the new value after the
							// summary has been updated.
							return true;
						}
					});
		}
	}
}
