/*
 * Fills in summaries and listeners for the general settings screen: home page, search engine and
 * default zoom. Each preference shows a summary derived from its stored value in the shared
 * preferences from Controller, and each change listener recomputes that summary from the new
 * value. The home page is edited in HomepagePreferenceActivity, started for result with request
 * code 1. The host must forward onActivityResult so the summary is re-read after that activity
 * returns.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.suite.browser.R;

public class GeneralSettingsHelper {
	private static final String TAG = "GeneralSettingsHelper";
	/**
	 * Logging of chosen values follows the app-wide debug flag.
	 */
	private static final boolean DEBUG = Constants.DEBUG_ALL;

	private IPreferenceHelper mInterface;

	/**
	 * A null host is rejected because every preference lookup and string resource comes through
	 * it.
	 */
	public GeneralSettingsHelper(IPreferenceHelper i) throws Exception {
		if (i == null) {
			throw new Exception("mInterface == null");
		}
		mInterface = i;

		final SharedPreferences preferences = Controller.getInstance()
				.getPreferences();

		final Preference generalHomePage = mInterface
				.findPreference("GeneralHomePage");
		generalHomePage
				.setSummary((preferences.getString("GeneralHomePage",
						("http://www.vendor.example"))));
		// Consuming the click here opens the separate home page chooser instead of any default
		// editor.
		generalHomePage
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						openHomepageActivity();
						return true;
					}
				});

		final Preference generalSearchUrl = mInterface
				.findPreference("GeneralSearchUrl");
		String defaultSearchEngine = mInterface.getActivity().getString(
				R.string.browser_PreferencesActivity_SearchUrlGoogleValue);
		String srchEngine = preferences.getString("GeneralSearchUrl",
				defaultSearchEngine);
		// Only substrings of the stored URL decide: "bing" first, then "yahoo". Any other value,
		// including the Google default resource used when nothing is stored, shows the Google
		// summary.
		if (srchEngine.indexOf("bing") >= 0) {
			generalSearchUrl
					.setSummary(R.string.browser_PreferencesActivity_SearchUrlBing);
		} else if (srchEngine.indexOf("yahoo") >= 0) {
			generalSearchUrl
					.setSummary(R.string.browser_PreferencesActivity_SearchUrlYahoo);
		} else {
			generalSearchUrl
					.setSummary(R.string.browser_PreferencesActivity_SearchUrlGoogle);
		}
		generalSearchUrl
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						String val = (String) newValue;
						if (DEBUG)
							Log.e(TAG, "choose Engine = " + val);
						// Here "google" is tested first, and a value containing none of the three
						// names leaves the current summary as it was.
						if (val.indexOf("google") >= 0) {
							generalSearchUrl
									.setSummary(R.string.browser_PreferencesActivity_SearchUrlGoogle);
						} else if (val.indexOf("bing") >= 0) {
							generalSearchUrl
									.setSummary(R.string.browser_PreferencesActivity_SearchUrlBing);
						} else if (val.indexOf("yahoo") >= 0) {
							generalSearchUrl
									.setSummary(R.string.browser_PreferencesActivity_SearchUrlYahoo);
						}
						return true;
					}
				});

		final Preference zoomlevel = mInterface
				.findPreference("DefaultZoomLevel");
		String defaultZoomLevel = mInterface.getActivity().getString(
				R.string.browser_PreferencesActivity_DefaultZoomMedium);
		String zoomLevel = preferences.getString("DefaultZoomLevel",
				defaultZoomLevel);
		// Only the first character decides: 'C' gives close, 'F' gives far, and anything else
		// gives medium. An empty stored string would make charAt throw.
		switch (zoomLevel.charAt(0)) {
		case 'C':
			zoomlevel
					.setSummary(mInterface
							.getActivity()
							.getString(
									R.string.browser_PreferencesActivity_DefaultZoomClose));
			break;
		case 'F':
			zoomlevel
					.setSummary(mInterface
							.getActivity()
							.getString(
									R.string.browser_PreferencesActivity_DefaultZoomFar));
			break;
		default:
			zoomlevel
					.setSummary(mInterface
							.getActivity()
							.getString(
									R.string.browser_PreferencesActivity_DefaultZoomMedium));
			break;
		}
		zoomlevel
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						String val = (String) newValue;
						// Same first-character rule as the initial summary, applied to the value
						// about to be saved.
						switch (val.charAt(0)) {
						case 'C':
							zoomlevel
									.setSummary(mInterface
											.getActivity()
											.getString(
													R.string.browser_PreferencesActivity_DefaultZoomClose));
							break;
						case 'F':
							zoomlevel
									.setSummary(mInterface
											.getActivity()
											.getString(
													R.string.browser_PreferencesActivity_DefaultZoomFar));
							break;
						default:
							zoomlevel
									.setSummary(mInterface
											.getActivity()
											.getString(
													R.string.browser_PreferencesActivity_DefaultZoomMedium));
							break;
						}
						return true;
					}
				});
	}

	/**
	 * Request code 1 is what onActivityResult matches to refresh the home page summary.
	 */
	private void openHomepageActivity() {
		Intent i = new Intent(mInterface.getActivity(),
				HomepagePreferenceActivity.class);
		mInterface.getActivity().startActivityForResult(i, 1);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG)
			Log.e(TAG, "onActivityResult = " + requestCode);
		// The result code and data are ignored, so the summary is re-read even when the chooser
		// was cancelled.
		switch (requestCode) {
		case 1:
			Preference generalHomePage = mInterface
					.findPreference("GeneralHomePage");
			SharedPreferences preferences = Controller.getInstance()
					.getPreferences();

			generalHomePage
					.setSummary((preferences.getString("GeneralHomePage",
							("http://www.vendor.example"))));
			if (DEBUG)
				Log.e(TAG,
						"homepagePref.setSummary = "
								+ (preferences.getString("GeneralHomePage",
										("http://www.vendor.example"))));
			break;
		}
	}

}
