/*
 * Plain data holder for one peer: its id, name, address and connection flag, each set through a
 * setter with no checks, so any field stays null or false until its setter is called.
 */
package com.galvalia.screenshare;

/**
 * A peer device as the service describes it (ScreenShareServiceProxy.getRemoteDevice and
 * getRemoteDeviceList).
 */
public class RemoteDevice
{
	private String mDeviceID;
	private String mDeviceName;
	private String mDeviceAddress;
	private boolean mConnected;

	public String getDeviceID()
	{
		return mDeviceID;
	}

	public void setDeviceID(String deviceID)
	{
		mDeviceID = deviceID;
	}

	public String getDeviceName()
	{
		return mDeviceName;
	}

	public void setDeviceName(String deviceName)
	{
		mDeviceName = deviceName;
	}

	public void setDeviceAddress(String deviceAddress)
	{
		mDeviceAddress = deviceAddress;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public void setConnected(boolean connected)
	{
		mConnected = connected;
	}
}
