/*
 * Inflates the advanced preferences and passes itself, as IPreferenceHelper, to
 * AdvancedSettingsHelper.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galvalia.screenshare.suite.browser.R;

public class AdvancedSettingsFragment extends PreferenceFragment implements
		IPreferenceHelper {

	AdvancedSettingsHelper mHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.browser_preferences_advanced);

		// If the helper throws, the error is only printed and mHelper stays null.
		try {
			mHelper = new AdvancedSettingsHelper(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
