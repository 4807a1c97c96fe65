package com.galvalia.screenshare.premium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.premium.activity.RemoteControlPannel;
import com.galvalia.screenshare.premium.activity.RemoteKeyboardActivity;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.start.OtherDevice;
import com.galvalia.screenshare.start.TabletDevice;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's browser (master, this JVM) and the tablet's browser (slave, the tablet's own install
 * with its own ScreenShare service: OtherDevice), their devices paired over Wi-Fi. The phone's
 * host hands the browser the intents that reach it from the tablet (it is singleTask: onNewIntent),
 * and its clock goes on as time does while the test waits; the static methods below run on the
 * tablet (TabletDevice), where its host starts what its service asks for.
 */
public final class PairedBrowsers implements AutoCloseable
{
	private static final String HERE = PairedBrowsers.class.getName() + ".";
	public final Browser phone;
	public final OtherDevice tablet;
	private long clock = System.currentTimeMillis();

	private PairedBrowsers(Browser phone, OtherDevice tablet)
	{
		this.phone = phone;
		this.tablet = tablet;
	}

	/** The phone's browser showing that page, and the tablet, its browser's process up, paired with it. */
	public static PairedBrowsers start(String url) throws Exception
	{
		Browser phone = Browser.start(url);
		// its storage has room for what the tablet sends
		Host.mountStorage(phone.app, Environment.getExternalStorageDirectory());
		OtherDevice tablet = new OtherDevice(MainActivity.class.getName());
		try
		{
			tablet.call(HERE + "prepare");
			tablet.link(phone.app);
		}
		catch (Exception | AssertionError e)
		{
			tablet.close();
			throw e;
		}
		// from now on the phone's frames come as the clock goes on, as a screen's do (Robolectric's
		// come at once, so a view that redraws until a time, a scrollbar fading after a touch,
		// never let the clock go on)
		ShadowChoreographer.setPaused(true);
		return new PairedBrowsers(phone, tablet);
	}

