package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galvalia.screenshare.start.OtherDevice;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 9 (sync) between this phone and the tablet (OtherDevice: the program's own tablet install
 * and service in a second JVM).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncTest
{
	private static final String TABLET = "com.nortetia.organizer.OrganizerTablet.";

	@Test
	public void phoneSyncsItsIndexAndScreensToTheTablet() throws Exception
	{
		org.robolectric.shadows.ShadowLog.stream = System.out;
		final OrganizerDevice phone = new OrganizerDevice();
		phone.image("DCIM/Camera/a.jpg", 40, 30, 1500000000000L);
		phone.file("Documents/report.txt", "report");
		phone.refresh();
		try (OtherDevice tablet = new OtherDevice(OrganizerHomeActivity.class.getName()))
		{
			tablet.call(TABLET + "prepare");
			tablet.link(phone.app);
			OrganizerHomeActivity home = phone.open(OrganizerHomeActivity.class, new Intent());
			SyncManager.server().startSyncInPhone();
			OrganizerDevice.waitFor(new Callable<Boolean>()
			{
				public Boolean call()
				{
					return SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && !SyncManager.i().isSyncing();
				}
			}, 60000);
			System.out.println("SCREENS " + tablet.call(TABLET + "screens"));
			System.out.println("ROWS " + tablet.call(TABLET + "phoneRows", "SELECT path, type FROM file_table ORDER BY path"));
			assertEquals("SYNCED_MODE", tablet.call(TABLET + "mode"));
		}
	}
}
