package com.galvalia.screenshare.constant;

/**
 * Result codes delivered to callbacks. SUCCESS is 0 here, while MethodResult uses 1 for success
 * and 0 for an AIDL failure, so these codes must never be mixed with MethodResult codes.
 */
public class CallbackMethodResult {
	
	/**
	* Success 
	*/
	public static final int SUCCESS                    = 0;
	
	/**
	* Call failed because currently, the connection is connecting.
	*/
	public static final int FAILED_CONNECTING          = 1;      
	
	/**
	* Call failed because currently, the connection is not connected.
	*/
	public static final int FAILED_NOT_CONNECTED       = 2;   
	
	/**
	* Call failed because the package name or the class name of the remote side is invalid.
	*/
	public static final int FAILED_PACKAGE_NOT_EXIST   = 3; 
	
	/**
	* Call failed because the package name or the class name of the remote side is not running.
	*/
	public static final int FAILED_PACKAGE_NOT_RUNNING = 4;         
	
	/**
	* Failed because the package already been hanged when calling.
	*/
	public static final int FAILED_PACKAGE_HANGED      = 5;     // Failed because the package already been hanged when calling.
	
	/**
	* Failed because the buffer is full when calling.
	*/
	public static final int FAILED_BUFFER_FULL         = 6; 
	
	/**
	* Failed because it is not in sync mode when calling.
	*/
	public static final int FAILED_NOT_IN_SYNC_MODE    = 7; 
	
	/**
	* Failed because SS browser service is turned off.
	*/
	public static final int FAILED_SERVICE_OFF         = 8;       
	
	/**
	* Failed because SS browser service is busy.
	*/
	public static final int FAILED_SERVICE_BUSY        = 9;        
	
	/**
	* Failed because the app cannot work well because of no available internal or external storage. 
	*/
	public static final int FAILED_STORAGE_INVALID     = 10;		

	/**
	* failed because the remote package name is not registered.
	*/
	public static final int FAILED_REMOTE_PACKAGE_NOT_REGISTERED = 11;
	
	/**
	* Failed to unzip files 
	*/
	public static final int FAILED_UNZIP_FAILED             = 12;
	
	
	
	/**
	 * Kept well away from the 0 to 12 range, so new failure codes added after 12 cannot collide
	 * with it.
	 */
	public static final int FAILED_SYS_EXCEPTION       = -999;         
	

}
