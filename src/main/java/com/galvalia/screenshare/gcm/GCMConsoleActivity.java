/*
 * Screen that shows the two stored GCM logs and live messages. onCreate loads the common log and
 * the registration log into two text fields and shows the common one; a radio group swaps which
 * field is visible. A receiver registered in onCreate and unregistered in onDestroy appends the
 * text of each DISPLAY_MESSAGE_ACTION broadcast to the common log field. Those broadcasts come
 * only from debug builds, through displayMessage.
 */
package com.galvalia.screenshare.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortetia.screensharesuite.R;
import com.galvalia.screenshare.service.ServiceConfig;

/**
 * Console showing the stored GCM logs.
 */
public class GCMConsoleActivity extends Activity {

	/**
	 * True while the common log, radio button r1, is selected.
	 */
	Boolean mIsCommonMessage;
	EditText mEditText1;
	EditText mEditText2;
	TextView mTextView;
	/**
	 * Filled from the stored registration id in onCreate.
	 */
	String mRegID = "";
	
    /**
     * Receiver that will handle the display message broadcast.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            mEditText1.append("\nmessage:" + newMessage );
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gcm_console);
        
        mTextView = (TextView)findViewById(R.id.text1);
        mEditText2 = (EditText)findViewById(R.id.et_message2);
        // readGcmInfo returns "" for a missing key, so a device with no stored log shows an empty
        // field.
        mEditText2.append(CommonUtilities.readGcmInfo(this, CommonUtilities.PREFERENCE_GCM_REGLOG));
        mEditText2.setVisibility(View.GONE);
        
        mEditText1 = (EditText)findViewById(R.id.et_message1);
        mEditText1.append(CommonUtilities.readGcmInfo(this, CommonUtilities.PREFERENCE_GCM_COMMONLOG));
        mEditText1.setVisibility(View.VISIBLE);
        
        mIsCommonMessage = true;

        // If CommonUtilities.init has not run, SERVER_URL is null and string concatenation prints
        // "null".
        mTextView.setText("Server: " 	+ CommonUtilities.SERVER_URL + "\n" +
        		"senderID: "		+ CommonUtilities.SENDER_ID +		"\n\n" +
        		"Organizer Version: "		+ this.getString(R.string.organizer_version) + "\n" +
        		"Browser Version: "		+ "1.0.411" + "\n"  + 
        		"Service Version: "		+ ServiceConfig.getVersionName());
        
        mRegID = CommonUtilities.readGcmInfo(this, CommonUtilities.PREFERENCE_GCM_REGID);
        
        RadioGroup group=(RadioGroup)findViewById(R.id.rgroup); 
        RadioButton r1 = (RadioButton)findViewById(R.id.r1);
        r1.setChecked(true); 
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				int id = radioGroup.getCheckedRadioButtonId();
				// Any checked button other than r1 selects the registration log.
				mIsCommonMessage = (id == R.id.r1 ? true : false );
				if(mIsCommonMessage){
					mEditText2.setVisibility(View.GONE);
					mEditText1.setVisibility(View.VISIBLE);
				}else{
					mEditText1.setVisibility(View.GONE);
					mEditText2.setVisibility(View.VISIBLE);					
				}
			}
		});        
        // Registered only after the fields are set up, because onReceive writes to mEditText1.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(mHandleMessageReceiver);
        super.onDestroy();
    }

}
