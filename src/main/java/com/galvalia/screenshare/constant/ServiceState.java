package com.galvalia.screenshare.constant;

/**
 * Service connection state. The numbering differs from AppConnectionState, so the values are not
 * interchangeable.
 */
public class ServiceState {
		
	/**
	* Connection state not connected. 
	*/
	public static final int NOT_CONNECTED     = 1;
	
	/**
	* Connection state connecting. 
	*/
	public static final int CONNECTING     = 2;
	
	/**
	* Connection state connected. 
	*/
	public static final int CONNECTED     = 3;

}
