package com.galvalia.screenshare.mediaprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for Android's media provider (authority "media"), which Robolectric lacks. It is not
 * part of the program. It answers the MediaStore queries and inserts of the organizer and the
 * media player on the external volume: images, video and audio (content://media/external/
 * {images,video,audio}/media), audio playlists and their members (.../audio/playlists[/#/members])
 * and album art (.../audio/albumart/#, its _data column or the file itself), and the platform's
 * scan of one file (MediaStore.scanFile).
 * <p>
 * The media rows are computed from the files under Environment.getExternalStorageDirectory(),
 * walked again on each call (hidden names, folders holding .nomedia and the top-level Android
 * folder are left out, as the system's scanner leaves them out): the type and MIME type by
 * extension, the title from the name, the bucket from the folder, size and dates from the file,
 * an image's width and height from its header. An audio file's title, artist, album and track
 * come from its ID3v1 tag when it has one; else the album is its folder's name and the artist
 * is unknown. Durations are not computed (0). A row keeps its _id while its file stays. An
 * album's art is an image named albumart*, cover.* or folder.* in the folder of one of its
 * tracks. Playlists are only those inserted through this provider; deleting a playlist deletes
 * its members, and a member whose file is gone goes with it.
 * <p>
 * Registered by the start runner and by the tests: Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
public class MediaProvider extends ContentProvider
{
	private static final int IMAGES = 1;
	private static final int VIDEO = 2;
	private static final int AUDIO = 3;
	private static final int PLAYLISTS = 4;
	private static final int MEMBERS = 5;
	private static final int ALBUMART = 6;
	private static final String[] MEDIA = { null, "images", "video", "audio" };

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static
	{
		String[] types = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp", "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp",
				"mkv", "video/x-matroska", "webm", "video/webm", "avi", "video/avi", "mov", "video/quicktime",
				"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg", "wav", "audio/x-wav",
				"flac", "audio/flac", "amr", "audio/amr", "mid", "audio/midi", "wma", "audio/x-ms-wma" };
		for (int i = 0; i < types.length; i += 2)
		{
			MIME_TYPES.put(types[i], types[i + 1]);
		}
	}

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		matcher.addURI("media", "*/images/media", IMAGES);
		matcher.addURI("media", "*/images/media/#", IMAGES);
		matcher.addURI("media", "*/video/media", VIDEO);
		matcher.addURI("media", "*/video/media/#", VIDEO);
		matcher.addURI("media", "*/audio/media", AUDIO);
		matcher.addURI("media", "*/audio/media/#", AUDIO);
		matcher.addURI("media", "*/audio/playlists", PLAYLISTS);
		matcher.addURI("media", "*/audio/playlists/#", PLAYLISTS);
		matcher.addURI("media", "*/audio/playlists/#/members", MEMBERS);
		matcher.addURI("media", "*/audio/playlists/#/members/#", MEMBERS);
		matcher.addURI("media", "*/audio/albumart/#", ALBUMART);
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, media TEXT, "
				+ "title TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, "
				+ "date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, "
				+ "width INTEGER, height INTEGER, duration INTEGER, album TEXT, album_id INTEGER, artist TEXT, "
				+ "artist_id INTEGER, track INTEGER)");
		db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
		db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
				+ "date_added INTEGER, date_modified INTEGER)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
				+ "audio_id INTEGER, play_order INTEGER)");
		db.execSQL("CREATE VIEW members_view AS SELECT members._id AS _id, audio_id, playlist_id, play_order, "
				+ "_data, title, _display_name, mime_type, _size, album, album_id, artist, artist_id, duration, track "
				+ "FROM members JOIN files ON files._id = audio_id");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		int match = matcher.match(uri);
		if (match == -1)
		{
			return null;
		}
		scan();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		if (match == ALBUMART)
		{
			String art = albumArt(ContentUris.parseId(uri));
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			if (art != null)
			{
				c.addRow(new Object[] { art });
			}
			return c;
		}
		else if (match == PLAYLISTS)
		{
			builder.setTables("playlists");
		}
		else if (match == MEMBERS)
		{
			builder.setTables("members_view");
			builder.appendWhere("playlist_id = " + Long.parseLong(uri.getPathSegments().get(3)));
		}
		else
		{
			builder.setTables("files");
			builder.appendWhere("media = '" + MEDIA[match] + "'");
		}
		if (uri.getPathSegments().size() == (match == MEMBERS ? 6 : 4))
		{
			builder.appendWhere(" AND _id = " + ContentUris.parseId(uri));
		}
		return builder.query(db, projection, selection, args, null, null, sort);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		int match = matcher.match(uri);
		ContentValues row = new ContentValues(values);
		long now = System.currentTimeMillis() / 1000;
		if (match == PLAYLISTS)
		{
			row.put("date_added", now);
			row.put("date_modified", now);
			return ContentUris.withAppendedId(uri, db.insert("playlists", null, row));
		}
		if (match == MEMBERS)
		{
			row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
			return ContentUris.withAppendedId(uri, db.insert("members", null, row));
		}
		return null;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args)
	{
		int match = matcher.match(uri);
		if (match == PLAYLISTS)
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("playlists");
			Cursor c = builder.query(db, new String[] { "_id" }, selection, args, null, null, null);
			int count = 0;
			while (c.moveToNext())
			{
				db.delete("members", "playlist_id = ?", new String[] { c.getString(0) });
				count += db.delete("playlists", "_id = ?", new String[] { c.getString(0) });
			}
			c.close();
			return count;
		}
		if (match == MEMBERS)
		{
			String where = "playlist_id = " + Long.parseLong(uri.getPathSegments().get(3));
			return db.delete("members", selection == null ? where : where + " AND (" + selection + ")", args);
		}
		return 0;
	}

	/**
	 * MediaStore.scanFile (the platform's for a camera's output that an app names by a file:
	 * address): the content address of the file's row, or none for a file that isn't media or
	 * lies outside the storage.
	 */
	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras)
	{
		if (!"scan_file".equals(method))
		{
			return super.call(method, arg, extras);
		}
		scan();
		Bundle scanned = new Bundle();
		Cursor c = db.query("files", new String[] { "_id", "media" }, "_data = ?", new String[] { new File(arg).getAbsolutePath() },
				null, null, null);
		if (c.moveToFirst())
		{
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/" + c.getString(1) + "/media/" + c.getLong(0)));
		}
		c.close();
		return scanned;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		scan();
		String art = matcher.match(uri) == ALBUMART ? albumArt(ContentUris.parseId(uri)) : null;
		if (art == null)
		{
			throw new FileNotFoundException("No file for " + uri);
		}
		return ParcelFileDescriptor.open(new File(art), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** Brings the media rows in step with the files on the external storage. */
	private void scan()
	{
		File root = Environment.getExternalStorageDirectory();
		db.beginTransaction();
		try
		{
			db.execSQL("CREATE TEMP TABLE IF NOT EXISTS seen (_data TEXT PRIMARY KEY)");
			db.execSQL("DELETE FROM seen");
			walk(root, new File(root, "Android"));
			db.execSQL("DELETE FROM files WHERE _data NOT IN (SELECT _data FROM seen)");
			db.execSQL("DELETE FROM members WHERE audio_id NOT IN (SELECT _id FROM files)");
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	private void walk(File folder, File skipped)
	{
		File[] files = folder.listFiles();
		if (files == null || new File(folder, ".nomedia").exists())
		{
			return;
		}
		for (File file : files)
		{
			if (file.getName().startsWith(".") || file.equals(skipped))
			{
				continue;
			}
			if (file.isDirectory())
			{
				walk(file, skipped);
				continue;
			}
			String name = file.getName();
			String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			String mimeType = MIME_TYPES.get(extension);
			if (mimeType == null)
			{
				continue;
			}
			String path = file.getAbsolutePath();
			ContentValues seen = new ContentValues();
			seen.put("_data", path);
			db.insert("seen", null, seen);
			Cursor c = db.query("files", new String[] { "_id" }, "_data = ? AND _size = ? AND date_modified = ?",
					new String[] { path, String.valueOf(file.length()), String.valueOf(file.lastModified() / 1000) }, null, null, null);
			boolean unchanged = c.moveToFirst();
			c.close();
			if (!unchanged)
			{
				ContentValues row = row(file, mimeType.substring(0, mimeType.indexOf('/')), mimeType);
				if (db.update("files", row, "_data = ?", new String[] { path }) == 0)
				{
					db.insert("files", null, row);
				}
			}
		}
	}

	private ContentValues row(File file, String kind, String mimeType)
	{
		String name = file.getName();
		File folder = file.getParentFile();
		ContentValues row = new ContentValues();
		row.put("_data", file.getAbsolutePath());
		row.put("media", kind.equals("image") ? "images" : kind);
		row.put("title", name.substring(0, name.lastIndexOf('.')));
		row.put("_display_name", name);
		row.put("mime_type", mimeType);
		row.put("_size", file.length());
		row.put("date_added", file.lastModified() / 1000);
		row.put("date_modified", file.lastModified() / 1000);
		row.put("datetaken", file.lastModified());
		row.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.US).hashCode());
		row.put("bucket_display_name", folder.getName());
		row.put("duration", 0);
		if (kind.equals("image"))
		{
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
			row.put("width", Math.max(bounds.outWidth, 0));
			row.put("height", Math.max(bounds.outHeight, 0));
		}
		if (kind.equals("audio"))
		{
			String album = folder.getName();
			String artist = "<unknown>";
			int track = 0;
			byte[] tag = id3v1(file);
			if (tag != null)
			{
				row.put("title", field(tag, 3, 30, row.getAsString("title")));
				artist = field(tag, 33, 30, artist);
				album = field(tag, 63, 30, album);
				track = tag[125] == 0 ? tag[126] & 0xff : 0;
			}
			row.put("album", album);
			row.put("album_id", key("albums", album));
			row.put("artist", artist);
			row.put("artist_id", key("artists", artist));
			row.put("track", track);
		}
		return row;
	}

	/** The last 128 bytes of the file when they are an ID3v1 tag ("TAG" + title, artist, album, ...). */
	private static byte[] id3v1(File file)
	{
		if (file.length() < 128)
		{
			return null;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			byte[] tag = new byte[128];
			in.seek(file.length() - 128);
			in.readFully(tag);
			return tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? tag : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static String field(byte[] tag, int offset, int length, String otherwise)
	{
		int end = offset;
		while (end < offset + length && tag[end] != 0)
		{
			end++;
		}
		String value = new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
		return value.isEmpty() ? otherwise : value;
	}

	private long key(String table, String name)
	{
		Cursor c = db.query(table, new String[] { "_id" }, "name = ?", new String[] { name }, null, null, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		if (id == -1)
		{
			ContentValues row = new ContentValues();
			row.put("name", name);
			id = db.insert(table, null, row);
		}
		return id;
	}

	/** An image named albumart*, cover.* or folder.* beside one of the album's tracks, or null. */
	private String albumArt(long albumId)
	{
		Cursor c = db.query("files", new String[] { "_data" }, "media = 'audio' AND album_id = ?",
				new String[] { String.valueOf(albumId) }, null, null, null);
		try
		{
			while (c.moveToNext())
			{
				File[] images = new File(c.getString(0)).getParentFile().listFiles();
				for (File image : images == null ? new File[0] : images)
				{
					String name = image.getName().toLowerCase(Locale.US);
					String mimeType = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1));
					if (mimeType != null && mimeType.startsWith("image/")
							&& (name.startsWith("albumart") || name.startsWith("cover.") || name.startsWith("folder.")))
					{
						return image.getAbsolutePath();
					}
				}
			}
			return null;
		}
		finally
		{
			c.close();
		}
	}
}
