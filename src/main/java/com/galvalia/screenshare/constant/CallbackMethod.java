/*
 * Integer codes one to six naming callback kinds: received data or file, state change, method
 * result, file sent and app connection change.
 */
package com.galvalia.screenshare.constant;

public class CallbackMethod {
    public static final int ON_RECEIVED_DATA           = 1;  
    public static final int ON_RECEIVED_FILE           = 2; 
    public static final int ON_STATE_CHANGED           = 3; 
    public static final int ON_METHOD_RESULT           = 4; 
    public static final int ON_FILE_SENT               = 5;
    public static final int ON_APP_CONNECTION_STATE_CHANGED = 6;
    
	
}
