/*
 * Shared constants and small UI helpers: intent-extra keys, custom action strings and error codes,
 * an edition check based on the package name, builders for an information dialog and an exit
 * dialog, and percent-encoding of a URL's last path segment.
 */
package com.spring.remotecontrolmediaplayer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;

public class CommonUtil {

	public static final String MEDIA_TYPE = "MEDIA_TYPE";
	public static final String AUDIO_LIST = "AUDIO_LIST";
	public static final String VIDEO_LIST = "VIDEO_LIST";
	public static final String START_FROM_NOTIFICATION = "START_FROM_NOTIFICATION";

	public static final String DUMMY_FREE_ACTION = "com.galvalia.remotecontrol.mediaplayer.dummy.free.VIEW";
	public static final String DUMMY_PRO_ACTION = "com.galvalia.remotecontrol.mediaplayer.dummy.pro.VIEW";

	public static final int ERROR_CANT_PLAY = 1234;
	public static final int ERROR_STREAMING_ERROR = 2234;
	public static final int ERROR_CONNECTION_LOST = 3234;
	public static final int ERROR_FILE_NOT_EXIST = 4321;
	
	/**
	 * True when the running package name contains "premium"; isFree is its exact negation.
	 */
	public static boolean isProfessional(Context context){
		return context.getPackageName().contains("premium");
	}
	
	public static boolean isFree(Context context){
		return !isProfessional(context);
	}

	public static AlertDialog showDialog(Context context, int title,
			int context_id, DialogInterface.OnClickListener listener) {
		return showDialog(context, title, context_id, listener, true);
	}

	/**
	 * The title and message are string resource ids. The dialog has a single OK button that calls
	 * listener. The four-argument overload always makes it cancelable. Builder.show creates and
	 * displays the dialog, and it is returned so the caller can dismiss it.
	 */
	public static AlertDialog showDialog(Context context, int title,
			int context_id, DialogInterface.OnClickListener listener, boolean cancleable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(context_id);
		builder.setPositiveButton(com.spring.remotecontrolmediaplayer.R.string.rcmp_ok, listener);
		builder.setCancelable(cancleable);
		// setCancelable(false) already stops Back from closing the dialog. The key listener also
		// consumes SEARCH and MENU by returning true, and lets every other key pass.
		if(!cancleable){
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(event.getKeyCode()==KeyEvent.KEYCODE_SEARCH || event.getKeyCode()==KeyEvent.KEYCODE_MENU)
						return true;
					return false;
				}
			});
		}

		AlertDialog dialog = builder.show();
		return dialog;
	}

	/**
	 * Neutral runs btlistener1 to exit the controller and positive runs btListener2 to exit the
	 * player. Negative has no listener, so it only dismisses the dialog.
	 */
	public static AlertDialog showExitDialog(Context context, DialogInterface.OnClickListener btlistener1, DialogInterface.OnClickListener btListener2){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(com.spring.remotecontrolmediaplayer.R.string.rcmp_title_exit);
		builder.setMessage(com.spring.remotecontrolmediaplayer.R.string.rcmp_content_exit);
		builder.setNeutralButton(com.spring.remotecontrolmediaplayer.R.string.rcmp_exit_controller, btlistener1);
		builder.setPositiveButton(com.spring.remotecontrolmediaplayer.R.string.rcmp_exit_player, btListener2);
		builder.setNegativeButton(com.spring.remotecontrolmediaplayer.R.string.rcmp_cancel, null);
		
		AlertDialog dialog = builder.show();
		return dialog;
	}
	
	public static String urlEncode(String url){

		if(url==null) return null;
		int index = url.lastIndexOf('/');
		if(index==-1) return url;
		String prefix = url.substring(0,index);
		String suffix = url.substring(index+1);
		suffix = Uri.encode(suffix);
		return prefix+"/"+suffix;
	}
}
