/*
 * Fills a MediaInfo from the device media database, the file system and bitmap decoding. For
 * audio, getAudioDBInfo finds the MediaStore row whose DATA equals the path, copies its metadata
 * and decodes the album art as the thumbnail. It also mirrors that art to a JPEG under the app's
 * external files dir. For video, getVideoInfo combines file facts, the MediaStore title and a
 * frame thumbnail, falling back to a default drawable. getAudioDBInfo, getImageFromRes and
 * getImageFromFile share one static BitmapFactory.Options. Settings made in getAudioDBInfo
 * therefore persist for the other two once it has run.
 */
package com.spring.remotecontrolmediaplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.spring.remotecontrolmediaplayer.entity.AudioEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaInfoHelper {
	/**
	 * A 32 KB scratch buffer, lent to the decoder through inTempStorage only during the album-art
	 * decode.
	 */
	private static final byte[] mTempStorage = new byte[32 * 1024];
	private static final BitmapFactory.Options mOptions = new BitmapFactory.Options();

	private static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	public static boolean getAudioDBInfo(Context c, String filePath, MediaInfo out) {
		// Metadata is reset before the lookup, so a false return leaves placeholders in out rather
		// than the previous item's values.
		out.infoReset();
		if (out.thumbnail != null && !out.thumbnail.isRecycled()) {
			out.thumbnail.recycle();
			out.thumbnail = null;
		}

		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "filePath:"+filePath);
		ContentResolver resolver = c.getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] cols = new String[] {
				/* 0 */MediaStore.Audio.Media.ALBUM_ID,
				/* 1 */MediaStore.Audio.Media.DISPLAY_NAME,
				/* 2 */MediaStore.Audio.Media.TITLE,
				/* 3 */MediaStore.Audio.Media.DURATION, 
				/* 4 */MediaStore.Audio.Media.ARTIST,
				/* 5 */MediaStore.Audio.Media.ALBUM, 
				/* 6 */MediaStore.Audio.Media.SIZE,

		};
		// The path is bound as a selection argument, so only rows whose DATA column equals
		// filePath exactly match; only the first row is read.
		Cursor cursor = resolver.query(uri, cols,
				String.format("%s=?", MediaStore.Audio.Media.DATA), new String[] { filePath }, null);
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "audioCursor:"+cursor);
		if (cursor == null)
			return false;
		// No matching row: the cursor is closed before returning false, so nothing leaks.
		if (cursor.moveToFirst() == false) {
			cursor.close();		
			return false;
		}

		int titleindex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
		int artistindex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		int durationindex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
		int albumindex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
		int sizeindex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
		out.title = cursor.getString(titleindex);
		out.artist = cursor.getString(artistindex);
		out.duration = cursor.getInt(durationindex);
		out.album = cursor.getString(albumindex);
		// The byte count becomes a display string in KB/MB-style units, as produced by the
		// platform Formatter.
		out.size = Formatter.formatFileSize(c, cursor.getInt(sizeindex));
		
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "out.title:"+out.title);
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "out.artist:"+out.artist);
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "out.album:"+out.album);
		// content://media/external/audio/albumart/albumid
		Uri coverUri = Uri.parse("content://media/external/audio/albumart");
		int albumIdIndex = cursor
				.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		long albumid = cursor.getLong(albumIdIndex);
		coverUri = ContentUris.withAppendedId(coverUri, albumid);
		
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "uri:"+coverUri);
		// The cursor is closed once every column is read, before the stream is opened.
		cursor.close();
		InputStream in = null;
		// When no art exists, the caught FileNotFoundException leaves in null, which leads to the
		// delete branch below.
		try {
			in = resolver.openInputStream(coverUri);
		} catch (FileNotFoundException e) {
			// no album art for this track
		}
		if (in != null) {
			// Decode settings: no dithering, RGB_565 (2 bytes per pixel instead of 4 for
			// ARGB_8888), purgeable/shareable hints, and the shared scratch buffer.
			mOptions.inDither = false;
			mOptions.inPurgeable = true;
			mOptions.inInputShareable = true;
			mOptions.inTempStorage = null;
			mOptions.inTempStorage = mTempStorage;

			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			try {
				out.thumbnail = BitmapFactory.decodeStream(in, null, mOptions);
			} catch (Exception e) {
				e.printStackTrace();
				out.thumbnail = null;
			}

			// The buffer reference is dropped after this decode, so later decodes through mOptions
			// do not use it.
			mOptions.inTempStorage = null;
			
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "out.thumbnail:"+out.thumbnail);

			if (out.thumbnail != null) {
				// The old mirror file is deleted first, so each call writes a fresh JPEG at
				// quality 50. Parent directories are created as needed. A write failure is printed
				// and ignored, and out.thumbnail stays set.
				String path = c.getExternalFilesDir(null) + AudioEntity.AUDIO_THUMBNAIL_PATH;
				try {
					File file = new File(path);
					file.delete();
					if (!file.exists()) {
						file.getParentFile().mkdirs();
						file.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(file);
					out.thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, fos);
					fos.flush();
					fos.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Without album art, the mirrored file is removed so the previous track's cover is not
			// left behind.
			deleteFile(c.getExternalFilesDir(null) + AudioEntity.AUDIO_THUMBNAIL_PATH);
		}
		// format is set only on the success path, from the extension after the last dot.
		out.format = getExtension(filePath);
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "in:"+in);
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "out.thumbnail:"+out.thumbnail);
		
		return true;
	}

	/**
	 * Returns a decode sample size that keeps both sides near or above target, with a minimum of
	 * 1. Example: w=1000, h=500, target=300 gives candidate max(3,1)=3. The width check 1000/3=333
	 * is not below 300, so nothing changes. The height check 500/3=166 is below 300, so the result
	 * is 2. If both sides are smaller than target, the result is 1. A target of 0 throws
	 * ArithmeticException.
	 */
	static int computeSampleSize(BitmapFactory.Options options, int target) {
		int w = options.outWidth;
		int h = options.outHeight;
		int candidateW = w / target;
		int candidateH = h / target;
		int candidate = Math.max(candidateW, candidateH);

		if (candidate == 0) 
			return 1;
		
		// Each dimension can lower the candidate by at most one step, and only while it is above
		// 1.
		if (candidate > 1) {
			if ((w > target) && (w / candidate) < target) {
				candidate -= 1;
			}
		}

		if (candidate > 1) {
			if ((h > target) && (h / candidate) < target) {
				candidate -= 1;
			}
		}

		return candidate;
	}

	/**
	 * Fills format, size and title only when the file exists; otherwise out is left untouched. For
	 * example, "/x/clip.mp4" gives format "mp4" and title "clip".
	 */
	public static void getFileInfo(Context c, String filePath, MediaInfo out) {
		File file = new File(filePath);
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "filePath:"+filePath);
		if (file.exists()) {
			out.format = getExtension(filePath);
			if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "out.format:"+out.format);
			out.size = Formatter.formatFileSize(c, file.length());
			out.title = file.getName();
			int dotindex = out.title.lastIndexOf('.');
			// dotindex > 0 keeps a name that starts with a dot, such as ".clip", whole.
			if(dotindex > 0 && dotindex < out.title.length())
				out.title = out.title.substring(0,dotindex);
		}
	}

	/**
	 * Always returns true. File info runs first so that a non-empty MediaStore title can replace
	 * the file-name title.
	 */
	public static boolean getVideoInfo(Context c, String filePath,
			MediaInfo out) {
		out.infoReset();
		if (out.thumbnail != null) {
			out.thumbnail.recycle();
			out.thumbnail = null;
		}

		getFileInfo(c, filePath, out);
		String title = getVideoTitle(c, filePath);
		if (title != null && title.length() > 0)
			out.title = title;

		// When no frame can be extracted, the bundled default video drawable is used, so
		// out.thumbnail is non-null unless that decode fails.
		out.thumbnail = generateVideoThumbnail(c, filePath);
		if (out.thumbnail == null) {
			out.thumbnail = getImageFromRes(c, com.spring.remotecontrolmediaplayer.R.drawable.rcmp_default_video);
		}
		return true;
	}

	/**
	 * Uses the same exact DATA match as the audio lookup. Returns null when the query yields no
	 * cursor or no row.
	 */
	private static String getVideoTitle(Context c, String filePath) {
		String title = null;
		ContentResolver resolver = c.getContentResolver();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		String[] cols = new String[] {
				/* 0 */MediaStore.Video.Media.DATA,
				/* 1 */MediaStore.Video.Media._ID,
				/* 2 */MediaStore.Video.Media.TITLE,
				/* 3 */MediaStore.Video.Media.SIZE };

		Cursor cursor = resolver.query(uri, cols,
				String.format("%s=?", MediaStore.Video.Media.DATA),
				new String[] { filePath }, null);
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "videoCursor:"+cursor);
		if (cursor == null)
			return null;
		if (cursor.moveToFirst() == false) {
			cursor.close();
			return null;
		}

		int titleindex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
		title = cursor.getString(titleindex);
		cursor.close();
		return title;
	}

	/**
	 * Extracts a MINI_KIND frame. Any exception is printed and turned into null, and
	 * ThumbnailUtils can also return null by itself.
	 */
	public static Bitmap generateVideoThumbnail(Context c, String filePath) {
		Bitmap bitmap = null;
		try {
			bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Decodes the raw resource stream with the shared mOptions. The stream is closed in finally
	 * even when decoding throws.
	 */
	public static Bitmap getImageFromRes(Context c, int resid) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = c.getResources().openRawResource(resid);
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeStream(is, null, mOptions);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bm;
	}
	
	/**
	 * Decodes with the shared mOptions; BitmapFactory returns null when the file is missing or
	 * cannot be decoded.
	 */
	public static Bitmap getImageFromFile(String filePath) {
		return BitmapFactory.decodeFile(filePath, mOptions);
	}
	
	/**
	 * Returns the text after the last dot: "a.song.mp3" gives "mp3", and a name with no dot gives
	 * null. filename must be non-null, because lastIndexOf is called on it.
	 */
	public static String getExtension(String filename){
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "filename:"+filename);
		int index = filename.lastIndexOf('.');
		if(ExConstants.DEBUG) debugInfo.loge(new Exception(), "dotIndex:"+index);
		if(index<0 || index>filename.length()) return null;
		return filename.substring(index+1);
	}
}
