package com.galvalia.screenshare.premium.peer;

import static org.junit.Assert.assertEquals;

import com.galvalia.screenshare.premium.PairedBrowsers;
import com.galvalia.screenshare.premium.utils.UrlUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 11: the tablet's browser without internet browses through the phone's: over Wi-Fi its web
 * view's proxy is the phone's (ProxySettings), the phone's browser proxy on 3320 fetches the
 * page from the phone's network (a server on the phone's 127.0.0.1) for the tablet and for no
 * other address; the tablet's tunnel listeners (7320 pages, 7311 downloads) carry requests over
 * the link to that proxy. Job 15: the tablet asks the phone's network state and shows it as it
 * changes (OFF: loading suspended; ON: the message goes).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PeerInternetTest
{
	private static final String TABLET = PairedBrowsers.class.getName() + ".";

	@Test
	public void theTabletBrowsesThroughThePhone() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("phone's network: " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// the download tunnel's files arrive under /spring_tmp, which this host (root) lets the program make
		File received = new File("/spring_tmp");
		boolean hadFolder = received.exists();
		String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
		// the phone is online: its browser's probe finds that server
		UrlUtils.PROBE_HOSTS = new String[] { "127.0.0.1:" + server.getAddress().getPort() };
		try (PairedBrowsers b = PairedBrowsers.start("http://example.test/"))
		{
			b.tablet.call(TABLET + "open");
			assertEquals("false", b.tablet.call(TABLET + "offline"));
			b.tablet.call(TABLET + "go", page);
			// the browsers connect, the tablet learns that the phone is online and loads the page through it
			assertEquals("2", b.waitForTablet("2", "phoneNetwork"));
			assertEquals(page + " 10.77.1.1:3320", b.waitForTablet(page + " 10.77.1.1:3320", "loaded"));
			assertEquals("200 phone's network: /page.html", b.tablet.call(TABLET + "fetch", page, "10.77.1.1", "3320"));
			assertEquals("200 phone's network: /tunnel.html", b.tablet.call(TABLET + "fetch", page.replace("page", "tunnel"), "127.0.0.1", "7320"));
			assertEquals("200 phone's network: /file.bin", b.tablet.call(TABLET + "fetch", page.replace("page.html", "file.bin"), "127.0.0.1", "7311"));
			assertEquals("403", PairedBrowsers.fetch(page, "10.77.1.1", "3320"));

			// the phone goes offline and online again
			PairedBrowsers.network(b.phone.app, false);
			String suspended = "1 " + b.phone.activity.getString(com.galvalia.screenshare.suite.browser.R.string.browser_tabletLoadSuspended);
			assertEquals(suspended, b.waitForTablet(suspended, "phoneNetwork"));
			PairedBrowsers.network(b.phone.app, true);
			assertEquals("2", b.waitForTablet("2", "phoneNetwork"));
		}
		finally
		{
			server.stop(0);
			if (!hadFolder)
			{
				received.delete();
			}
		}
	}
}
