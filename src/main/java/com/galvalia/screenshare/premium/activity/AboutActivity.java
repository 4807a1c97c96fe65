package com.galvalia.screenshare.premium.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvalia.screenshare.suite.browser.R;

/**
 * Shows the application name, version and copyright; the close button ends it.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_about_activity);
        setTitle(R.string.browser_AboutActivity_Title);

        String appName = getString(BrowserApplication.mRunAsMaster ? R.string.browser_ApplicationPhoneName
                : R.string.browser_ApplicationTabletName);
        TextView copyRight = (TextView) findViewById(R.id.AboutActivity_CopyRight);
        // The format string takes the app name as its first argument and the version as its
        // second; Html.fromHtml turns its markup into styled text.
        copyRight.setText(Html.fromHtml(String.format(getString(R.string.browser_AboutActivity_CopyRightText),
                appName, getVersion())));
        // Without LinkMovementMethod, links in the HTML would show but not respond to taps.
        copyRight.setMovementMethod(LinkMovementMethod.getInstance());

        Button closeButton = (Button) findViewById(R.id.AboutActivity_CloseBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads this package's versionName; if the package can't be found, the version shows as empty
     * text.
     */
    private String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
