/*
 * Static helpers for a browser and screen-share client that share or open files and pages through
 * intents, map file extensions to MIME types, draw icons at fixed sizes, build alert dialogs, read
 * assets, call members by reflection, and turn touch and key events into JSON strings and back.
 * The icon builders use getMIMEType to choose a drawable and dip2px to size a square ARGB_4444
 * canvas, then return that canvas wrapped in a BitmapDrawable. The density-based size getters
 * share static caches that are filled once per process. On one device
 * parseMotionEvent(MotionEvent, ...) or parseKeyEvent(int, int) writes a JSON string, and on
 * another device the matching parse overload reads it back, so both sides must use the same key
 * names.
 */
package com.galvalia.screenshare.premium.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.suite.browser.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NewApi lint is switched off for the whole class; the calls that need API 14 (getButtonState,
 * getPointerProperties, the PointerProperties form of MotionEvent.obtain) are instead guarded at
 * run time by Build.VERSION.SDK_INT checks.
 */
@SuppressLint("NewApi")
public class ApplicationUtils {
    
    private static final String TAG = "ApplicationUtils";
    private static final boolean DEBUG = true;
    
	
    /**
     * JSON keys shared by the writer parseMotionEvent(MotionEvent, ...) and the reader
     * parseMotionEvent(View, String); the two devices must agree on every value. Per-pointer keys
     * are not constants: they are built with String.format and an index suffix, such as "cx0".
     */
    public static final String EVENT_SDK_VERSION = "ev_sdk_vr";
	public static final String EVENT_DOWNTIME = "ev_dt";
	public static final String EVENT_EVENTTIME = "ev_et";
	public static final String EVENT_ACTION = "ev_ac";
	public static final String EVENT_POINTERCOUNT = "ev_pc";
	public static final String EVENT_METASTATE = "ev_mst";
	public static final String EVENT_XPRECISION = "ev_xp";
	public static final String EVENT_YPRECISION = "ev_yp";	
	public static final String EVENT_DEVICEID = "ev_dev";
	public static final String EVENT_EDGEFLAGS = "ev_ef";
	public static final String EVENT_SOURCE = "ev_src";
	public static final String EVENT_FLAGS = "ev_fs";	
	
	/**
	 * Written only when the sending device runs API 14 or higher, and read only when both the
	 * sender and the receiver are at 14 or higher.
	 */
	public static final String EVENT_BUTTONSTATE = "ev_bs";	
	
	/**
	 * Keys used by both parseKeyEvent overloads.
	 */
	public static final String EVENT_KEY_CODE = "key_code";	
	public static final String EVENT_KEY_ACTION = "key_act";	
	
	/**
	 * Start page HTML, loaded lazily by getStartPage. It stays null if the asset read fails, so
	 * the next call tries again.
	 */
	private static String mRawStartPage = null;
	/**
	 * A value of -1 means not yet computed. Each size getter fills its field on the first call
	 * from that Activity's display density and never recomputes it, so every later call returns
	 * the first result.
	 */
	private static int mFaviconSize = -1;
	private static int mImageButtonSize = -1;
	private static int mFaviconSizeForInsideButton = -1;
	private static int mFaviconSizeForBookmarks = -1;// Bookmark에서 사용하는 아이콘
	
	/**
	 * Given in dp and turned into pixels with dip2px. The image branch of
	 * getNormalizedFavicon(Context, File) uses a literal 48 in pixels instead.
	 */
	public static final int THUMBNAIL_SIZE = 48;
	
