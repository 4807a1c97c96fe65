/*
 * Robolectric tests of MediaInfoHelper, which fills a MediaInfo from a MediaStore row or from the
 * file itself. MediaStoreRows, registered under the "media" authority, answers the helper's
 * queries from a static map keyed by table path plus file path. Album art comes from a stream
 * registered on the content resolver's shadow. Each test writes zero-filled files of a chosen size
 * into the cache folder.
 */
package com.spring.remotecontrolmediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.spring.remotecontrolmediaplayer.util.MediaInfo;
import com.spring.remotecontrolmediaplayer.util.MediaInfoHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: media info of a file, from its MediaStore row or from the file itself, with its art. */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoHelperTest
{
	/** The host's MediaStore: one row per DATA path, for the audio and the video table. */
	public static class MediaStoreRows extends ContentProvider
	{
		/**
		 * Shared between the provider and the tests, and cleared in setUp because a static map
		 * would otherwise keep rows between tests.
		 */
		static final Map<String, Map<String, Object>> ROWS = new HashMap<String, Map<String, Object>>();

		/**
		 * The key is the URI path joined with the first selection argument, which is the file
		 * path. If there is no row, the cursor is empty. Any requested column the row lacks comes
		 * back as null.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			MatrixCursor c = new MatrixCursor(projection);
			Map<String, Object> row = ROWS.get(uri.getPath() + args[0]);
			if (row != null)
			{
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
				{
					values[i] = row.get(projection[i]);
				}
				c.addRow(values);
			}
			return c;
		}

		/**
		 * Only query does any work; the other operations return empty results.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Context context;
	private File dir;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		// "media" is the authority the MediaStore URIs use, so the helper's queries reach
		// MediaStoreRows.
		Robolectric.setupContentProvider(MediaStoreRows.class, "media");
		MediaStoreRows.ROWS.clear();
		dir = new File(context.getCacheDir(), "media");
		dir.mkdirs();
	}

	/**
	 * Writes a file of size zero bytes; only the name and the length matter to the helper.
	 */
	private File file(String name, int size) throws Exception
	{
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(new byte[size]);
		}
		return f;
	}

	@Test
	public void audioInfoComesFromItsMediaStoreRowWithTheAlbumArt() throws Exception
	{
		File song = file("track01.mp3", 10);
		Map<String, Object> row = new HashMap<String, Object>();
		// Album id 7 ties the row to the art stream registered at ".../albumart/7" below.
		row.put(MediaStore.Audio.Media.ALBUM_ID, 7L);
		row.put(MediaStore.Audio.Media.TITLE, "Morning");
		row.put(MediaStore.Audio.Media.ARTIST, "The Band");
		row.put(MediaStore.Audio.Media.ALBUM, "Early");
		row.put(MediaStore.Audio.Media.DURATION, 185000);
		// 3145728 is 3 × 1024 × 1024, so the formatted size is expected to be given in MB.
		row.put(MediaStore.Audio.Media.SIZE, 3145728);
		MediaStoreRows.ROWS.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath() + song.getPath(), row);
		ByteArrayOutputStream art = new ByteArrayOutputStream();
		// A 40×40 PNG, so a thumbnail width of 40 shows that the art came from this stream.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, art);
		shadowOf(context.getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/albumart/7"),
				new ByteArrayInputStream(art.toByteArray()));

		MediaInfo info = new MediaInfo();
		assertTrue(MediaInfoHelper.getAudioDBInfo(context, song.getPath(), info));

		assertEquals("Morning", info.title);
		assertEquals("The Band", info.artist);
		assertEquals("Early", info.album);
		assertEquals(185000, info.duration);
		// The format is taken from the file extension, not from the row.
		assertEquals("mp3", info.format);
		assertTrue(info.size, info.size.contains("MB"));
		assertEquals(40, info.thumbnail.getWidth());
		// The art is kept for the player side: the controller sends this file.
		assertTrue(new File(context.getExternalFilesDir(null) + ".spring_rcmp/auidio.jpg").length() > 0);
	}

	@Test
	public void audioWithoutMediaStoreRowReportsNoInfo() throws Exception
	{
		MediaInfo info = new MediaInfo();
		// With no row for the path, the helper returns false.
		assertFalse(MediaInfoHelper.getAudioDBInfo(context, file("unknown.mp3", 10).getPath(), info));
	}

	@Test
	public void videoInfoComesFromTheFileAndItsMediaStoreTitle() throws Exception
	{
		// The name has two dots; the title "clip.take2" shows that only the last extension is
		// removed.
		File clip = file("clip.take2.mp4", 2048);
		MediaInfo info = new MediaInfo();
		MediaInfoHelper.getVideoInfo(context, clip.getPath(), info);
		assertEquals("clip.take2", info.title);
		assertEquals("mp4", info.format);
		// The file is 2048 bytes, so the formatted size is expected to contain a 2.
		assertTrue(info.size, info.size.contains("2"));
		// No frame can be grabbed: the bundled default picture.
		assertNotNull(info.thumbnail);
		// The width 96 is the default picture's width.
		assertEquals(96, info.thumbnail.getWidth());

		Map<String, Object> row = new HashMap<String, Object>();
		row.put(MediaStore.Video.Media.TITLE, "Holiday at sea");
		// The row is added after the first call; calling again on the same info replaces the
		// file-based title with the MediaStore title.
		MediaStoreRows.ROWS.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath() + clip.getPath(), row);
		MediaInfoHelper.getVideoInfo(context, clip.getPath(), info);
		assertEquals("Holiday at sea", info.title);
	}
}
