package com.nortetia.organizer;

import android.Manifest;
import android.app.Activity;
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
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The organizer on the tablet (OtherDevice): what the tests ask of it there, run on its main
 * thread (TabletDevice).
 */
final class OrganizerTablet
{
	/** What a call of a method of this class on the tablet starts with ({@link OtherDevice#call}). */
	static final String TABLET = OrganizerTablet.class.getName() + ".";

	private OrganizerTablet()
	{
	}

	/** The tablet, ready and paired with this phone. */
	static OtherDevice start(OrganizerDevice phone) throws Exception
	{
		OtherDevice tablet = new OtherDevice(OrganizerHomeActivity.class.getName());
		tablet.call(TABLET + "prepare");
		tablet.link(phone.app);
		return tablet;
	}

	/**
	 * What that method of this class returns on the tablet once the condition holds of it, or its
	 * last answer after 30 s: the tablet goes on in its own time.
	 */
	static String await(OtherDevice tablet, Predicate<String> condition, String method, String... args) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		String answer;
		while (!condition.test(answer = tablet.call(TABLET + method, args)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		return answer;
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

	/** The screen on top. */
	static BaseOrganizerActivity top()
	{
		return (BaseOrganizerActivity) TabletDevice.activities.top();
	}

	/** Its user copies that file of the phone from the screen on top, to open it or not. */
	static String copy(String path, String open)
	{
		top().copyFileFromServer(java.util.Arrays.asList(path), Boolean.parseBoolean(open), true);
		return null;
	}

	/** Its user presses that button (-1 positive, -2 negative, -3 neutral) of the dialog on top. */
	static String press(String button)
	{
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(Integer.parseInt(button)).performClick();
		return null;
	}

	/** What its copy of that phone's file holds, or null. */
	static String cached(String path) throws Exception
	{
		java.io.File f = new java.io.File(SyncManager.client().getCacheFilePath(path));
		return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	/** Changes its copy of that phone's file, as an editor would. */
	static String edit(String path, String content) throws Exception
	{
		java.io.File f = new java.io.File(SyncManager.client().getCacheFilePath(path));
		java.nio.file.Files.write(f.toPath(), content.getBytes("UTF-8"));
		f.setLastModified(System.currentTimeMillis() + 60000);
		return null;
	}

	/** The last file opened with another app, as its URI. */
	static String opened()
	{
		List<android.content.Intent> others = TabletDevice.activities.others;
		return others.isEmpty() ? null : String.valueOf(others.get(others.size() - 1).getData());
	}

	static String preload(String path)
	{
		SyncManager.client().preloadFileFromRemote(path);
		return null;
	}

	static String sendBack(String path)
	{
		SyncManager.client().sendFileBackToRemote(java.util.Arrays.asList(path));
		return null;
	}

	/**
	 * Whether the photos' screen on top shows a picture for its first folder, and the thumbnail
	 * that its copy of the phone's index gives that photo.
	 */
	static String thumbnailShown(String path)
	{
		android.widget.AdapterView<?> folders = (android.widget.AdapterView<?>) top().findViewById(com.nortetia.screensharesuite.R.id.photos_activity_listview);
		android.widget.ImageView image = (android.widget.ImageView) folders.getAdapter().getView(0, null, folders)
				.findViewById(com.nortetia.screensharesuite.R.id.item_image);
		String thumbnail = phoneRows("SELECT thumbnail FROM file_table WHERE path = ?", path);
		return (image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && !thumbnail.equals("[null]")) + " " + thumbnail;
	}

	/** Its user deletes that file of the phone from the screen on top, and confirms. */
	static String delete(String path)
	{
		top().delete(java.util.Arrays.asList(path));
		return press("-1");
	}

	/** Its user deletes that album (1), artist (2) or playlist (3) of the phone (music's long-press menus). */
	static String deleteGroup(String type, String name)
	{
		switch (Integer.parseInt(type))
		{
		case 1:
			SyncManager.client().deleteRemoteAlbum(name);
			break;
		case 2:
			SyncManager.client().deleteRemoteArtist(name);
			break;
		default:
			SyncManager.client().deleteRemotePlaylist(name);
		}
		return null;
	}

	/** The photo that the viewer on top shows, or null. */
	static String viewer()
	{
		if (!(top() instanceof PhotoViewerActivity))
		{
			return null;
		}
		List<String> list = org.robolectric.util.ReflectionHelpers.getField(top(), "list");
		android.support.v4.view.ViewPager pager = org.robolectric.util.ReflectionHelpers.getField(top(), "viewpager");
		return list.get(pager.getCurrentItem());
	}

	/** Its user swipes the viewer on top to that photo. */
	static String swipe(String path)
	{
		List<String> list = org.robolectric.util.ReflectionHelpers.getField(top(), "list");
		android.support.v4.view.ViewPager pager = org.robolectric.util.ReflectionHelpers.getField(top(), "viewpager");
		pager.setCurrentItem(list.indexOf(path));
		return null;
	}

	/** What the list of the screen on top shows (the bookmarks). */
	static String listed()
	{
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) top().findViewById(com.nortetia.screensharesuite.R.id.bookmarks_gridview);
		return OrganizerDevice.items(list).toString();
	}

	/** Its user taps the first item of that list of the screen on top. */
	static String tapBookmark()
	{
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) top().findViewById(com.nortetia.screensharesuite.R.id.bookmarks_gridview);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return null;
	}

	/** Rows of a query on its copy of the phone's index (phone.db), one string per row. */
	static String phoneRows(String sql)
	{
		return phoneRows(sql, new String[0]);
	}

	/** The same for a query with one parameter. */
	static String phoneRows(String sql, String arg)
	{
		return phoneRows(sql, new String[] { arg });
	}

	private static String phoneRows(String sql, String[] args)
	{
		return OrganizerDevice.rows(DatabaseHelper.getPhoneCacheDatabase(TabletDevice.app).getReadableDatabase().rawQuery(sql, args)).toString();
	}
}
