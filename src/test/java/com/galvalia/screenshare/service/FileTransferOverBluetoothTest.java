package com.galvalia.screenshare.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 6 over Bluetooth: files cross the link as FILE_* packages, from the phone's app to the
 * bonded tablet stand-in (with progress, and one cancelled) and from the tablet to the phone's
 * app, which creates the file.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = PairingOverBluetoothTest.Radio.class)
public class FileTransferOverBluetoothTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void filesCrossTheLinkBothWaysWithProgressAndOneCancelled() throws Exception
	{
		FileLink link = new FileLink(new TabletPeer("Tablet BT", "00:11:22:33:44:55"), false);
		TabletPeer tablet = link.tablet;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice radio = adapter.getRemoteDevice(tablet.mId);
		shadowOf(radio).setName("Tablet BT");
		shadowOf(adapter).setBondedDevices(Collections.singleton(radio));
		link.linkBluetooth(radio);
		link.connectApps();
		File tabletDir = mTmp.newFolder("tablet");
		File phoneDir = FileLink.storage(new File(mTmp.getRoot(), "phone"));

		// more than the sender's window: the tablet's late answers hold it, it reports progress
		byte[] content = new byte[1024 * 1024];
		new Random(9).nextBytes(content);
		File src = mTmp.newFile("movie.mp4");
		Files.write(src.toPath(), content);
		File dst = new File(tabletDir, "movie.mp4");
		tablet.mPauseAt = 64 * 1024;
		tablet.mPauseMs = 3500;
		assertEquals(1, link.proxy.sendFile(src.getPath(), dst.getPath(), "one"));
		List<Integer> states = link.fileStates(5, "one");
		assertTrue(states.toString(), FileLink.hasProgress(states));
		assertEquals(100, (int) states.get(states.size() - 1));
		assertEquals("RECEIVED " + dst.getPath() + " 100", link.fileEvent());
		assertArrayEquals(content, Files.readAllBytes(dst.toPath()));

		// cancelled while the tablet holds it: FILE_CANCELED tells the tablet
		File dst2 = new File(tabletDir, "movie2.mp4");
		tablet.mPauseAt = 64 * 1024;
		tablet.mPauseMs = 2000;
		assertEquals(1, link.proxy.sendRawFile(src.getPath(), dst2.getPath(), "two"));
		assertEquals(0, link.fileState(5, "two"));
		assertEquals(1, link.proxy.cancelSendFile(src.getPath(), dst2.getPath(), "two"));
		List<Integer> canceled = link.fileStates(5, "two");
		assertEquals(-7, (int) canceled.get(canceled.size() - 1));
		assertEquals("RECEIVED " + dst2.getPath() + " -7", link.fileEvent());

		// the tablet sends, pausing half-way: the phone's app creates the file and sees it go
		File dst3 = new File(phoneDir, "Download/movie.mp4");
		tablet.mPauseAt = 512 * 1024;
		tablet.mPauseMs = 3500;
		assertEquals(100, tablet.sendFileBt(FileLink.TABLET_APP, FileLink.PHONE_APP, content, dst3.getPath(), "three"));
		states = link.fileStates(2, "three");
		assertTrue(states.toString(), FileLink.hasProgress(states));
		assertEquals(100, (int) states.get(states.size() - 1));
		assertArrayEquals(content, Files.readAllBytes(dst3.toPath()));
	}
}
