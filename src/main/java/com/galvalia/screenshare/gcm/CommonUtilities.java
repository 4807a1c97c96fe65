/*
 * Holds GCM settings as static state, plus helpers built around them. init must run first: it
 * keeps the context, records the package name and builds the register and response URLs from
 * SERVER_ADDRESS, using a test path in debug builds. writeGcmInfo and readGcmInfo share one lock
 * and one private SharedPreferences file, so appends to a log key don't interleave; writes happen
 * only in debug builds. isRunningInForeground matches the top task's activity class against three
 * package prefixes. The two dialog helpers show their dialogs as system alert windows.
 */
package com.galvalia.screenshare.gcm;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.WindowManager;

import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;

import java.util.List;

/**
 * Shared GCM constants and helpers.
 */
public final class CommonUtilities {

    /**
     * Register URL, ending in '&' so more query parameters can be appended; null until init runs.
     */
    static String SERVER_URL;
    /**
     * Response-command counterpart of SERVER_URL, built the same way by init.
     */
    static String SERVER_URL_FOR_RESP;
    /**
     * Set by init to the same value as PACKAGE_NAME.
     */
    static String SS_BROWSER_PACKAGE;

    /**
     * The context's package name, also sent as the pkg parameter in both URLs.
     */
    static String PACKAGE_NAME;
    	
	static final String TAG = "CommonUtilities";
    
	static final String SENDER_ID                   = "YOUR_GCM_SENDER_ID";
	
	static final String SS_BROWSER_CLASS 	= "com.galvalia.screenshare.premium.activity.MainActivity";
    
    static final String EXTRA_MSGID                 = "msgId"; //id message
    static final String EXTRA_TYPE                  = "type"; // type of message
    static final String EXTRA_MESSAGE               = "message";  // message
    static final String EXTRA_MEMO               	= "memo";     // memo of message
    
    
    /**
     * Read once when the class loads; it gates displayMessage and writeGcmInfo.
     */
    public static final boolean DEBUG = GeneralUtil.isDebug();
    
    public static final String PREFERENCE_GCM_REGLOG   = "PREFERENCE_GCM_REGLOG";
    public static final String PREFERENCE_GCM_REGID   = "PREFERENCE_GCM_REGID";
    public static final String PREFERENCE_GCM_COMMONLOG   = "PREFERENCE_GCM_COMMONLOG";
    /**
     * Name of the private SharedPreferences file behind saveGCMInfo and getGcmInfo.
     */
    private static final String DATABASE_NAME = "screenshare_gcm_database";
    
    /**
     * Guards the read-then-write in writeGcmInfo, so two concurrent appends can't lose each
     * other's text; readGcmInfo takes it too.
     */
    private static Object mAppendLock = new Object();
    
    /**
     * Returns the context stored by init, or null before init.
     */
    public static Context getContext(){
    	return mContext;
    }
    
    
    
    private static Context mContext;

	/**
	 * The app server's address (scheme, host and port), the setting gcm_server in
	 * gcm_server.properties beside this class; it points at this machine, where the stand-in
	 * stubs/push-server answers. Read when the class loads; init builds the URLs from it.
	 */
	public static String SERVER_ADDRESS = GeneralUtil.readSetting(CommonUtilities.class, "gcm_server.properties",
			"gcm_server");

	/**
	 * Calling again replaces all four values. Example: with SERVER_ADDRESS s and package p in a
	 * release build, SERVER_URL becomes s + "/gcm/web?command=Register&pkg=" + p + "&".
	 */
	public static void init(Context context) {
		mContext = context;
		PACKAGE_NAME = context.getPackageName();
		SS_BROWSER_PACKAGE = PACKAGE_NAME;
		String server_url = SERVER_ADDRESS + "/gcm/web" ;
		
    	// Debug builds switch both URLs to the test path before they are built.
    	if( GeneralUtil.isDebug() ){
    		server_url = SERVER_ADDRESS + "/gcm-test/web";
    	}
    	
		SERVER_URL = new StringBuilder(server_url).append("?command=Register").append("&pkg=").append(PACKAGE_NAME).append("&").toString();
		SERVER_URL_FOR_RESP = new StringBuilder(server_url).append("?command=Response").append("&pkg=").append(PACKAGE_NAME).append("&").toString();
		
		Log.i(TAG, "init, SERVER_URL = " + SERVER_URL);
	}
    
    
	
	
	/**
	 * Returns false when there is no context, no task, or the lookup throws, because
	 * getTopActivity then returns an empty string.
	 */
	public static boolean isRunningInForeground(){
		String activityName = getTopActivity();
    	boolean isInForeground = false;
		if (!TextUtils.isEmpty(activityName)) {
			isInForeground = activityName.startsWith("com.galvalia.screenshare.")
					|| activityName.startsWith("com.nortetia.organizer.")
					|| activityName.startsWith("com.nortetia.screensharesuite.");

		}
		return isInForeground;
	}
    
