/*
 * Checks that Robolectric builds the program's Application from the manifest in the phone package,
 * as the server side, and that the string ids of several generated R classes resolve to the same
 * resource entry.
 */
package com.galvalia.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareApplicationTest
{
	@Test
	public void manifestApplicationStartsAsServerOnThePhonePackage()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof ScreenShareApplication);
		assertEquals("com.galvalia.screenshare.phone", app.getPackageName());
		// The first line logged under this tag carries the server flag; get(0) fails the test if
		// nothing was logged under it.
		assertTrue(ShadowLog.getLogsForTag("ScreenShareApplication").get(0).msg.contains("isServer = true"));
	}

	@Test
	public void idsOfTheGivenRClassesResolveToTheirResources()
	{
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Two different R classes give the same id name, so their ids resolve to one entry.
		assertEquals("ss_service_app_name", res.getResourceEntryName(com.galvalia.screenshare.servicesdk.R.string.ss_service_app_name));
		assertEquals("ss_service_app_name", res.getResourceEntryName(com.galvalia.screenshare.suite.browser.R.string.ss_service_app_name));
		// The phone's R and the SDK's R must both give the same text.
		assertEquals(res.getString(com.galvalia.screenshare.phone.R.string.ss_service_app_name),
				res.getString(com.galvalia.screenshare.servicesdk.R.string.ss_service_app_name));
	}
}
