/*
 * Runs FTFileTransfer between two BtSide objects that stand in for a Bluetooth link. Each side
 * sends by queuing a copy of the package on its own single-thread executor, which calls the peer's
 * onFilePackage. setUp links the two sides, takes the Wi-Fi file port, registers free space for
 * the temp folder and starts only the sender; tearDown stops it, shuts both executors and frees
 * the port. Final send and receive states go onto queues, which each test polls with a 20-second
 * limit.
 */
package com.galvalia.screenshare.service.synchronize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.ServiceConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Two sides of a Bluetooth link in one JVM: the file packages a side sends reach the other side's
 * onFilePackage on a link thread, in order, as RMConnection's queue and file processor pass them.
 */
@RunWith(RobolectricTestRunner.class)
public class FTFileTransferTest
{
	/**
	 * A new folder for each test, holding the source, the destination and any zip files made along
	 * the way.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Stays bound for the whole test and is closed last in tearDown.
	 */
	private ServerSocket mPortHolder;
	private BtSide mSender;
	private BtSide mReceiver;

	private static class BtSide extends FTFileTransfer
	{
		/**
		 * Set on both sides in setUp; a package queued before that would hit a null peer.
		 */
		BtSide mPeer;
		/**
		 * What isValidApp answers; the refusal test sets it false on the receiver.
		 */
		boolean mAppValid = true;
		/**
		 * One thread per side, so packages sent by a side reach its peer in the order they were
		 * sent.
		 */
		final ExecutorService mLink = Executors.newSingleThreadExecutor();
		/**
		 * Only final states, 100 or negative, are recorded, so a poll gets the outcome and not
		 * progress.
		 */
		final LinkedBlockingQueue<Integer> mSentStates = new LinkedBlockingQueue<Integer>();
		final LinkedBlockingQueue<Integer> mReceivedStates = new LinkedBlockingQueue<Integer>();

		@Override
		public boolean isConnected()
		{
			return true;
		}

		@Override
		public boolean isValidApp(String packageName)
		{
			return mAppValid;
		}

		@Override
		public String informCreateFile(String packageName, String remotePath)
		{
			// Creates an empty file at remotePath and returns the path, or null when creation
			// throws, for example when the parent directory is missing.
			try
			{
				new File(remotePath).createNewFile();
			}
			catch (IOException e)
			{
				return null;
			}
			return remotePath;
		}

		@Override
		protected int getNetworkType()
		{
			// 1 makes the transfer take the Bluetooth package path.
			return 1;
		}

		@Override
		protected boolean sendFilePackage(RMPackage pkg)
		{
			// The peer gets a copy rather than pkg itself; if copyFrom throws
			// ArraySizeTooLargeException the send reports false and nothing is queued.
			final RMPackage copy = new RMPackage();
			try
			{
				copy.copyFrom(pkg);
			}
			catch (ArraySizeTooLargeException e)
			{
				return false;
			}
			mLink.execute(new Runnable()
			{
				public void run()
				{
					mPeer.onFilePackage(copy);
				}
			});
			// True means only that the package was queued, not that the peer handled it.
			return true;
		}

		@Override
		public void informFileSent(String registerPackage, String packageName, String filePath, String remotePath,
				String extraInfo, int state, String zipPath)
		{
			super.informFileSent(registerPackage, packageName, filePath, remotePath, extraInfo, state, zipPath);
			if (state == 100 || state < 0)
			{
				mSentStates.add(state);
			}
		}

		@Override
		public void informReceivedFile(String registerPackage, String packageName, String filePath, String remotePath,
				String extraInfo, int state, String zipPath)
		{
			super.informReceivedFile(registerPackage, packageName, filePath, remotePath, extraInfo, state, zipPath);
			if (state == 100 || state < 0)
			{
				mReceivedStates.add(state);
			}
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// its handlers are built on the main looper
		ScreenShareService.isReadyForUse();
		// the Wi-Fi file server of startTransfer finds its port taken and stops: nothing listens
		mPortHolder = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Points the Wi-Fi transfer port at the held socket.
		ServiceConfig.setTransferFileWifiPort(mPortHolder.getLocalPort());
		// Registers 100000 total, free and available blocks for the temp root, so free-space
		// checks there pass.
		ShadowStatFs.registerStats(mTmp.getRoot(), 100000, 100000, 100000);

		mSender = new BtSide();
		mReceiver = new BtSide();
		mSender.mPeer = mReceiver;
		mReceiver.mPeer = mSender;
		// Only the sender is started; the receiver handles incoming packages through onFilePackage
		// alone.
		mSender.startTransfer();
	}

	@After
	public void tearDown() throws Exception
	{
		// The sender stops before the link threads end, and the port is released last.
		mSender.stopTransfer();
		mSender.mLink.shutdownNow();
		mReceiver.mLink.shutdownNow();
		mPortHolder.close();
	}

	@Test
	public void compressedFileCrossesTheBluetoothPackagesAndIsUnzipped() throws Exception
	{
		// larger than the sender's window, so it waits for the receiver's responses
		byte[] content = new byte[300 * 1024];
		// Seed 1 gives the same bytes on each run.
		new Random(1).nextBytes(content);
		File src = mTmp.newFile("photo.jpg");
		Files.write(src.toPath(), content);
		File dst = new File(mTmp.newFolder("remote"), "photo.jpg");

		// The test expects src.zip and dst.zip.unzip to be gone once both sides report 100.
		mSender.sendFile(new FTFile("app.local", "app.remote", src.getPath(), dst.getPath(), "x"), true);

		// The sender's result is taken first, then the receiver's; each waits at most 20 seconds.
		assertEquals(Integer.valueOf(100), mSender.mSentStates.poll(20, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(100), mReceiver.mReceivedStates.poll(20, TimeUnit.SECONDS));
		assertArrayEquals(content, Files.readAllBytes(dst.toPath()));
		assertFalse(new File(src.getPath() + ".zip").exists());
		assertFalse(new File(dst.getPath() + ".zip.unzip").exists());
	}

	@Test
	public void receiverWithoutAppConnectionRefusesAndTheSenderReportsIt() throws Exception
	{
		mReceiver.mAppValid = false;
		File src = mTmp.newFile("note.txt");
		Files.write(src.toPath(), "hello".getBytes("UTF-8"));
		File dst = new File(mTmp.getRoot(), "copy.txt");

		mSender.sendFile(new FTFile("app.local", "app.remote", src.getPath(), dst.getPath(), ""), false);

		// The refusal is reported as -8 on both sides, and nothing is created at dst.
		assertEquals(Integer.valueOf(-8), mSender.mSentStates.poll(20, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(-8), mReceiver.mReceivedStates.poll(20, TimeUnit.SECONDS));
		assertFalse(dst.exists());
	}
}
