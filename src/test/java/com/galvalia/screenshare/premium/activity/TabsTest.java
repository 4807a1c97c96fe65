package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.suite.browser.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 2: tabs are opened, switched (tab grid, fling, back and forward), closed; at most six stay
 * open, and the idlest go when memory runs low.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TabsTest
{
	private Browser browser;

	private SpdWebView newTab(String address)
	{
		browser.activity.findViewById(R.id.newWindowBtn).performClick();
		browser.idle();
		browser.type(address);
		return browser.tab();
	}

	/** The tab shown on screen, which must be the browser's current tab. */
	private SpdWebView shown()
	{
		ViewFlipper flipper = (ViewFlipper) browser.activity.findViewById(R.id.ViewFlipper);
		SpdWebView tab = browser.activity.getAllWebViewsWithOrder().get(flipper.getDisplayedChild());
		assertSame(browser.tab(), tab);
		assertSame(tab.mParentView, flipper.getCurrentView());
		return tab;
	}

	private void fling(float fromX, float toX)
	{
		long t = SystemClock.uptimeMillis();
		float step = (toX - fromX) / 3;
		browser.tab().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		browser.tab().dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, fromX + step, 100, 0));
		browser.tab().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, fromX + 2 * step, 100, 0));
		browser.tab().dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, toX, 100, 0));
		browser.idle();
	}

	private GridView grid()
	{
		browser.activity.findViewById(R.id.windowsBtn).performClick();
		ActivityController<GridWebViews> grid = Robolectric.buildActivity(GridWebViews.class,
				shadowOf(browser.activity).getNextStartedActivityForResult().intent).setup();
		return (GridView) grid.get().findViewById(R.id.myGrid);
	}

	@Test
	public void openSwitchAndCloseTabs() throws Exception
	{
		browser = Browser.start();
		List<SpdWebView> tabs = browser.activity.getAllWebViewsWithOrder();
		SpdWebView a = browser.tab();
		SpdWebView b = newTab("b.example.test");
		SpdWebView c = newTab("c.example.test");
		assertEquals(3, tabs.size());
		assertEquals("http://c.example.test", shown().getUrl());

		// back and forward (the menu's first item)
		browser.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		browser.idle();
		assertSame(b, shown());
		browser.menu(0);
		assertSame(c, shown());
		// forward on the last tab stays there and says why
		browser.menu(0);
		assertSame(c, shown());
		assertEquals("There is no next window.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// fling to the left shows the next tab (round to the first), to the right the previous
		fling(250, 20);
		assertSame(a, shown());
		fling(20, 250);
		assertSame(c, shown());

		// the grid: a tap shows that tab, the close button closes one
		GridView tiles = grid();
		assertEquals(3, tiles.getAdapter().getCount());
		tiles.getAdapter().getView(1, null, tiles).findViewById(R.id.ItemImage).performClick();
		browser.idle();
		assertSame(b, shown());
		tiles = grid();
		tiles.getAdapter().getView(0, null, tiles).findViewById(R.id.closeBtn).performClick();
		browser.idle();
		assertEquals(2, tiles.getAdapter().getCount());
		assertEquals(2, tabs.size());
		assertSame(b, shown());

		// at most six: a seventh takes the place of the idlest
		List<SpdWebView> opened = new ArrayList<SpdWebView>(tabs);
		for (int i = 0; i < 5; i++)
		{
			opened.add(newTab("t" + i + ".example.test"));
		}
		assertEquals(6, tabs.size());
		assertTrue(!tabs.contains(c));
		assertSame(opened.get(opened.size() - 1), shown());

		// low memory: just over half of the others go, the idlest first
		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		low.availMem = 20L * 1024 * 1024;
		shadowOf((ActivityManager) browser.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
		SpdWebView current = browser.tab();
		browser.activity.onLowMemory();
		browser.idle();
		assertEquals(3, tabs.size());
		assertSame(current, shown());
		assertTrue(tabs.contains(opened.get(opened.size() - 2)));
		assertTrue(tabs.contains(opened.get(opened.size() - 3)));
	}
}
