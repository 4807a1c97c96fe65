/*
 * Collects the peers of one service together with the service's name and network type; devices are
 * appended in the order given, and duplicates are kept.
 */
package com.galvalia.screenshare;

import java.util.ArrayList;

/**
 * The service's device list as ScreenShareServiceProxy.getRemoteDeviceList parses it.
 */
public class RemoteDeviceList
{
	private String mServiceName;
	private int mNetworkType;
	private final ArrayList<RemoteDevice> mRemoteDeviceList = new ArrayList<RemoteDevice>();

	public void setServiceName(String serviceName)
	{
		mServiceName = serviceName;
	}

	public void setNetworkType(int networkType)
	{
		mNetworkType = networkType;
	}

	public void addRemoteDevice(RemoteDevice device)
	{
		mRemoteDeviceList.add(device);
	}

	/**
	 * Returns the list field itself, so changes a caller makes to it show up here.
	 */
	public ArrayList<RemoteDevice> getRemoteDeviceList()
	{
		return mRemoteDeviceList;
	}
}
