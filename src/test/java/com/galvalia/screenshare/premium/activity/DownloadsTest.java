package com.galvalia.screenshare.premium.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TabHost;

import com.galvalia.screenshare.premium.Browser;
import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.events.EventController;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.utils.IOUtils;
import com.galvalia.screenshare.start.HostPages;
import com.galvalia.screenshare.suite.browser.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 6: a link to a file, served on 127.0.0.1, downloads into the download folder with progress
 * events; the downloads screen (the menu) lists the running and the finished downloads, stops
 * one, opens and deletes a file; the same link again asks first; a file that an app views goes
 * to that app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadsTest
{
	/**
	 * The server listens on port 0, so the system picks a free port, and site is built from that
	 * port after start.
	 */
	private final HttpServer server;
	private final String site;
	/**
	 * Each byte is its index cast to a byte, so the pattern repeats every 256 bytes; the
	 * downloaded file is compared with it byte for byte.
	 */
	private final byte[] report = new byte[64 * 1024];
	/** The slow file's second half waits for it. */
	private final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * The listener may be called off the test thread, so both adding to this list and reading it
	 * hold its lock.
	 */
	private final List<String> events = new ArrayList<String>();
	private Browser browser;

	public DownloadsTest() throws IOException
	{
		for (int i = 0; i < report.length; i++)
		{
			report[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only report.zip names its file in the disposition; slow.bin is a bare attachment, and
		// paper.pdf has no disposition at all.
		serve("/report.zip", "application/zip", "attachment; filename=report.zip", null);
		serve("/slow.bin", "application/octet-stream", "attachment", slow);
		serve("/paper.pdf", "application/pdf", null, null);
		server.start();
		site = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Serves the report's bytes as that file, in eight parts; the fifth waits for wait. */
	private void serve(String path, final String type, final String disposition, final CountDownLatch wait)
	{
		server.createContext(path, new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.getResponseHeaders().set("Content-Type", type);
				if (disposition != null)
				{
					exchange.getResponseHeaders().set("Content-Disposition", disposition);
				}
				// A HEAD request gets the headers and the full length but no body; -1 tells the
				// server that no body follows.
				if (exchange.getRequestMethod().equals("HEAD"))
				{
					exchange.getResponseHeaders().set("Content-Length", Integer.toString(report.length));
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
					return;
				}
				// The whole length is declared up front, and the body is then written as 8 parts
				// of 8192 bytes each; for example, part 3 writes bytes 24576 to 32767.
				exchange.sendResponseHeaders(200, report.length);
				try (OutputStream body = exchange.getResponseBody())
				{
					for (int part = 0; part < 8; part++)
					{
						// With a latch, the handler stops before part 4, after exactly half the
						// bytes. If the wait times out after 10 seconds, await returns false and
						// the rest is sent anyway.
						if (part == 4 && wait != null)
						{
							try
							{
								wait.await(10, TimeUnit.SECONDS);
							}
							catch (InterruptedException e)
							{
								throw new IOException(e);
							}
						}
						body.write(report, part * report.length / 8, report.length / 8);
						// Flushing each part lets the client see the bytes arrive in steps, which
						// gives several progress events.
						body.flush();
					}
				}
			}
		});
	}

	@After
	public void stopServer()
	{
		// Releasing the latch first lets a handler still waiting at the half finish before stop(0)
		// closes the server without delay.
		slow.countDown();
		server.stop(0);
	}

	/** Follows a link to that file of the site: the page hands it on as a download. */
	private void follow(String file) throws IOException
	{
		browser.type(site + file);
		// The tab hands the typed address on as a download; idle then runs the main looper's
		// pending tasks so the download is registered.
		HostPages.download(browser.tab());
		browser.idle();
	}

	private void waitFor(final DownloadItem item, final boolean finished) throws Exception
	{
		browser.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// With finished false, this waits only until some bytes have arrived, that is,
				// until the download is running.
				return finished ? item.isFinished() : item.getProgress() > 0;
			}
		});
	}

	private static int progress(String event)
	{
		// Reads the number after the prefix; "PROGRESS 50" gives 50.
		return Integer.parseInt(event.substring("PROGRESS ".length()));
	}

	private static ListView list(FragmentDownloadTabs screen, String tab)
	{
		return ((ListFragment) screen.getSupportFragmentManager().findFragmentByTag(tab)).getListView();
	}

	@Test
	public void downloadListStopOpenDeleteAndView() throws Exception
	{
		// Storage is mounted before the browser starts, because the download folder lies on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		browser = Browser.start("http://example.test/files");
		EventController.getInstance().addDownloadListener(new IDownloadEventsListener()
		{
			public void onDownloadEvent(String event, Object data)
			{
				synchronized (events)
				{
					// Events are recorded as the short name plus the item's progress, for example
					// "START 0".
					events.add(event.replace("EVT_DOWNLOAD_ON_", "") + " " + ((DownloadItem) data).getProgress());
				}
			}
		});
		File folder = IOUtils.getDownloadFolder();

		follow("/report.zip");
		// Index 0 is the newest download; the list shown later runs newest first.
		DownloadItem first = Controller.getInstance().getDownloadList().get(0);
		waitFor(first, true);
		assertTrue(first.isSucceed());
		assertArrayEquals(report, Files.readAllBytes(new File(folder, "report.zip").toPath()));
		synchronized (events)
		{
			// started, then its progress in steps up to 100 (as the parts come), then finished
			assertEquals("START 0", events.get(0));
			assertEquals("PROGRESS 100", events.get(events.size() - 2));
			assertEquals("FINISHED 100", events.get(events.size() - 1));
			// The strict rise is checked over every event between the first and the last, and more
			// than 4 events means at least three progress steps.
			assertTrue(events.size() > 4);
			for (int i = 2; i < events.size() - 1; i++)
			{
				assertTrue(progress(events.get(i - 1)) < progress(events.get(i)));
			}
		}

		// the same link again: only once confirmed
		follow("/report.zip");
		// Still one item, because the second download waits for the dialog's answer.
		assertEquals(1, Controller.getInstance().getDownloadList().size());
		browser.press(DialogInterface.BUTTON_POSITIVE);
		DownloadItem second = Controller.getInstance().getDownloadList().get(0);
		waitFor(second, true);
		// The second copy keeps the first file and gets "-1" before the extension.
		assertEquals(new File(folder, "report-1.zip").getPath(), second.getFileName());

		// a file that stays half-way: stopped from the list of downloads, then removed with its part
		follow("/slow.bin");
		DownloadItem stopped = Controller.getInstance().getDownloadList().get(0);
		// Some bytes have arrived, so the server is now holding this file at its halfway point.
		waitFor(stopped, false);
		browser.menu(4);
		FragmentDownloadTabs screen = browser.open(FragmentDownloadTabs.class);
		ListView downloading = list(screen, "downloading");
		assertEquals("slow.bin, report-1.zip, report.zip", browser.rows(downloading, R.id.DownloadRow_FileName));
		browser.longPress(downloading, 0, "Stop download");
		// Releasing the server lets the stopped connection end, and the item then reports finished
		// while still marked paused.
		slow.countDown();
		waitFor(stopped, true);
		assertTrue(stopped.isPaused());
		assertTrue(browser.rows(downloading, R.id.DownloadRow_Url).startsWith(site + "/slow.bin (paused), "));
		browser.longPress(downloading, 0, "Remove from list");
		assertEquals("report-1.zip, report.zip", browser.rows(downloading, R.id.DownloadRow_FileName));
		// Removing it from the list also deletes its partly written file.
		assertFalse(new File(folder, "slow.bin").exists());

		// the downloaded files: open one, delete one
		((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		browser.idle();
		ListView downloaded = list(screen, "downloaded");
		assertEquals(2, downloaded.getAdapter().getCount());
		downloaded.performItemClick(downloaded.getChildAt(0), 0, 0);
		// Tapping a downloaded file starts a VIEW intent that carries its content type and its
		// path in the download folder.
		Intent open = shadowOf(browser.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/zip", open.getType());
		File opened = new File(open.getData().getPath());
		assertEquals(folder, opened.getParentFile());
		browser.longPress(downloaded, 0, "Delete file");
		browser.press(DialogInterface.BUTTON_POSITIVE);
		// Deleting is confirmed first; the list then drops from 2 rows to 1, and the file is gone
		// from disk.
		assertEquals(1, downloaded.getAdapter().getCount());
		assertFalse(opened.exists());

		// a PDF, which a viewer app shows: handed to it, not downloaded
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataScheme("http");
		pdf.addDataType("application/pdf");
		// A viewer that takes http PDFs is registered, so the next link resolves to an app.
		shadowOf(browser.app.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(browser.app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		follow("/paper.pdf");
		Intent view = shadowOf(browser.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(site + "/paper.pdf"), view.getData());
		assertEquals("application/pdf", view.getType());
		// The count is unchanged, because the PDF was handed to the viewer and not added as a
		// download.
		assertEquals(2, Controller.getInstance().getDownloadList().size());
	}
}
