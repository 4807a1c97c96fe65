package com.galvalia.screenshare.constant;

/**
 * File transfer outcomes. Only SUCCESS is positive (100) and every error is negative, so the sign
 * alone tells success from failure.
 */
public class FileTransferState {
	
    public static final int SUCCESS = 100; 	
	/**
	* Not connected. 
	*/
	public static final int ERROR_NOT_CONNECTED           = -1; 
	
	/**
	* Connection is broken. 
	*/
	public static final int ERROR_CONNECTION_BROKEN       = -2; 
	
	/**
	* Target file or directory is invalid for transferring. 
	*/
	public static final int ERROR_FILE_INVALID            = -3;     
	
	/**
	* You do not have privileges of this file. 
	*/
	public static final int ERROR_FILE_SECURITY           = -4;      
	
	/**
	 * Local storage; ERROR_REOMTE_STORAGE_INVALID covers the remote side.
	 */
	public static final int ERROR_STORAGE_INVALID         = -5;         
	
	public static final int ERROR_RECEIVE_TIMEOUT          = -6;     // receive timeout

	public static final int ERROR_SEND_CANCELED            = -7;     // send canceled

	public static final int ERROR_APPCONNECTION_DISABLED      = -8;     
	public static final int ERROR_REOMTE_STORAGE_INVALID  = -9;     // storage is invalid  
	public static final int ERROR_SYS_EXCEPTION           = -999;       
	

}
