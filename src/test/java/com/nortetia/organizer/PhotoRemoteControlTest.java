package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import com.galvalia.screenshare.service.DiscoveryTest;
import com.galvalia.screenshare.start.OtherDevice;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.screensharesuite.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Job 14 with the tablet (OtherDevice), synced: a photo the phone opens on the tablet shows in
 * the tablet's viewer and the phone's remote control; the phone steps to the next photo there,
 * and shows the one the tablet's user swipes to.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhotoRemoteControlTest
{
	private static final String TABLET = OrganizerTablet.TABLET;

	@Test
	public void phoneStepsThroughPhotosOnTheTabletAndShowsTheTabletsPhoto() throws Exception
	{
		final OrganizerDevice phone = new OrganizerDevice();
		String a = phone.image("DCIM/Camera/a.jpg", 40, 30, 1500000000000L).getPath();
		phone.image("DCIM/Camera/b.jpg", 40, 30, 1500000001000L).getPath();
		String c = phone.image("DCIM/Camera/c.jpg", 40, 30, 1500000002000L).getPath();
		phone.refresh();
		try (OtherDevice tablet = OrganizerTablet.start(phone))
		{
			PhotoCollectionActivity photos = phone.syncFromPhotos();

			// the phone's user opens a photo on the tablet: its viewer, the phone's remote control
			photos.sendFileToClient(Arrays.asList(c), true, true, FileExtraInfo.FILE_TYPE_UNSET);
			assertEquals(c, OrganizerTablet.await(tablet, s -> !s.isEmpty(), "viewer"));
			PhotoRemoteCtlActivity control = phone.next(photos, PhotoRemoteCtlActivity.class);
			final TextView name = (TextView) control.findViewById(R.id.photoName);
			assertEquals("c", name.getText().toString());

			// next (the newest first), on the tablet
			control.findViewById(R.id.remoteCtlNext).performClick();
			String next = OrganizerTablet.await(tablet, s -> !s.isEmpty() && !s.equals(c), "viewer");
			assertNotEquals(c, next);
			assertEquals(next, "/DCIM/Camera/" + name.getText() + ".jpg", next.substring(phone.storage.getPath().length()));

			// the tablet's user swipes to another photo: the phone shows it
			final String other = next.equals(a) ? c : a;
			tablet.call(TABLET + "swipe", other);
			DiscoveryTest.waitFor(new Callable<Boolean>()
			{
				public Boolean call()
				{
					return other.endsWith("/" + name.getText() + ".jpg");
				}
			}, 30000);
		}
	}
}
