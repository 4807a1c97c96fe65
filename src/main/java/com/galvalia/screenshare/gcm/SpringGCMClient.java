package com.galvalia.screenshare.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;
import com.google.android.gcm.GCMRegistrar;

/**
 * Starts GCM registration when constructed; exit() cancels any pending server registration.
 * CommonUtilities.init() must run first, or the SERVER_URL check fails.
 */
public class SpringGCMClient {
	
	private static final String TAG = "SpringGCMClient";
    private String mDisplay = "";
    private AsyncTask<Void, Void, Void> mRegisterTask;
    Context mContext;
		
    public SpringGCMClient(Context context) {
    	mContext = context;
    	
    	// Any failure (missing GCM support, bad manifest, missing configuration) is logged and
    	// appended to the common log instead of escaping the constructor.
    	try{
    		initGCMClient();
    	}catch(Exception e){
    		Log.e(TAG,"SpringGCMClient, Exception : "+ e.getMessage());
    		e.printStackTrace(System.err);
	        String info =  "\n" + e.getMessage();
	        CommonUtilities.writeGcmInfo(mContext, true, CommonUtilities.PREFERENCE_GCM_COMMONLOG,info );
    	}
    }
    
    public void exit(){
    	if( mRegisterTask != null ){
    		mRegisterTask.cancel(true);
    	}
    	// Failures here are ignored, so exit() never throws.
    	try{
        	GCMRegistrar.onDestroy(mContext);
    	}catch(Exception e){    		
    	}     
    }
    
    private void initGCMClient(){
        // Make sure the device has the proper dependencies.
        checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
        checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
        GCMRegistrar.checkDevice(mContext);

        GCMRegistrar.checkManifest(mContext);
        // Empty when the device is not yet registered with GCM.
        final String regId = GCMRegistrar.getRegistrationId(mContext);
        // Always stored, so an empty id also replaces the previously saved one.
        CommonUtilities.writeGcmInfo(mContext, false, CommonUtilities.PREFERENCE_GCM_REGID,regId );
        
        if (regId.equals("")) {
            // Automatically registers application on startup.
            Log.i(TAG, "initGCMClient, register");
            GCMRegistrar.register(mContext, CommonUtilities.SENDER_ID);
        } else {
            // Device is already registered on GCM, check server.
            Log.i(TAG,"initGCMClient, regId = " + regId );
            if (GCMRegistrar.isRegisteredOnServer(mContext)) {
                // Skips registration.
                mDisplay = mContext.getString(R.string.already_registered);
                CommonUtilities.writeGcmInfo(mContext, false, CommonUtilities.PREFERENCE_GCM_REGID,regId );
            } else {
                // Try to register again, but not in the UI thread.
                // It's also necessary to cancel the thread onDestroy(),
                // hence the use of AsyncTask instead of a raw thread.
                final Context context = mContext;
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered =
    							ServerUtilities.register(context, regId);
                        // At this point all attempts to register with the app
                        // server failed, so we need to unregister the device
                        // from GCM - the app will try to register again when
                        // it is restarted. Note that GCM will send an
                        // unregistered callback upon completion, but
                        // GCMIntentService.onUnregistered() will ignore it.
                        if (!registered) {
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Clearing the field leaves exit() nothing to cancel once the task has
                        // finished.
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);
            }
        }    
    }
    
    /**
     * Throws with a localized message that names the missing setting.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
            		mContext.getString(R.string.error_config, name));
        }
    }

}
