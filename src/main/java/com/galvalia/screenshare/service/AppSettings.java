/*
 * Holds the connection status and reason shown for the screen share service, and works out why it
 * is not connected. The constructor takes the ScreenShareSettings singleton and one snapshot of
 * the Wi-Fi, Bluetooth, airplane-mode and hotspot state. initStateAndReason then runs a fixed
 * order of checks: service on, airplane mode off, network enabled, network joined. It records a
 * reason string for the result and, when a check fails, a numeric fixReason code. Connect,
 * disconnect and on/off requests are passed on to the settings object, and exceptions there are
 * printed rather than thrown.
 */
package com.galvalia.screenshare.service;

import android.content.Context;

import com.galvalia.screenshare.service.common.NotConnectedReason;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.service.tools.Tools;

public class AppSettings 
{
	private static final String TAG = "AppSettings";
	private ScreenShareSettings mSettings = null;
	
	public boolean isAirplaneMode = false;
	private boolean wifiEnable = false;
	public boolean btEnable = false;
	public boolean wifiConnected = false;
	public boolean btHavePaired = false;
	
	private String mStatus = "Not Connected";
	private String mReason = "Not Connected";
	private boolean hotspotEnable = false;
	/**
	 * Starts at 1 and changes only through setFixReason or a failed check in initStateAndReason.
	 * When every check passes, the previous code is kept.
	 */
	private int fixReason = 1;
	
    private final Context mContext;
    
    public AppSettings(Context context)
	{
		mContext = context;
		mSettings = ScreenShareSettings.singleton();
		// The radio flags are read only here. The network watchdog and receiver keep wifiEnable,
		// wifiConnected, btEnable and btHavePaired as their last seen state; isNetWorkJoin reads
		// the radios live instead.
		initNetWorkStatue();
	}

	public void onCreate()
    {
    	mSettings.onCreate();
    }
	
	public boolean isReadyForUse()
	{
		// mSettings is set once in the constructor from singleton(), so this is false only if
		// singleton() returned null.
		return mSettings != null;
	}
	
    public void stopConnectingWithRemoteDevice(final DeviceInfo info)
    {
		// 2: waiting for the remote device to accept the connection
		if(ScreenShareSettings.singleton().getServiceState() == 2)
		{
        	// The disconnect runs on its own thread, so the caller returns at once. It first
        	// clears waiting-confirm for the device's address on the current network type, then
        	// disconnects by device ID. In any other service state nothing is done.
        	new Thread()
		 	{
	        	public void run()
	        	{
	    			ScreenShareSettings.singleton().setWaitingConfirm(false, info.getAddress(ScreenShareSettings.singleton().getNetworkType()));
	    			ScreenShareSettings.singleton().disconnectWithRemoteDevice(info.mDeviceID);
	        	}
		 	}.start();
		}
    }
    
