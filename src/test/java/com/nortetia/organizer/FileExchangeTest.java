package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvalia.screenshare.service.DiscoveryTest;
import com.galvalia.screenshare.start.OtherDevice;
import com.nortetia.organizer.io.FileExtraInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Jobs 10 and 11 with the tablet (OtherDevice) synced: the thumbnails of the phone's photos are
 * sent to the tablet; the tablet copies and opens a file of the phone (the copy it has already
 * offered: copy all), the phone sends files, the tablet preloads a photo for its viewer and sends
 * a document it changed back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileExchangeTest
{
	private static final String TABLET = OrganizerTablet.TABLET;
	private OtherDevice tablet;

	@Test
	public void thumbnailsAndFilesGoToTheTabletAndAChangedDocumentComesBack() throws Exception
	{
		OrganizerDevice phone = new OrganizerDevice();
		String a = phone.image("DCIM/Camera/a.jpg", 40, 30, 1500000000000L).getPath();
		String b = phone.image("DCIM/Camera/b.jpg", 40, 30, 1500000001000L).getPath();
		String c = phone.image("DCIM/Camera/c.jpg", 40, 30, 1500000002000L).getPath();
		final File report = phone.file("Documents/report.txt", "report");
		phone.refresh();
		try (OtherDevice tablet = OrganizerTablet.start(phone))
		{
			this.tablet = tablet;
			PhotoCollectionActivity photos = phone.syncFromPhotos();

			// the photos' screen on the tablet asks for the newest photo's thumbnail, which it shows
			assertTrue(tabletWaits("thumbnailShown", c).startsWith("true "));

			// the tablet's user opens a document of the phone: copied, then opened
			tablet.call(TABLET + "copy", report.getPath(), "true");
			assertEquals("report", tabletWaits("cached", report.getPath()));
			assertTrue(tabletWaits("opened").endsWith("/Documents/report.txt"));
			// copied again: the tablet has it already and asks; copy all fetches it anew
			tablet.call(TABLET + "edit", report.getPath(), "stale");
			tablet.call(TABLET + "copy", report.getPath(), "false");
			tablet.call(TABLET + "press", "-1");
			assertEquals("report", OrganizerTablet.await(tablet, "report"::equals, "cached", report.getPath()));

			// the phone's user sends photos to the tablet
			photos.sendFileToClient(Arrays.asList(a), false, true, FileExtraInfo.FILE_TYPE_UNSET);
			assertFalse(tabletWaits("cached", a).isEmpty());
			// the tablet's viewer preloads the next photo
			tablet.call(TABLET + "preload", b);
			assertFalse(tabletWaits("cached", b).isEmpty());

			// the tablet's user changed the document and sends it back to the phone
			tablet.call(TABLET + "edit", report.getPath(), "report, revised");
			tablet.call(TABLET + "sendBack", report.getPath());
			DiscoveryTest.waitFor(new Callable<Boolean>()
			{
				public Boolean call() throws Exception
				{
					return "report, revised".equals(new String(Files.readAllBytes(report.toPath()), "UTF-8"));
				}
			}, 30000);
		}
	}

	/** What that call on the tablet returns once it returns something. */
	private String tabletWaits(String method, String... args) throws Exception
	{
		return OrganizerTablet.await(tablet, s -> !s.isEmpty() && !s.equals("null") && !s.startsWith("false"), method, args);
	}
}
