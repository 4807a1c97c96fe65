package com.galvalia.screenshare.premium.activity.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galvalia.screenshare.suite.browser.R;

/**
 * Fragment form of the general screen, used by the headers on API 11+.
 */
public class GeneralSettingsFragment extends PreferenceFragment implements IPreferenceHelper {

    /**
     * Static, so PreferencesActivity can hand it the home page result; it holds the helper of the
     * most recently created fragment.
     */
    public static GeneralSettingsHelper mHelper;

    private GeneralSettingsHelper mOwnHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.browser_preferences_general);

        try {
            // Created after the preferences are added so the helper can find them.
            mHelper = new GeneralSettingsHelper(this);
            mOwnHelper = mHelper;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (mHelper != null && mHelper == mOwnHelper) {
            mHelper = null;
        }
        mOwnHelper = null;
        super.onDestroy();
    }
}
