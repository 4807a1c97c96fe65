/*
 * Handles GCM callbacks in a background intent service. Each callback shows its text through
 * displayMessage, which acts only in debug builds, and appends a line to the log under
 * PREFERENCE_GCM_COMMONLOG. Registration also stores the new id and sends it to the app server
 * through ServerUtilities. Unregistration tells the server only if GCM records the device as
 * registered there. Messages and deleted-message counts become notifications; tapping one
 * broadcasts DISPLAY_DIALOG_ACTION with the message id, text and memo.
 */
package com.galvalia.screenshare.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nortetia.screensharesuite.R;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    
    public GCMIntentService() {
        // Passes SENDER_ID to the base class, the same id SpringGCMClient registers with.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
		// Stored first, overwriting any earlier id, so the id is saved even if server registration
		// fails.
		CommonUtilities.writeGcmInfo(context, false, CommonUtilities.PREFERENCE_GCM_REGID,registrationId);
        
    	CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        ServerUtilities.register(context, registrationId);
        
        String info =  "\n" + getString(R.string.gcm_registered);
        CommonUtilities.writeGcmInfo(context, true, CommonUtilities.PREFERENCE_GCM_COMMONLOG,info );
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // The server-registered flag is kept by GCMRegistrar; when it is unset, only the local log
        // records the unregistration.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        }
        
        String info =  "\n" + getString(R.string.gcm_unregistered);
        CommonUtilities.writeGcmInfo(context, true, CommonUtilities.PREFERENCE_GCM_COMMONLOG,info );
        
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        
    	// Any extra may be null; concatenation then prints "null", and a null id shows the
    	// notification under id 0.
    	String msgid = intent.getStringExtra(CommonUtilities.EXTRA_MSGID);
    	String type = intent.getStringExtra(CommonUtilities.EXTRA_TYPE);
    	String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
    	String memo = intent.getStringExtra(CommonUtilities.EXTRA_MEMO);
    	
    	// Example: id "7", type "a", message "hi", memo "m" gives "msgId:7type:a, message:hi,
    	// memo:m".
    	String msg = "msgId:" + msgid + "type:" + type + ", message:" + message + ", memo:" + memo;
    			    	
        CommonUtilities.displayMessage(context, msg );

        // Tapping the notification shows the message as a dialog (SpringGCMReceiver).
        generateNotification(context, msgid, message, memo);

        // Same text as msg with a leading newline, so each entry starts a new line in the stored
        // log.
        String info =  "\n" + "msgId:" + msgid + "type:" + type + ", message:" + message + ", memo:" + memo;
    	CommonUtilities.writeGcmInfo(context, true, CommonUtilities.PREFERENCE_GCM_COMMONLOG,info );
        
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        // total is the count GCM reports as deleted, formatted into the gcm_deleted string.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        
        // The short form passes "-1" as the id and no memo, so its dialog has only OK.
        generateNotification(context, message);

        String info =  "\n" +message; 
        CommonUtilities.writeGcmInfo(context, true, CommonUtilities.PREFERENCE_GCM_COMMONLOG, info );
    }

    @Override
    public void onError(Context context, String errorId) {
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
        String info =  "\n" +getString(R.string.gcm_error, errorId);
        CommonUtilities.writeGcmInfo(context, true, CommonUtilities.PREFERENCE_GCM_COMMONLOG,info );
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,errorId));
        
        
        String info =  "\n" +getString(R.string.gcm_recoverable_error,errorId); 
        CommonUtilities.writeGcmInfo(context, true, CommonUtilities.PREFERENCE_GCM_COMMONLOG,info );
        
        // Returns the base class decision on whether GCM should retry.
        return super.onRecoverableError(context, errorId);
    }

    private static void generateNotification(Context context, String message) {
        generateNotification(context, "-1",message,"");
    }
    
    // Shows a notification under the message id; tapping it broadcasts DISPLAY_DIALOG_ACTION with
    // the message's id, text and memo, which SpringGCMReceiver shows as a dialog.
    private static void generateNotification(Context context, String msgid, String message, String memo ){
    	int id = 0;
    	// A null or non-numeric id prints a stack trace and shows the notification under id 0.
    	try{
    		id = Integer.parseInt(msgid);
    	}catch(NumberFormatException e ){
    		e.printStackTrace();
    	}
    	Intent dialog = new Intent(CommonUtilities.DISPLAY_DIALOG_ACTION);
    	// Limits the broadcast to receivers in this app's own package.
    	dialog.setPackage(context.getPackageName());
    	dialog.putExtra(CommonUtilities.EXTRA_MSGID, msgid);
    	dialog.putExtra(CommonUtilities.EXTRA_MESSAGE, message);
    	dialog.putExtra(CommonUtilities.EXTRA_MEMO, memo);
    	// The id is also the request code, so each message id gets its own PendingIntent, and
    	// FLAG_UPDATE_CURRENT replaces the extras when an id repeats. Example: two messages that
    	// both fall back to id 0 share one PendingIntent and one notification slot, both holding
    	// the later message.
    	PendingIntent pending = PendingIntent.getBroadcast(context, id, dialog, PendingIntent.FLAG_UPDATE_CURRENT);
    	// The message text also serves as the ticker text.
    	Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
    	notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, pending);
    	// Tapping the notification removes it.
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
    
    
}
