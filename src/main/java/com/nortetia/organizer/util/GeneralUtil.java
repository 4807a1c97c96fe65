package com.nortetia.organizer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.phone.BuildConfig;
import com.nortetia.organizer.SyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Role, edition and device helpers of the launcher and the organizer, and the reader of the
 * program's settings files.
 */
public class GeneralUtil {

	/**
	 * A setting: the value of key in the properties file fileName beside owner's class, or null
	 * when the file or the key is missing.
	 */
	public static String readSetting(Class<?> owner, String fileName, String key) {
		Properties settings = new Properties();
		InputStream in = owner.getResourceAsStream(fileName);
		if (in != null) {
			try {
				settings.load(in);
				in.close();
			} catch (IOException e) {
				Log.e("GeneralUtil", "Can not read " + fileName + ": " + e);
			}
		}
		return settings.getProperty(key);
	}

	/**
	 * The phone install (package ExConstants.SPRINGNET_SERVER_PACKAGENAME) is the server.
	 */
	public static boolean isServer(Context context) {
		return ExConstants.SPRINGNET_SERVER_PACKAGENAME.equals(context.getPackageName());
	}

	/**
	 * Every other install (the tablet) is the client.
	 */
	public static boolean isClient(Context context) {
		return !isServer(context);
	}

	/**
	 * The package of the other side: the tablet's for the phone and the phone's for the tablet.
	 */
	public static String getCounterpartPackageName(String packageName) {
		if (ExConstants.SPRINGNET_SERVER_PACKAGENAME.equals(packageName)) {
			return ExConstants.SPRINGNET_CLIENT_PACKAGENAME;
		}
		return ExConstants.SPRINGNET_SERVER_PACKAGENAME;
	}

	/**
	 * As the media player decides it: a package name containing "premium" is the professional
	 * edition, any other the free one.
	 */
	public static boolean isProfessional(Context context) {
		return context.getPackageName().contains("premium");
	}

	public static boolean isFree(Context context) {
		return !isProfessional(context);
	}

	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	/**
	 * True when a package of this name is installed.
	 */
	public static boolean checkPackage(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Moves the task of the given activity to the front.
	 */
	public static void bringToFront(Context context) {
		if (context instanceof Activity) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.moveTaskToFront(((Activity) context).getTaskId(), 0);
		}
	}

	/**
	 * Suffix of the organizer's titles that names the current sync mode; none in local mode.
	 */
	public static String getModeString(Context context) {
		switch (SyncManager.i().getMode()) {
		case SYNCED_MODE:
			return " (Synced)";
		case CACHE_MODE:
			return " (Cached)";
		default:
			return "";
		}
	}

	/**
	 * Media scanner started/finished and storage unmounted; these broadcasts carry a file: URI.
	 */
	public static IntentFilter getSDCardIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		return filter;
	}

	/**
	 * Shows the image file in the view. Returns the bitmap, or null (view unchanged) when the
	 * path is not a valid file or does not decode.
	 */
	public static Bitmap setImageViewByFile(String filePath, ImageView imageView) {
		if (!FileUtil.filePathValid(filePath)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		return bitmap;
	}
}
