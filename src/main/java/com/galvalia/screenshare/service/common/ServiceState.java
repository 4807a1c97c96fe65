/*
 * Integer codes 1 to 4 for the service's connection state, and a lookup that turns a code into a
 * display string taken from ResHelper.
 */
package com.galvalia.screenshare.service.common;

import com.galvalia.screenshare.ResHelper;

public class ServiceState {
	public static final int SERVICE_NOT_CONNECTED = 1;
	public static final int SERVICE_CONNECTING = 2;
	public static final int SERVICE_CONNECTED = 3;
	public static final int SERVICE_CONNECTED_IDLE = 4;

	public static String stringDesc(int state) {
		String desc = "UNKNOWN";
		switch (state) {
		case SERVICE_NOT_CONNECTED:
			desc = ResHelper.getStringServiceConnectionStatusNotConnected();
			break;
		case SERVICE_CONNECTED:
			desc = ResHelper.getStringServiceConnectionStatusConnectedTo();
			break;
		case SERVICE_CONNECTING:
			desc = ResHelper.getStringServiceConnectionStatusConnectingTo();
			break;
		case SERVICE_CONNECTED_IDLE:
			desc = ResHelper.getStringServiceConnectionStatusConnectedToIdle();
			break;
		}

		// If ResHelper gives null for a matched code, it is replaced with "UNKNOWN". Callers
		// therefore get a non-null string, the same one returned for codes outside 1 to 4.
		if(desc == null){
			desc = "UNKNOWN";
		}
		
		return desc;
	}
}
