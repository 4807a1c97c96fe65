/*
 * Broadcast action strings for the responses to a hotspot switch and to a hotspot status check,
 * plus integer codes for the Wi-Fi access point's state: 1 to 3 for unknown, on and off, and two
 * separate codes for switching on and off.
 */
package com.galvalia.screenshare.service.common;

public class WifiApStatus {

	public static final String ACTION_SWITCH_HOTSPOT_RES = "com.galvalia.service.ACTION_SWITCH_HOTSPOT_RES";
	public static final String ACTION_CHECK_HOTSPOT_STATUS_RES = "com.galvalia.service.ACTION_CHECK_STATUS_RES";

	public static final int WIFIAP_STATUS_UNKNOWN = 1;
	public static final int WIFIAP_STATUS_ON = 2;
	public static final int WIFIAP_STATUS_OFF = 3;
	public static final int WIFIAP_STATUS_SWITCHING_ON = 0x10000002;
	public static final int WIFIAP_STATUS_SWITCHING_OFF = 0x10000003;
}
