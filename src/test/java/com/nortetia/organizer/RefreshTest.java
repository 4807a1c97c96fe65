/*
 * One test fills a device with photos, a video, songs, documents, a user category and a
 * media-store playlist. It lets the home's first start build the index, then changes files and the
 * playlist and triggers a second refresh. After each pass it checks file_table, the playlist and
 * category joins, and the delete records. The first pass is awaited through the IS_REFRESHED
 * preference and the second through the home's isRefresh flag. The helpers playlist and audioId
 * create playlists through the MediaStore provider, as another app would.
 */
package com.nortetia.organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.galvalia.screenshare.service.DiscoveryTest;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Job 2 of the organizer: the index refreshed from the media store and the files on storage. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RefreshTest
{
	/**
	 * substr is 1-based, so with the root as parameter it starts after the root and its slash: for
	 * root "/sd" (length 3) it starts at 5, turning "/sd/Books/x" into "Books/x".
	 */
	private static final String FILES = "SELECT substr(path, length(?) + 2), type, title, bucket_display, album, artist, size "
			+ "FROM file_table ORDER BY path";
	/**
	 * Pairs each playlist's name with the titles of its entries, ordered by title.
	 */
	private static final String PLAYLISTS = "SELECT p.name, f.title FROM playlist_table p "
			+ "JOIN playlist_entry_table e ON e.playlist_id = p._id JOIN file_table f ON f._id = e.file_id ORDER BY f.title";
	/**
	 * Pairs each user category with the titles of the files it collects.
	 */
	private static final String CATEGORIES = "SELECT c.category_name, f.title FROM collection_table c "
			+ "JOIN collection_entry_table e ON e.collection_id = c._id JOIN file_table f ON f._id = e.file_id";

	@Test
	public void refreshIndexesNewChangedAndRemovedFilesWithPlaylistsAndUserCategoriesThenNotifies() throws Exception
	{
		final OrganizerDevice device = new OrganizerDevice();
		File photo = device.image("DCIM/Camera/IMG_1.jpg", 64, 48, 1500000000000L);
		// Five bytes of content, which is the size 5 expected for trip.mp4.
		device.file("Movies/trip.mp4", "video");
		device.song("Music/Early/01.mp3", "Morning", "The Band", "Early", 1);
		File evening = device.song("Music/Late/01.mp3", "Evening", "Other Band", "Late", 1);
		// "%PDF-1.4" is 8 bytes, the size in the first expected row; the rewrite below is 27.
		File report = device.file("Documents/report.pdf", "%PDF-1.4");
		device.file("Books/story.epub", "epub");
		// The category's only extension, epub, makes story.epub its one entry and gives that file
		// the type user_document.
		device.db().addNewCategory("Books", "epub", 1);
		// The playlist exists before the home opens, so the first build already indexes it.
		Uri road = playlist(device.app, "Road", evening);

		// the first start of the home builds the index
		final OrganizerHomeActivity home = device.open(OrganizerHomeActivity.class, new Intent());
		// Polls until the first build sets IS_REFRESHED in the default preferences.
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean(BaseOrganizerActivity.IS_REFRESHED, false);
			}
		});
		String root = device.storage.getAbsolutePath();
		assertEquals(Arrays.asList(
				"Books/story.epub user_document story.epub Books null null 4",
				"DCIM/Camera/IMG_1.jpg image IMG_1 Camera null null " + photo.length(),
				"Documents/report.pdf document report.pdf Documents null null 8",
				"Movies/trip.mp4 video trip Movies null null 5",
				"Music/Early/01.mp3 audio Morning Early Early The Band 400",
				"Music/Late/01.mp3 audio Evening Late Late Other Band 400"), device.rows(FILES, root));
		assertEquals(Arrays.asList("Road Evening"), device.rows(PLAYLISTS));
		assertEquals(Arrays.asList("Books story.epub"), device.rows(CATEGORIES));
		// The refresh reports its end through notification id 100.
		Notification done = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		assertEquals("Refresh completed.", shadowOf(done).getContentText());

		// a photo and a song removed, a photo added, a document changed, a song added to the playlist
		photo.delete();
		// Evening is Road's only member, so its removal empties the playlist until Morning is
		// added below.
		evening.delete();
		device.image("DCIM/Camera/IMG_2.jpg", 32, 32, 1600000000000L);
		device.file("Documents/report.pdf", "%PDF-1.4 with a second page");
		// Moves the file's time a minute ahead of the time in the index as well as changing its
		// size.
		report.setLastModified(report.lastModified() + 60000);
		ContentValues member = new ContentValues();
		member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId(device.app, new File(device.storage, "Music/Early/01.mp3")));
		member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 2);
		// Morning joins Road at play order 2, through the playlist's members URI.
		device.app.getContentResolver().insert(Uri.withAppendedPath(road, "members"), member);
		// The second pass is awaited until the home's isRefresh turns false.
		home.onRefresh(null);
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !home.isRefresh();
			}
		});
		assertEquals(Arrays.asList(
				"Books/story.epub user_document story.epub Books null null 4",
				"DCIM/Camera/IMG_2.jpg image IMG_2 Camera null null " + new File(device.storage, "DCIM/Camera/IMG_2.jpg").length(),
				"Documents/report.pdf document report.pdf Documents null null 27",
				"Movies/trip.mp4 video trip Movies null null 5",
				"Music/Early/01.mp3 audio Morning Early Early The Band 400"), device.rows(FILES, root));
		assertEquals(Arrays.asList("Road Morning"), device.rows(PLAYLISTS));
		// Two delete records for file_table: the removed photo IMG_1 and the removed song Evening.
		assertEquals(2, device.rows("SELECT * FROM delete_action_table WHERE action_table_name = 'file_table'").size());
	}

	/** A playlist made by another app through the media store, with these songs in it. */
	static Uri playlist(Context context, String name, File... songs)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		// The returned URI is the new playlist's, and its members are added under it.
		Uri playlist = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		for (int i = 0; i < songs.length; i++)
		{
			ContentValues member = new ContentValues();
			member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId(context, songs[i]));
			// Play order is 1-based, following the order of the songs given.
			member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
			resolver.insert(Uri.withAppendedPath(playlist, "members"), member);
		}
		return playlist;
	}

	private static long audioId(Context context, File song)
	{
		// Looks up the song's media-store _ID by its absolute path in DATA.
		Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { song.getAbsolutePath() }, null);
		// The song must already be in the media store, since the first row is read without a
		// check.
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}
}
