/*
 * Checks, under the tablet runner, that once push messaging starts, the app server holds exactly
 * the registration id the registrar reports, filed under the tablet's package name.
 */
package com.galvalia.screenshare.gcm;

import static org.junit.Assert.assertEquals;

import com.galvalia.screenshare.start.TabletRunner;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

/** Push messages register on the tablet's install (com.galvalia.screenshare.tablet) as on the phone's. */
@RunWith(TabletRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TabletPushMessagesTest
{
	@Test
	public void theTabletsInstallRegistersWithThePushServiceAndTheAppServer() throws Exception
	{
		PushMessagesTest push = new PushMessagesTest();
		try
		{
			push.start(true, true);
			String regId = GCMRegistrar.getRegistrationId(push.app);
			// A singleton set means one registration for that package, equal to the registrar's
			// id; a duplicate or a different id fails.
			assertEquals(Collections.singleton(regId), push.server.getRegistrations("com.galvalia.screenshare.tablet"));
		}
		finally
		{
			// Runs even when the assertion fails, so the server always stops.
			push.stopServer();
		}
	}
}
