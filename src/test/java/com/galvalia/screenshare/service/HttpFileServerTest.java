package com.galvalia.screenshare.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 9, the media server: a phone app linked with the tablet over Wi-Fi (the tablet at
 * 127.0.0.1) serves a folder; the tablet's GET gets the file and its ranges, a GET from another
 * address (10.77.0.1, the tests' network namespace) is refused; stopping ends it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HttpFileServerTest
{
	private static final String OTHER_ADDRESS = "10.77.0.1";

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void peerGetsFileAndRangeOtherAddressIsRefusedStopEndsIt() throws Exception
	{
		assertTrue("runs in the tests' network namespace (bash .ci/test)",
				NetworkInterface.getByInetAddress(InetAddress.getByName(OTHER_ADDRESS)) != null);
		FileLink link = new FileLink(new TabletPeer("Tablet of Ann", "tablet-0001"), false);
		link.linkWifi();
		link.connectApps();
		byte[] song = new byte[20000];
		new Random(7).nextBytes(song);
		File music = mTmp.newFolder("Music");
		Files.write(new File(music, "song.mp3").toPath(), song);

		// what the media controller takes: "http" + this + the file's name, the player adds the host
		String baseUrl = link.proxy.startHttpFileServer(0, music.getPath(), "/");
		assertTrue(baseUrl, baseUrl.matches(":\\d+/"));
		int port = Integer.parseInt(baseUrl.substring(1, baseUrl.length() - 1));

		Object[] whole = get("127.0.0.1", port, "");
		assertEquals(200, whole[0]);
		assertArrayEquals(song, (byte[]) whole[1]);
		Object[] part = get("127.0.0.1", port, "Range: bytes=1000-1999\r\n");
		assertEquals(206, part[0]);
		assertArrayEquals(Arrays.copyOfRange(song, 1000, 2000), (byte[]) part[1]);
		assertEquals(403, get(OTHER_ADDRESS, port, "")[0]);

		assertEquals(1, link.proxy.stopHttpFileServer(baseUrl));
		try
		{
			get("127.0.0.1", port, "");
			throw new AssertionError("still served after stop");
		}
		catch (ConnectException e)
		{
			// stopped
		}
	}

	/** GET /song.mp3 from a socket at that address, to the server at the same address: {status, body}. */
	private static Object[] get(String address, int port, String headers) throws Exception
	{
		Socket s = new Socket();
		try
		{
			s.bind(new InetSocketAddress(address, 0));
			s.connect(new InetSocketAddress(address, port), 3000);
			s.getOutputStream().write(("GET /song.mp3 HTTP/1.0\r\nHost: " + address + "\r\n" + headers + "\r\n").getBytes("UTF-8"));
			InputStream in = s.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			in.transferTo(all);
			byte[] b = all.toByteArray();
			String text = new String(b, "ISO-8859-1");
			int bodyAt = text.indexOf("\r\n\r\n") + 4;
			return new Object[] { Integer.parseInt(text.substring(9, 12)), Arrays.copyOfRange(b, bodyAt, b.length) };
		}
		finally
		{
			s.close();
		}
	}
}