	/** Runs the phone's main looper and hands it what reaches it until the condition holds (at most 60 s). */
	public void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			tick();
			deliver();
			Thread.sleep(20);
		}
	}

	/** Asks the tablet that method until it answers that (at most 60 s); returns the last answer. */
	public String waitForTablet(String expected, String method, String... args) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		String now;
		while (!(now = tablet.call(HERE + method, args)).equals(expected) && System.currentTimeMillis() < end)
		{
			tick();
			deliver();
			Thread.sleep(100);
		}
		return now;
	}

	/** The phone's clock goes on as time does (a frame at least): its main looper runs what is due. */
	private void tick()
	{
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(20, now - clock)));
		clock = now;
	}

	private void deliver()
	{
		Intent intent;
		while ((intent = shadowOf(phone.app).getNextStartedActivity()) != null)
		{
			// the browser's own; no test looks at the others
			if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName()))
			{
				phone.controller.newIntent(intent);
			}
		}
	}

	@Override
	public void close() throws Exception
	{
		tablet.close();
	}

	/**
	 * The host's page engine under that web view, where Robolectric's answers every call with
	 * nothing: the page records the touches and keys it gets ("touch ACTION x,y", "key CODE"),
	 * leaving keys to the view as Chromium does with those it doesn't take; it takes the focus
	 * and the room it is given; it is three screens tall at scale 1.
	 */
	public static List<String> pageEngine(final WebView view)
	{
		final List<String> got = new CopyOnWriteArrayList<String>();
		final WebViewProvider engine = ReflectionHelpers.getField(view, "mProvider");
		final WebViewProvider.ViewDelegate delegate = engine.getViewDelegate();
		final WebView.PrivateAccess access = view.new PrivateAccess();
		final Object pageDelegate = java.lang.reflect.Proxy.newProxyInstance(view.getClass().getClassLoader(),
				new Class<?>[] { WebViewProvider.ViewDelegate.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "onTouchEvent":
						MotionEvent touch = (MotionEvent) args[0];
						got.add("touch " + touch.getActionMasked() + " " + Math.round(touch.getX()) + "," + Math.round(touch.getY()));
						return true;
					case "dispatchKeyEvent":
						got.add("key " + ((KeyEvent) args[0]).getKeyCode());
						return access.super_dispatchKeyEvent((KeyEvent) args[0]);
					case "requestFocus":
						return access.super_requestFocus((Integer) args[0], (Rect) args[1]);
					case "setFrame":
						return access.super_setFrame((Integer) args[0], (Integer) args[1], (Integer) args[2], (Integer) args[3]);
					case "onMeasure":
						access.setMeasuredDimension(View.MeasureSpec.getSize((Integer) args[0]), View.MeasureSpec.getSize((Integer) args[1]));
						return null;
					default:
						return method.invoke(delegate, args);
					}
				});
		ReflectionHelpers.setField(view, "mProvider", java.lang.reflect.Proxy.newProxyInstance(view.getClass().getClassLoader(),
				new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getViewDelegate":
						return pageDelegate;
					case "getContentHeight":
						return view.getHeight() * 3;
					case "getScale":
						return 1f;
					default:
						return method.invoke(engine, args);
					}
				}));
		view.requestLayout();
		return got;
	}

	/** The system tells that device that its network went down (no internet but the link) or came up (Wi-Fi). */
	public static void network(Context device, boolean up)
	{
		NetworkInfo info = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED);
		device.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
	}

	// On the tablet

	/** The device has memory to spare, as the phone's (Browser.start). */
	static String prepare()
	{
		Browser.spareMemory(TabletDevice.app);
		return null;
	}

	/** The browser on the tablet's screen, or null. */
	static MainActivity browser()
	{
		for (Activity a : TabletDevice.activities.all())
		{
			if (a instanceof MainActivity)
			{
				return (MainActivity) a;
			}
		}
		return null;
	}

	/** The address of the tab the tablet's browser shows, and whether it asks for the desktop page. */
	static String page()
	{
		MainActivity browser = browser();
		return browser == null || browser.getCurrentWebView() == null ? "none"
				: browser.getCurrentWebView().getUrl() + (browser.getCurrentWebView().hasRequestDesktopUA() ? " desktop" : "");
	}

	/** The tablet's cookies for that address. */
	static String cookies(String url)
	{
		return android.webkit.CookieManager.getInstance().getCookie(url);
	}

	/** Its user opens the browser. */
	static String open()
	{
		TabletDevice.app.startActivity(new Intent(TabletDevice.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return null;
	}

	/** Its network went down (no internet but the link): the browser is offline. */
	static String offline()
	{
		network(TabletDevice.app, false);
		shadowOf(Looper.getMainLooper()).idle();
		return String.valueOf(browser().isNetworkUp());
	}

	/** Its user goes to that address. */
	static String go(String url)
	{
		browser().navigateToUrl(url);
		return null;
	}

	/** The address the tab loaded last and the proxy the host's web view then uses (host:port, or none). */
	static String loaded()
	{
		return shadowOf(browser().getCurrentWebView()).getLastLoadedUrl() + " "
				+ (System.getProperty("http.proxyHost") == null ? "none" : System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
	}

	/** What the browser knows of the phone's network (1 off, 2 on) and the message it shows, if any. */
	static String phoneNetwork()
	{
		int state = ReflectionHelpers.getField(browser(), "mRemoteDeviceHasNetwork");
		AlertDialog shown = ReflectionHelpers.getField(browser(), "mSingleAlertDlg");
		return state + (shown != null && shown.isShowing() ? " " + shadowOf(shown).getMessage() : "");
	}

	/** Its user opens the remote control panel (the program's data directory where Android has it receives the page images). */
	static String remoteControl()
	{
		made(new File("/data/data/" + TabletDevice.app.getPackageName() + "/rc_remote.tmp"));
		TabletDevice.app.startActivity(new Intent(TabletDevice.app, RemoteControlPannel.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return null;
	}

	/**
	 * The folders of that file are made where missing. They stay: another test run on this machine
	 * may be using them at the same time (when they went with the tablet that made them, another
	 * run's tablet could not receive its page images).
	 */
	private static void made(File file)
	{
		if (!file.getParentFile().exists())
		{
			made(file.getParentFile());
			file.getParentFile().mkdir();
		}
	}

	private static RemoteControlPannel panelShown()
	{
		return (RemoteControlPannel) TabletDevice.activities.top();
	}

	/** What the panel shows of the phone's page: its address, its scroll and the image's size. */
	static String panel()
	{
		RemoteControlPannel panel = panelShown();
		Bitmap image = ReflectionHelpers.getField(panel.findViewById(R.id.remoteWebImageView), "mWebViewDrawableImage");
		return ((TextView) panel.findViewById(R.id.urlText)).getText() + " scroll " + ReflectionHelpers.getField(panel, "mScrollY")
				+ (image == null ? " no image" : " image");
	}

	/** Its user taps the middle of the page image; returns the image view's size. */
	static String tapPanel()
	{
		View image = panelShown().findViewById(R.id.remoteWebImageView);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
		{
			MotionEvent e = MotionEvent.obtain(now, now, action, image.getWidth() / 2f, image.getHeight() / 2f, 0);
			image.dispatchTouchEvent(e);
			e.recycle();
		}
		return image.getWidth() + "x" + image.getHeight();
	}

	/** Its user taps a control of the panel: up, down, stop (the icon of the address bar), back (menu). */
	static String control(String which)
	{
		RemoteControlPannel panel = panelShown();
		if (which.equals("up") || which.equals("down"))
		{
			panel.findViewById(which.equals("up") ? R.id.btnPageUp : R.id.btnPageDown).performClick();
		}
		else if (which.equals("stop"))
		{
			panel.doOpenOrStop();
		}
		else
		{
			RoboMenu menu = new RoboMenu(panel);
			panel.onCreateOptionsMenu(menu);
			panel.onOptionsItemSelected(menu.findItem(R.id.menu_back_keypressed));
		}
		return null;
	}

	/** Its user types that address into the panel's address box and presses ENTER. */
	static String openOnPhone(String url)
	{
		EditText box = (EditText) panelShown().findViewById(R.id.urlInputBox);
		box.setText(url);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		return null;
	}

	/** Its user opens the remote keyboard. */
	static String keyboard()
	{
		TabletDevice.app.startActivity(new Intent(TabletDevice.app, RemoteKeyboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return null;
	}

	/** Its user types that text on the remote keyboard, once it shows. */
	static String type(String text)
	{
		if (!(TabletDevice.activities.top() instanceof RemoteKeyboardActivity))
		{
			return "no keyboard";
		}
		EditText box = (EditText) TabletDevice.activities.top().findViewById(R.id.virtual_inputbox);
		for (char c : text.toCharArray())
		{
			box.append(String.valueOf(c));
		}
		return "typed";
	}

	/** Its user types that word with an input method that composes it: each key rewrites the word so far. */
	static String compose(String word)
	{
		EditText box = (EditText) TabletDevice.activities.top().findViewById(R.id.virtual_inputbox);
		int start = box.length();
		for (int i = 1; i <= word.length(); i++)
		{
			box.getText().replace(start, box.length(), word.substring(0, i));
		}
		return "typed";
	}

	/** A GET of that address through the HTTP proxy at host:port, as a web view with that proxy makes it: status and body. */
	public static String fetch(String url, String host, String port) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(port))));
		c.setConnectTimeout(30000);
		c.setReadTimeout(30000);
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
		{
			return c.getResponseCode() + (c.getResponseCode() < 400 ? " " + new String(in.readAllBytes(), StandardCharsets.UTF_8) : "");
		}
	}
}
