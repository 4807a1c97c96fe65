package com.galvalia.screenshare.service.common;

import android.content.Context;

/**
 * Reason codes use 0 for unknown and -999 for exceptions, the same value as the other
 * SYS_EXCEPTION codes. No code 6 is defined, and 10 to 12 are declared out of numeric order.
 */
public class StateChangeReason {
	/* code = 0, unkonwn */
	public static final int REASON_UNKONWN = 0x00;

	/* code = -999, sys exception */
	public static final int REASON_SYS_EXCEPTION = -999;

	/* code = 1, Forget the device */
	public static final int REASON_FORGET = 0x01;

	/* code = 2, Disconnect from the device */
	public static final int REASON_DISCONNECT = 0x02;

	/* code = 3, Connection broken */
	public static final int REASON_CONNECTION_BROKEN = 0x03;

	/* code = 4, Connection created success */
	public static final int REASON_CONNECT_SUCCESS = 0x04;

	/* code = 5, Connection failed */
	public static final int REASON_CONNECT_FAILED = 0x05;

	/* code = 7, Turned on */
	public static final int REASON_TURN_ON = 0x07;

	/* code = 8, Turned off */
	public static final int REASON_TURN_OFF = 0x08;

	/* code = 9, Connect to a device. */
	public static final int REASON_CONNECT = 0x09;
	
	/* code = 12, Network switch */
	public static final int REASON_NETWORK_SWITCH = 0x0C;

	/* code = 11, Network turn off */
	public static final int REASON_NETWORK_TURN_OFF = 0x0B;

	/* code = 10, Network turn on */
	public static final int REASON_NETWORK_TURN_ON = 0x0A;

	/* code = 13, Cannot find any connected wireless network */
	public static final int REASON_NETWORK_NOT_FOUND = 0x0D;

	/* code = 14, Flight mode turned on */
	public static final int REASON_FLIGHT_MODE_ON = 0x0E;

	/* code = 15, Flight mode turned off */
	public static final int REASON_FLIGHT_MODE_OFF = 0x0F;

	/* code = 16, Wireless network not joined */
	public static final int REASON_WIRELESS_NOT_JOIN = 0x10;
	
	/* code = 17, Wireless network joined */
	public static final int REASON_WIRELESS_JOINED = 0x11;

	/* Received notification from remote device */
	/* code = 18, Remote device turned off */
	public static final int REASON_REMOTE_TURN_OFF = 0x12;

	/* code = 19, Remote network switch */
	public static final int REASON_REMOTE_NETWORK_SWITCH = 0x13;

	/* code = 20, Remote device forgot this device */
	public static final int REASON_REMOTE_FORGET = 0x14;

	/* code = 21, Remote device close the connection */
	public static final int REASON_REMOTE_DISCONNECT = 0x15;

	/**
	 * ctx is not read. The result is the constant name as a fixed English string, not localized
	 * text. Any value without a case, e.g. 6, gives "UNKNOWN", so a new constant needs its own
	 * case here.
	 */
	public static String stringDesc(Context ctx, int reason) {
		String desc = "UNKNOWN";
		switch (reason) {
		case REASON_UNKONWN: {
			desc = "REASON_UNKONWN";
			break;
		}

		case REASON_SYS_EXCEPTION:
			desc = "REASON_SYS_EXCEPTION";
			break;
		case REASON_FORGET:
			desc = "REASON_FORGET";
			break;
		case REASON_DISCONNECT:
			desc = "REASON_DISCONNECT";
			break;
		case REASON_CONNECTION_BROKEN:
			desc = "REASON_CONNECTION_BROKEN";
			break;
		case REASON_CONNECT_SUCCESS:
			desc = "REASON_CONNECT_SUCCESS";
			break;
		case REASON_CONNECT_FAILED:
			desc = "REASON_CONNECT_FAILED";
			break;
		case REASON_TURN_ON:
			desc = "REASON_TURN_ON";
			break;
		case REASON_TURN_OFF:
			desc = "REASON_TURN_OFF";
			break;
		case REASON_CONNECT:
			desc = "REASON_CONNECT";
			break;
		case REASON_NETWORK_TURN_ON:
			desc = "REASON_NETWORK_TURN_ON";
			break;
		case REASON_NETWORK_TURN_OFF:
			desc = "REASON_NETWORK_TURN_OFF";
			break;
		// Listed in the switch by constant, so the declaration order above does not matter. 0x0C
		// is 12.
		case REASON_NETWORK_SWITCH:
			desc = "REASON_NETWORK_SWITCH";
			break;
		case REASON_NETWORK_NOT_FOUND:
			desc = "REASON_NETWORK_NOT_FOUND";
			break;
		case REASON_FLIGHT_MODE_ON:
			desc = "REASON_FLIGHT_MODE_ON";
			break;	
		case REASON_FLIGHT_MODE_OFF:
			desc = "REASON_FLIGHT_MODE_OFF";
			break;
		case REASON_WIRELESS_NOT_JOIN:
			desc = "REASON_WIRELESS_NOT_JOIN";
			break;
		case REASON_WIRELESS_JOINED:
			desc = "REASON_WIRELESS_JOINED";
			break;	
		// Codes 18 to 21 report what the remote device sent, not a local change.
		case REASON_REMOTE_TURN_OFF:
			desc = "REASON_REMOTE_TURN_OFF";
			break;
		case REASON_REMOTE_NETWORK_SWITCH:
			desc = "REASON_REMOTE_NETWORK_SWITCH";
			break;
		case REASON_REMOTE_FORGET:
			desc = "REASON_REMOTE_FORGET";
			break;
		case REASON_REMOTE_DISCONNECT:
			desc = "REASON_REMOTE_DISCONNECT";
			break;
		}

		return desc;
	}
}
