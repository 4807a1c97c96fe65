/*
 * Handles app broadcasts that carry GCM message text. A plain display action appends the text to a
 * buffer that this receiver instance keeps. A dialog action first brings SuiteActivity up if the
 * app is not in the foreground, then shows the message. If the broadcast has a non-empty memo, the
 * dialog offers OK and Cancel: OK opens the memo as a link, and both buttons report the choice to
 * the server on a background thread, tagged with the GCM registration id and the message's msgId.
 */
package com.galvalia.screenshare.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.SuiteActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.Locale;

public class SpringGCMReceiver extends BroadcastReceiver {
	private static final String TAG = "SpringGCMReceiver";
	private String mDisplay = "";

    /**
     * Starts SuiteActivity in a new task unless CommonUtilities reports the app is already in the
     * foreground. The intent is built from the CommonUtilities context but launched with the
     * receiver's context. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
     * activity. Launch failures are logged rather than thrown.
     */
    private void startSuiteIfNotInForeground(Context context) {
		if (CommonUtilities.isRunningInForeground()) {
			Log.i(TAG, "startSuiteIfNotInForeground, isRunningInForeground");
		} else {
			Context ctx = CommonUtilities.getContext();
			if (ctx == null) {
				Log.e(TAG, "startSuiteIfNotInForeground, ctx is null");
			} else {
				try {
					Log.i(TAG, "startSuiteIfNotInForeground, show SuiteActivity");
			        Intent i = new Intent(ctx, SuiteActivity.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            context.startActivity(i);
				} catch (Exception e) {
					Log.e(TAG, "e:" + e.getMessage());
				}
			}
		}
    }	
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Final copy captured by the anonymous listeners and tasks below, which run after
		// onReceive has returned.
		final Context lContext = context;
        if( "gcm.demo.DISPLAY_MESSAGE".equals( intent.getAction() ) ){
            String newMessage = intent.getExtras().getString( "message" );
            // Each message is added with a trailing newline, so texts pile up for as long as this
            // receiver instance lives.
            mDisplay += newMessage+ "\n";
        } else if( "gcm.demo.DISPLAY_DIALOG_ACTION".equals( intent.getAction() ) ){
        	// The suite is raised before the dialog is built, so the dialog has an app screen
        	// behind it.
        	startSuiteIfNotInForeground(lContext);
            final String newMessage = intent.getExtras().getString( "message" );
            final String msgId = intent.getExtras().getString( "msgId" );
            final String memo = intent.getExtras().getString( "memo" );

            // With no memo, a single OK dialog is shown and no reply is sent to the server.
            if (memo == null || memo.length() == 0) {
            	CommonUtilities.showOkDialog(context, 0, "GCM message", newMessage);
            } else {
                CommonUtilities.showOkCancelDialog(context, 0, "GCM message", newMessage,
                	new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            	    	Uri address = Uri.parse(memo);
	            	        if (address == null || address.getScheme() == null) {
	            	            address = Uri.parse("http://" + memo);
	            	        }
	            			ComponentName com = new ComponentName(CommonUtilities.SS_BROWSER_PACKAGE,
	            				"com.galvalia.screenshare.premium.activity.MainActivity");
	            			Intent intent = new Intent(Intent.ACTION_VIEW, address);
	            	        final String scheme = address.getScheme();
	            	        // Only schemes starting with "http" (http and https) are pinned to the
	            	        // in-suite browser component; other schemes are left for the system to
	            	        // resolve.
	            	        if (scheme != null && scheme.toLowerCase(Locale.getDefault()).startsWith("http")) {
	                			intent.setComponent(com);
	                		}
	            			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            			try
	            			{
	            		        lContext.startActivity(intent);
	            			} catch (Exception e) {
	            				Log.e(TAG, "e:" + e.getMessage());
	            			}
	            			// The registration id lookup and the server call run off the main
	            			// thread. "ok" is sent after the attempt to open the link, whether or
	            			// not that attempt succeeded.
	            			AsyncTask<Void, Void, Void> mRegisterTask;
	            			mRegisterTask = new AsyncTask<Void, Void, Void>() {
	            				@Override
	            				protected Void doInBackground(Void... params) {
	            					final String regId = GCMRegistrar.getRegistrationId(lContext);
	            					ServerUtilities.userResponse(lContext, regId, msgId, "ok");
	            					return null;
	            				}
	            			};
	            			mRegisterTask.execute(null, null, null);
	            		}
	            	},              	
	    			new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
		        			// Cancel sends the same msgId with the reply "cancel" and does not
		        			// open anything.
		        			AsyncTask<Void, Void, Void> mRegisterTask;
	            			mRegisterTask = new AsyncTask<Void, Void, Void>() {
	            				@Override
	            				protected Void doInBackground(Void... params) {
	            					final String regId = GCMRegistrar.getRegistrationId(lContext);
	            					ServerUtilities.userResponse(lContext, regId, msgId, "cancel");
	            					return null;
	            				}
	            			};
	            			mRegisterTask.execute(null, null, null);
	            		}
	            	}
                );
            }
        }
    }
	
}
