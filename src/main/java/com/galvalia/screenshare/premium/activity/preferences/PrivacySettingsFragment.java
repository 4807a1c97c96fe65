/*
 * Shows the privacy settings page and publishes its PrivacySettingsHelper through the static
 * mHelper, so other code can reach the live helper until this fragment is destroyed.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.galvalia.screenshare.suite.browser.R;

public class PrivacySettingsFragment extends PreferenceFragment implements IPreferenceHelper {
    
    public static PrivacySettingsHelper mHelper;
    
    private PrivacySettingsHelper mOwnHelper;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.browser_preferences_privacy);
        
        try {
            mHelper = new PrivacySettingsHelper(this);
            mOwnHelper = mHelper;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDestroy() {
        // Clears the static field only while it still holds this fragment's own helper, so
        // destroying an older fragment does not wipe a newer one's helper.
        if (mHelper != null && mHelper == mOwnHelper) {
            mHelper = null;
        }
        mOwnHelper = null;
        super.onDestroy();
    }
}