	public void connectToDevice(String deviceID) 
	{
		try
		{
			if(mSettings != null)
			{
				// An active search is told to stop before the device is selected, so searching and
				// connecting do not run together.
				if(mSettings.isSearching())
				{
					mSettings.setStopSearch(true);
				}
				mSettings.selectRemoteDeviceToConnect(deviceID);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	public void setEnable(boolean enabled) 
	{
		try
		{
			if(mSettings != null)
			{
				if (enabled) 
				{
					mSettings.turnOn();
				}
				else 
				{
					mSettings.turnOffInternal();
				}		
			}
		}catch(Exception e){e.printStackTrace();}
	}

	public void setConfirmDialogShowing(boolean popDialog) 
	{
		if(mSettings != null)
		{
			try
			{
				mSettings.setPopDialog(popDialog);
			}catch(Exception e){e.printStackTrace();}
		}
	}
	


	public boolean isWifiEnable() 
	{
		return wifiEnable;
	}

	public void setWifiEnable(boolean wifiEnable) 
	{
		this.wifiEnable = wifiEnable;
	}

	////////////////////////////////////////////////////////////////////
	
	public boolean initStateAndReason()
	{
		// Returns true whenever mSettings exists and no check throws, whatever reason was found.
		// Example: the service is on, airplane mode is off, the type is Wi-Fi, and both Wi-Fi and
		// the hotspot are off. isNetWorkEnable is then false, so fixReason becomes 11.
		try
		{
			Log.i(TAG, "settingService = "+mSettings);
			if(mSettings!=null)
			{
				Log.i(TAG, "settingService.isOn() = "+mSettings.isOn());

				if(mSettings.isOn())
				{
					Log.i(TAG, "!Tools.isAirplaneModeOn(this) = "+!Tools.isAirplaneModeOn(mContext));
					if(!Tools.isAirplaneModeOn(mContext))
					{
							Log.i(TAG, "isNetWorkEnable() = "+isNetWorkEnable());
							if(isNetWorkEnable())
							{
								Log.i(TAG, "isNetWorkJoin() = "+isNetWorkJoin());
								if(isNetWorkJoin()){
									// Only when every check passes does the reason come from
									// NotConnectedReason instead of the settings object, and
									// fixReason is then left unchanged.
									mReason = NotConnectedReason.getReasonNotConnected();
								}else{
									mReason = mSettings.getNotConnectedReason();
									fixReason = 16;//network not joined
								}

							}else{
								mReason = mSettings.getNotConnectedReason();
								fixReason = 11;//network not enabled
							}
					}else{
						mReason = mSettings.getNotConnectedReason();
						fixReason = 14;//airplane mode on
					}
				}
				else
				{
					mReason = mSettings.getNotConnectedReason();
					fixReason = 8;//service off
				}
				
				Log.i(TAG, "mReason = "+mReason);
				return true;
			}
		}catch(Exception e){e.printStackTrace();}
    	return false;
	}

	////////////////////////////////////////////////////////////////////
	
	private void initNetWorkStatue() 
	{
	
		// wifiConnected and btHavePaired are refreshed only while their radio is active. Otherwise
		// they keep their field default of false, because this runs only from the constructor.
		if (Tools.isWiFiActive(mContext)){
			wifiEnable = true;
			wifiConnected = Tools.isWifiConnected(mContext);
		}else{
			wifiEnable = false;
		}
		
		if (Tools.isBTActivie()){
			btEnable = true;
			btHavePaired = Tools.isBTHavePaired();
		}else{
			btEnable = false;
		}
		if (Tools.isAirplaneModeOn(mContext)){
			isAirplaneMode = true;
		}else{
			isAirplaneMode = false;
		}

		hotspotEnable = Tools.isApEnabled(); 
		
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	public String getReason() {
		return mReason;
	}

	public void setReason(String reason) {
		this.mReason = reason;
	}

	public int getFixReason() {
		return fixReason;
	}

	public void setFixReason(int fixReason) {
		this.fixReason = fixReason;
	}

	// network type: 0 = Wi-Fi, 1 = Bluetooth
	public boolean isNetWorkEnable() 
	{
		Log.i(TAG, "hotspotEnable = "+hotspotEnable);
		int type = ScreenShareSettings.singleton().getNetworkType();
		// For Wi-Fi, an enabled hotspot counts as an enabled network even when Wi-Fi itself is
		// off. Both radios are queried live here, as in isNetWorkJoin.
		return (type == 1 && Tools.isBTActivie())
				||(type == 0 && (Tools.isWiFiActive(mContext)||Tools.isApEnabled() ));
	}
	
	public  boolean isNetWorkJoin()
	{
		int type = ScreenShareSettings.singleton().getNetworkType();
		Log.i(TAG, "getNetworkType = "+type);
		// The hotspot, Wi-Fi and Bluetooth are checked live, not from the cached flags, which the
		// watchdog keeps as its last seen state. Any network type other than 0 or 1 counts as not joined.
		if(type == 0 && Tools.isApEnabled()){
			return true;
		}else if(type == 0)
		{
			if(Tools.isWiFiActive(mContext) && Tools.isWifiConnected(mContext))
			{
				// The logged values are the cached snapshot, so they can disagree with the live
				// check that just returned true.
				Log.i(TAG, "wifiEnable = "+wifiEnable+"wifiConnected = "+wifiConnected);
				return true;
			}else{
				return false;
			}
		
		}else if(type == 1)
		{
			Log.i(TAG, "btEnable = "+btEnable+", btHavePaired = "+btHavePaired);
			if(Tools.isBTActivie() && Tools.isBTHavePaired())
			{
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
}
