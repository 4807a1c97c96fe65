/*
 * Codes for the transport, 0 for Wi-Fi and 1 for Bluetooth; desc returns "WIFI", "BT" or, for any
 * other value, "UNKNOWN".
 */
package com.galvalia.screenshare.service.common;

public class NetworkType {
	/* Network Type */
	public static final int RM_WIFI = 0x00;
	public static final int RM_BT = 0x01;

	public static String desc(int networkType) {
		String desc = "UNKNOWN";
		switch (networkType) {
		case RM_WIFI:
			desc = "WIFI";
			break;
		case RM_BT:
			desc = "BT";
			break;
		}
		return desc;
	}

}
