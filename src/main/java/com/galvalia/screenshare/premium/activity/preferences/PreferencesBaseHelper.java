/*
 * Binds a preference host to actions that open other screens. The constructor finds the about,
 * report, like-us, rate-us and install-premium preferences by their action keys, attaches click
 * listeners to those present on the current screen, and removes the install-premium one. The about
 * dialog, the feedback email, the store and page links, and the memory report reach the activity
 * only through mInterface.getActivity(). A static tap counter is shared by all instances and reset
 * when the about dialog is dismissed.
 */
package com.galvalia.screenshare.premium.activity.preferences;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.screenshare.premium.activity.AboutActivity;
import com.galvalia.screenshare.premium.activity.BrowserApplication;
import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.suite.browser.R;

import java.util.Iterator;
import java.util.List;

public class PreferencesBaseHelper {
    
    /**
     * Shared by all instances; it is advanced by taps on the app-name span in the about dialog,
     * wraps back to 0 on reaching 5, so it stays in 0..4, and is reset to 0 on dismiss.
     */
    private static int mClickCount = 0;
    private IPreferenceHelper mInterface;
    /**
     * Throws if given null, so mInterface is never null afterwards. Each findPreference may return
     * null when the key is not on the current screen, and only the preferences found get a
     * listener; each listener returns true to mark the click as handled.
     */
    public PreferencesBaseHelper(IPreferenceHelper mIPreferenceHelper) throws Exception {
        if (mIPreferenceHelper == null) throw new Exception("mInterface == null");
        
        mInterface = mIPreferenceHelper;
        
        Preference aboutPref = mInterface.findPreference(PreferencesActivity.ACTION_ABOUT);
        if (aboutPref != null) aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAboutActivity();
                return true;
            }
        });
        
        Preference reportPref = mInterface.findPreference(PreferencesActivity.ACTION_REPORT);
        if (reportPref != null) reportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFeedBackActivity();
                return true;
            }
        });
        
        Preference likeusPref = mInterface.findPreference(PreferencesActivity.ACTION_LIKEUS);
        if (likeusPref != null) likeusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openLikeUsActivity();
                return true;
            }
        });
        
        Preference rateusPref = mInterface.findPreference(PreferencesActivity.ACTION_RATEUS);
        if (rateusPref != null) rateusPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openRateUsActivity();
                return true;
            }
        });
        
        Preference installPremium = mInterface.findPreference(PreferencesActivity.ACTION_INSTALL_PRO);
        if (installPremium != null) installPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                openInstallPremiumActivity();
                return true;
            }
        });
        
        // The "install premium" entry is hidden from the legacy screen
        if (installPremium != null) {
            // Only reached when the install-premium key exists on this screen; the removal goes
            // through the hosting PreferencesActivity's root screen, which may be null if no
            // preferences were added.
            PreferenceScreen pS = ((PreferencesActivity)mInterface.getActivity()).getPreferenceScreen();
            if (pS != null) {
                pS.removePreference(installPremium);
            }
        }
    }

    public void openAboutActivity() {
        
        // mRunAsMaster picks the phone or tablet app name. That name and the version are the two
        // format arguments, and the formatted text is then parsed as HTML.
        String clickableStr = mInterface.getActivity().getString(BrowserApplication.mRunAsMaster ? R.string.browser_ApplicationPhoneName : R.string.browser_ApplicationTabletName);
        SpannableString message = new SpannableString(Html.fromHtml(String.format(mInterface.getActivity().getString(R.string.browser_AboutActivity_CopyRightText), clickableStr, getVersion())));

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For example, the fifth tap raises the count to 5, which is immediately reset to
                // 0.
                mClickCount++;
                if (mClickCount >= 5) {
                    mClickCount = 0;
                }
            }
        };
        
        // The view intent is addressed explicitly to MainActivity, so the link opens in this app
        // instead of going to whatever handles ACTION_VIEW.
        View.OnClickListener webListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("www.vendor.example");
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                viewIntent.setClass(mInterface.getActivity(), MainActivity.class);
                try {
                    mInterface.getActivity().startActivity(viewIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(mInterface.getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // The web span runs from the first "www" to the end of the text. The name span covers the
        // first clickableStr.length() characters, so the formatted text must begin with the app
        // name; for a 12-character name, characters 0 to 11 are clickable.
        int webindex = message.toString().indexOf("www");
        message.setSpan(new Clickable(webListener, true), webindex, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new Clickable(clickListener), 0, clickableStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // The OK button needs no work of its own: pressing it dismisses the dialog, and that
        // triggers the dismiss listener below.
        AlertDialog mAlertDialog = new AlertDialog.Builder(mInterface.getActivity())
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {}
               })
       .setTitle(R.string.browser_AboutActivity_Title)
       .setIcon(R.drawable.browser_ic_launcher)
       .setMessage(message)
       .create();
        
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On API 11 and above, dismissing also finishes the hosting activity; below 11 the
                // legacy settings screen stays open.
                if (Build.VERSION.SDK_INT >= 11) {
                    mInterface.getActivity().finish();
                }
                
                mClickCount = 0;
            }
        });
        mAlertDialog.show();
        
        // The message view exists only once the dialog has been shown, so the movement method is
        // set after show(); without LinkMovementMethod the spans receive no clicks. Any failure
        // here is ignored and leaves the text unclickable.
        try {
            ((TextView) mAlertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Throwable ex) {}
    }
    
    /**
     * Returns the package's versionName, or a fixed message if the package lookup fails.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageManager pm = mInterface.getActivity().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(mInterface.getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(AboutActivity.class.toString(), "Unable to get application version: " + e.getMessage());
            version = "Unable to get application version.";
        }
        return version;
    }

    /**
     * A span that forwards clicks to a View.OnClickListener. The DialogInterface click does
     * nothing.
     */
    class Clickable extends ClickableSpan implements DialogInterface.OnClickListener {
        
        private final View.OnClickListener mListener;
        private final boolean mDefaultStyle;
        
        public Clickable(View.OnClickListener mListener) {
            this.mListener = mListener;
            this.mDefaultStyle = false;
        }
        
        public Clickable(View.OnClickListener mListener, boolean defaultStyle) {
            this.mListener = mListener;
            this.mDefaultStyle = defaultStyle;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
        
        @Override
        public void onClick(View widget) {
             mListener.onClick(widget);
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so ClickableSpan's own styling is skipped. With the default
            // style the text takes the paint's link color; otherwise it keeps its color and the
            // underline is turned off.
            if (mDefaultStyle) {
                ds.setColor(ds.linkColor);
            } else {
                ds.setUnderlineText(false);
            }
        }
    }

    /**
     * Sends an ACTION_SENDTO mailto intent. The subject joins the app name with versionName and
     * versionCode placed directly together; for example, name N, versionName 2.1 and code 21 give
     * "Report bugs : N v2.121". The body is the memory report, a separator line and a prompt.
     */
    public void openFeedBackActivity() {

        Uri uri = Uri.parse("mailto:support@vendor.example");
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        
        try {
            PackageInfo packInfo = mInterface.getActivity().getPackageManager().getPackageInfo(mInterface.getActivity().getPackageName(), PackageManager.GET_META_DATA);
            String sub = "Report bugs : " + 
                    (BrowserApplication.mRunAsMaster ? mInterface.getActivity().getString(R.string.browser_ApplicationPhoneName) : mInterface.getActivity().getString(R.string.browser_ApplicationTabletName)) +
                    " v" + packInfo.versionName + packInfo.versionCode;
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
            
            String msg = printMemoryInfo() + "\n" + "------------ " + "\n" + "Write your message here:\n\n\n\n\n";
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
            
            mInterface.getActivity().startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            ApplicationUtils.showOkDialog(mInterface.getActivity(), android.R.drawable.ic_dialog_alert, R.string.browser_not_found_email_apk_title, R.string.browser_not_found_email_apk_message);
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void openRateUsActivity() {
        // mRunAsMaster picks one of two download-URL string resources; if nothing can handle the
        // view intent, a short toast is shown instead.
        Uri uri = Uri.parse(BrowserApplication.mRunAsMaster ? mInterface.getActivity().getString(R.string.browser_browser_download_url) : mInterface.getActivity().getString(R.string.browser_remote_browser_download_url));
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mInterface.getActivity().startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mInterface.getActivity(), R.string.browser_no_market_player, Toast.LENGTH_SHORT).show();
        }
    }

    public void openLikeUsActivity() {
        // Addressed explicitly to MainActivity, so the page opens in this app's browser; a failure
        // to start it shows the exception message in a toast.
        Uri uri = Uri.parse("http://www.facebook.com/pages/ExamplePage/100000000000000?success=1");
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        viewIntent.setClass(mInterface.getActivity(), MainActivity.class);
        try {
            mInterface.getActivity().startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mInterface.getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void openInstallPremiumActivity() {
        // Same flow as openRateUsActivity, using the server or client premium download URL chosen
        // by mRunAsMaster.
        Uri uri = Uri.parse(BrowserApplication.mRunAsMaster ? mInterface.getActivity().getString(R.string.browser_MarketStrategy_PremiumBrowserServerDownloadUrl) : mInterface.getActivity().getString(R.string.browser_MarketStrategy_PremiumBrowserClientDownloadUrl));
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mInterface.getActivity().startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mInterface.getActivity(), R.string.browser_no_market_player, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Builds plain text. The system-wide available memory and threshold are in bytes and are
     * divided by 1024, so 2097152 prints as 2048 kB; then comes the low-memory flag, followed by
     * this process's dirty and PSS totals as Debug.MemoryInfo reports them.
     */
    public String printMemoryInfo() {
        
        ActivityManager actManager = (ActivityManager) mInterface.getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        
        String result = new String();
        result += "memoryInfo.availMem " + memInfo.availMem / 1024 + " kB\n";
        result += "memoryInfo.lowMemory " + memInfo.lowMemory + "\n";
        result += "memoryInfo.threshold " + memInfo.threshold / 1024 + " kB\n";
        
        // Only this process's id is requested, so the loop runs once for each entry returned for
        // that single pid.
        int[] pids = new int[1];
        pids[0] = android.os.Process.myPid(); // get your own application Process id
        Debug.MemoryInfo[] memoryInfoArray = actManager.getProcessMemoryInfo(pids);
        for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
            result += (String.format("** MEMINFO in pid %d [%s] **\n",
                    pids[0],
                    getAppName(pids[0])
                    ));
            
            result += "pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n";
            result += "pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n";
            result += "pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n";
        }
        return result;
    }
    
    /**
     * Scans the running processes for pID and returns its process name only when that name
     * resolves to an installed application. Otherwise it returns an empty string; errors are
     * logged and the scan goes on.
     */
    private String getAppName(int pID) {

        String processName = "";
        ActivityManager am = (ActivityManager) mInterface.getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        List<?> l = am.getRunningAppProcesses();
        Iterator<?> i = l.iterator();
        PackageManager pm = mInterface.getActivity().getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
            try {
                if (info.pid == pID) {
                    // Throws if the process name is not an installed package
                    pm.getApplicationLabel(pm
                            .getApplicationInfo(info.processName,
                                    PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
                Log.e("Process", "Error>> :" + e.toString());
            }
        }
        return processName;
    }
    
}
