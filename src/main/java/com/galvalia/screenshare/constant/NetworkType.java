package com.galvalia.screenshare.constant;

/**
 * Transport choice. WIFI is 0, so 0 is a real value here, not an unset one.
 */
public class NetworkType {
	
	/**
	* use wifi (LAN)
	*/
	public static final int WIFI  = 0;
		
	/**
	* use bluetooth 
	*/
	public static final int BT    = 1;  
	

}
