package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.galvalia.screenshare.service.DiscoveryTest;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.OtherDevice;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 9 (sync) between this phone and the tablet, the program's own tablet install with its own
 * ScreenShare service (OtherDevice), paired over Wi-Fi: the phone's index and screens go to the
 * tablet; a second sync is refused; the tablet starts one; detach; the link drops; the tablet's
 * user removes the phone.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncTest
{
	private static final String TABLET = OrganizerTablet.TABLET;
	private OtherDevice tablet;

	@Test
	public void phoneAndTabletSyncDetachAndTheTabletKeepsACacheWhenTheLinkDrops() throws Exception
	{
		OrganizerDevice phone = new OrganizerDevice();
		phone.image("DCIM/Camera/a.jpg", 40, 30, 1500000000000L);
		phone.file("Documents/report.txt", "report");
		phone.refresh();
		try (OtherDevice tablet = OrganizerTablet.start(phone))
		{
			this.tablet = tablet;
			// the phone's user syncs from the photos: the tablet gets the index and those screens
			PhotoCollectionActivity photos = phone.syncFromPhotos();
			assertEquals("SYNCED_MODE", waitForTablet("SYNCED_MODE"));
			assertEquals("[SuiteActivity ScreenShare, OrganizerHomeActivity ScreenShare, OrganizerRemoteHomeActivity DefaultBluetoothDeviceName (Synced), PhotoCollectionActivity ScreenShare]",
					tablet.call(TABLET + "screens"));
			assertEquals("[" + phone.storage + "/DCIM/Camera/a.jpg image, " + phone.storage + "/Documents/report.txt document]",
					tablet.call(TABLET + "phoneRows", "SELECT path, type FROM file_table ORDER BY path"));

			// once synced, another sync is refused; the phone leaves, the tablet keeps its copy
			SyncManager.server().startSyncInPhone();
			DiscoveryTest.waitFor(new Callable<Boolean>()
			{
				public Boolean call()
				{
					return OrganizerDevice.dialog() != null && OrganizerDevice.dialog().isShowing() && !SyncManager.i().isSyncing();
				}
			}, 60000);
			assertEquals("The other device refused the sync.", shadowOf(OrganizerDevice.dialog()).getMessage().toString());
			assertEquals("CACHE_MODE", waitForTablet("CACHE_MODE"));

			// the tablet's user syncs again
			tablet.call(TABLET + "startSync");
			synced();
			// the phone's user detaches
			photos.goBackToLocalOrgainzer(true);
			assertEquals("LOCAL_MODE", waitForTablet("LOCAL_MODE"));
			tablet.call(TABLET + "startSync");
			synced();

			// the link drops: the tablet goes on with its copy of the phone
			ScreenShareSettings.singleton().disconnectWithRemoteDevice("02:00:00:00:00:02");
			assertEquals("CACHE_MODE", waitForTablet("CACHE_MODE"));
			assertEquals("The connection to DefaultBluetoothDeviceName was lost. Its cached content is shown.", tablet.call(TABLET + "dialog"));
			assertEquals("false", tablet.call(TABLET + "removePhone"));
			assertEquals("[]", tablet.call(TABLET + "phoneRows", "SELECT path FROM file_table"));
		}
	}

	private void synced() throws Exception
	{
		OrganizerDevice.waitSynced();
		assertEquals("SYNCED_MODE", waitForTablet("SYNCED_MODE"));
	}

	private String waitForTablet(String mode) throws Exception
	{
		return OrganizerTablet.await(tablet, mode::equals, "mode");
	}
}
