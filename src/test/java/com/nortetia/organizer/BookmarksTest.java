package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AdapterView;

import com.galvalia.screenshare.start.OtherDevice;
import com.nortetia.screensharesuite.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 16 with the tablet (OtherDevice): the bookmark rows of the phone's index (nothing in the
 * program adds one: the test does, as DatabaseHelper.addBookmark would for a caller) are listed
 * on the phone and, synced, on the tablet, and one opens on the tablet, in its browser (a process
 * of its own, which the tablet's host records).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BookmarksTest
{
	private static final String TABLET = OrganizerTablet.TABLET;

	@Test
	public void bookmarksAreListedOnBothSidesAndOneOpensOnTheTablet() throws Exception
	{
		OrganizerDevice phone = new OrganizerDevice();
		phone.refresh();
		long version = phone.db().getDataVersion() + 1;
		phone.db().addBookmark("Example", "http://127.0.0.1:18080/example.html", version);
		phone.db().setDataVersion(version);
		try (OtherDevice tablet = OrganizerTablet.start(phone))
		{
			phone.open(OrganizerHomeActivity.class, new Intent());
			BookmarksActivity bookmarks = phone.open(BookmarksActivity.class, new Intent());
			AdapterView<?> list = (AdapterView<?>) bookmarks.findViewById(R.id.bookmarks_listview);
			assertEquals(Arrays.asList("Example"), OrganizerDevice.items(list));
			SyncManager.server().startSyncInPhone();
			OrganizerDevice.waitSynced();
			assertEquals("[Example]", tablet.call(TABLET + "listed"));

			// the tablet's user opens it (its screen has no selection, so the phone's "open on the
			// other device", which sends OpenBookmarkSignal, has nothing to send)
			tablet.call(TABLET + "tapBookmark");
			assertEquals("http://127.0.0.1:18080/example.html", OrganizerTablet.await(tablet, s -> !s.isEmpty(), "opened"));
		}
	}
}