	/**
	 * Sends the url as plain text and the title as the subject through a chooser. If nothing can
	 * handle the intent, the exception is swallowed and the user gets no feedback.
	 */
	public static void sharePage(Activity activity, String title, String url) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, url);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		try {
			activity.startActivity(Intent.createChooser(send, activity.getString(R.string.browser_Main_ShareChooserTitle)));
		} catch (android.content.ActivityNotFoundException ex) {
			// if no app handles it, do nothing
		}
	}
	
	public static void shareFile(Activity activity, String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
		
		String filekind = filePath.substring(filePath.lastIndexOf(".") + 1)
				.toLowerCase();
		intent.setType(getMIMEType(filekind));
		
		try {
			activity.startActivity(Intent.createChooser(intent, activity
					.getString(R.string.browser_Main_ShareChooserTitle)));
		} catch (android.content.ActivityNotFoundException e) {
		} catch (Exception e) {
			// Any failure other than having no handler is only printed; the caller is not told.
			e.printStackTrace();
		}
		
	}

	/**
	 * <pre>
	 * 파일의 Content를 참조하여 MimeType을 얻어낸다.
	 * "*\/*"을 리턴하였을 경우에는 결과값을 얻어내지 못한경우을 뜻한다.
	 * 
	 * @param filePath
	 * @return
	 * </pre>
	 */
	public static String getMIMETypeByContent(File filePath) {
		
		// If the stream cannot be classified, the guess is null and control falls through to the
		// wildcard return below. Any open or read error also reaches that return.
		try {
			FileInputStream fis = new FileInputStream(filePath);
			// guessContentTypeFromStream은 mark를 지원하는 스트림이 필요하다.
			String mimeType = URLConnection.guessContentTypeFromStream(new BufferedInputStream(fis));
			
			fis.close();
			if(mimeType != null) {
				return mimeType;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		return "*/*";	//MimeType을 얻어내지 못한경우에는 "*/*"을 리턴한다.  
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is set, so the viewer starts in its own task.
	 */
	public static void openFile(Activity activity, File path) {
		

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		MimeTypeMap mime = MimeTypeMap.getSingleton(); 
		
		// Same extension rule as shareFile: a name without a dot is used whole and usually
		// resolves to no type.
		String extension = path.getName().substring(
				path.getName().lastIndexOf(".") + 1).toLowerCase();
		String type = mime.getMimeTypeFromExtension(extension);

		//확장자로 MimeType을 못얻어온 경우 다시 시도
		if(type == null) {
			type = getMIMEType(extension);
		}
		
		Uri uri = Uri.fromFile(path);
		if (uri != null) {
			intent.setDataAndType(uri, type);
			
			try {
				activity.startActivity(intent);
				
			} catch (android.content.ActivityNotFoundException ex) {
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}

	public static String getMIMEType(String extension) {
		String type = "*/*";

		if (extension != null) {
			extension = extension.toLowerCase();
			if (extension.equals("pdf"))
				type = "application/pdf";
			else if (extension.equals("m4a") || extension.equals("mp3")
					|| extension.equals("mid") || extension.equals("xmf")
					|| extension.equals("ogg") || extension.equals("wav"))
				type = "audio/*";
			else if (extension.equals("3gp") || extension.equals("mp4")
					|| extension.equals("avi") || extension.equals("mpeg")
					|| extension.equals("wmv") || extension.equals("rm"))
				type = "video/*";
			else if (extension.equals("jpg") || extension.equals("gif")
					|| extension.equals("png") || extension.equals("jpeg")
					|| extension.equals("bmp"))
				type = "image/*";
			else if (extension.equals("txt"))
				type = "text/*";
			else if (extension.equals("htm") || extension.equals("html") || extension.equals("shtml") || extension.equals("xhtml"))
				type = "text/html";
			else if (extension.equals("apk"))
				type = "application/vnd.android.package-archive";
			else if (extension.equals("pptx") ||extension.equals("ppt"))
				type = "application/vnd.ms-powerpoint";
			else if(extension.equals("docx") ||extension.equals("doc"))
				type = "application/vnd.ms-word";
			else if(extension.equals("xlsx") ||extension.equals("xls"))
				type = "application/vnd.ms-excel";
		}
		
		return type;
	}
	/**
	 * 북마크용 아이콘
	 * @param mContext
	 * @param favicon
	 * @return
	 */
	public static BitmapDrawable getNormalizedFaviconForBookmarks(Context mContext, Bitmap favicon) {
		// favicon must not be null. The icon is downscaled only when either side exceeds
		// THUMBNAIL_SIZE dp, and it is always scaled to a square without keeping its proportions
		// and without filtering. At density 2.0 the limit is 96 px, so a 128x64 icon becomes
		// 96x96. Smaller icons are returned unscaled.
		Bitmap icon = null;
		int favIconSize = ApplicationUtils.dip2px(mContext,THUMBNAIL_SIZE);
		
		if ((favicon.getWidth() > favIconSize) || (favicon.getHeight() > favIconSize)) {
			icon = Bitmap.createScaledBitmap(favicon, favIconSize, favIconSize, false);
		} else {
			icon = favicon;
		}

		return new BitmapDrawable(mContext.getResources(), icon);
	}
	/**
	 * <pre>
	 * 파일 확장자에 맞는 기본 아이콘을 그려서 돌려준다.
	 * 
	 * @param mContext
	 * @param filePath
	 * @return
	 * </pre>
	 */
	public static BitmapDrawable getNormalizedFavicon(Context mContext, String filePath) {
		int index = filePath == null ? -1 : filePath.lastIndexOf('.');
		String extension = index >= 0 ? filePath.substring(index + 1).toLowerCase() : null;
		
		int favIconSize = ApplicationUtils.dip2px(mContext,THUMBNAIL_SIZE);
		// The result is always a square canvas of this size; whichever icon is chosen is stretched
		// to fill it through setBounds.
		Bitmap bm = Bitmap.createBitmap(favIconSize, favIconSize, Bitmap.Config.ARGB_4444); 
		Canvas canvas = new Canvas(bm);
		Drawable icon = null;
		
		if("apk".equals(extension)){
			icon = mContext.getResources().getDrawable(R.drawable.browser_ic_android_apk);
		}else if(getMIMEType(extension).startsWith("image")){
			icon = mContext.getResources().getDrawable(android.R.drawable.gallery_thumb);
		}else if(getMIMEType(extension).startsWith("video")){
			icon = mContext.getResources().getDrawable(android.R.drawable.ic_menu_slideshow);
		}else if(getMIMEType(extension).startsWith("text/html")){
			icon = mContext.getResources().getDrawable(R.drawable.browser_ic_html_file);
		}
		if (icon == null) {
			icon = mContext.getResources().getDrawable(R.drawable.browser_ic_default_favicon);
		}
		
		icon.setBounds(0, 0, favIconSize, favIconSize);
		icon.draw(canvas);
		
		return new BitmapDrawable(mContext.getResources(), bm);
	}
	
	public static BitmapDrawable getNormalizedFavicon(Context mContext, File filePath) {
		// Unlike the String overload, this one reads the file itself: an APK supplies its own icon
		// and an image is decoded as a thumbnail. The extension comes from the absolute path, so a
		// dot in a parent folder name can still produce an odd extension.
		String sFilePath= filePath.getAbsolutePath();
		int index = sFilePath.lastIndexOf('.');
		String extension = index >= 0 ? sFilePath.substring(index + 1).toLowerCase() : null;
		
		int favIconSize = ApplicationUtils.dip2px(mContext,THUMBNAIL_SIZE);
		Bitmap bm = Bitmap.createBitmap(favIconSize, favIconSize, Bitmap.Config.ARGB_4444); 
		Canvas canvas = new Canvas(bm);
		Drawable icon = null;
		Bitmap mImageBitmap = null;
		
		if("apk".equals(extension)){
			// Obtain icon drawable from APK
			final PackageManager pm = mContext.getPackageManager();
			// getPackageArchiveInfo parses an APK that is not installed. Pointing sourceDir and
			// publicSourceDir at the archive lets loadIcon read the icon from that file. If the
			// archive cannot be parsed, the generic APK drawable is used.
			final PackageInfo pi = pm.getPackageArchiveInfo(sFilePath, 0);
			if (pi != null) {
				pi.applicationInfo.sourceDir = sFilePath;
				pi.applicationInfo.publicSourceDir = sFilePath;
				icon = pi.applicationInfo.loadIcon(pm);
			} else {
				icon = mContext.getResources().getDrawable(R.drawable.browser_ic_android_apk);
			}
		}else if(getMIMEType(extension).startsWith("image")){
			try{				
				// The whole image is decoded in memory and then scaled to 48x48 px. Any failure
				// here leaves icon null and ends up on the default drawable, including a decode
				// that returns null and then makes createScaledBitmap throw.
				FileInputStream fis = new FileInputStream(filePath);
				mImageBitmap  = BitmapFactory.decodeStream(fis);
				fis.close();
				icon  = new BitmapDrawable(Bitmap.createScaledBitmap(mImageBitmap, 48, 48, false));
			}catch(Exception e){}
		}else if(getMIMEType(extension).startsWith("video")){
			icon = mContext.getResources().getDrawable(R.drawable.browser_default_video_poster);
		}else if(getMIMEType(extension).startsWith("text/html")){
			icon = mContext.getResources().getDrawable(R.drawable.browser_ic_html_file);
		}
		if (icon == null) {
			icon = mContext.getResources().getDrawable(R.drawable.browser_ic_default_favicon);
		}
		
		// The 48 px thumbnail is stretched to favIconSize when drawn. For example, at density 1.5
		// the canvas is 72 px.
		icon.setBounds(0, 0, favIconSize, favIconSize);
		icon.draw(canvas);
		
		// The decoded bitmap is recycled only after drawing, because the returned drawable holds
		// only the copy drawn into bm.
		if(mImageBitmap != null){
			mImageBitmap.recycle();
		}
		
		return new BitmapDrawable(mContext.getResources(), bm);
	}

	/**
	 * The icon is 22 dp. The WebView's own favicon is used unless isNoneImage is true or the
	 * WebView has none. In that case the bookmarks provider is asked, but isNoneImage still forces
	 * the default icon whatever the provider returns.
	 */
	public static BitmapDrawable getNormalizedFavicon(Activity context,
			WebView wv, boolean isNoneImage) {
		int favIconSize = ApplicationUtils.dip2px(context,22);
		
		Bitmap bm = Bitmap.createBitmap(favIconSize, favIconSize, Bitmap.Config.ARGB_4444); 
		Canvas canvas = new Canvas(bm);
		
		Bitmap fav = wv.getFavicon();
		Drawable favIcon;
		// 이미지 아이콘을 가져오기 위해 여기서 처리한다.
		// 범용적 파비콘은 favicon 에서 가져오고, 이미지 콘은 boomarks place db에서 처리함.
		if(isNoneImage || fav==null){
			// The requested size is getFaviconSize's bucket value passed again through dip2px. For
			// example, high density gives 32 and 32 * 1.5 = 48 px. This needs an Activity because
			// getFaviconSize reads its WindowManager.
			favIcon = BookmarksProviderWrapper.getFavicon(context.getContentResolver() , wv.getUrl() , ApplicationUtils.dip2px(context, ApplicationUtils.getFaviconSize(context)));
			Drawable defaultIcon = context.getResources().getDrawable(R.drawable.browser_ic_default_favicon);
			if (favIcon==null || isNoneImage) {
				favIcon = defaultIcon;
			}
			
			favIcon.setBounds(0, 0, favIconSize, favIconSize);
			favIcon.draw(canvas);
		}else{
			favIcon = new BitmapDrawable(context.getResources(), fav);
			favIcon.setBounds(0, 0, favIconSize, favIconSize);
			favIcon.draw(canvas);
		}
		
		return new BitmapDrawable(context.getResources(), bm);
	}

	/**
	 * 버튼 안에 들어가는 이미지를 26dp 크기로 맞춰서 돌려준다.
	 *
	 * @param context
	 * @param rsId
	 * @return
	 */
	public static BitmapDrawable getNormalizedInsideBtnDrawable(Context context, int rsId) {
		// Any drawable resource is redrawn into a 26 dp square. An invalid rsId makes getDrawable
		// throw Resources.NotFoundException.
		int favIconSize = ApplicationUtils.dip2px(context, 26);

		Bitmap bm = Bitmap.createBitmap(favIconSize, favIconSize, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bm);

		Drawable icon = context.getResources().getDrawable(rsId);
		icon.setBounds(0, 0, favIconSize, favIconSize);
		icon.draw(canvas);

		return new BitmapDrawable(context.getResources(), bm);
	}
	
	/**
	 * favicon의 사이즈를 얻어냄
	 * 
	 * @param context
	 * @return
	 */
	public static int getFaviconSize(Activity context) {
		// 아이콘의 사이즈를 정해준다.
		if (mFaviconSize == -1) {
			// Only the low, medium and high density buckets have their own values: 12, 24 and 32.
			// Every other densityDpi, including xhdpi and tvdpi, falls to the medium value of 24.
			// The result is cached in mFaviconSize.
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				mFaviconSize = 12;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				mFaviconSize = 24;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				mFaviconSize = 32;
				break;
			default:
				mFaviconSize = 24;
				break;
			}
		}
		return mFaviconSize;
	}

	/**
	 * button안에 들어가는 아이콘 사이즈
	 *
	 * @param context
	 * @return
	 */
	public static int getImageButtonSize(Activity context) {
		// 아이콘의 사이즈를 정해준다.
		if (mImageButtonSize == -1) {
			// Values are 16, 32 and 48 for low, medium and high density, and 32 otherwise. They
			// are cached in mImageButtonSize after the first call.
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					mImageButtonSize = 16;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					mImageButtonSize = 32;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					mImageButtonSize = 48;
					break;
				default:
					mImageButtonSize = 32;
					break;
			}
		}
		return mImageButtonSize;
	}

	/**
	 * webview 인터페이스 단 버튼 아이콘 사이즈
	 *
	 * @param context
	 * @return
	 */
	public static int getFaviconSizeForInsideButton(Activity context) {
		// 아이콘의 사이즈를 정해준다.
		if (mFaviconSizeForInsideButton == -1) {
			// Values are 14, 26 and 38 for low, medium and high density, and 26 for any other
			// density. They are cached after the first call.
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					mFaviconSizeForInsideButton = 14;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					mFaviconSizeForInsideButton = 26;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					mFaviconSizeForInsideButton = 38;
					break;
				default:
					mFaviconSizeForInsideButton = 26;
					break;
			}
		}
		return mFaviconSizeForInsideButton;
	}

	/**
	 * 북마크에서 favicon의 사이즈를 얻어냄
	 * 
	 * @param context
	 * @return
	 */
	public static int getFaviconSizeForBookmarks(Activity context) {
		// 아이콘의 사이즈를 정해준다.
		if (mFaviconSizeForBookmarks == -1) {
			// Values are 12, 16 and 24 for low, medium and high density, and 16 otherwise. They
			// are cached in mFaviconSizeForBookmarks.
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				mFaviconSizeForBookmarks = 12;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				mFaviconSizeForBookmarks = 16;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				mFaviconSizeForBookmarks = 24;
				break;
			default:
				mFaviconSizeForBookmarks = 16;
				break;
			}
		}
		return mFaviconSizeForBookmarks;
	}

	/**
	 * yes/no 만 표시되는 다이얼로그 띄우기
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param onYesListener
	 */
	public static void showYesNoDialog(Context context,
			int icon, int title, int msg,
			DialogInterface.OnClickListener onYesListener, boolean cancelable) {
		// Passes false for isSystemAlert and keeps the caller's cancelable flag.
		showYesNoDialog(context, icon, title, msg, onYesListener, false, cancelable);
	}
	/**
	 * yes/no 만 표시되는 다이얼로그 띄우기
	 * 취소 가능하고 system레벨 alert로 사용하지 않음
	 *
	 * @param context
	 * @param title
	 * @param msg
	 * @param onYesListener
	 */
	public static void showYesNoDialog(Context context,
			int icon, int title, int msg,
			DialogInterface.OnClickListener onYesListener) {
		// Cancelable, and shown as an ordinary window.
		showYesNoDialog(context, icon, title, msg, onYesListener, false, true);
	}

	/**
	 * yes/no 만 표시되는 다이얼로그 띄우기
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param onYesListener
	 */
	public static void showYesNoDialog(Context context,
			int icon, int title, int msg,
			DialogInterface.OnClickListener onYesListener, boolean isSystemAlert, boolean cancelable) {
		// title and msg are string resource ids, resolved here through getResources. A null
		// onYesListener still closes the dialog when Yes is pressed, because AlertDialog buttons
		// dismiss the dialog after the listener runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setCancelable(cancelable);
		builder.setIcon(icon);
		builder.setTitle(context.getResources().getString(title));
		builder.setMessage(context.getResources().getString(msg));
		
		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Yes), onYesListener);
		builder.setNegativeButton(context.getResources().getString(R.string.browser_Commons_No),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
	
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Continue / Cancel 만 표시되는 다이얼로그 띄우기
	 * @param context
	 * @param title
	 * @param msg
	 * @param onYesListener
	 */
	public static void showContinueCancelDialog(Context context,
			int icon, String strTitle, String strMsg,
			DialogInterface.OnClickListener onContinueListener, DialogInterface.OnClickListener onCancel) {
		// Title and message are given as plain strings. Both button listeners come from the
		// caller, and either may be null.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(true);
		builder.setIcon(icon);
		builder.setTitle(strTitle);
		builder.setMessage(strMsg);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Continue), onContinueListener);
		builder.setNegativeButton(context.getResources().getString(R.string.browser_Commons_Cancel), onCancel);

		AlertDialog alert = builder.create();
		alert.show();		
	}	

	/**
	 * Ok 만 표시되는 다이얼로그 띄우기
	 * 
	 */
	public static void showOkDialog(Context context, int icon, String strTitle, String strMsg) {
		showOkDialog(context, icon, strTitle, strMsg, false);
	}

	/**
	 * When isSystemAlert is true, the window type is changed after create() and before show();
	 * show() applies the window type, so that order matters. TYPE_SYSTEM_ALERT needs the
	 * SYSTEM_ALERT_WINDOW permission, and without it show() fails.
	 */
	public static void showOkDialog(Context context, int icon, String strTitle, String strMsg, boolean isSystemAlert) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(true);
		builder.setIcon(icon);
		builder.setTitle(strTitle);
		builder.setMessage(strMsg);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

		AlertDialog alert = builder.create();

		if (isSystemAlert)
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		
		alert.show();		
	}
	
	/**
	 * Ok 만 표시되는 다이얼로그 띄우기
	 * 
	 */
	public static void showOkDialog(Context context,
			int icon, int title, Spanned msg) {
		// A Spanned message keeps its text styling in the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(true);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

		AlertDialog alert = builder.create();		
		alert.show();		
	}	

	/**
	 * Ok 만 표시되는 다이얼로그 띄우기
	 * 
	 */
	public static void showOkDialog(Context context,
			int icon, int title, int msg) {
		// The resource ids are passed straight to the builder, which resolves them itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(true);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

		AlertDialog alert = builder.create();		
		alert.show();		
	}
	
	/**
	 * Ok 만 표시되는 다이얼로그 띄우기
	 * 
	 */
	public static void showOkDialog(Context context,
			int icon, int title, int msg, boolean cancelable) {
		// Same as the overload above, except that back and outside touches close the dialog only
		// when cancelable is true.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(cancelable);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

		AlertDialog alert = builder.create();		
		alert.show();		
	}	
	
	
	public static void showOkDialog(Context context,
			int icon, int title, int msg,
			DialogInterface.OnClickListener onYesListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Cancelable is left at the builder default, so the back key closes the dialog and runs
		// onCancelListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Returning true only for the search key consumes that key so it has no effect. Every
			// other key, including back, is handled normally.
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				 return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
			}
		});

		builder.setOnCancelListener(onCancelListener);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), onYesListener);
		
		AlertDialog alert = builder.create();		
		alert.show();		 
	}
	/**
	 * Ok 만 표시되는 다이얼로그 띄우기
	 * 
	 */
	public static void showOkDialog(Context context,
			int icon, int title, Spanned msg,
			DialogInterface.OnClickListener onYesListener) {
		// Not cancelable, so the dialog closes only through OK, which runs onYesListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(false);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), onYesListener);
		
		AlertDialog alert = builder.create();		
		alert.show();		
	}
	
	public static void showOkCancelDialog(Context context, int icon, String strTitle, String strMsg,
			DialogInterface.OnClickListener onYesListener) {
		
		// Passes false for isSystemAlert; Cancel only dismisses.
		showOkCancelDialog(context, icon, strTitle, strMsg, onYesListener, false);
	}

	public static void showOkCancelDialog(Context context, int icon, String strTitle, String strMsg,
			DialogInterface.OnClickListener onYesListener,
			DialogInterface.OnClickListener onNoListener,
			boolean isSystemAlert)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Not cancelable, so OK or Cancel is the only way out; both listeners come from the
		// caller.
		builder.setCancelable(false);
		builder.setIcon(icon);
		builder.setTitle(strTitle);
		builder.setMessage(strMsg);

		builder.setInverseBackgroundForced(true);

		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), onYesListener);
		builder.setNegativeButton(context.getResources().getString(R.string.browser_Commons_Cancel), onNoListener);

		AlertDialog alert = builder.create();

		if (isSystemAlert)
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		alert.show();
	}

	public static void showOkCancelDialog(Context context, int icon, String strTitle, String strMsg,
										  DialogInterface.OnClickListener onYesListener, boolean isSystemAlert) {
		// Cancel always dismisses without a callback; only OK reaches the caller.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(false);
		builder.setIcon(icon);
		builder.setTitle(strTitle);
		builder.setMessage(strMsg);

		builder.setInverseBackgroundForced(true);

		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), onYesListener);
		builder.setNegativeButton(context.getResources().getString(R.string.browser_Commons_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();

		if (isSystemAlert)
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		alert.show();
	}

	public static void showOkCancelDialog(Context context, int icon, int title, int msg,
			DialogInterface.OnClickListener onYesListener) {
		// Same as the string form but with resource ids, shown as an ordinary window.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(false);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), onYesListener);
		builder.setNegativeButton(context.getResources().getString(R.string.browser_Commons_Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();		
		alert.show();		 
	}
	
	public static void showOkCancelDialog(Context context, int icon, int title, int msg,
			DialogInterface.OnClickListener onYesListener,
			DialogInterface.OnClickListener onCancelListener) {
		// The caller handles both buttons; the back key cannot close this dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setCancelable(false);
		builder.setIcon(icon);
		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setInverseBackgroundForced(true);
				
		builder.setPositiveButton(context.getResources().getString(R.string.browser_Commons_Ok), onYesListener);
		builder.setNegativeButton(context.getResources().getString(R.string.browser_Commons_Cancel), onCancelListener);

		AlertDialog alert = builder.create();		
		alert.show();		 
	}	
	
	/**
	 * sdcard 상태변화에 대한 처리를 해줌
	 * 
	 * @return
	 */
	public static boolean checkCardState(Context context, boolean isShowMessage) {
		// Any state other than MEDIA_MOUNTED fails, including mounted read-only. MEDIA_SHARED
		// (storage exposed over USB) gets its own message; every other failing state gets the
		// no-card message. Returns true only when storage is mounted.
		String state = Environment.getExternalStorageState();
		boolean result = true;

            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    int id = R.string.browser_Commons_SDCardErrorNoSDMsg;
                    if (state.equals(Environment.MEDIA_SHARED)) {
                            id = R.string.browser_Commons_SDCardErrorSDUnavailable;
                    }
                    
                    if (isShowMessage)
                    {
                    	ApplicationUtils.showErrorDialog(context, R.string.browser_Commons_SDCardErrorTitle, id);
                    }
                    
                    result = false;
			}

		return result;
	}
	
	/**
	 * 다이얼로그 형식으로 에러 메시지 표시
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public static void showErrorDialog(Context context, int title, int msg) {
		// Shown as an ordinary window.
		showErrorDialog(context, title, msg, false);
	}

	/**
	 * The OK button has a null listener, so it only closes the dialog.
	 */
	public static void showErrorDialog(Context context, int title, int msg, boolean isSystemAlert) {		
		AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg)
				.setPositiveButton(R.string.browser_Commons_Ok, null).create();
		if (isSystemAlert)
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
	}

	/**
	 * Same dialog with a plain string message; Builder.show() creates and shows it in one call.
	 */
	public static void showErrorDialog(Context context, int title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg)
				.setPositiveButton(R.string.browser_Commons_Ok, null)
				.show();
	}

	/*
	 * asset에서 String으로 읽어오기
	 */
	public static String getStringFromAssets(Context context, String name) {
		// Lines are joined without separators, so the line breaks are lost: an asset containing
		// "a\nb" returns "ab". An empty asset gives "". A missing asset or any read error gives
		// null.
		String result = "";
		try {
			InputStreamReader input = new InputStreamReader(context.getResources().getAssets().open(name));
			BufferedReader reader = new BufferedReader(input);
			String line = "";

			while ((line = reader.readLine()) != null) {
				result += line;
			}
			reader.close();
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				return null;
			} catch (Exception e) {

			}
		}

		return result;
	}
	/*
	 * Asset에 있는 파일을 file로 작성 
	 */
	public static File getFileFromAssets(Context context,String filename){
		// The asset is copied in 4096-byte chunks into the app's private files directory under the
		// same name, and the resulting File is returned. openFileOutput does not accept path
		// separators, so a name with a folder in it ends in the catch and the method returns null.
		File result = null;
		try{
			InputStream is = context.getResources().getAssets().open(filename);
			FileOutputStream os = context.openFileOutput(filename, context.MODE_WORLD_READABLE);
			byte[] buffer = new byte[4096];
			int n=0;
			while (-1 != (n=is.read(buffer))) {
				os.write(buffer, 0, n);
			}
			os.flush();
			is.close();
			os.close();
			result = context.getFileStreamPath(filename);
		}catch(Exception e){
			e.printStackTrace();
			try{
				return null;
			}catch(Exception e2){}
		}
		return result;
	}
	private static String getStringFromRawResource(final Context context, final int resid) {
		// Unlike getStringFromAssets, each line is read as UTF-8 and followed by "\n", so line
		// breaks are kept. An IO error is logged and whatever text was read before it is returned.
		final StringBuilder sb = new StringBuilder();
		final InputStream is = context.getResources().openRawResource(resid);
		String s = "";

		if (is != null) {
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;

				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} catch (final IOException e) {
				Log.w(TAG, String.format("Unable to load resource %s: %s", resid, e.getMessage()));
			} finally {
				try {
					is.close();
				} catch (final IOException e) {
					Log.w(TAG, String.format("Unable to load resource %s: %s", resid, e.getMessage()));
				}
			}
		}
		s = sb.toString();
		return s;
	}

	public static String getChangelogString(final Context context) {
		// Always returns the empty string; the context is not read.
		String s = "";
		
		return s;
	}

	public static String getStartPage(final Context context) {

		// The asset is read once and then served from mRawStartPage. A failed read leaves the
		// field null, so the next call reads again.
		if (mRawStartPage == null) {
			mRawStartPage = getStringFromAssets(context, "startpage/net.html");
		}
		return mRawStartPage;
	}
	
	/**
	 * 현재 어플리케이션의 버전코드를 가져옴
	 * 
	 * @param context
	 * 
	 * @return -1 on failure, or a valid version code
	 */
	public static int getApplicationVersionCode(final Context context) {

		// Stays -1 when the package manager cannot find this app's own package.
		int versionCode = -1;
		try {
			final PackageManager manager = context.getPackageManager();
			final PackageInfo pkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
			versionCode = pkgInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.w(TAG, "Unable to get application version: " + e.getMessage());
		}
		return versionCode;
	}

	public static void releaseBitmap(Bitmap bitmap) {
	    // Null and already-recycled bitmaps are skipped, so a second call on the same bitmap does
	    // nothing. System.gc() only asks the runtime to collect.
	    if((bitmap != null) && !bitmap.isRecycled()) {
	        bitmap.recycle();
	        
	        System.gc();
	    }	    
	}

	/**
	 * 텍스트를 클립보드에 복사함
	 * 
	 * @param context
	 * @param text
	 * @param message
	 */
	public static void copyTextToClipboard(Context context, String text, String message)
	{
		// Uses the older android.text.ClipboardManager. setText replaces whatever is on the
		// clipboard. The toast appears only when the message is non-null and non-empty.
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(context.CLIPBOARD_SERVICE);
		
		clipboard.setText(text);
		
		if ( (message != null) && (message.length() > 0) )
		{
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();			
		}			
	}		
	
	/***************/
	/*  reflection */
	/***************/
	/**
	 * Reflection 을 이용하여 private field 를 읽어옴
	 * @param obj
	 * @param name
	 * @return
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object getDeclaredField(Object obj, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
			// getDeclaredField searches only the object's runtime class, so a field declared in a
			// superclass throws NoSuchFieldException. setAccessible(true) turns off the language
			// access check so private fields can be read.
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			Object out = f.get(obj);
			return out;
	}
	
	/**
	 * Reflection 을 이용하여 private field 에 값을 set함
	 * @param obj
	 * @param name
	 * @param value
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void setDeclaredField(Object obj, String name,
			Object value) throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
			// The same single-class lookup as getDeclaredField. f.set throws
			// IllegalArgumentException when value does not fit the field's type.
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(obj, value);
	}
	
	/**
	 * Reflection을 이용하여 private interface를 호출함
	 * @param object
	 * @param methodName
	 * @param params
	 * @param types
	 * @return
	 * @throws Exception
	 */
	public static Object invokeMethod(Object object, String methodName,
		Object params[],Class... types) throws Exception {
		Class<?> c;
			// Passing a Class object looks the method up on that class and passes the Class as the
			// receiver; Method.invoke ignores the receiver for static methods. Any other object is
			// searched on its runtime class only.
			if (object instanceof Class)
				c = (Class<?>) object;
			else
				c = object.getClass();//default
			Object out;
			// A call with no type arguments gives an empty varargs array, not null, and still
			// takes this branch. Only an explicit null for types reaches the no-argument branch,
			// and that branch ignores params.
			if(types != null){
				Method method = c.getDeclaredMethod(methodName, types);
				method.setAccessible(true);
				out = method.invoke(object, params);
			}
			else{
				Method method = c.getDeclaredMethod(methodName);
				method.setAccessible(true);
				out = method.invoke(object);
			}
		return out;
	}
	
	/**
	 * 클래스가 어떤 메소드를 가지고 있는지 확인할떄...
	 * @param temp
	 */
	public static void get_Reflection_Method(Class temp) {

		  int mod;
		  // getMethods lists public methods, including inherited ones. Each is printed to standard
		  // output as "modifiers returnType name(paramTypes)".
		  Method m[] = temp.getMethods();
		  for (int i = 0; i < m.length; i++) {
		   mod = m[i].getModifiers();
		   System.out.print(Modifier.toString(mod) + " ");
		   System.out.print(m[i].getReturnType().getName());
		   System.out.print(" " + m[i].getName() + "(");
		   Class p[] = m[i].getParameterTypes();
		   for (int j = 0; j < p.length; j++) {
		    System.out.print(p[j].getName());
		    if (p.length > j + 1)
		     System.out.print(", ");
		   }//endfor
		   System.out.println(")");
		  }//endfor
		 }//endfun

	
	/** 
	  * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	  */  
	public static int dip2px(Context context, float dpValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		// Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For
		// example, 22 dp at density 2.75 is 60.5, plus 0.5 gives 61. 48 dp at density 1.5 is 72.0,
		// plus 0.5 gives 72.
		return (int) (dpValue * scale + 0.5f);  
	} 
	
	/** 
	  * 将传入的值作为 dip 单位，按屏幕密度换算成 px 值
	  */ 
	public static float px2dip(Context context, float pxValue){
		// For example, pxValue 10 on a screen with density 2.0 returns 20.0. The float is not
		// rounded, unlike dip2px's integer result.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pxValue, context.getResources().getDisplayMetrics());
	}

	//-----------------------------------------------------------------------------------------------------
	
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        // The prefix test is case-sensitive. Manufacturer "abc" with model "abc 1" returns "Abc
        // 1"; with model "Z9" it returns "Abc Z9".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // If the model already starts with the manufacturer, we don't want to repeat it
        if( model.startsWith(manufacturer) ) {
            model = capitalize(model);
            return model;
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Only the first character is upper-cased and the rest is left as it is. Null or empty
        // input gives "".
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);

        if( Character.isUpperCase(first) ) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    //-----------------------------------------------------------------------------------------------------

    public static KeyEvent parseKeyEvent(View view, String params) {
    	
    	// The view parameter is not used. A missing key or malformed JSON is logged and the method
    	// returns null, so callers must check for null.
    	KeyEvent keyEvent = null;
    	
    	try {
    		// 잘라서 데이터 읽기 시작
    		final JSONObject obj = new JSONObject(params);
    		
    		keyEvent = new KeyEvent(
    									obj.getInt(EVENT_KEY_ACTION),
    									obj.getInt(EVENT_KEY_CODE)
				    				);
    		
        } catch(JSONException e) {
        	Log.e("ApplicationUtils", "JSON exception", e);
        } catch(Exception e) {
            e.printStackTrace();
        }
    	    	
    	return keyEvent;
    }
    
    /**
     * Writes only the action and key code, so the event rebuilt by the other overload has no meta
     * state or repeat count. Returns null if the JSON cannot be built.
     */
    public static String parseKeyEvent(int keyAction, int keyCode) {
    	final JSONObject obj = new JSONObject();
		try
		{
			obj.put(EVENT_KEY_ACTION, keyAction);
			obj.put(EVENT_KEY_CODE, keyCode);
			
			return obj.toString();
			
        } catch(JSONException e) {
        	Log.e("ApplicationUtils", "JSON exception", e);
        } catch(Exception e) {
            e.printStackTrace();
        }
		
		return null;
    }
    
    @SuppressLint("NewApi")
	public static MotionEvent parseMotionEvent(View v, String params) {
   		
        // Rebuilds a touch event written by parseMotionEvent(MotionEvent, ...). Any missing key or
        // invalid count makes the method return null.
        MotionEvent event = null;
        
        try {
        	
        	final JSONObject obj = new JSONObject(params);
        	
        	int versionSDK = obj.getInt(EVENT_SDK_VERSION);
        	Log.d(TAG, "EVENT_SDK_VERSION = " + versionSDK);
        	
    		long downTime = SystemClock.uptimeMillis();
    		// The event is re-timed to local uptime: downTime is now, and eventTime keeps the
    		// sender's gap between down and event time, plus 100 ms. For example, remote down 5000
    		// and event 5040 with a local now of 900000 give an eventTime of 900140.
    		long eventTime = obj.getLong(EVENT_EVENTTIME) + downTime - obj.getLong(EVENT_DOWNTIME) + 100;
    		
    		// Both location lookups only feed log lines; the coordinates below are not shifted by
    		// them.
    		int location[] = new int[2];
    		v.getLocationOnScreen(location);
    		Log.e(TAG, "getLocationOnScreen 0 : " + location[0] + ", " + location[1]);
    		
    		v.getLocationInWindow(location);
    		Log.e(TAG, "getLocationOnScreen 1 : " + location[0] + ", " + location[1]);

            int action = obj.getInt(EVENT_ACTION);
            int metaState = obj.getInt(EVENT_METASTATE);
            int pointerCount = obj.getInt(EVENT_POINTERCOUNT);
            // 각 pointer 마다 좌표 항목이 여러 개 필요하므로 전체 항목 수를 넘을 수 없다.
            if (pointerCount < 0 || pointerCount > obj.length()) {
            	throw new JSONException("Invalid pointer count: " + pointerCount);
            }
            float xPrecision = (float)obj.getDouble(EVENT_XPRECISION);
            float yPrecision = (float)obj.getDouble(EVENT_YPRECISION);
            int deviceId = obj.getInt(EVENT_DEVICEID);
            int edgeFlags = obj.getInt(EVENT_EDGEFLAGS);
            int source = obj.getInt(EVENT_SOURCE);
            int flags = obj.getInt(EVENT_FLAGS);
    		// Both sides must be at 14 or higher, because only senders at 14 or higher write the
    		// "bs", "pi" and "pt" keys that this branch needs.
    		if(Build.VERSION.SDK_INT >= 14 && versionSDK >= 14) {    		
	            int buttonState = obj.getInt(EVENT_BUTTONSTATE);
	
	            PointerCoords[] pointerCoords = new PointerCoords[pointerCount];
	            PointerProperties[] pointerProperties = new PointerProperties[pointerCount];
	            
	            for (int i = 0; i < pointerCount; ++i) {
	            	pointerCoords[i] = new PointerCoords();
	            	// The key suffix is the pointer's position in the sender's event, not its id.
	            	// "cx1" is the second pointer, and each name must match the writer exactly.
	            	pointerCoords[i].x = (float)obj.getDouble(String.format("cx%d", i));
	            	pointerCoords[i].y = (float)obj.getDouble(String.format("cy%d", i));	            		            	            	
	            	pointerCoords[i].orientation = (float)obj.getDouble(String.format("co%d", i));
	            	pointerCoords[i].pressure = (float)obj.getDouble(String.format("cp%d", i));
	            	pointerCoords[i].size = (float)obj.getDouble(String.format("cs%d", i));
	
	            	pointerCoords[i].toolMajor = (float)obj.getDouble(String.format("clmax%d", i));
	            	pointerCoords[i].toolMinor = (float)obj.getDouble(String.format("clmin%d", i));
	            	
	            	pointerCoords[i].touchMinor = (float)obj.getDouble(String.format("comin%d", i));
	            	pointerCoords[i].touchMajor = (float)obj.getDouble(String.format("comax%d", i));
	            	
	            	pointerProperties[i] = new PointerProperties();
	            	pointerProperties[i].id = obj.getInt(String.format("pi%d", i));
	            	pointerProperties[i].toolType = obj.getInt(String.format("pt%d", i));
	            }
	        
        		// obtain takes an event from the platform pool; the caller owns the returned
        		// event.
        		event = MotionEvent.obtain(
											downTime, 
											eventTime, 
											action, 
											pointerCount, 
											pointerProperties, 
											pointerCoords, 
											metaState, 
											buttonState, 
											xPrecision, 
											yPrecision, 
											deviceId, 
											edgeFlags, 
											source, 
											flags);
        	}else {
	            // This branch runs on a receiver below API 14 or for a sender below 14. It uses
	            // the older obtain form, which takes plain pointer ids.
	            int[] pointerIds = new int[pointerCount];
	            PointerCoords[] pointerCoords = new PointerCoords[pointerCount];

	            for (int i = 0; i < pointerCount; ++i) {
	            	pointerCoords[i] = new PointerCoords();
	            	pointerCoords[i].x = (float)obj.getDouble(String.format("cx%d", i));
	            	pointerCoords[i].y = (float)obj.getDouble(String.format("cy%d", i));
	            	
	            	pointerCoords[i].orientation = (float)obj.getDouble(String.format("co%d", i));
	            	pointerCoords[i].pressure = (float)obj.getDouble(String.format("cp%d", i));
	            	pointerCoords[i].size = (float)obj.getDouble(String.format("cs%d", i));	            
	
	            	pointerCoords[i].toolMajor = (float)obj.getDouble(String.format("clmax%d", i));
	            	pointerCoords[i].toolMinor = (float)obj.getDouble(String.format("clmin%d", i));
	            	
	            	pointerCoords[i].touchMinor = (float)obj.getDouble(String.format("comin%d", i));
	            	pointerCoords[i].touchMajor = (float)obj.getDouble(String.format("comax%d", i));
	            	// The key is chosen by the sender's version, not the local one, because that
	            	// version decides whether "pi" or "pid" keys were written.
	            	if(versionSDK >= 14){
	            		// ice cream sandwich 4.0 이상인데 pointer id가 "pid"가 아니고 "pi"로 넘어온다.
	            		pointerIds[i] = obj.getInt(String.format("pi%d", i));
	            	}else {            	
		            	pointerIds[i] = obj.getInt(String.format("pid%d", i));
	            	}
	            }
	            event = MotionEvent.obtain(
	            								downTime,
	            								eventTime,
	            								action,
	            								pointerCount,
	            								pointerIds,
	            								pointerCoords,
	            								metaState,
	            								xPrecision,
	            								yPrecision,
	            								deviceId,
	            								edgeFlags,
	            								source,
	            								flags);
        	}
        } catch(JSONException e) {
        	// A missing key, a type mismatch or a bad pointer count ends here, and event stays
        	// null.
        	Log.e(TAG, "JSON exception", e);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return event;
    }

    /**
     * Each coordinate is shifted by the origin and divided by scale. For example, x 300 with toX
     * 100 and scale 2 gives 100.0. A scale of 0 produces a non-finite value, which JSONObject.put
     * rejects with a JSONException, so the method returns null.
     */
    public static String parseMotionEvent(MotionEvent event, int toX, int toY, float scale) {
	   	final JSONObject obj = new JSONObject();

		try {
			// Records the sender's SDK level so the receiver knows which key set was written.
			obj.put(EVENT_SDK_VERSION, android.os.Build.VERSION.SDK_INT);
			
	        obj.put(EVENT_DOWNTIME, event.getDownTime());
	        obj.put(EVENT_EVENTTIME, event.getEventTime());
	        obj.put(EVENT_ACTION, event.getAction());
	        obj.put(EVENT_POINTERCOUNT, event.getPointerCount());
	        obj.put(EVENT_METASTATE, event.getMetaState());
	        obj.put(EVENT_XPRECISION, event.getXPrecision());
	        obj.put(EVENT_YPRECISION, event.getYPrecision());
	        obj.put(EVENT_DEVICEID, event.getDeviceId());
	        obj.put(EVENT_EDGEFLAGS, event.getEdgeFlags());
	        obj.put(EVENT_SOURCE, event.getSource());
	        obj.put(EVENT_FLAGS, event.getFlags());
	        
			// One PointerCoords is reused for every pointer; getPointerCoords overwrites all its
			// fields on each pass.
			final PointerCoords coords = new PointerCoords();	        
	        
	        // The local SDK level decides between the "bs", "pi" and "pt" keys and the older "pid"
	        // key, which is why the reader checks the sender's version.
	        if (Build.VERSION.SDK_INT >= 14) {
	            obj.put(EVENT_BUTTONSTATE, event.getButtonState());            
	            
				PointerProperties props = new PointerProperties();
	            for (int i = 0; i < event.getPointerCount(); ++i) {
					event.getPointerCoords(i, coords);
					
					obj.put(String.format("cx%d", i), (coords.x - toX) / scale);
					obj.put(String.format("cy%d", i), (coords.y - toY) / scale);

					obj.put(String.format("co%d", i), coords.orientation);
					obj.put(String.format("cp%d", i), coords.pressure);
					obj.put(String.format("cs%d", i), coords.size);
					
					obj.put(String.format("clmax%d", i), coords.toolMajor);
					obj.put(String.format("clmin%d", i), coords.toolMinor);

					obj.put(String.format("comin%d", i), coords.touchMinor);
					obj.put(String.format("comax%d", i), coords.touchMajor);
	
					event.getPointerProperties(i, props);
					obj.put(String.format("pi%d", i), props.id);
					obj.put(String.format("pt%d", i), props.toolType);				
	            }
	        } else {
	            for (int i = 0; i < event.getPointerCount(); ++i) {				
					event.getPointerCoords(i, coords);
					
					obj.put(String.format("cx%d", i), (coords.x - toX) / scale);
					obj.put(String.format("cy%d", i), (coords.y - toY) / scale);
					
					obj.put(String.format("co%d", i), coords.orientation);
					obj.put(String.format("cp%d", i), coords.pressure);
					obj.put(String.format("cs%d", i), coords.size);
					
					obj.put(String.format("clmax%d", i), coords.toolMajor);
					obj.put(String.format("clmin%d", i), coords.toolMinor);

					obj.put(String.format("comin%d", i), coords.touchMinor);
					obj.put(String.format("comax%d", i), coords.touchMajor);				
	
					// Older API levels have no pointer properties, so only the id is written,
					// under the "pid" prefix.
					obj.put(String.format("pid%d", i), event.getPointerId(i));
	            }
	        }
		
			return obj.toString();
		
        } catch(JSONException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
		
        return null;
    }		
}
