/*
 * Lets settings helpers look up preferences by key and reach their hosting activity.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.app.Activity;
import android.preference.Preference;

public interface IPreferenceHelper {

	Preference findPreference(CharSequence key);

	Activity getActivity();

}
