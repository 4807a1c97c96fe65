/*
 * Starts the ScreenShare service in the process the manifest gives it and binds a proxy to it as a
 * client app would. It follows one change of the service state through to the proxy's callback. It
 * then checks that terminate releases the proxy's binding, and that a service created again after
 * onDestroy registers its Wi-Fi receiver and runs in the foreground.
 */
package com.galvalia.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.start.Host;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScreenShareServiceTest
{
	@Test
	public void serviceStartsInItsProcessIsBoundAndReportsStateChanges() throws Exception
	{
		// The process is set first: with lazy loading, the Application is only created by the
		// getApplication call on the next line.
		Host.setProcess(Host.find(ScreenShareService.class.getName()).process);
		Application app = RuntimeEnvironment.getApplication();
		ScreenShareService service = (ScreenShareService) Host.startServices(app);
		assertTrue(ServiceApplication.instance != null);

		final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();
		ScreenShareServiceProxy proxy = new ScreenShareServiceProxy(app, "com.example.app", "com.example.app");
		proxy.setCallbackListener(new ScreenShareServiceProxy.IScreenShareServiceCallbackListener()
		{
			@Override
			public void onCallbackCalled(Message msg)
			{
				// The message is copied, because the one handed to the callback may be recycled
				// once the callback returns.
				messages.add(Message.obtain(msg));
			}

			@Override
			public boolean onHttpDownloadFile(String filePath, String remoteInfo)
			{
				return false;
			}
		});
		// Runs the work that binding the proxy posted to the main looper, so that the callback is
		// registered before the state changes.
		shadowOf(Looper.getMainLooper()).idle();

		IScreenShareService binder = IScreenShareService.Stub.asInterface(service.onBind(null));
		JSONObject info = new JSONObject(binder.getServiceInfo());
		assertEquals("ScreenShare V6.0.0", info.getString("ServiceVersion"));
		assertEquals(1, info.getInt("Mode"));
		assertEquals(2, binder.getApiVersion());

		// a change of the link's state (here: connecting) reaches the registered callback
		ScreenShareSettings.singleton().changeServiceState(2, 0, "");
		// Each poll waits at most 5 s. Messages of other kinds are skipped until one with what 3
		// arrives; if none arrives, msg is null and the assertion below fails.
		Message msg = messages.poll(5, TimeUnit.SECONDS);
		while (msg != null && msg.what != 3)
		{
			msg = messages.poll(5, TimeUnit.SECONDS);
		}
		assertTrue(msg != null);
		// The state that was set above (2) is the one reported.
		assertEquals(2, msg.getData().getInt("newState"));

		// the app lets the proxy go: its binding ends
		int bound = shadowOf(app).getBoundServiceConnections().size();
		proxy.terminate();
		// The count is taken before terminate, so exactly one connection must be gone.
		assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());

		// the system destroys the service and creates it again: the new one listens and runs in the foreground
		Intent wifi = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
		service.onDestroy();
		// After onDestroy, no receiver for Wi-Fi state changes remains registered; the fresh
		// service below must register exactly one.
		assertTrue(shadowOf(app).getReceiversForIntent(wifi).isEmpty());
		ScreenShareService again = Robolectric.buildService(ScreenShareService.class).create().get();
		assertEquals(1, shadowOf(app).getReceiversForIntent(wifi).size());
		assertTrue(shadowOf(again).getLastForegroundNotification() != null);
	}
}
