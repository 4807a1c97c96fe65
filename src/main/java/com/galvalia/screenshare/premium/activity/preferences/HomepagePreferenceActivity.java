/*
 * Lets the user pick the home page from a spinner of three fixed entries plus a custom one, with
 * an edit box that is editable only for the custom entry. setSpinnerValueFromPreferences maps the
 * stored GeneralHomePage back to a spinner position. onSpinnerItemSelected fills the box for the
 * chosen position, and onOk writes the box text to the default shared preferences.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galvalia.screenshare.suite.browser.R;

/**
 * Class used to choose the home page
 */
public class HomepagePreferenceActivity extends BaseSpinnerCustomPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

    }

    @Override
    protected int getSpinnerPromptId() {
        return R.string.browser_HomepagePreferenceActivity_Prompt;
    }
    @Override
    protected int getSpinnerValuesArrayId() {
        return R.array.browser_HomepageValues;
    }

    @Override
    protected void onOk() {
    	String eingabe = mCustomEditText.getText().toString();
    	eingabe = eingabe.trim();
    	if(eingabe.indexOf(":") < 0){
    		eingabe = "http://" + eingabe;
    	}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("GeneralHomePage", eingabe);
        // commit writes synchronously, so the value is stored when this returns.
        ed.commit();
    }

    @Override
    protected void onSpinnerItemSelected(int position) {
        switch (position) {
        case 0:
        	mCustomEditText.setEnabled(false);
        	mCustomEditText.setText("http://www.vendor.example");
            break;
        case 1:
        	mCustomEditText.setEnabled(false);
        	mCustomEditText.setText("http://www.google.com/");
            break;
        case 2:
        	mCustomEditText.setEnabled(false);
        	mCustomEditText.setText("about:blank");
            break;
        case 3:
        	mCustomEditText.setEnabled(true);
        	// Switching to custom clears a leftover about:blank but keeps any other URL as a
        	// starting point for editing.
        	if(mCustomEditText.getText().toString().equals("about:blank")){
        		mCustomEditText.setText(null);
        	}
            break;
        // Positions outside 0 to 3 behave like the Google entry.
        default:
        	mCustomEditText.setEnabled(false);
        	mCustomEditText.setText("http://www.google.com/");
            break;
        }
    }

    @Override
    protected void setSpinnerValueFromPreferences() {
        String currentHomepage = PreferenceManager.
                getDefaultSharedPreferences(this).
                getString("GeneralHomePage", ("http://www.vendor.example"));
        if (currentHomepage.equals("http://www.vendor.example")) {
            mSpinner.setSelection(0);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("http://www.vendor.example");
        } else if (currentHomepage.equals("http://www.google.com/")) {
            mSpinner.setSelection(1);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("http://www.google.com/");
        } else if (currentHomepage.equals("about:blank")) {
            mSpinner.setSelection(2);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:blank");
        } else {
            mSpinner.setSelection(3);
            mCustomEditText.setEnabled(true);
            mCustomEditText.setText(currentHomepage);
        }
    }
}
