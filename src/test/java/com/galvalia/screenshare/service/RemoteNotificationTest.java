package com.galvalia.screenshare.service;

import static com.galvalia.screenshare.service.LinkedApps.PHONE_APP;
import static com.galvalia.screenshare.service.LinkedApps.TABLET_APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvalia.screenshare.ScreenShareServiceProxy;
import com.galvalia.screenshare.service.activity.DeviceListActivity;
import com.galvalia.screenshare.tabletpeer.TabletPeer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 5, notifications on the other device: the phone app shows one on the tablet (title, text,
 * icon) and cancels it, bad arguments are refused; the phone shows the one the tablet sends on
 * the platform's status bar layout (found by name; android-all 15 still has it) with its pending
 * intent, and cancels it when the tablet says so; not one whose intent opens a screen of its own
 * that it doesn't export.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RemoteNotificationTest
{
	@Test
	public void notificationsAreShownAndCancelledOnTheOtherDevice() throws Exception
	{
		LinkedApps link = new LinkedApps();
		final TabletPeer tablet = link.tablet;
		ScreenShareServiceProxy proxy = link.bindPhoneApp();
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.BLUE);
		Intent open = new Intent("com.galvalia.screenshare.tablet.OPEN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		int id = proxy.showRemoteNotification(PHONE_APP, TABLET_APP, 0, icon, "New song", "A song is playing",
				Notification.DEFAULT_SOUND, 0, 7, open, PendingIntent.FLAG_UPDATE_CURRENT);
		assertTrue(id > 0);
		assertEquals("NOTIFICATION " + id, link.appEvent());
		Object[] shown = tablet.mNotifications.get(id);
		assertEquals(PHONE_APP, shown[0]);
		assertEquals("New song", shown[1]);
		assertEquals("A song is playing", shown[2]);
		assertEquals(16, ((Bitmap) shown[3]).getWidth());
		assertEquals("com.galvalia.screenshare.tablet.OPEN", ((Intent) shown[4]).getAction());
		assertEquals(-7, proxy.showRemoteNotification(PHONE_APP, TABLET_APP, 0, icon, "New song", null, 12345, 0, 7, open,
				PendingIntent.FLAG_UPDATE_CURRENT));
		assertEquals(1, proxy.cancelRemoteNotification(PHONE_APP, TABLET_APP, id));
		assertEquals("CANCEL_NOTIFICATION " + id, link.appEvent());
		// no pending flags at all is taken too
		id = proxy.showRemoteNotification(PHONE_APP, TABLET_APP, 0, icon, "New song", null, Notification.DEFAULT_SOUND, 0, 7, open, 0);
		assertEquals("NOTIFICATION " + id, link.appEvent());
		assertEquals(1, proxy.cancelRemoteNotification(PHONE_APP, TABLET_APP, id));
		assertEquals("CANCEL_NOTIFICATION " + id, link.appEvent());
		assertTrue(tablet.mNotifications.isEmpty());

		// the tablet's app shows one on the phone, then cancels it
		final ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) link.app.getSystemService(Context.NOTIFICATION_SERVICE));
		// one that would open a screen the phone app doesn't export is not shown
		tablet.showNotification(TABLET_APP, PHONE_APP, 4, icon, "Devices", "", Notification.DEFAULT_SOUND, 0, 3,
				new Intent(link.app, DeviceListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
		Intent photo = new Intent("com.galvalia.screenshare.phone.PHOTO").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		tablet.showNotification(TABLET_APP, PHONE_APP, 5, icon, "Photo received", "", Notification.DEFAULT_SOUND, 0, 3, photo,
				PendingIntent.FLAG_UPDATE_CURRENT);
		LinkedApps.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return notifications.getNotification(5) != null;
			}
		});
		assertNull(notifications.getNotification(4));
		Notification n = notifications.getNotification(5);
		// drawn on the platform's status bar layout: title, text (the title again when none) and icon
		List<String> texts = new ArrayList<String>();
		Bitmap shownIcon = null;
		ViewGroup content = (ViewGroup) n.contentView.apply(link.app, new FrameLayout(link.app));
		for (View v : views(content, new ArrayList<View>()))
		{
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			{
				texts.add(((TextView) v).getText().toString());
			}
			else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
			{
				shownIcon = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			}
		}
		assertEquals(2, Collections.frequency(texts, "Photo received"));
		assertEquals(16, shownIcon.getWidth());
		assertEquals("com.galvalia.screenshare.phone.PHOTO", shadowOf(n.contentIntent).getSavedIntent().getAction());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		tablet.cancelNotification(TABLET_APP, PHONE_APP, 5);
		LinkedApps.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return notifications.getNotification(5) == null;
			}
		});
		assertNull(notifications.getNotification(5));
	}

	private static List<View> views(View v, List<View> all)
	{
		all.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			views(((ViewGroup) v).getChildAt(i), all);
		}
		return all;
	}
}
