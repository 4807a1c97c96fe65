package com.galvalia.screenshare.service.common;

public class BluetoothInfo {
	public String mName;
	public String mAddress;

	/**
	 * Both fields start empty rather than null, so callers can read them before they are filled.
	 */
	public BluetoothInfo() {
		mName = ""; // bluetooth device name
		mAddress = ""; // bluetooth device address
	}
}
