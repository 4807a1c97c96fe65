package com.galvalia.screenshare.premium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.start.Host;
import com.galvalia.screenshare.start.HostPages;
import com.galvalia.screenshare.suite.browser.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The browser started from its start, in a test: its process (:remoteScreenShareBrowser) made
 * as the system makes it, the ScreenShare service's process hosted beside it, MainActivity
 * started by the launcher's intent or a VIEW intent, and the page waiting for the service shown
 * once the bind is answered. The parts keep their state in static singletons: one browser a test
 * class.
 */
public final class Browser
{
	public final Application app;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	private Browser(Application app, ActivityController<MainActivity> controller)
	{
		this.app = app;
		this.controller = controller;
		this.activity = controller.get();
	}

	/** As the launcher's browser item starts it. */
	public static Browser start() throws Exception
	{
		return start(new Intent());
	}

	/** With a VIEW intent for that url. */
	public static Browser start(String url) throws Exception
	{
		return start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static Browser start(Intent intent) throws Exception
	{
		Host.setProcess(Host.find(MainActivity.class.getName()).process);
		Application app = RuntimeEnvironment.getApplication();
		spareMemory(app);
		Host.startServices(app);
		intent.setClassName(app, MainActivity.class.getName());
		Browser browser = new Browser(app, show(Robolectric.buildActivity(MainActivity.class, intent).setup()));
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return browser.tab() != null && browser.tab().getUrl() != null;
			}
		});
		return browser;
	}

	/** The device has memory to spare (Robolectric's host reports none free). */
	public static void spareMemory(Context device)
	{
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) device.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	/** Taps the item at that position of the menu that the settings button opens. */
	public void menu(int position)
	{
		activity.findViewById(R.id.SettingsBtn).performClick();
		tap((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.menulist), position);
	}

	/** Taps the item at that position of a list (a menu's, a dialog's, a screen's). */
	public void tap(ListView list, int position)
	{
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		idle();
	}

	/**
	 * The system's part for a screen shown: its window is visible (Robolectric's window session
	 * leaves it hidden) and has the focus; a text box's suggestions drop down only then.
	 */
	public static <T extends Activity> ActivityController<T> show(ActivityController<T> screen)
	{
		((ViewRootImpl) screen.get().getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
		return screen.windowFocusChanged(true);
	}

	/** Starts the screen that the program asked for last, as the system starts it. */
	public <T extends Activity> T open(Class<T> screen)
	{
		T started = show(Robolectric.buildActivity(screen, shadowOf(app).getNextStartedActivity()).setup()).get();
		idle();
		return started;
	}

	/** Hands the result of a finished screen back to the screen that asked for it, from. */
	public void result(Activity from, Activity screen)
	{
		shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Taps that button (DialogInterface.BUTTON_*) of the dialog shown last. */
	public void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Long-presses the row at that position of a list, then taps that item of its menu. */
	public void longPress(ListView list, int position, String item)
	{
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		idle();
		choose(item);
	}

	/** Taps the item of that label in the list of the dialog shown last (a menu's, a choice's). */
	public void choose(String item)
	{
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (item.equals(items.getAdapter().getItem(i).toString()))
			{
				tap(items, i);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** The text of that view in each row of a list, in order, once the rows are up to date. */
	public String rows(ListView list, int text)
	{
		idle();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			rows.append(i == 0 ? "" : ", ").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(text)).getText());
		}
		return rows.toString();
	}

	/** Types that entry in the URL bar and presses Enter. */
	public void type(String entry)
	{
		activity.findViewById(R.id.UrlText).performClick();
		AutoCompleteTextView edit = (AutoCompleteTextView) activity.findViewById(R.id.RealUrlText);
		edit.setText(entry);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** Goes to that address from the URL bar; the host reports the page's load, so titled. */
	public void visit(String address, String title)
	{
		type(address);
		HostPages.start(tab());
		HostPages.title(tab(), title);
		HostPages.finish(tab());
		idle();
	}

	/** The tab shown. */
	public SpdWebView tab()
	{
		return activity.getCurrentWebView();
	}

	/**
	 * Runs the main looper for a frame (its clock 20 ms on): what a view posts behind the frame's
	 * layout (a dialog button's click) runs once the frame is drawn.
	 */
	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper, a frame at a time, until the condition holds (at most 10 s). */
	public void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 500; i++)
		{
			idle();
			if (condition.call())
			{
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
