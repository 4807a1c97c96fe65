/*
 * Process-wide singleton for the screen share service. It sets up ServiceConfig and AppSettings
 * only when running in the ":remoteScreenShareService" process; in any other process onCreate
 * starts ScreenShareService instead and returns false. Once created, instance is reached
 * statically and offers helpers for process and foreground checks, launching apps, device and
 * version strings, role checks by network type, a lazily created Bluetooth adapter, a Bluetooth
 * off-and-on restart, and a wrapping packet ID counter. Version compatibility compares only the
 * major number found after the "ScreenShare V" prefix.
 */
package com.galvalia.screenshare.service;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.galvalia.screenshare.ResHelper;
import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.common.BluetoothInfo;
import com.galvalia.screenshare.service.settings.DeviceManager;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.service.tools.Tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceApplication 
{
	private static final String TAG = "ServiceApplication";
	
	public static final int ANDROID4APILEVEL = 14;
	public static ServiceApplication instance = null;
	
	private boolean mActivityRunning = false;
	public AppSettings mAppSettings = null;
	
	public final Application mApp;
	
	public boolean mNeedCheckVersion = true;
	
	public static final int API_VERSION_CODE = 2;
	private static final String API_VERSION_NAME = "2.0.0";
	private static final String VERSION_PREFIX = "ScreenShare V";
	private static final int MAX_PACKAGE_ID = 268435455;
	/**
	 * Shared by all instances and advanced only in getPackageID, so the first ID handed out is 2.
	 */
	private static int CURRENT_PACKAGE_ID = 1;
	
	/**
	 * ServiceConfig is filled in and saved before AppSettings is built, so AppSettings.onCreate
	 * runs after the debug flag, role and package name are set.
	 */
	private ServiceApplication(Application app, boolean isServer, boolean isLogMode)
    {
    	this.mApp = app;
    	instance = this;
    	
		ServiceConfig.DEBUG_LOG = isLogMode;
    	ServiceConfig.setIsServer(isServer);
    	ServiceConfig.setPackageName(mApp.getPackageName());
    	ServiceConfig.saveConfigToFile(mApp);
    	
    	mAppSettings = new AppSettings(app);
    	mAppSettings.onCreate();
	}
	
    public static boolean onCreate(Application app, boolean isServer, boolean isLogMode)
    {
    	boolean isCreated = false;
    	// Returns true in the service process even when instance already exists. A later call does
    	// not rebuild it, so its isServer and isLogMode are ignored.
    	if(isInServiceProcess(app))
    	{
			if(instance == null)
			{
		    	instance = new ServiceApplication(app, isServer, isLogMode);
			}
			isCreated = true;
    	}
		return isCreated;
    }
    
    private static boolean isInServiceProcess(Context context)
    {
    	boolean isCreated = false;
    	if(context == null)
    	{
    		Log.e(TAG, "isInServiceProcess, context is null");
    	}
    	else
    	{
			String processName = getCurProcessName(context);
			Log.i(TAG, "isInServiceProcess, processName = "+processName);
			// A null or empty process name counts as a foreign process. In that case the service
			// is started and false is reported.
			if(TextUtils.isEmpty(processName) || !processName.endsWith(":remoteScreenShareService"))
			{
				Intent target = new Intent(context,ScreenShareService.class);

				context.startService(target);
			}
			else
			{
				isCreated = true;
			}
    	}
    	return isCreated;
    }
    
    /**
     * Returns null when no running process matches this pid.
     */
    private static String getCurProcessName(Context context) 
    {
		int pid = android.os.Process.myPid();
    	ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String processName = null;
    	for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) 
    	{
    		if (appProcess.pid == pid) 
            {
    			processName = appProcess.processName; 
    			return processName;
            }
    	}
    	return processName;
    }
	
    public void setActivityRunning(boolean running)
    {
    	this.mActivityRunning = running;
    }
    
	public boolean isScreenOn() 
	{
	    boolean flag = false;
	    try
	    {
	    	PowerManager pm = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
            flag = pm.isScreenOn();
	    }
	    catch (Exception e) 
        {
            e.printStackTrace(System.err);
        }
	    return flag;
	}
	
	// network type: 0 = Wi-Fi, 1 = Bluetooth
    public boolean canListenAsServer()
    {
    	// Over Wi-Fi both sides may listen and connect. Over Bluetooth only the server listens and
    	// only the client connects (see canConnectAsClient). Any other network type allows
    	// neither.
    	boolean canListen = false;
    	int type = ScreenShareSettings.singleton().getNetworkType();
    	if(type == 0)
    	{
    		canListen = true;
    	}
    	else if(type == 1)
    	{
        	canListen = ServiceConfig.isServer();
    	}
    	return canListen;
    }
    
    public boolean canConnectAsClient()
    {
    	boolean canConnect = false;
    	int type = ScreenShareSettings.singleton().getNetworkType();
    	if(type == 0)
    	{
    		canConnect = true;
    	}
    	else if(type == 1)
    	{
    		canConnect = !ServiceConfig.isServer();
    	}
    	return canConnect;
    }
    
    public boolean runningInBackground()
    {
    	return !isRunningInForeground();
	}
    
	/**
	 * Returns the class name of the activity at the top of the running task.
	 * @return the class name, or an empty string if unknown
	 */
	private String getTopActivity()
	{
		ActivityManager am = (ActivityManager)mApp.getSystemService(Context.ACTIVITY_SERVICE);
		String className = "";
		try
		{
			// Asks for only the top task. If the call throws or returns no tasks, the empty class
			// name is kept.
			List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
			if (tasksInfo.size() > 0)
			{
				className = tasksInfo.get(0).topActivity.getClassName();
			}
		} 
		catch (Exception e) 
        {
            e.printStackTrace(System.err);
        }
		return className;
	}
	
    public boolean isRunningInForeground() 
    {
    	boolean isForeground = false;
    	// An empty top-activity name always means background, even when mActivityRunning is set.
    	// Otherwise MainActivity on top, or a running flag set through setActivityRunning, counts
    	// as foreground. This reads instance rather than this.
    	String topActivity = ServiceApplication.instance.getTopActivity();
    	if(!TextUtils.isEmpty(topActivity))
    	{
    		if(topActivity.equalsIgnoreCase("com.galvalia.screenshare.service.activity.MainActivity"))
    		{
    			isForeground = true;
    		}
    		else if(ServiceApplication.instance.mActivityRunning)
    		{
    			isForeground = true;
    		}
    	}
    	return isForeground;
	}
	
	public void startApp(String packageName,Intent intent)
	{
        if(!TextUtils.isEmpty(packageName))
		{
        	Log.i(TAG, "startApp packageName = "+packageName+", intent = "+intent);
	        try
	        {     
	        	if(intent==null)
	        	{
                    // With no intent given, the launcher activities are searched for the package
                    // name, trimmed and case-insensitive. The first match is started, and if there
                    // is no match nothing is started.
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);   
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> mApps = mApp.getPackageManager().queryIntentActivities(mainIntent, 0); 
                    for(ResolveInfo ri : mApps) 
                    {
                         if (!ri.activityInfo.packageName.equalsIgnoreCase(packageName.trim())) continue; 
                         String className = ri.activityInfo.name;
                         ComponentName cn = new ComponentName(packageName.trim(),className);  
                         // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                         // the application context, not from an activity.
                         mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         mainIntent.setComponent(cn);  
                         mApp.startActivity(mainIntent);
                         break;
                    } 
	        	}
                else
                {
                	mApp.startActivity(intent);
                }
	        }
	        catch(Exception e)
	        { 
	        	e.printStackTrace(System.err);
	        }
		}
	}
	
	public void startIntent(String tipMessage, String downloadUrl) {

		Intent intent = new Intent("com.galvalia.readmate.installdialog.ACTION");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("tipMessage", tipMessage);
		intent.putExtra("downloadUrl", downloadUrl);
		mApp.startActivity(intent);

	}

	public boolean IsApkInstalled(String apkPackageName)
    {
        boolean installed = false;
        List<PackageInfo> packs  =mApp.getPackageManager().getInstalledPackages(0);
        for(PackageInfo pi : packs) 
        {
	        // The name is trimmed and compared case-insensitively; a null apkPackageName throws
	        // here.
	        if(pi.packageName.equalsIgnoreCase(apkPackageName.trim())) 
	        {
	        	installed = true; 
				break;
			}              
		}
        return installed;
    }
	
    public boolean isRunning(String packageName)
    {
    	ActivityManager am = (ActivityManager) mApp.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo ra : run) 
    	{
			// Matches only a process whose whole name equals packageName, so a package's
			// ":"-suffixed processes are not counted.
			if (ra.processName.equalsIgnoreCase(packageName)) 
    		{
    			return true;
    		}
    	}
    	return false;
    }
	
	public String getDeviceID()
	{
		String deviceID = null;
		WifiManager wifi = (WifiManager)mApp.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		
		deviceID = info.getMacAddress();
		// When no MAC address is available, a new random UUID is returned, so the ID differs from
		// call to call.
		if(TextUtils.isEmpty(deviceID))
		{
			deviceID = UUID.randomUUID().toString();
		}
		return deviceID;
	}
	
	public String getVersionName()
	{
		return VERSION_PREFIX+getInternalVersionName();
	}

	public String getShowVersionName() 
	{
		return ResHelper.getStringServiceName()+" V"+getInternalVersionName()+" for "+mApp.getString(mApp.getApplicationInfo().labelRes);
	}
	
	public String getInternalVersionName()
	{
		return ServiceConfig.getVersionName();
	}
	
	public int getVersionCode()
	{
		// Stays 1 if the package lookup throws.
		int code = 1;
		try 
        {
			PackageInfo packinfo = mApp.getPackageManager().getPackageInfo(
					mApp.getPackageName(), 
					PackageManager.GET_META_DATA);
			code = packinfo.versionCode;
		}
		catch (Exception e) 
        {
            e.printStackTrace(System.err);
        }
		return code;
	}

	public String getAndroidVersion()
	{
		// Example output shape: "Android " plus the release, then the SDK level string in
		// parentheses.
		return "Android "+Build.VERSION.RELEASE+"("+Build.VERSION.SDK+")";
	}
	
	public String getCurrentDateTime()
	{
	    Date purchaseDate = new Date();
		// Formats in the default time zone and locale.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String purchaseDateStr = dateFormat.format(purchaseDate);
	    return purchaseDateStr;
	}

	public String getCurrentDate()
	{
	    Date purchaseDate = new Date();
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    String purchaseDateStr = dateFormat.format(purchaseDate);
	    return purchaseDateStr;
	}
	
	public String getServiceStatus()
	{
		String rt = "";
		if(mAppSettings != null)
		{
			rt = "Service ("+(ScreenShareSettings.singleton().isOn() ? "on" : "off")+")";
		}
		return rt; 
	}
	
	public String getNetworkAndStatus()
	{
		String rt = "";
		if(mAppSettings != null)
		{
			int networkType = ScreenShareSettings.singleton().getNetworkType();
	    	if(networkType == 1)
			{
				rt = "Bluetooth (";
				rt += (Tools.isBTActivie() ? "on" : "off");
				rt += ")";
			}
			else if(networkType == 0)
			{
				if(Tools.isWiFiActive(mApp))
				{
					rt = "Wi-Fi (on)";
				}
				else if(Tools.isApEnabled())
				{
					rt = "Wi-Fi (Hotspot on)";
				}
				else
				{
					rt = "Wi-Fi (off)";
				}
			}
		}
		Log.i(TAG, "getNetworkAndStatus, = "+rt);
		return rt;
	}
	
	public int isVersionCompatible(String remoteVersion)
	{
		// Returns 10000 when the remote string is missing or shorter than the prefix. Otherwise it
		// returns the local major minus the remote major. The first prefix-length characters are
		// dropped without checking that they match the prefix. Example: local "2.1", remote
		// "ScreenShare V1.9" gives 2 - 1 = 1. Remote "ScreenShare V3" has no dot, so its major is
		// -1 and the result is 2 - (-1) = 3.
		int compRt = 10000;
		if(TextUtils.isEmpty(remoteVersion) || remoteVersion.length() < VERSION_PREFIX.length())
		{
			//old version, new version is incompatible.
		}
		else
		{
			remoteVersion = remoteVersion.substring(VERSION_PREFIX.length());
			Log.i(TAG, "isVersionCompatible, remoteVersion = "+remoteVersion);
			
			String myVersion = getInternalVersionName();
			Log.i(TAG, "isVersionCompatible, myVersion = "+myVersion);
			
        	int myMainVersion = getMainVersion(myVersion);
			
        	int remoteMainVersion = getMainVersion(remoteVersion);

			compRt = myMainVersion - remoteMainVersion;
		}
		return compRt;
	}
	
	private int getMainVersion(String version)
	{
    	int mainVersion = -1;

    	// A version with no dot yields -1, as does a first part that is not a number. Example: "2"
    	// gives -1, "x.1" gives -1, and "3.0.1" gives 3.
    	String[] strs = version.split("\\.");
    	if(strs.length > 1)
    	{
    		try
    		{
        		mainVersion = Integer.parseInt(strs[0]);
    		}catch(Exception e){e.printStackTrace(System.err);}
    	}
    	return mainVersion;
	}
	
	private int getSubVersion(String version)
	{
    	int subVersion = -1;

    	// Uses the same rules as getMainVersion, but reads the second dotted part. Example:
    	// "3.4.1" gives 4 and "3" gives -1.
    	String[] strs = version.split("\\.");
    	if(strs.length > 1)
    	{
    		try
    		{
    			subVersion = Integer.parseInt(strs[1]);
    		}catch(Exception e){e.printStackTrace(System.err);}
    	}
    	return subVersion;
	}
	
    public String getServiceInfo()
    {
    	String rt = "";
    	try 
        {
    		JSONObject json = new JSONObject();
    		json.put("ServiceVersion", getVersionName());
    		json.put("APIVersion", API_VERSION_NAME);
    		// The mode is 1 for the server side and 2 for the client side.
    		json.put("Mode", (ServiceConfig.isServer() ? 1 : 2));
    		rt = json.toString();
    	}
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    	return rt;
    }
	
	///////////////////////////////////////////////////////////
	/*	BluetoothAdapter	*/
	///////////////////////////////////////////////////////////
	private Object mAdapterLock = new Object();
	private BluetoothAdapter _btAdapter = null;

	public BluetoothAdapter getAdapter()
    {
    	// The first call starts a daemon thread with its own Looper, fetches the default adapter
    	// there, and blocks until the adapter is set. That thread then keeps looping. The result
    	// is cached until resetAdapter clears it, and an interrupted wait can return null.
    	synchronized(mAdapterLock)
    	{
	    	if(_btAdapter == null)
	    	{
	    		final boolean[] ok = new boolean[1];
	    		Thread t = new Thread()
	    		{
	    			public void run()
	    			{
	    				Looper.prepare();

	    				_btAdapter = BluetoothAdapter.getDefaultAdapter();

	    				synchronized(ok)
	    				{
	    					ok[0] = true;
	    					ok.notify();
	    				}
	    				Looper.loop();
	    			}
	    		};
	    		t.setDaemon(true);
	    		t.setName("bt adapter");
	    		t.start();
	    		synchronized(ok)
	    		{
	    			// The flag is checked under the same lock the worker notifies on. If the
	    			// worker has already finished, no wait happens and the notify is not lost.
	    			if(!ok[0])
	    			{
	    				try
	    				{
	    					ok.wait();
	    				}
	    				catch(InterruptedException e)
	    				{
	    				}
	    			}
	    		}
	    	}
	    	return _btAdapter;
    	}
    }
	
	public void resetAdapter()
	{
    	synchronized(mAdapterLock)
    	{
    		_btAdapter = null;
    	}
	}
	
	private Object mRebootBtLock = new Object();
	private boolean mRebooting = false;
	
    public void rebootBt()
    {
    	// The flag is read outside the lock, so a call made during a reboot usually returns at
    	// once. Calls that pass the check together run one after another under the lock.
    	if(!mRebooting)
    	{
    		synchronized(mRebootBtLock)
        	{
        		mRebooting = true;
		    	try
				{
					BluetoothAdapter mAdapter = ServiceApplication.instance.getAdapter();
					if(mAdapter!=null && mAdapter.isEnabled())
					{
						Log.i("BluetoothSocket", "BtScanServerThread: disable BT start");
						boolean rt_dis = mAdapter.disable();
						Log.i("BluetoothSocket", "BtScanServerThread: disable BT end, rt_dis = "+rt_dis);
						
						if(rt_dis)
						{
							//wait until bt is disabled
							int count = 0;
							// Waits at most 20 × 500 ms, about 10 seconds, for the adapter to
							// report disabled. It is re-enabled only if it actually turned off.
							while(mAdapter.isEnabled() && ++count<=20)
							{
								Log.i("BluetoothSocket", "BtScanServerThread: waiting disable, count = "+count);
								try 
								{
									Thread.sleep(500);
								}catch (InterruptedException e) 
								{
									e.printStackTrace();
								}
							}
							if(!mAdapter.isEnabled())
							{
								Log.i("BluetoothSocket", "BtScanServerThread: enable BT start");
				                boolean rt_en = mAdapter.enable();
				                Log.i("BluetoothSocket", "BtScanServerThread: enable BT end rt_en = "+rt_en);
							}
						}
					}
				} 
		        catch (Exception e) 
		        {
					e.printStackTrace();
				}
				mRebooting = false;
        	}
    	}
    }
    
    public BluetoothInfo getBluetoothInfo(boolean isConnectReq)
    {
		// Returns null when there is no adapter, or when Bluetooth is off and this is not a
		// connect request. If it is off for a connect request and mServiceName is null, Bluetooth
		// is switched on for up to about 10 seconds to read the name and address, then switched
		// off again. A failed enable gives null. If mServiceName is set, an empty BluetoothInfo is
		// returned.
		BluetoothInfo bi = null;
		BluetoothAdapter mAdapter = getAdapter();
		if(mAdapter == null)
		{
			Log.i("BluetoothSocket", "getBluetoothInfo, BT Adapter is null");
		}
		else
		{
			bi = new BluetoothInfo();
			if(mAdapter.isEnabled()) //bt on
			{
				bi.mName = mAdapter.getName();
				bi.mAddress = mAdapter.getAddress();
			}
			else if(isConnectReq)
			{
				if(DeviceManager.singleton().mServiceName==null)
				{
					boolean rt = mAdapter.enable();
					if(rt)
					{
						int count = 0;
						while(!mAdapter.isEnabled() && ++count<=20)
						{
							Log.i("BluetoothSocket", "getBluetoothInfo: waiting disable, count = "+count);
							try 
							{
								Thread.sleep(500);
							}catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
						}
						
						if(mAdapter.isEnabled())
						{
							bi.mName = mAdapter.getName();
							bi.mAddress = mAdapter.getAddress();
							mAdapter.disable();
						}
						else
						{
							bi = null;
						}
					}
					else
					{
						bi = null;
					}
				}
			}
			else
			{
				bi = null;
			}
		}
		return bi;
    }
    
    private Object mPackageLock = new Object();
	public int getPackageID() 
	{
		// The static counter is guarded by a per-instance lock. Example: after MAX_PACKAGE_ID has
		// been returned, the next call wraps to 1.
		synchronized(mPackageLock)
		{
			CURRENT_PACKAGE_ID++;
			if(CURRENT_PACKAGE_ID>MAX_PACKAGE_ID)
			{
				CURRENT_PACKAGE_ID = 1;
			}
			return CURRENT_PACKAGE_ID;
		}
	}
}
