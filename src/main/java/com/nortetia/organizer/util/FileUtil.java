package com.nortetia.organizer.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galvalia.screenshare.premium.activity.MainActivity;
import com.nortetia.organizer.MediaScanner;
import com.nortetia.organizer.SyncManager;
import com.nortetia.screensharesuite.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * File helpers of the organizer: path checks, document types by extension, copy with a cancel
 * flag, cache and folder deletion, opening files and URLs, media scans.
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * Asked by long jobs (refresh, export copy) whether the user cancelled them.
	 */
	public interface CancelFlag {
		boolean hasCancelled();
	}

	/**
	 * True when the path is set and something exists there (an empty placeholder counts).
	 */
	public static boolean filePathExist(String filePath) {
		return filePath != null && new File(filePath).exists();
	}

	/**
	 * True when the path names a regular file with content, so it can be shown or opened. The
	 * empty thumbnail placeholder (thumbnails/nothumbnail.jpg) is not valid.
	 */
	public static boolean filePathValid(String filePath) {
		if (filePath == null) {
			return false;
		}
		File file = new File(filePath);
		return file.isFile() && file.length() > 0;
	}

	/**
	 * Copies src to dst in chunks and asks the flag after each chunk. A cancelled or failed copy
	 * removes the partial dst and throws; the IOException of a full disk carries "ENOSPC".
	 */
	public static void copyFile(File src, File dst, CancelFlag cancelFlag) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (cancelFlag != null && cancelFlag.hasCancelled()) {
					throw new IOException("Copy cancelled: " + src.getAbsolutePath());
				}
				out.write(buffer, 0, count);
			}
			out.flush();
			done = true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					done = false;
				}
			}
			if (!done) {
				dst.delete();
			}
		}
	}

	/**
	 * Deletes the tablet's cached copy of a phone file (the path as stored in the database). The
	 * database row stays.
	 */
	public static boolean deleteCacheFile(String filePathInDB) {
		File cacheFile = new File(SyncManager.client().getCacheFilePath(filePathInDB));
		boolean deleted = cacheFile.delete();
		Log.d(TAG, "deleteCacheFile " + cacheFile.getAbsolutePath() + ", deleted = " + deleted);
		return deleted;
	}

	/**
	 * Deletes a folder with everything below it; true when the folder is gone.
	 */
	public static boolean deleteFolder(File folder) {
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteFolder(child);
				} else {
					child.delete();
				}
			}
		}
		return folder.delete();
	}

	private static String getExtension(String filePath) {
		if (filePath == null) {
			return "";
		}
		String name = new File(filePath).getName();
		int pos = name.lastIndexOf('.');
		return pos == -1 ? "" : name.substring(pos + 1).toLowerCase(Locale.US);
	}

	/**
	 * MIME type by extension: the document types the organizer scans for, else the platform's
	 * table, else the match-all type.
	 */
	public static String getMIMEType(String filePath) {
		String ext = getExtension(filePath);
		String type;
		if (ext.equals("pdf")) {
			type = "application/pdf";
		} else if (ext.equals("doc")) {
			type = "application/msword";
		} else if (ext.equals("docx")) {
			type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (ext.equals("ppt")) {
			type = "application/vnd.ms-powerpoint";
		} else if (ext.equals("pptx")) {
			type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (ext.equals("rtf")) {
			type = "application/rtf";
		} else if (ext.equals("txt")) {
			type = "text/plain";
		} else if (ext.equals("xls")) {
			type = "application/vnd.ms-excel";
		} else if (ext.equals("xlsx")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type == null ? "*/*" : type;
	}

	/**
	 * Size for people, e.g. 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5 MB".
	 */
	public static String getReadableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int group = (int) (Math.log10(size) / Math.log10(1024));
		if (group >= units.length) {
			group = units.length - 1;
		}
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/**
	 * Seconds as "mm:ss", or "hh:mm:ss" from one hour on (185 gives "03:05", 3725 "01:02:05"); a
	 * missing or unreadable value gives "".
	 */
	public static String convertDuration(String seconds) {
		long tick;
		try {
			tick = Long.parseLong(seconds);
		} catch (NumberFormatException e) {
			return "";
		}
		long hour = tick / 3600;
		long min = (tick - hour * 3600) / 60;
		long second = tick - hour * 3600 - min * 60;
		if (hour > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hour, min, second);
		}
		return String.format(Locale.US, "%02d:%02d", min, second);
	}

	public static boolean isPdfFile(String filePath) {
		return getExtension(filePath).equals("pdf");
	}

	public static boolean isDocFile(String filePath) {
		String ext = getExtension(filePath);
		return ext.equals("doc") || ext.equals("docx");
	}

	public static boolean isPptFile(String filePath) {
		String ext = getExtension(filePath);
		return ext.equals("ppt") || ext.equals("pptx");
	}

	/**
	 * Rich text (.rtf).
	 */
	public static boolean isRrfFile(String filePath) {
		return getExtension(filePath).equals("rtf");
	}

	public static boolean isTxtFile(String filePath) {
		return getExtension(filePath).equals("txt");
	}

	public static boolean isXlsFile(String filePath) {
		String ext = getExtension(filePath);
		return ext.equals("xls") || ext.equals("xlsx");
	}

	/**
	 * The documents the organizer lists: pdf, Word, PowerPoint, rtf, txt and Excel files.
	 */
	public static boolean isDocumentFiles(String filePath) {
		return isPdfFile(filePath) || isDocFile(filePath) || isPptFile(filePath)
				|| isRrfFile(filePath) || isTxtFile(filePath) || isXlsFile(filePath);
	}

	/**
	 * True when the file's extension is one of a user category's extensions, as typed by the user
	 * ("mp3", ".mp3" or "*.mp3", any case).
	 */
	public static boolean isUserFiles(String filePath, String[] exts) {
		String ext = getExtension(filePath);
		if (ext.length() == 0) {
			return false;
		}
		for (String userExt : exts) {
			String e = userExt.trim();
			if (e.startsWith("*")) {
				e = e.substring(1);
			}
			if (e.startsWith(".")) {
				e = e.substring(1);
			}
			if (e.equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens a local file with the app the system picks for its MIME type.
	 */
	public static void openFile(Context context, String filePath, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No application opens " + filePath + " (" + mimeType + ")");
			Toast.makeText(context, "No application can open this file.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a bookmark in the suite's browser, as the launcher opens its web pages.
	 */
	public static void openBookmarkURL(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClass(context, MainActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Hands new files (e.g. exported ones) to the system media scanner.
	 */
	public static void scanFiles(Context context, List<String> filePathList) {
		new MediaScanner(context.getApplicationContext()).scanFiles(filePathList);
	}
}
