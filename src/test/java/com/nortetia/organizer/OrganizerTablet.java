package com.nortetia.organizer;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.galvalia.screenshare.start.OtherDevice;
import com.galvalia.screenshare.start.TabletDevice;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.screensharesuite.SuiteActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/**
 * The organizer on the tablet (OtherDevice): what the tests ask of it there, run on its main
 * thread (TabletDevice).
 */
final class OrganizerTablet
{
	private OrganizerTablet()
	{
	}

	/** The tablet, ready and paired with this phone. */
	static OtherDevice start(OrganizerDevice phone) throws Exception
	{
		OtherDevice tablet = new OtherDevice(OrganizerHomeActivity.class.getName());
		tablet.call(OrganizerTablet.class.getName() + ".prepare");
		tablet.link(phone.app);
		return tablet;
	}

	/** Its user has let the suite use the storage, and today's update check is done. */
	static String prepare()
	{
		shadowOf(TabletDevice.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		String today = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date());
		PreferenceManager.getDefaultSharedPreferences(TabletDevice.app).edit().putString(SuiteActivity.UPDATE_CHECK_DATE, today).commit();
		return null;
	}

	/** The screens from the bottom up: class and title. */
	static String screens()
	{
		List<String> screens = new ArrayList<String>();
		for (Activity a : TabletDevice.activities.all())
		{
			screens.add(a.getClass().getSimpleName() + " " + a.getTitle());
		}
		return screens.toString();
	}

	static String mode()
	{
		return SyncManager.i().getMode().toString();
	}

	/** The sync that its user starts (menu "sync with phone"). */
	static String startSync()
	{
		SyncManager.client().startSyncFromClient();
		return null;
	}

	/** Its user removes the phone: its copy of the phone's index and files go. */
	static String removePhone()
	{
		SyncManager.client().removePhoneCache();
		return String.valueOf(new java.io.File(SyncManager.client().getCacheBaseFolder()).exists());
	}

	/** The message of the dialog shown last. */
	static String dialog()
	{
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Rows of a query on its copy of the phone's index (phone.db), one string per row. */
	static String phoneRows(String sql)
	{
		List<String> rows = new ArrayList<String>();
		Cursor c = DatabaseHelper.getPhoneCacheDatabase(TabletDevice.app).getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext())
		{
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
			{
				s.append(i > 0 ? " " : "").append(c.getString(i));
			}
			rows.add(s.toString());
		}
		c.close();
		return rows.toString();
	}
}
