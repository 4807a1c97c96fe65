package com.galvalia.screenshare;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.galvalia.screenshare.gcm.CommonUtilities;
import com.galvalia.screenshare.gcm.SpringGCMClient;
import com.galvalia.screenshare.phone.BuildConfig;
import com.galvalia.screenshare.phone.R;
import com.galvalia.screenshare.premium.activity.BrowserApplication;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.io.ServiceIOProxy;
import com.nortetia.organizer.util.GeneralUtil;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;

/**
 * The program's Application, created in every process. It starts each part through that part's
 * hook; a hook builds its part only in the part's own process. The install with the server
 * package (the phone) is the server and host, any other (the tablet) the client. Push messages
 * (gcm) are set up and registered last.
 */
public class ScreenShareApplication extends Application
{
	private static final String TAG = "ScreenShareApplication";

	@Override
	public void onCreate()
	{
		super.onCreate();
		boolean isServer = ExConstants.SPRINGNET_SERVER_PACKAGENAME.equals(getPackageName());
		Log.i(TAG, "onCreate, isServer = " + isServer + ", debug = " + BuildConfig.DEBUG);

		Resources res = getResources();
		ServiceConfig.setFirstWifiPort(res.getInteger(R.integer.service_first_wifi_port));
		ServiceConfig.setSecondWifiPort(res.getInteger(R.integer.service_second_wifi_port));
		ServiceConfig.setTransferFileWifiPort(res.getInteger(R.integer.service_transfer_file_port));
		ServiceConfig.setSearchWifiHostPort(res.getInteger(R.integer.service_search_host_port));
		ServiceConfig.setSearchWifiClientPort(res.getInteger(R.integer.service_search_client_port));
		ServiceConfig.setFirstUuid(res.getString(R.string.service_first_uuid));
		ServiceConfig.setSecondUuid(res.getString(R.string.service_second_uuid));
		Log.i(TAG, "ServiceApplication.onCreate, in its process = "
				+ ServiceApplication.onCreate(this, isServer, BuildConfig.DEBUG));
		boolean browser = BrowserApplication.onCreate(this, isServer, BuildConfig.DEBUG);
		Log.i(TAG, "BrowserApplication.onCreate, in its process = " + browser);
		Log.i(TAG, "RCMPApplication.onCreate, in its process = "
				+ RCMPApplication.onCreate(this, isServer, BuildConfig.DEBUG));

		// Not in the browser's process: the organizer's link to the service registers the same
		// package as the browser's, and the service calls back only the last one registered.
		if (!browser) {
			SyncManager syncManager = SyncManager.createSyncManager(this, isServer);
			syncManager.setServiceIOProxy(ServiceIOProxy.getServiceProxy(this, getPackageName(),
					GeneralUtil.getCounterpartPackageName(getPackageName()), syncManager));
			Log.i(TAG, "SyncManager created with its ServiceIOProxy");
		}

		CommonUtilities.init(this);
		new SpringGCMClient(this);
		Log.i(TAG, "push messages: CommonUtilities.init, SpringGCMClient registers");
	}
}
