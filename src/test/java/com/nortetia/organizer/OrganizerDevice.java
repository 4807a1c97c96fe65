package com.nortetia.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.galvalia.screenshare.service.DiscoveryTest;
import com.galvalia.screenshare.start.Host;
import com.nortetia.organizer.database.DatabaseFactory;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.ServiceIOProxy;
import com.nortetia.organizer.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The organizer on this device (the phone) in a test, as the start runs it: its process, the
 * Application, the host's media store (stubs/media-provider) over the files of the external
 * storage. The tests put files there, let the organizer index them and open its screens.
 */
final class OrganizerDevice
{
	final Application app;
	final File storage;

	OrganizerDevice() throws Exception
	{
		this(true);
	}

	/**
	 * The phone, its process and its ScreenShare service as the start runs them; or, under
	 * TabletRunner, the tablet's organizer (its service left out).
	 */
	OrganizerDevice(boolean phone) throws Exception
	{
		// the parts keep their state in static singletons; each test starts a fresh device
		ReflectionHelpers.setStaticField(ServiceIOProxy.class, "instance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "localDBHelper", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "cacheDBHelper", null);
		if (phone)
		{
			Host.setProcess(Host.find(OrganizerHomeActivity.class.getName()).process);
		}
		app = RuntimeEnvironment.getApplication();
		if (phone)
		{
			// the ScreenShare service in its own process, which the organizer's proxy binds
			Host.startServices(app);
		}
		storage = Environment.getExternalStorageDirectory();
		Host.mountStorage(app, storage);
	}

	DatabaseHelper db()
	{
		return DatabaseHelper.getLocalDatabase(app);
	}

	File file(String path, String content) throws Exception
	{
		return file(path, content.getBytes(StandardCharsets.UTF_8));
	}

	File file(String path, byte[] content) throws Exception
	{
		File f = new File(storage, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(content);
		}
		return f;
	}

	/** A JPEG picture of that size, modified at that time (ms). */
	File image(String path, int width, int height, long modified) throws Exception
	{
		File f = new File(storage, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f))
		{
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		f.setLastModified(modified);
		return f;
	}

	/** An MP3 file with an ID3v1 tag. */
	File song(String path, String title, String artist, String album, int track) throws Exception
	{
		byte[] data = new byte[400];
		byte[] tag = new byte[128];
		tag[0] = 'T';
		tag[1] = 'A';
		tag[2] = 'G';
		String[] fields = { title, artist, album };
		for (int i = 0; i < 3; i++)
		{
			byte[] b = fields[i].getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(b, 0, tag, 3 + 30 * i, b.length);
		}
		tag[126] = (byte) track;
		System.arraycopy(tag, 0, data, data.length - 128, 128);
		return file(path, data);
	}

	/** The index built from the media store and the storage, as the refresh builds it. */
	void refresh()
	{
		new DatabaseFactory(app, app.getContentResolver(), db()).refresh(new FileUtil.CancelFlag()
		{
			public boolean hasCancelled()
			{
				return false;
			}
		});
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(BaseOrganizerActivity.IS_REFRESHED, true).commit();
	}

	<T extends Activity> T open(Class<T> cls, Intent intent)
	{
		intent.setClassName(app, cls.getName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The activity that the last one started, opened. */
	<T extends Activity> T next(Activity from, Class<T> cls)
	{
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName()))
		{
			throw new AssertionError("started " + intent + ", not " + cls.getName());
		}
		return open(cls, intent);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's user syncs from the photos screen (opened from the home): returns it once synced. */
	PhotoCollectionActivity syncFromPhotos() throws Exception
	{
		open(OrganizerHomeActivity.class, new Intent());
		PhotoCollectionActivity photos = open(PhotoCollectionActivity.class, new Intent());
		SyncManager.server().startSyncInPhone();
		waitSynced();
		return photos;
	}

	/** Runs the main looper until the phone's organizer is synced with the tablet (a sync ended). */
	static void waitSynced() throws Exception
	{
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && !SyncManager.i().isSyncing();
			}
		}, 60000);
	}

	static AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Long-presses the item and picks that entry of its context menu. */
	static void contextMenu(AbsListView list, int position, String entry)
	{
		layout(list);
		list.showContextMenuForChild(list.getChildAt(position));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
		{
			entries.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		shadowOf(menu).clickOnItem(entries.indexOf(entry));
		idle();
	}

	/** Lays the view out as on a phone's screen (480 x 800). */
	static void layout(View view)
	{
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** What an adapter view lists, one string per item (its text views joined). */
	static List<String> items(AdapterView<?> view)
	{
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++)
		{
			items.add(text(view.getAdapter().getView(i, null, view)));
		}
		return items;
	}

	/** The first view of that type in the tree, or null. */
	static <T extends View> T find(View root, Class<T> type)
	{
		if (type.isInstance(root))
		{
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				T found = find(group.getChildAt(i), type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	static String text(View view)
	{
		if (view instanceof android.widget.TextView)
		{
			return ((android.widget.TextView) view).getText().toString();
		}
		StringBuilder s = new StringBuilder();
		if (view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				String t = text(group.getChildAt(i));
				if (!t.isEmpty())
				{
					s.append(s.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return s.toString();
	}

	/** Rows of a query on the local index, one string per row (columns joined by " "). */
	List<String> rows(String sql, String... args)
	{
		return rows(db().getReadableDatabase().rawQuery(sql, args));
	}

	/** The rows of a cursor, one string per row (columns joined by " "); closes it. */
	static List<String> rows(Cursor c)
	{
		List<String> rows = new ArrayList<String>();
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
		return rows;
	}
}
