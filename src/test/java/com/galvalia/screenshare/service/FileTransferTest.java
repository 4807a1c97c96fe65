package com.galvalia.screenshare.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 6, a file from the phone to the tablet over Wi-Fi: the phone's app sends through the
 * service's API, the phone connects to the tablet's file port. The tablet stand-in is at
 * 127.0.0.2 and listens on the transfer port there; it holds that port before the phone's service
 * starts, so the phone's own file listener (on all addresses) doesn't run in this JVM
 * (FileTransferToPhoneTest has it).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileTransferTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void phoneSendsCompressedFileWithProgressCancelsOneAndIsRefusedByTabletWithoutLink() throws Exception
	{
		TabletPeer tablet = new TabletPeer("Tablet of Ann", "tablet-0001");
		tablet.mAddress = "127.0.0.2";
		FileLink link = new FileLink(tablet, true);
		link.linkWifi();
		link.connectApps();
		File tabletDir = mTmp.newFolder("tablet");

		// larger than the socket buffers: the tablet's pause holds the phone's writes, which report progress
		byte[] content = new byte[6 * 1024 * 1024];
		new Random(3).nextBytes(content);
		File src = mTmp.newFile("movie.mp4");
		Files.write(src.toPath(), content);
		File dst = new File(tabletDir, "movie.mp4");
		tablet.mPauseAt = 256 * 1024;
		tablet.mPauseMs = 3500;
		assertEquals(1, link.proxy.sendFile(src.getPath(), dst.getPath(), "one"));
		List<Integer> states = link.fileStates(5, "one");
		assertTrue(states.toString(), FileLink.hasProgress(states));
		assertEquals(100, (int) states.get(states.size() - 1));
		assertEquals("RECEIVED " + dst.getPath() + " 100", link.fileEvent());
		assertArrayEquals(content, Files.readAllBytes(dst.toPath()));
		assertFalse(new File(src.getPath() + ".zip").exists());

		// cancelled while the tablet holds the transfer: the phone stops, the tablet gets it short
		File dst2 = new File(tabletDir, "movie2.mp4");
		tablet.mPauseAt = 256 * 1024;
		tablet.mPauseMs = 2000;
		assertEquals(1, link.proxy.sendRawFile(src.getPath(), dst2.getPath(), "two"));
		assertEquals(0, link.fileState(5, "two"));
		assertEquals(1, link.proxy.cancelSendFile(src.getPath(), dst2.getPath(), "two"));
		List<Integer> canceled = link.fileStates(5, "two");
		assertEquals(-7, (int) canceled.get(canceled.size() - 1));
		assertEquals("RECEIVED " + dst2.getPath() + " -7", link.fileEvent());

		// the tablet's link went away unseen by the phone: it refuses (0xFF), the phone sends no body
		File dst3 = new File(tabletDir, "note.txt");
		tablet.loseLink();
		assertEquals(1, link.proxy.sendRawFile(src.getPath(), dst3.getPath(), "three"));
		assertEquals(Arrays.asList(-1), link.fileStates(5, "three"));
		assertEquals("REFUSED " + dst3.getPath() + " 255", link.fileEvent());
		assertFalse(dst3.exists());
		tablet.closeFiles();
	}
}
