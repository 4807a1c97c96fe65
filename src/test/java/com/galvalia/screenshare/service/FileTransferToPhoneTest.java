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
 * Job 6, a file from the tablet to the phone over Wi-Fi: the tablet stand-in (at 127.0.0.1)
 * connects to the phone's file listener on the transfer port; the phone's app creates the file
 * and is told how it goes, also when the tablet breaks a file off or the phone refuses one.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileTransferToPhoneTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void phoneAppCreatesAndReceivesTabletsFileWithProgressThenOneBrokenOffOneRefused() throws Exception
	{
		final TabletPeer tablet = new TabletPeer("Tablet of Ann", "tablet-0001");
		FileLink link = new FileLink(tablet, false);
		link.linkWifi();
		link.connectApps();
		File phoneDir = FileLink.storage(new File(mTmp.getRoot(), "phone"));
		final int port = ServiceConfig.getTransferFileWifiPort();

		final byte[] content = new byte[1024 * 1024];
		new Random(5).nextBytes(content);
		final File dst = new File(phoneDir, "Download/photo.jpg");
		tablet.mPauseAt = 512 * 1024;
		tablet.mPauseMs = 3500;
		final int[] result = new int[1];
		Thread sending = new Thread()
		{
			public void run()
			{
				try
				{
					result[0] = tablet.sendFileWifi(FileLink.TABLET_APP, FileLink.PHONE_APP, content, dst.getPath(), "one", port);
				}
				catch (Exception e)
				{
					result[0] = -999;
				}
			}
		};
		sending.start();
		List<Integer> states = link.fileStates(2, "one");
		assertTrue(states.toString(), FileLink.hasProgress(states));
		assertEquals(100, (int) states.get(states.size() - 1));
		sending.join(10000);
		assertEquals(1, result[0]);
		assertArrayEquals(content, Files.readAllBytes(dst.toPath()));

		// the tablet breaks it off half-way: the phone app is told it failed
		File dst2 = new File(phoneDir, "Download/photo2.jpg");
		tablet.mBreakAt = 512 * 1024;
		assertEquals(-7, tablet.sendFileWifi(FileLink.TABLET_APP, FileLink.PHONE_APP, content, dst2.getPath(), "two", port));
		assertEquals(Arrays.asList(0, -7), link.fileStates(2, "two"));

		// the phone app turns its app connection off: the phone refuses the next file (0) and says why
		assertEquals(1, link.proxy.disableAppConnection());
		File dst3 = new File(phoneDir, "Download/photo3.jpg");
		tablet.mBreakAt = -1;
		assertEquals(0, tablet.sendFileWifi(FileLink.TABLET_APP, FileLink.PHONE_APP, content, dst3.getPath(), "three", port));
		assertEquals(Arrays.asList(-8), link.fileStates(2, "three"));
		assertFalse(dst3.exists());
	}
}
