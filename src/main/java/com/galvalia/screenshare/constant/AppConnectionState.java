/*
 * Integer codes for the state of a connection to the remote app, and, in the nested ChangeReason
 * class, codes for why that state changed.
 */
package com.galvalia.screenshare.constant;

public class AppConnectionState {

    public static final int STATE_NOT_CONNECTED      = 1;
    public static final int STATE_CONNECTED          = 2;
    public static final int STATE_CONNECTING         = 3;  
    public static final int STATE_DISCONNECTING      = 4; 
	
    /**
     * Both the reason codes and the state codes start at 1, so the same number can mean a state or
     * a reason; context tells them apart.
     */
    public class ChangeReason{
    	public static final int REASON_LOCAL_REQUEST       = 1; 
    	public static final int REASON_REMOTE_REQUEST      = 2;
        public static final int REASON_REMOTE_APP_DIED     = 3;
        public static final int REASON_SERVICE_NOT_CONNECTED= 4;
        public static final int REASON_REMOTE_APP_NOT_EXIST = 5; // When we want to connect to SS browser,remote side('SS browser') is not exists. 
        public static final int REASON_REMOTE_APP_NOT_START = 6;
    }
	
}
