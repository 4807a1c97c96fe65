package com.nortetia.organizer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Changes to the system MediaStore that follow deletions in the organizer, so that the next
 * refresh (which imports the MediaStore playlists) does not bring them back.
 */
public class MediaStoreHelper {

	/**
	 * Deletes every audio playlist with this name from the external MediaStore.
	 */
	public static void removePlaylist(String name, Context context) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Playlists.NAME + "=?", new String[] { name });
	}

	/**
	 * Removes the audio file at filePath from every MediaStore playlist named playlistName. The
	 * file itself stays.
	 */
	public static void removePlaylistMember(String playlistName, String filePath, Context context) {
		ContentResolver resolver = context.getContentResolver();

		long audioID = -1;
		Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + "=?", new String[] { filePath }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				audioID = c.getLong(0);
			}
			c.close();
		}
		if (audioID == -1) {
			return;
		}

		c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID },
				MediaStore.Audio.Playlists.NAME + "=?", new String[] { playlistName }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0));
				resolver.delete(membersUri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
						new String[] { String.valueOf(audioID) });
			}
		} finally {
			c.close();
		}
	}
}
