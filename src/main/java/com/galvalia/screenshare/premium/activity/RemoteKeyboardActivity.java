package com.galvalia.screenshare.premium.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;

import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.suite.browser.R;

/**
 * Forwards each edit in the input box to the screen share service as a key-down event sent with
 * the code -569.
 */
public class RemoteKeyboardActivity extends Activity {
	private static final String TAG = "RemoteKeyboardActivity";
	private static final boolean DEBUG = true;

	private EditText mVirtualInputBox;

	/** Screen Sharing Service  */
	private MyScreenShareService mScreenShareService ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.browser_remote_keyboard_activity);
		
		// Read once at creation. The application's service must already be set, or the text
		// listener fails on its first call.
		mScreenShareService = BrowserApplication.instance.mScreenShareService;

		mVirtualInputBox = (EditText) super.findViewById(R.id.virtual_inputbox);
		
		mVirtualInputBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (DEBUG) {
					Log.d(TAG, "onTextChanged : " + s.subSequence(start, start+count));
				}
				// A change that inserts nothing is a deletion and is sent as a single DEL key.
				// Otherwise only the first newly inserted character, past the length of the replaced
				// text, is sent, as the key that types it, so a paste of several characters sends one key.
				if(count ==0){
					mScreenShareService.sendCustomerData(
							-569,
							ApplicationUtils.parseKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL).getBytes()
							);
				}else{
					mScreenShareService.sendCustomerData(
							-569,
							ApplicationUtils.parseKeyEvent(KeyEvent.ACTION_DOWN, keyCodeOf(s.charAt(start + Math.min(before, count - 1)))).getBytes()
							);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (DEBUG) {
					Log.d(TAG, "beforeTextChanged : " + s.subSequence(start, start+count));
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
				Log.e(TAG, "afterTextChanged:\t" + s.toString());
			}

		});

	}

	/**
	 * The key that types that character on the virtual keyboard, its modifiers (shift) aside, or
	 * KEYCODE_UNKNOWN.
	 */
	private static int keyCodeOf(char c) {
		KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] { c });
		if (events != null) {
			for (KeyEvent event : events) {
				if (!KeyEvent.isModifierKey(event.getKeyCode())) {
					return event.getKeyCode();
				}
			}
		}
		return KeyEvent.KEYCODE_UNKNOWN;
	}

}
