/*
 * Shows a titled tip dialog with a message, an OK button and a never-show checkbox. Pressing OK
 * and stopping the dialog both run finishDialog. When the checkbox option is on, finishDialog
 * records the checkbox in the shared preferences from Controller, then it dismisses the dialog.
 */
package com.galvalia.screenshare.premium.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.suite.browser.R;

public class TipsAlertDialog extends Dialog {
	private final String mTitle;
	private final String mContent;
	private final boolean mShowCheckBox;
	private Button abOKBtn;
	private CheckBox neverShowCheckBox;
	private TextView contentTextView;
	private android.view.View.OnClickListener abOKClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.alert_ok) {
				finishDialog();
			}
		}

	};

	/**
	 * The title goes straight to the dialog, while the content is kept and only placed in the text
	 * view once onCreate has inflated the layout.
	 */
	public TipsAlertDialog(Context context, String title, String content,
			boolean showCheckBox) {
		super(context);
		setTitle(title);
		this.mTitle = title;
		this.mContent = content;
		this.mShowCheckBox = showCheckBox;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_tip_activity);
		contentTextView = (TextView) findViewById(R.id.alert_content_text);
		contentTextView.setText(mContent);
		neverShowCheckBox = (CheckBox) findViewById(R.id.never_show);
		abOKBtn = (Button) findViewById(R.id.alert_ok);
		abOKBtn.setOnClickListener(abOKClickListener);
	}

	/**
	 * Recording the choice here as well means closing the dialog any other way, such as with back,
	 * still saves the checkbox state.
	 */
	protected void onStop() {
		finishDialog();
		super.onStop();
	}

	private synchronized void finishDialog() {
		if (mShowCheckBox) {
			SharedPreferences.Editor edit = Controller.getInstance().getPreferences().edit();
			// Stored inverted: a ticked never-show box saves false under ShowSyncingActionTips.
			edit.putBoolean("ShowSyncingActionTips",
					!neverShowCheckBox.isChecked());
			edit.commit();
		}
		dismiss();
	}
}
