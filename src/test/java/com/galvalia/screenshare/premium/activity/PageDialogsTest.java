/*
 * Plays the page-side chrome client calls of one tab and checks how the browser answers each.
 * Callbacks and the JsResult receiver append to answers, and the test removes entries from the
 * front, so the order of the steps matters. The steps cover a video shown fullscreen and closed
 * with BACK, then the alert, confirm and prompt dialogs, the location prompt, and the file chooser
 * whose activity result comes back to the page.
 */
package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.suite.browser.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 7: what a page asks of the browser (the host's WebView calls the page's chrome client as a
 * page asks): its video fullscreen until BACK, JavaScript alert, confirm and prompt, the
 * location prompt, and the file chooser with its result.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PageDialogsTest
{
	/**
	 * Each callback adds an entry, and assertions remove from index 0, so entries must arrive in
	 * step order.
	 */
	private final List<Object> answers = new ArrayList<Object>();
	private final JsResult.ResultReceiver page = new JsResult.ResultReceiver()
	{
		public void onJsResultComplete(JsResult result)
		{
			// A confirmed prompt adds its text; any other result adds its boolean. The alert's OK
			// is the true that comes before "Bob", so the cancelled confirm adds nothing here.
			answers.add(result instanceof JsPromptResult && result.getResult() ? ((JsPromptResult) result).getStringResult() : result.getResult());
		}
	};

	private static boolean fullscreen(Activity activity)
	{
		// Tests the fullscreen bit in the window's layout flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void videoJavaScriptDialogsLocationAndFileChooser() throws Exception
	{
		final Browser browser = Browser.start("http://example.test/");
		SpdWebView tab = browser.tab();
		WebChromeClient chrome = tab.getWebChromeClient();

		FrameLayout video = new FrameLayout(browser.activity);
		VideoView player = new VideoView(browser.activity);
		video.addView(player);
		player.requestFocus();
		// The video is a frame holding a focused player, as a page's custom view would be.
		chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback()
		{
			public void onCustomViewHidden()
			{
				answers.add("video hidden");
			}
		});
		// The browser shows the frame in a container placed directly in the window's decor view.
		assertSame(browser.activity.getWindow().getDecorView(), ((View) video.getParent()).getParent());
		assertTrue(fullscreen(browser.activity));
		// BACK down and up removes the container, clears fullscreen and calls the view's hidden
		// callback.
		browser.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(((View) video.getParent()).getParent());
		assertFalse(fullscreen(browser.activity));
		assertEquals("video hidden", answers.remove(0));

		// Returning true means the browser shows its own dialog for the page.
		assertTrue(chrome.onJsAlert(tab, tab.getUrl(), "Saved", new JsResult(page)));
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		browser.press(DialogInterface.BUTTON_POSITIVE);
		JsResult leave = new JsResult(page);
		assertTrue(chrome.onJsConfirm(tab, tab.getUrl(), "Leave?", leave));
		browser.press(DialogInterface.BUTTON_NEGATIVE);
		// (the host's JsResult records a cancel)
		assertTrue(shadowOf(leave).wasCancelled());
		// The page's default text "Ann" is prefilled in the input, and the test replaces it before
		// pressing OK.
		assertTrue(chrome.onJsPrompt(tab, tab.getUrl(), "Name?", "Ann", new JsPromptResult(page)));
		EditText input = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.JavaScriptPromptInput);
		assertEquals("Ann", input.getText().toString());
		input.setText("Bob");
		browser.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(true, answers.remove(0));
		assertEquals("Bob", answers.remove(0));

		chrome.onGeolocationPermissionsShowPrompt("http://example.test", new GeolocationPermissions.Callback()
		{
			public void invoke(String origin, boolean allow, boolean retain)
			{
				answers.add(origin + " " + allow + " " + retain);
			}
		});
		browser.press(DialogInterface.BUTTON_POSITIVE);
		// OK grants the location for that origin, without keeping the choice.
		assertEquals("http://example.test true false", answers.remove(0));

		// the device's storage and its media store, which the system asks to turn the camera's output file into a content address
		Host.mountStorage(browser.app, Environment.getExternalStorageDirectory());
		assertTrue(chrome.onShowFileChooser(tab, new ValueCallback<Uri[]>()
		{
			public void onReceiveValue(Uri[] files)
			{
				answers.add(files);
			}
		}, null));
		// The file chooser starts for a result: an ACTION_CHOOSER wrapping GET_CONTENT.
		ShadowActivity.IntentForResult chooser = shadowOf(browser.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The returned data address reaches the page as an array of one.
		shadowOf(browser.activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, (Uri[]) answers.remove(0));
	}
}
