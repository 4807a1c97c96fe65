/*
 * Hosts the browser settings. On API 11 and above it shows headers from an XML resource, with the
 * install-premium header removed. When started with one of the action strings, it either shows a
 * single settings page with its helper or hands off to PreferencesBaseHelper to open another
 * screen. Below API 11 with no action it shows one legacy screen. A listener created in onCreate
 * is registered only between onResume and onPause, and it broadcasts a command on every preference
 * change; homepage-picker results are forwarded to a general settings helper.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.suite.browser.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
@TargetApi(11)
public class PreferencesActivity extends PreferenceActivity implements IPreferenceHelper {
    private static final String TAG = "PreferencesActivity";
    private static final boolean DEBUG = Constants.DEBUG_ALL;
    
    /**
     * Each action string is compared with the launching intent's action in onCreate; ABOUT,
     * REPORT, RATEUS, LIKEUS and INSTALLPREMIUM also serve as preference keys that
     * PreferencesBaseHelper looks up with findPreference.
     */
    public static final String ACTION_GENERAL = "GENERAL";
    public static final String ACTION_PRIVACY = "PRIVACY";
    public static final String ACTION_ADVANCED = "ADVANCED";
    public static final String ACTION_ABOUT = "ABOUT";
    public static final String ACTION_REPORT = "REPORT";
    public static final String ACTION_RATEUS = "RATEUS";
    public static final String ACTION_LIKEUS = "LIKEUS";
    public static final String ACTION_INSTALL_PRO = "INSTALLPREMIUM";
    
    /**
     * Request code matched in onActivityResult; results with any other code are passed only to
     * super.
     */
    public static final int REQUEST_HOMEPAGE = 1;
    
    /**
     * Evaluated once when the class loads; it picks between the header layout (true) and the
     * legacy single-screen layout (false) here and in onActivityResult.
     */
    private static final boolean mAtLeastHoneycomb = Build.VERSION.SDK_INT >= 11;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * referenced from nowhere else could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
    
    /**
     * The helpers are built lazily in onCreate and stay null if their constructor throws; mGHelper
     * is set only for the general action, and that decides which helper onActivityResult uses.
     */
    PreferencesBaseHelper mHelper;
    GeneralSettingsHelper mGHelper;
    PrivacySettingsHelper mPHelper;
    AdvancedSettingsHelper mAHelper;
    
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        if (Constants.DEBUG_ALL) Log.e(TAG, "onBuildHeaders");
        // Below API 11 the target list is left unchanged, and onCreate builds the legacy screen
        // instead.
        if (mAtLeastHoneycomb) {
            loadHeadersFromResource(R.xml.browser_preferences_settings, target);
            
            // Hide the "install premium" header
            Header h_ins = null;
            // The header is matched by its title resource id and removed after the loop, because
            // removing from the list during the for-each would throw
            // ConcurrentModificationException; only the first match is removed.
            for (Header header : target) {
                if (header.titleRes == R.string.browser_PreferencesActivity_InstallPremiumBrowserTitle) {
                    h_ins = header;
                    break;
                }
            }
            
            if (h_ins != null) {
                target.remove(h_ins);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this has to come before
        // super.onCreate, which sets the content view.
        if (!mAtLeastHoneycomb) {
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
        }
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        if (DEBUG) Log.e(TAG, "action = " + action + ", mAtLeastHoneycomb = " + mAtLeastHoneycomb);
        // The general, privacy and advanced branches follow the same steps: add that page's XML,
        // build its helper once, then set the title.
        if (action != null && action.equals(ACTION_GENERAL)) {
            addPreferencesFromResource(R.xml.browser_preferences_general);
            if (mGHelper == null) {
                try {
                    mGHelper = new GeneralSettingsHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setTitle(R.string.browser_PreferencesActivity_GeneralSettingsCategoryTitle);
        } else if (action != null && action.equals(ACTION_PRIVACY)) {
            addPreferencesFromResource(R.xml.browser_preferences_privacy);
            if (mPHelper == null) {
                try {
                    mPHelper = new PrivacySettingsHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setTitle(R.string.browser_PreferencesActivity_PrivacyPreferenceTitle);
        } else if (action != null && action.equals(ACTION_ADVANCED)) {
            addPreferencesFromResource(R.xml.browser_preferences_advanced);
            if (mAHelper == null) {
                try {
                    mAHelper = new AdvancedSettingsHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setTitle(R.string.browser_PreferencesActivity_AdvancedSettingsCategoryTitle);
        } else if (action != null && action.equals(ACTION_ABOUT)) {
            // The about branch does not finish here; the dialog's dismiss listener finishes the
            // activity on API 11 and above.
            if (mHelper == null) {
                try {
                    mHelper = new PreferencesBaseHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mHelper.openAboutActivity();
        } else if (action != null && action.equals(ACTION_REPORT)) {
            if (mHelper == null) {
                try {
                    mHelper = new PreferencesBaseHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // finish() only schedules the close once onCreate returns, so the helper can still
            // start the next activity from this one within the same call; the same holds for the
            // three branches below.
            finish();
            mHelper.openFeedBackActivity();
        } else if (action != null && action.equals(ACTION_RATEUS)) {
            if (mHelper == null) {
                try {
                    mHelper = new PreferencesBaseHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finish();
            mHelper.openRateUsActivity();
        } else if (action != null && action.equals(ACTION_LIKEUS)) {
            if (mHelper == null) {
                try {
                    mHelper = new PreferencesBaseHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finish();
            mHelper.openLikeUsActivity();
        } else if (action != null && action.equals(ACTION_INSTALL_PRO)) {
            if (mHelper == null) {
                try {
                    mHelper = new PreferencesBaseHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finish();
            mHelper.openInstallPremiumActivity();
        } else if (!mAtLeastHoneycomb) {
            addPreferencesFromResource(ExConstants.browser_preferences_settings_legacy);
            if (mHelper == null) {
                try {
                    mHelper = new PreferencesBaseHelper(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Relies on the left-icon feature requested before super.onCreate under the same API
            // check.
            setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.browser_ic_btn_settings);
            setTitle(R.string.browser_PreferencesActivity_BrowserSettingsTitle);
        }
        
        // Notify the browser whenever a setting changes
        mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Command 5 is sent for every key, and the reload flag is true only for the two
                // keys named; for example, a change to "DefaultZoomLevel" sends true, while any
                // other key sends false.
                Intent intent = new Intent();
                intent.setAction("com.galvalia.screenshare.browser.ACTION");
                intent.putExtra("com.galvalia.screenshare.browser.command", 5);
                intent.putExtra("force_reload_by_settings", "BrowserEnableImages".equals(key) || "DefaultZoomLevel".equals(key));
                sendBroadcast(intent);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because registration is paired with onPause, change broadcasts go out only while this
        // activity is in the foreground.
        PreferenceManager.getDefaultSharedPreferences(this)
            .registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    /**
     * Accepts a fragment only if a header in the same XML names it, so a null or any other class
     * name is refused; the XML is reparsed on each call.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) {
            return false;
        }
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        loadHeadersFromResource(R.xml.browser_preferences_settings, headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On API 11+ without an own general helper, the homepage picker result goes to the static
        // helper of GeneralSettingsFragment. Otherwise it goes to this activity's own general
        // helper. Other request codes reach only super.
        if (mAtLeastHoneycomb && mGHelper == null) {
            if (requestCode == REQUEST_HOMEPAGE && GeneralSettingsFragment.mHelper != null) {
                GeneralSettingsFragment.mHelper.onActivityResult(requestCode, resultCode, data);
            }
            if (Constants.DEBUG_ALL) Log.e(TAG, "mGHelper = " + GeneralSettingsFragment.mHelper);
        } else {
            if (requestCode == REQUEST_HOMEPAGE && mGHelper != null) {
                mGHelper.onActivityResult(requestCode, resultCode, data);
            }
            if (Constants.DEBUG_ALL) Log.e(TAG, "mGHelper = " + mGHelper);
        }
        
        // super is called in every case, after any forwarding.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets the helpers get their context from this activity; PreferencesBaseHelper also casts it
     * back to PreferencesActivity to reach the preference screen.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
