package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvalia.screenshare.service.DiscoveryTest;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.OtherDevice;
import com.nortetia.organizer.io.FileExtraInfo;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 12 from the tablet (OtherDevice), synced: a file, an album, an artist and a playlist of the
 * phone deleted there, on the phone and in the tablet's copy of its index, both at the same data
 * version; once the link has dropped (cache mode), only the tablet's copy of a file.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteDeleteTest
{
	private static final String TABLET = OrganizerTablet.TABLET;
	private OtherDevice tablet;
	private OrganizerDevice phone;

	@Test
	public void tabletDeletesFilesAndGroupsOnThePhoneAndOnlyItsCopiesInCacheMode() throws Exception
	{
		phone = new OrganizerDevice();
		final File a = phone.image("DCIM/Camera/a.jpg", 40, 30, 1500000000000L);
		File b = phone.image("DCIM/Camera/b.jpg", 40, 30, 1500000001000L);
		final File morning = phone.song("Music/01.mp3", "Morning", "The Band", "Early", 1);
		final File evening = phone.song("Music/02.mp3", "Evening", "Solo", "Late", 1);
		RefreshTest.playlist(phone.app, "Road", evening);
		phone.refresh();
		try (OtherDevice tablet = OrganizerTablet.start(phone))
		{
			this.tablet = tablet;
			PhotoCollectionActivity photos = phone.syncFromPhotos();

			tablet.call(TABLET + "delete", a.getPath());
			gone(a, "SELECT path FROM file_table WHERE path = ?", a.getPath());
			tablet.call(TABLET + "deleteGroup", "3", "Road");
			gone(null, "SELECT name FROM playlist_table");
			assertTrue(evening.exists());
			tablet.call(TABLET + "deleteGroup", "1", "Early");
			gone(morning, "SELECT path FROM file_table WHERE album = ?", "Early");
			tablet.call(TABLET + "deleteGroup", "2", "Solo");
			gone(evening, "SELECT path FROM file_table WHERE artist = ?", "Solo");
			assertEquals("[" + phone.db().getDataVersion() + "]", tablet.call(TABLET + "phoneRows", "SELECT _version FROM data_version_table"));

			// the tablet has a copy of b; the link drops; deleting b there deletes only the copy
			photos.sendFileToClient(Arrays.asList(b.getPath()), false, true, FileExtraInfo.FILE_TYPE_UNSET);
			assertFalse(OrganizerTablet.await(tablet, s -> !s.isEmpty(), "cached", b.getPath()).isEmpty());
			ScreenShareSettings.singleton().disconnectWithRemoteDevice("02:00:00:00:00:02");
			OrganizerTablet.await(tablet, "CACHE_MODE"::equals, "mode");
			tablet.call(TABLET + "delete", b.getPath());
			assertEquals("", tablet.call(TABLET + "cached", b.getPath()));
			assertEquals("[" + b + "]", tablet.call(TABLET + "phoneRows", "SELECT path FROM file_table"));
			assertTrue(b.exists());
		}
	}

	/**
	 * Waits until the file is gone on the phone and the query, with its parameters, finds nothing
	 * there or on the tablet.
	 */
	private void gone(final File file, final String query, final String... args) throws Exception
	{
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				return (file == null || !file.exists()) && phone.rows(query, args).isEmpty()
						&& tablet.call(TABLET + "phoneRows", Stream.concat(Stream.of(query), Arrays.stream(args))
								.toArray(String[]::new)).equals("[]");
			}
		}, 30000);
		assertFalse(file != null && file.exists());
	}
}
