/*
 * Static accessors returning the text for why the service is not connected. Each one forwards to a
 * single ResHelper getter and adds no logic, so the text, and any null, comes straight from
 * ResHelper.
 */
package com.galvalia.screenshare.service.common;

import com.galvalia.screenshare.ResHelper;

public class NotConnectedReason {
	public static String getReasonServiceOff() {
		return ResHelper.getStringServiceNotConnectedReasonServiceOff();
	}

	public static String getReasonNetworkOff() {
		return ResHelper.getStringServiceNotConnectedReasonNetworkOff();

	}
	
	public static String getReasonNoPairedDevice() {
		return ResHelper.getStringServiceNotConnectedReasonNoPairedDevice();
	}

	public static String getReasonNoDeviceFound() {
		return ResHelper.getStringServiceNotConnectedReasonNoDeviceFound();
	}

	public static String getReasonNotConnected() {
		return ResHelper.getStringServiceNotConnectedReasonNotConnected();
	}

	public static String getReasonWifiNotConnected() {
		return ResHelper.getStringServiceNotConnectedReasonWifiNotConnected();
	}
}
