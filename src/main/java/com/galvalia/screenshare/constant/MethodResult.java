/*
 * Integer return codes for calls. SUCCESS is 1 and every failure is zero or negative, so only a
 * positive result means success.
 */
package com.galvalia.screenshare.constant;

public class MethodResult {
	
	/**
	* Success 
	*/
	public static final int SUCCESS                    = 1;      
	
	/**
	* Call failed because currently the connection is not connected.
	*/
	public static final int ERROR_NOT_CONNECTED        = -1;  
	
	public static final int ERROR_NOT_IN_SYNC_MODE     = -2;  
	
	public static final int ERROR_SERVICE_OFF          = -3;
	
	public static final int ERROR_BUFFER_FULL          = -4;
	
	public static final int ERROR_NOT_REGISTER         = -5;
	
	
	public static final int ERROR_WRONG_REMOTE_PACKAGENAME   = -6;  
	
	public static final int ERROR_ARGUMENTS_INVALID   = -7; 
	
	public static final int ERROR_SYSTEM_ERROR   = -8; 
	
	public static final int ERROR_FILE_IN_SENDING   = -9; 	
	
	public static final int ERROR_APP_ALREADY_CONNECTED    = -10;
	
	public static final int ERROR_APP_ALREADY_NOT_CONNECTED    = -11;
	
	/**
	 * Codes from -1000 down stand apart from the -1 to -11 range of connection and argument
	 * errors.
	 */
	public static final int ERROR_NOT_BIND_TO_SERVICE = -1000;
	
	/**
	 * This failure is zero, not negative, so a test of result < 0 misses it; compare against
	 * SUCCESS instead.
	 */
	public static final int ERROR_AIDL_FAILED = 0;                // If failed to call AIDL interface methods.
	
	public static final int ERROR_EXCEPTION = -1999;            // exception occurs.
	
	public static final int ERROR_UNKNOWN = -9999;            
	
         

}
