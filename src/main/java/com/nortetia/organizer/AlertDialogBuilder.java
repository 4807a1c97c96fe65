/*
 * Builds alert dialogs that swallow the Search and Menu keys: create and show both install the key
 * listener first, so dialogs made through either call consume those keys.
 */
package com.nortetia.organizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class AlertDialogBuilder extends AlertDialog.Builder {

	public AlertDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog create() {
		disableSearchMenuKey();
		return super.create();
	}

	@Override
	public AlertDialog show() {
		disableSearchMenuKey();
		return super.show();
	}

	private void disableSearchMenuKey() {
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true marks these two keys as handled; every other key returns false
				// and keeps its default handling.
				return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_MENU;
			}
		});
	}
}