    private static String getTopActivity(){
		String ret = "";
		
		if(mContext == null ){
			return ret;
		}
		
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		try{

			// Asks for at most one task, the one on top.
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			if( taskInfo.size() > 0 ){
				ret = taskInfo.get(0).topActivity.getClassName();
			}
			
		}catch(Exception e){
			// Any exception leaves ret empty, which isRunningInForeground reads as not in the
			// foreground.
			e.printStackTrace(System.err);
		}
		
		return ret;
	}
    
    

	/**
     * Notifies UI to display a message (debug builds only).
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
    	
    	// Only debug builds broadcast; release builds drop the message.
    	if( DEBUG ){
	        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
	        intent.putExtra(EXTRA_MESSAGE, message);
	        context.sendBroadcast(intent);
    	}
    }
    
    /**
     * With append, stores the old text plus msg; a missing key reads as "", so the first append
     * stores msg alone. A null context or key makes the write a no-op. Nothing is stored outside
     * debug builds.
     */
    public static void writeGcmInfo( Context context, boolean append , String key, String msg ){
    	synchronized (mAppendLock) {
    		if( DEBUG ){
        		Log.i(TAG,"appendGcmInfo, key = " + key + ", info = " + msg );

    			if( append ){
        			String infoOld = getGcmInfo(context,key);
        			String newInfo = infoOld + msg;
        			saveGCMInfo(context, key, newInfo );
        		}else{
        			saveGCMInfo(context, key, msg );
        		}
    		}
		}
    }
    
        
    private static void saveGCMInfo(Context appContext, String key , String value ) {
 		// A null context or key skips the write.
 		if( appContext != null && key != null ){
			SharedPreferences prefs =  appContext.getSharedPreferences(DATABASE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			// commit saves synchronously and blocks until the preference file is written.
			editor.commit();			
		}
    }
        
    /**
     * Returns "" for a missing key, a null key or a null context; the last two cases also log an
     * error.
     */
    private static String getGcmInfo( Context appContext, String key ){
    	String ret = "";
    	if( appContext != null && key != null ){
			SharedPreferences prefs = appContext.getSharedPreferences(DATABASE_NAME, Context.MODE_PRIVATE);
			ret = prefs.getString(key,"");
    	}else{
    		Log.e(TAG,"getGcmInfo, key = " +key + ", context = " + appContext );
    	}
    	return ret;
    }
    
    /**
     * Unlike writeGcmInfo, this reads in every build.
     */
    public static String readGcmInfo( Context context, String key  ){
    	synchronized (mAppendLock) {
    		String ret = getGcmInfo(context,key);
    		Log.i(TAG,"readGcmInfo, key = " + key + ", info = " + ret );
    		return ret;
		}
    }
    
    /**
     * Cancelable dialog whose OK button only dismisses it.
     */
    public static void showOkDialog( Context context, int iconId, String title, String msg ){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setIcon(iconId);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(context.getResources().getString(android.R.string.ok), 
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
		AlertDialog alert = builder.create();

		// The window type is set after create(), once the window exists, and before show() adds
		// it.
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
		
    }

    
    public static void showOkCancelDialog(Context context, int iconId, String title, String msg,
    		DialogInterface.OnClickListener YesListener,
    		DialogInterface.OnClickListener NoListener ){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so the dialog closes only through OK or Cancel, which run YesListener
		// and NoListener.
		builder.setCancelable(false);
		builder.setIcon(iconId);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton(context.getResources().getString(android.R.string.ok), YesListener );
		builder.setNegativeButton(context.getResources().getString(android.R.string.cancel), NoListener );
		
		AlertDialog alert = builder.create();

		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
    }
    
    

    /**
     * Intent's action used to broadcast messages to be displayed.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "gcm.demo.DISPLAY_MESSAGE";
    
    /**
     * Action broadcast when a GCMIntentService notification is tapped, asking for the message to
     * be shown as a dialog.
     */
    static final String DISPLAY_DIALOG_ACTION = "gcm.demo.DISPLAY_DIALOG_ACTION";

    
}
