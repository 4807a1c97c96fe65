/*
 * Integer codes 1 to 5 for a device's connection state, and a lookup that turns a code into a
 * display string taken from ResHelper.
 */
package com.galvalia.screenshare.service.common;

import com.galvalia.screenshare.ResHelper;

public class DeviceState {
	/* Device State */
	public static final int DEVICE_CONNECTED = 0x01;
	public static final int DEVICE_CONNECTING = 0x02;
	public static final int DEVICE_REMEMBERED_WITH_RECONNECT = 0x03;
	public static final int DEVICE_REMEMBERED_WITHOUT_RECONNECT = 0x04;
	public static final int DEVICE_NOT_CONNECTED = 0x05;

	public static String stringDesc(int state) {
		// Any code outside 1 to 5 keeps the literal "UNKNOWN", so stringDesc(0) returns "UNKNOWN".
		// A matched code, such as 3 for remembered-with-reconnect, returns exactly what ResHelper
		// gives, with no null fallback here, unlike ServiceState.stringDesc.
		String desc = "UNKNOWN";
		switch (state) {
		case DEVICE_CONNECTED:
			desc = ResHelper.getStringServiceDeviceStatusConnected();
			break;
		case DEVICE_CONNECTING:
			desc = ResHelper.getStringServiceDeviceStatusConnecting();
			break;
		case DEVICE_REMEMBERED_WITH_RECONNECT:
			desc = ResHelper.getStringServiceDeviceStatusRememberedWith();
			break;
		case DEVICE_REMEMBERED_WITHOUT_RECONNECT:
			desc = ResHelper.getStringServiceDeviceStatusRememberedWithout();
			break;
		case DEVICE_NOT_CONNECTED:
			desc = ResHelper.getStringServiceDeviceStatusNotConnected();
			break;
		}
		return desc;
	}

}
