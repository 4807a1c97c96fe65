/*
 * Base activity for the service screens: it installs a process-wide uncaught-exception handler,
 * tells ServiceApplication whether an activity is started, and keeps at most one alert dialog
 * open. showAlertDialogCommon creates a MyAlertDialog on the UI thread, which registers itself as
 * the current SupportDialog so resetSupportDialogWidth can resize it after a configuration change.
 * finishDialog and dismissAlertDialogCommon clear both references, and onStop closes any open
 * alert. Dialog width comes from getScreenWidth.
 */
package com.galvalia.screenshare.service.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.tools.Tools;

public class SupportActivity extends Activity {
    public static final String TAG = "SupportActivity";

    /**
     * Dialog with the full-height style; subclasses call setTitle and resetWidth after setting
     * their content view, since both look up views in it.
     */
    class SupportDialog extends Dialog {

        public SupportDialog(Context context) {
            super(context, ResHelper.getStyleServiceFullHeightDialog());
        }

        /**
         * Does nothing by default; MyAlertDialog overrides it.
         */
        public void resetWidth() {
        }

        public void setTitle(String title) {
            // A null or empty title hides the whole title line instead of showing a blank one;
            // both lookups tolerate a layout without those views.
            if (TextUtils.isEmpty(title)) {
                LinearLayout ll = (LinearLayout) findViewById(ResHelper
                        .getIdServiceMyDialogTitleLine());
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }
            } else {
                TextView titleTv = (TextView) findViewById(ResHelper.getIdServiceMyDialogTitle());
                if (titleTv != null) {
                    titleTv.setText(title);
                }
            }
        }
    }

    class MyAlertDialog extends SupportDialog {
        private final String mTitle;
        private final String mContent;
        private final boolean mShowCheckBox;

        private TextView contentTextView;
        private Button abOKBtn;
        private CheckBox neverShowCheckBox;

        public MyAlertDialog(Context context, String title, String content, boolean showCheckBox) {
            super(context);

            // Registering at construction makes this dialog the one resetSupportDialogWidth
            // resizes, replacing any earlier one.
            setSupportDialog(this);

            mTitle = title;
            mContent = content;
            mShowCheckBox = showCheckBox;
        }

        public void resetWidth() {
            // 40 pixels narrower than getScreenWidth; a 1280x800 landscape display gives 1200 and
            // so a 1160-pixel dialog.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getScreenWidth() - 40,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            LinearLayout lll = (LinearLayout) findViewById(ResHelper.getIdServiceSetupAlertDlg());
            lll.setLayoutParams(lp);
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The content view is set before resetWidth and setTitle because both look up views in
            // it.
            setContentView(ResHelper.getLayoutServiceAlertDlg());

            resetWidth();
            setTitle(mTitle);

            contentTextView = (TextView) findViewById(ResHelper.getIdServiceAlertContentText());
            // Content is rendered as HTML, so markup in the string is shown formatted.
            contentTextView.setText(Html.fromHtml(mContent));

            neverShowCheckBox = (CheckBox) findViewById(ResHelper.getIdServiceNeverShow());
            neverShowCheckBox.setOnCheckedChangeListener(mOnCheckedChangedListener);

            if (!mShowCheckBox) {
                LinearLayout neverShowlayout = (LinearLayout) findViewById(ResHelper
                        .getIdServiceNeverShowArea());
                neverShowlayout.setVisibility(View.GONE);
            }

            abOKBtn = (Button) findViewById(ResHelper.getIdServiceAlertOk());
            abOKBtn.setOnClickListener(abOKClickListener);
        }

        protected void onStop() {
            Log.i(TAG, "MyAlertDialog, onStop");

            // Stopping also clears the activity's references, so a later showAlertDialogCommon can
            // create a new dialog.
            finishDialog();

            super.onStop();
        }

        private CompoundButton.OnCheckedChangeListener mOnCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getId() == ResHelper.getIdServiceNeverShow()) {
                    // Stores the inverse: ticking never-show saves false.
                    Tools.saveShowSetupDialog(SupportActivity.this, !isChecked);
                }
            }
        };

        private View.OnClickListener abOKClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int clickId = v.getId();
                if (clickId == ResHelper.getIdServiceAlertOk()) {
                    finishDialog();
                }
            }
        };

        /**
         * Closes the dialog and clears both mSupportDialog and mMyAlertDialog. It runs from OK and
         * again from onStop, which the isShowing check and the null assignments tolerate;
         * exceptions from dismiss are only printed.
         */
        private synchronized void finishDialog() {
            mShowSetupDialog = false;

            try {
                if (isShowing()) {
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            setSupportDialog(null);
            synchronized (mMyAlertDialogLock) {
                mMyAlertDialog = null;
            }
        }
    }

    /**
     * Set false whenever an alert is finished.
     */
    protected boolean mShowSetupDialog = true;

    private final Object mSupportDialogLock = new Object();
    private SupportDialog mSupportDialog = null;

    private final Object mMyAlertDialogLock = new Object();
    private MyAlertDialog mMyAlertDialog;

    /**
     * Static, so it is captured once for the whole process.
     */
    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is the handler for every thread in the process, and each onCreate replaces it. An
        // uncaught exception prints the trace, finishes the activity that set it last and is then
        // passed on to the handler that was in place before the first SupportActivity.
        if (sDefaultHandler == null) {
            sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace(System.err);
                finish();
                if (sDefaultHandler != null) {
                    sDefaultHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    protected void onStart() {
        super.onStart();

        Log.i(TAG, "onStart");

        // Paired with the false set in onStop.
        ServiceApplication.instance.setActivityRunning(true);
    }

    protected void onStop() {
        Log.i(TAG, "onStop");

        // Remove showing dialogs if activity leave.
        dismissAlertDialogCommon();

        ServiceApplication.instance.setActivityRunning(false);
        super.onStop();
    }

    /**
     * Returns the display width in pixels, less 80 when the display is wider than tall: 1280x800
     * gives 1200, while 720x1280 gives 720.
     */
    public final int getScreenWidth() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);

        int width = metric.widthPixels;
        int height = metric.heightPixels;
        if (width > height) {
            width -= 80;
        }

        return width;
    }

    protected final void setSupportDialog(SupportDialog supportDialog) {
        synchronized (mSupportDialogLock) {
            mSupportDialog = supportDialog;
        }
    }

    protected final void resetSupportDialogWidth() {
        synchronized (mSupportDialogLock) {
            // Only a dialog that is registered and showing is resized.
            if (mSupportDialog != null && mSupportDialog.isShowing()) {
                mSupportDialog.resetWidth();
            }
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread. While an alert exists, further
     * calls are dropped together with their title and content.
     */
    protected final void showAlertDialogCommon(String title, String content,
            boolean show_checkbox) {
        Log.i(TAG, "showAlertDialogCommon, show MyAlertDialog");

        final String fTitle = title;
        final String fContent = content;
        final boolean fShowCheckBox = show_checkbox;

        runOnUiThread(new Runnable() {
            public void run() {
                synchronized (mMyAlertDialogLock) {
                    if (mMyAlertDialog == null) {
                        Log.i(TAG, "showAlertDialogCommon, show MyAlertDialog, do");
                        mMyAlertDialog = new MyAlertDialog(SupportActivity.this, fTitle, fContent,
                                fShowCheckBox);
                        mMyAlertDialog.show();
                    }
                }
            }
        });
    }

    protected final void dismissAlertDialogCommon() {
        Log.i(TAG, "dismissAlertDialogCommon, dismiss MyAlertDialog");

        // The support dialog reference is cleared even when no alert is open.
        setSupportDialog(null);

        synchronized (mMyAlertDialogLock) {
            if (mMyAlertDialog != null && mMyAlertDialog.isShowing()) {
                Log.i(TAG, "dismissAlertDialogCommon, dismiss MyAlertDialog, do");
                mMyAlertDialog.dismiss();
            }
            // Cleared even when the dialog is not showing, so the next showAlertDialogCommon
            // creates a fresh dialog.
            mMyAlertDialog = null;
        }
    }
}
