/*
 * Static helpers for the screen-sharing service: they report device identity and build details,
 * query and switch Wi-Fi, the Wi-Fi hotspot and Bluetooth, keep small flags and strings in named
 * SharedPreferences files, and fetch URLs or files over HTTP. Hotspot control reaches hidden
 * WifiManager methods through reflection. switchWifiHotspot turns station Wi-Fi off before
 * enabling the hotspot and records that in a static flag, so a later switch-off can turn Wi-Fi
 * back on; the on and off calls are meant to come in pairs. Several methods take their context or
 * Bluetooth adapter from ServiceApplication.instance, which must be set before they run. Most
 * preference accessors print exceptions and fall back to a default instead of throwing.
 */
package com.galvalia.screenshare.service.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Tools {
    /**
     * Hotspot states as reported by the hidden getWifiApState call; getWifiApState folds raw
     * values 11 to 13 onto 1 to 3 before they are compared with these.
     */
    public static final int WIFI_AP_STATE_DISABLING = 0;
    public static final int WIFI_AP_STATE_DISABLED = 1;
    public static final int WIFI_AP_STATE_ENABLING = 2;
    public static final int WIFI_AP_STATE_ENABLED = 3;
    public static final int WIFI_AP_STATE_FAILED = 4;
	private static final boolean DEBUG = true;
	/**
	 * Built once when the class loads: "SS-", the model, "-" and a random number from 0 to 99. For
	 * a model "M1" it could be "SS-M1-57". It stays fixed for the process but can differ between
	 * runs.
	 */
	public static final String DEFAULT_DEVICENAME = "SS-" + Build.MODEL + "-" + new Random().nextInt(100);
	private static final String TAG = "Tools";
	/**
	 * Set by switchWifiHotspot(on) only when it had to turn station Wi-Fi off, and cleared by
	 * switchWifiHotspot(off) once it turns Wi-Fi back on. It lives in memory only and is not
	 * synchronized, so the flag is lost if the process restarts between the two calls.
	 */
	private static boolean wifiOnBeforSwitchHotspot = false;
	
	//------------
	//System Info
	//------------
	public static String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	public static String getDeviceBrand()
	{
		return Build.BRAND;
	}
	
	public static String getFirmwareVersion()
	{
		// The user-visible Android release string from the build properties.
		return Build.VERSION.RELEASE;
	}
	
	//------------
	// WIFI
	//------------
	public static boolean isApEnabled() {
	    // Uses the application context held by ServiceApplication rather than a caller context, so
	    // it works from any thread as long as the application instance exists.
	    int state = getWifiApState(ServiceApplication.instance.mApp);
	    Log.i(TAG, "isApEnabled; state=" + state);
        return WIFI_AP_STATE_ENABLED == state;
    }	
	
	/**
	 * Calls the hidden getWifiApState through reflection. Any failure (method absent, access
	 * denied, wrong return type) gives WIFI_AP_STATE_FAILED, so callers cannot tell an unsupported
	 * device from a real failure.
	 */
	private static int getWifiApState(Context context) {
	    int state = WIFI_AP_STATE_FAILED;
	    try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            state = (Integer) method.invoke(wifiManager);
            Log.i(TAG, "getWifiApState, result = " + state);
            
            // state 11 ~ 13: some error has occurred.
            if(state > 10) {
                // A raw 13 becomes 3 (ENABLED), which isApEnabled treats as on; 11 becomes 1
                // (DISABLED) and 14 becomes 4 (FAILED).
                state -= 10;
            }            
            
        } catch (Exception e) {
            state = WIFI_AP_STATE_FAILED;
        } 
	    return state;
	}
	
    /**
     * Only when enabling is station Wi-Fi turned off first; disabling leaves Wi-Fi as it is and
     * does not consult wifiOnBeforSwitchHotspot. The result is the boolean returned by the
     * reflected setWifiApEnabled, or false on any exception, including a missing method. The
     * generated key is a 64-bit random value printed as 16 hex digits (a long of -1 would give
     * ffffffffffffffff); it is neither returned nor stored.
     */
    public static boolean setWifiApEnabled(Context context, boolean enabled) {
        boolean result = false;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (enabled) { // disable WiFi in any case
            wifiManager.setWifiEnabled(false);
        }
        try {
            WifiConfiguration apConfig = new WifiConfiguration();
            apConfig.SSID = "GossipDog";
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // a new random key each time, not one that anyone reading the app could learn
            apConfig.preSharedKey = String.format("%016x", new SecureRandom().nextLong());
            // Looked up by exact parameter types, so a build whose hidden method has a different
            // signature lands in the catch and returns false.
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            result = (Boolean) method.invoke(wifiManager, apConfig, enabled);
            return result;
        } catch (Exception e) {
            return false;
        }
    }	
	
	//------------
	//Device Name
	//------------
	public static String getDeviceName(Context ctx)
	{
		String result = "";
		try
		{
			// Mode 0 is MODE_PRIVATE. Returns the empty string both when no name was ever saved
			// and when reading fails, so callers cannot tell the two apart.
			SharedPreferences info = ctx.getSharedPreferences("DEVICENAME", 0);
			String mPreference_name = "name";
			result = info.getString(mPreference_name, "");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = "";
		}
		return result;
	}
	
	public static void saveDeviceName(Context ctx, String content)
	{
		try
		{
			SharedPreferences info = ctx.getSharedPreferences("DEVICENAME", 0);
			SharedPreferences.Editor editor = info.edit();
			String mPreference_name = "name";
			editor.putString(mPreference_name, content);
			// commit writes to disk synchronously before returning, so a getDeviceName right after
			// sees the new value.
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	//------------
	//Device mode
	//------------
	public static int getNetworkType(Context ctx)
	{
		int result = 0;
		try
		{
			SharedPreferences info = ctx.getSharedPreferences("DEVICETYPE", 0);
			String mPreference_name = "type";
			// Defaults to 0 when nothing has been saved or reading fails.
			result = info.getInt(mPreference_name, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}	
	
	public static void saveNetworkType(Context ctx, int content)
	{
		try
		{
			SharedPreferences info = ctx.getSharedPreferences("DEVICETYPE", 0);
			SharedPreferences.Editor editor = info.edit();
			String mPreference_name = "type";
			editor.putInt(mPreference_name, content);
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	//------------
	//Service status
	//------------
	public static boolean getServiceStatus(Context ctx)
	{
		// Defaults to true: the service counts as on until saveServiceStatus(ctx, false) has been
		// stored.
		boolean result = true;
		try
		{
			SharedPreferences info = ctx.getSharedPreferences("SERVICESTATUS", 0);
			String mPreference_name = "servicestatus";
			result = info.getBoolean(mPreference_name, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = true;
		}
		return result;
	}
	
	public static void saveServiceStatus(Context ctx, boolean content)
	{
		try
		{
			SharedPreferences info = ctx.getSharedPreferences("SERVICESTATUS", 0);
			SharedPreferences.Editor editor = info.edit();
			String mPreference_name = "servicestatus";
			editor.putBoolean(mPreference_name, content);
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	// --------
	//TOOLS
	// --------
	private static String FormatStackTrace(Throwable t)
	{
		if (t == null)
		{
			return "";
		}
		// Only a fallback: it is replaced by the full printed trace unless printing the trace
		// throws.
		String sStackTrace = t.getStackTrace().toString();
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// Printing into a StringWriter gives the same multi-line text as printStackTrace,
			// including any "Caused by" chains.
			t.printStackTrace(pw);
			pw.flush();
			sw.flush();
			sStackTrace = sw.toString();
			pw.close();
			sw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
		}
		return sStackTrace;
	}
	
	/**
	 * Returns null on any failure, which downloadFile checks. A returned stream is open and must
	 * be closed by the caller.
	 */
	private static InputStream getStream(String url)
	{
		Log.i("test", url);
		InputStream is = null;
		try
		{
			URL getUrl = new URL(url);
			URLConnection conn = getUrl.openConnection();
			conn.connect();
			is = conn.getInputStream();
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (SocketTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return is;
	}
	
	public static String getUrlContent(String url)
	{
		String result = null;
		try
		{
			// Strips CR and LF and turns spaces into '+', so "a b\n" becomes "a+b" before HttpGet
			// parses it.
			String newUrl = url.replaceAll("\r", "").replaceAll("\n", "").replaceAll(" ", "+");
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(newUrl);
			request.setHeader("User-Agent", "N8/3.2 SN123456789");
			try
			{
				HttpResponse response = client.execute(request);
				StatusLine status = response.getStatusLine();
				Log.d(TAG, "getUrlContent, status.getStatusCode() = " + status.getStatusCode());
				// Only a 200 response yields a body; redirects left unfollowed, errors and any
				// exception all leave result null.
				if (status.getStatusCode() == 200)
				{
					HttpEntity entity = response.getEntity();
					InputStream inputStream = entity.getContent();
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					byte[] sBuffer = new byte[512];
					int readBytes;
					while ((readBytes = inputStream.read(sBuffer)) != -1)
					{
						content.write(sBuffer, 0, readBytes);
					}
					// Bytes are decoded with the platform default charset, whatever the response
					// declares.
					result = new String(content.toByteArray());
				}
			}
			catch (IOException e)
			{
				e.printStackTrace(System.err);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		return result;
	}
	
	public static File downloadFile(String url)
	{
		File myTempFile = null;
		// Name and extension come from the last '/' and last '.': ".../dir/report.PDF" gives name
		// "report" and extension "pdf". The last path segment must contain a '.', because
		// substring throws when the last '.' lies before the last '/'.
		String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
		String fileEx = url.substring(url.lastIndexOf(".") + 1, url.length()).toLowerCase();
		Log.i("test", "in download ...  " + fileName + " ." + fileEx);
		InputStream is = getStream(url);
		if (is != null)
		{
			FileOutputStream fos = null;
			try
			{
				// createTempFile puts the file in the default temporary directory and needs a name
				// of at least three characters; a shorter one throws IllegalArgumentException,
				// which the IOException handler here does not catch.
				myTempFile = File.createTempFile(fileName, "." + fileEx);
				fos = new FileOutputStream(myTempFile);
				byte[] buf = new byte[128];
				int numread;
				while ((numread = is.read(buf)) > 0)
				{
					fos.write(buf, 0, numread);
				}
				fos.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Both streams are closed in finally through closeQuietly, so a failure closing
				// the input does not keep the output open.
				closeQuietly(is);
				closeQuietly(fos);
			}
			if (myTempFile != null)
			{
				Log.i("test", myTempFile.getAbsolutePath());
			}
		}
		return myTempFile;
	}
	
	/**
	 * Waits until the thread has ended. An interrupt does not end the wait; it is restored once
	 * the thread has exited.
	 */
	public static void joinUninterruptibly(Thread t)
	{
		boolean interrupted = false;
		while (t.isAlive())
		{
			try
			{
				// join can throw again after each interrupt, so the isAlive loop retries until the
				// thread has really exited.
				t.join();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			// The flag is restored only after the loop, because setting it inside would make the
			// next join throw at once and spin.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Accepts null, and prints rather than throws an IOException from close, so it can run in a
	 * finally block without hiding an earlier error.
	 */
	private static void closeQuietly(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void openFile(Activity activity, File f)
	{
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		activity.startActivity(intent);
	}
	
	public static void delFile(File f)
	{
		if (f != null && f.exists())
		{
			// The boolean result of delete is ignored, so a file that could not be removed is not
			// reported.
			f.delete();
		}
	}
	
	// guess the MIME type from the file extension
	private static String getMIMEType(File f)
	{
		String type;
		String fName = f.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf")
				|| end.equals("ogg") || end.equals("wav"))
		{
			type = "audio";
		}
		else if (end.equals("3gp") || end.equals("mp4"))
		{
			type = "video";
		}
		else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg")
				|| end.equals("bmp"))
		{
			type = "image";
		}
		else if (end.equals("apk"))
		{
			type = "application/vnd.android.package-archive";
		}
		else
		{
			type = "*";
		}
		if (!end.equals("apk"))
		{
			type += "/*";
		}
		return type;
	}
	
    //检查wifi是否连通
    public static boolean isWifiConnected(Context inContext) {
        
        // Checks that the Wi-Fi network is connected, not just switched on. A missing Wi-Fi
        // NetworkInfo or any exception gives false.
        try {
        	Context mCtx = inContext.getApplicationContext();
            ConnectivityManager connectivityManager =
                (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni != null) {
                
                return ni.isConnected();
            }
        } catch (Exception e) {
        	e.printStackTrace(System.err);
        }
        return false;
    }
	
    public static boolean isWiFiActive(Context inContext) {
    	try {
            WifiManager wm = (WifiManager)inContext.getSystemService( 
                    Context.WIFI_SERVICE);
            // Only WIFI_STATE_ENABLED counts; ENABLING, DISABLING and UNKNOWN all give false.
            // switchWifiHotspot polls this while waiting for Wi-Fi to change state.
            if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                Log.i(TAG, "isWiFiActive; wifi activity is true");
                return true;
            } 
        } catch (Exception e) {
        	e.printStackTrace(System.err);
        }          
        return false;
    }	
	
	public static boolean isBTSupported()
	{
	    boolean result = false;
	    try {
    		// Support means only that the application returned a non-null adapter; whether it is
    		// switched on is not checked.
    		BluetoothAdapter adapter = ServiceApplication.instance.getAdapter();
            if (adapter != null) {
                result = true;
            }
	    } catch (Exception e) {
            e.printStackTrace(System.err);
	    }
		return result;
	}
	
	public static boolean isBTActivie()
	{
	    try {
    		BluetoothAdapter adapter = ServiceApplication.instance.getAdapter();
            if (adapter != null) {
                // A device without an adapter or an exception reports false.
                return adapter.isEnabled();
            }
	    } catch (Exception e) {
            e.printStackTrace(System.err);
	    }
		return false;
	}	
	
  /**
  * Tests to see if we are in airplane mode.
  */
 public static boolean isAirplaneModeOn(Context inContext) {
     int modeIdx = Settings.System.getInt(
         inContext.getContentResolver(),
             Settings.System.AIRPLANE_MODE_ON, 0);
     // Only the value 1 counts as on; a missing setting falls back to 0 (off).
     return (modeIdx == 1);
 }
 
	public static boolean enableBT()
	{
		boolean result = false;
		try
		{
			BluetoothAdapter adapter = ServiceApplication.instance.getAdapter();
            if (adapter != null) {
        		// enable() only starts the switch-on, so a true result is checked by polling
        		// below.
        		result = adapter.enable();
        		Log.i(TAG, "enableBT, result = " + result);
        		if (result) {
                    int count = 0;
                    // Blocks the calling thread: it sleeps 500 ms at a time and stops after the
                    // 21st sleep, about 10.5 seconds. An interrupt during the sleep reaches the
                    // outer catch and the method returns false.
                    while (adapter.isEnabled() == false) {
                        Thread.sleep(500);
                        count++;
                        if (count > 20) {
                            break;
                        }
                    }
                    // The final answer is the adapter state after the wait, so a slow start-up
                    // that misses the window returns false even though enable() returned true.
                    result = adapter.isEnabled();
        		}
                
            }
		}
		catch(Exception e)
		{
	        e.printStackTrace(System.err);
	        result = false;
		}
		return result;
	}  
	
    public static String getCurrentTime() {
      String mCurrentTime = new String();
      TimeZone.getTimeZone("GMT+8");
      TimeZone.setDefault(TimeZone.getDefault());
      Calendar calendar = Calendar.getInstance();
      // Pattern "k" prints hours 1 to 24, so 00:05 becomes "24:05" and 13:07 stays "13:07"; the
      // time is taken in the default time zone.
      DateFormat mDateFormat = new SimpleDateFormat("k:mm");
      mCurrentTime = mDateFormat.format(calendar.getTime());
      return mCurrentTime;
   }
	
	public static boolean isNetworkActive(Context ctx) {
	    boolean result = false;
	    // Mode 0 needs Wi-Fi connected or the hotspot on, plus a non-loopback address; mode 1
	    // needs Bluetooth enabled. Any other mode value gives false.
	    int mode = ScreenShareSettings.singleton().getNetworkType();        
	    if ((mode == 0
	            && (isWifiConnected(ctx) || isApEnabled())
	            && !TextUtils.isEmpty(getLocalIPAddress()))
	        || (mode == 1 
	                && isBTActivie())) {
	        result = true;
	    }
        return  result;	    
	}
	
	public static boolean isAppFirstStart(Context ctx)
	{
		boolean result = false;
		try
		{
			SharedPreferences info = ctx.getSharedPreferences("APPCONFIG", 0);
			String mPreference_isfirst = "isFirstStart";
			// Defaults to true until saveAppFirstStart stores false. An exception while reading
			// returns false, the same answer as "not first start".
			result = info.getBoolean(mPreference_isfirst, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public static void saveAppFirstStart(Context ctx)
	{
		try
		{
			SharedPreferences info = ctx.getSharedPreferences("APPCONFIG", 0);
			SharedPreferences.Editor editor = info.edit();
			String mPreference_isfirst = "isFirstStart";
			editor.putBoolean(mPreference_isfirst, false);
			editor.commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//get local wifi ip address
	private static String getLocalIPAddress() {
		// Returns the first non-loopback address in interface order, which may be IPv6, unlike
		// getLocalIpAddress. Null when none is found or enumeration fails, including when there
		// are no interfaces at all.
		try {
    		Enumeration<NetworkInterface> mEnumeration = NetworkInterface
    				.getNetworkInterfaces();
    		while (mEnumeration.hasMoreElements()) {
    			NetworkInterface intf = mEnumeration.nextElement();
    			for (Enumeration<InetAddress> enumIPAddr = intf
    					.getInetAddresses(); enumIPAddr.hasMoreElements();) {
    				InetAddress inetAddress = enumIPAddr.nextElement();
    				if (!inetAddress.isLoopbackAddress()) {
    					return inetAddress.getHostAddress();
    				}
    			}
    		}
		} catch (Exception ex) {
            ex.printStackTrace(System.err);
		} 
		return null;
	}
	
	public static boolean isPad() {
		// A case-sensitive substring match on Build.DEVICE; any other device is reported as false.
		if (null != Build.DEVICE && Build.DEVICE.contains("pandigitals")) {
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("rawtypes")
	public static String getSerialNumber() {
	    String serial = null;
	    try {
	        // android.os.SystemProperties is a hidden platform class, so it is reached by
	        // reflection; any failure leaves serial null.
	        Class c = Class.forName("android.os.SystemProperties");
	        Method get = c.getMethod("get", String.class);
	        // get is static, so the Class object passed as receiver is ignored by invoke.
	        serial = (String)(get.invoke(c, "ro.serialno"));
	    } catch (Exception ignored) {
	    }
	    return serial;
	}	
	
	public static String getWifiMacAddress(Context context) {
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
		// Null when there is no Wi-Fi manager or no connection info; otherwise whatever address
		// the platform chooses to report.
		WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
		if (null != info) {
		   return info.getMacAddress();
		} else {
		   return null;
		}
	}
	
	public static String getPhoneNumber(Context context) {
		return "";
	}
	
	public static String getIMEI(Context ctx) {
		String deviceId = "";
		try {
			// Returns the empty string if the lookup throws. Otherwise it returns what getDeviceId
			// gives, which may be null, so callers should check for both.
			TelephonyManager telephonyManager = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception err) {
	        err.printStackTrace(System.err);   
		}
		return deviceId;
	}

	public static String getUserGoogleAccount(Context context) { 
		AccountManager accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		// Accounts of every type are listed, not filtered, so the first account is returned
		// whatever its type; null when the device has none.
		Account[] accounts = accountManager.getAccounts();
		if (accounts.length == 0)
			return null;
		return accounts[0].name;
	}	
	
	public static java.lang.String getPurchaseDate(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("PURCHASEDATE", 0);
		String pData = sharedPreferences.getString("purchaseDate", null);
		// The first call stores the current date-time from ServiceApplication; later calls return
		// that stored value, so it records when this method first ran on the install.
		if (pData == null) {
			pData = ServiceApplication.instance.getCurrentDateTime();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("purchaseDate", pData);
			editor.commit();
		}
		return pData;
	}	
	
	public static boolean savePairedInfo(Context context, String pariedInfo) {
		boolean result = false;
		if (!TextUtils.isEmpty(pariedInfo)) {
			String old = getPairedInfo(context);
			// The duplicate test is a substring match on the joined string: with "A1" stored,
			// saving "A1" or "A" writes nothing and returns false.
			if (!TextUtils.isEmpty(old) && old.contains(pariedInfo)) {
			} else {
				if (!TextUtils.isEmpty(old)) {
					// Entries are joined with "; ", so "A1" followed by "B2" is stored as "A1;
					// B2". The stored string only grows; nothing here removes an entry.
					pariedInfo = old + "; " + pariedInfo;
				}
				SharedPreferences sharedPreferences = context.getSharedPreferences("PARIED_INFO", 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("myPariedInfo", pariedInfo);
		    	editor.commit();
		    	result = true;
			}			
		} 
		return result;
	}	
	
	public static String getPairedInfo(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("PARIED_INFO", 0);
		// The empty string when nothing has been paired.
		return sharedPreferences.getString("myPariedInfo", "");
	}		
	
	public static void updateSendPairedInfoTime() {
		SharedPreferences sharedPreferences = ServiceApplication.instance.mApp.getSharedPreferences("PARIED_INFO", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Milliseconds since the epoch, in the same preferences file as the paired info but under
		// its own key.
		editor.putLong("myLastUpdateTime", System.currentTimeMillis());
    	editor.commit();
	}	
	public static long getSendPairedInfoTime() {
		SharedPreferences sharedPreferences = ServiceApplication.instance.mApp.getSharedPreferences("PARIED_INFO", 0);
		// 0 when updateSendPairedInfoTime has never run, so the elapsed time since then looks very
		// large.
		return sharedPreferences.getLong("myLastUpdateTime", 0);
	}	    
	
    private static WifiConfiguration getWifiApConfiguration(Context context) {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // getDeclaredMethods lists only methods declared on the manager's runtime class, matched
        // by name alone. A null result means the method was not found, the call failed, or the
        // platform has no saved configuration.
        Method[] wmMethods = wm.getClass().getDeclaredMethods();
        Method setApMethod = null;
        for (Method method: wmMethods){
             if (method.getName().equals("getWifiApConfiguration")){
                 setApMethod = method;
                 break;
             }
        }
        if(setApMethod != null) {
        	try {
				return (WifiConfiguration)setApMethod.invoke(wm);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
        }		
		return null;
    }
    
    private static boolean isSIMCardReady(Context context) {
        boolean ready = false;
        try {
            TelephonyManager tm = 
                (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {                
                ready = true;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);            
        }
        return ready;
    }    
    
    /**
     * Returns true only when the hotspot reaches the requested state before the polling runs out.
     * It blocks the caller for up to about 50 s to switch Wi-Fi, plus up to about 75 s for the
     * hotspot, so it must not run on a thread that has to stay responsive.
     */
    public static boolean switchWifiHotspot(Context context, boolean switchToOn) {
        try 
        {
            boolean result = true;
            // Step1. Get WifiManager Object
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // Step2.Create metohd and invoke it to get result.
            Method[] wmMethods = wm.getClass().getDeclaredMethods();
            Method setApMethod = null;
            for (Method method: wmMethods){
                 if (method.getName().equals("setWifiApEnabled")){
                     setApMethod = method;
                     break;
                 }
            }
            if(setApMethod != null) {
                // The saved hotspot configuration is reused when available; otherwise a default
                // one with the SSID below and WPA key-management and cipher bits is built.
                WifiConfiguration netConfi = getWifiApConfiguration(context);
                if (netConfi == null) {
                    Log.i(TAG, "switchWifiHotspot, WifiConfiguration is null, create it");
                    netConfi = new WifiConfiguration();
                    netConfi.SSID = "ScreenShare AP";
                    netConfi.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    netConfi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    netConfi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    netConfi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    netConfi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    netConfi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    netConfi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    netConfi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                }
                int count;
                if (switchToOn) {
                    // Station Wi-Fi is turned off first and remembered, so the matching switch-off
                    // can restore it.
                    if (isWiFiActive(context)) {
                        Log.i(TAG, "switchWifiHotspot, wifi is on, turn off wifi and save wifi state");
                        wm.setWifiEnabled(false);
                        wifiOnBeforSwitchHotspot = true;
                        count = 0;
                        // Polls every 500 ms and gives up after the 101st sleep, about 50 seconds.
                        // An interrupt skips the count increment and keeps waiting.
                        while (isWiFiActive(context)) {
                            try {
                                Thread.sleep(500);
                                count += 1;
                                if (count > 100) {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        
                    }
                    Log.i(TAG, "switchWifiHotspot, switch wifi hotspot on");
                    // The return value of the reflected call is ignored; success is judged only by
                    // the polling on isApEnabled below.
                    setApMethod.invoke(wm, netConfi, true);
                    
                } else {
                    Log.i(TAG, "switchWifiHotspot, switch wifi hotspot off");
                    setApMethod.invoke(wm, netConfi, false);
                    // Wi-Fi is restored only if this class turned it off during an earlier
                    // switch-on in the same process.
                    if (wifiOnBeforSwitchHotspot) {
                        Log.i(TAG, "switchWifiHotspot, switch wifi hotspot on, restore wifi state");
                        wm.setWifiEnabled(true);
                        wifiOnBeforSwitchHotspot = false;
                        count = 0;
                        while (!isWiFiActive(context)) {
                            try {
                                Thread.sleep(500);
                                count += 1;
                                if (count > 100) {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        
                    }
                }
                count = 0;
                // Polls up to 151 times at 500 ms, about 75 seconds. isApEnabled reads the state
                // through the application context, not the context passed in.
                while ((isApEnabled() != switchToOn)) {
                    try {
                        Thread.sleep(500);
                        count += 1;
                        if (count > 150) {
                            break;
                        }
                    } catch (InterruptedException err) {
                        err.printStackTrace(System.err);
                    }
                }
                // Checked once more after the loop, so a timeout leaves result false while a state
                // reached on the final poll still counts.
                if (isApEnabled() != switchToOn) {
                    result = false;
                } 
            } else {
                Log.i(TAG, "switchWifiHotspot, cannot find method : setWifiApEnabled");
                // Devices without a hidden setWifiApEnabled cannot switch the hotspot, and this
                // returns false without touching Wi-Fi.
                return false;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace(System.err);            
        }                                   
        return false;
    }    
    
    public static void sendDeviceInfoToSpringServer() {
        if (!ServiceConfig.isServer()) {
            return;
        }

    }
    
    public static String uppercaseFirst(String src) {
        // Null, "" and all-blank strings come back unchanged. Otherwise only the first character
        // is upper-cased in the default locale: "hello" becomes "Hello", while " a" is unchanged
        // because its first character is a space.
        if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(src.trim())) {
            String oldStr = new StringBuilder().append(src.charAt(0)).toString();
            String newStr = new StringBuilder().append(oldStr.toUpperCase().charAt(0)).toString();
            src = newStr + src.substring(oldStr.length());
        }
        return src;
    }
    
    public static boolean canShowSetupDialog(Context ctx)
    {
        boolean result = false;
        try
        {
            SharedPreferences info = ctx.getSharedPreferences("SETUP_DIALOG_CONFIG", 0);
            String mPreference_name = "donot_show_again";
            // Returns the stored value and true when nothing is saved; after
            // saveShowSetupDialog(ctx, false) it returns false.
            result = info.getBoolean(mPreference_name, true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    public static void saveShowSetupDialog(Context ctx, boolean content)
    {
        try
        {
            SharedPreferences info = ctx.getSharedPreferences("SETUP_DIALOG_CONFIG", 0);
            SharedPreferences.Editor editor = info.edit();
            String mPreference_name = "donot_show_again";
            editor.putBoolean(mPreference_name, content);
            editor.commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static void saveBluetoothListenFailed(Context ctx, boolean failed)
    {
        try
        {
            SharedPreferences info = ctx.getSharedPreferences("BLUETOOTH_LISTEN_RESULT", 0);
            SharedPreferences.Editor editor = info.edit();
            String mPreference_name = "bt_listen_result";
            // Shares the "BLUETOOTH_LISTEN_RESULT" file with the reboot flag, under a separate
            // key.
            editor.putBoolean(mPreference_name, failed);
            editor.commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static boolean isBluetoothListenFailed(Context ctx)
    {
        boolean result = false;
        try
        {
            SharedPreferences info = ctx.getSharedPreferences("BLUETOOTH_LISTEN_RESULT", 0);
            String mPreference_name = "bt_listen_result";
            // False unless saveBluetoothListenFailed stored true.
            result = info.getBoolean(mPreference_name, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    public static void saveBluetoothRebootAction(Context ctx, boolean action)
    {
        try
        {
            SharedPreferences info = ctx.getSharedPreferences("BLUETOOTH_LISTEN_RESULT", 0);
            SharedPreferences.Editor editor = info.edit();
            String mPreference_name = "bt_reboot_action";
            // A second key in the same file as the listen result, so saving one flag leaves the
            // other unchanged.
            editor.putBoolean(mPreference_name, action);
            editor.commit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public static boolean isBluetoothRebooted(Context ctx)
    {
        boolean result = false;
        try
        {
            SharedPreferences info = ctx.getSharedPreferences("BLUETOOTH_LISTEN_RESULT", 0);
            String mPreference_name = "bt_reboot_action";
            // False unless saveBluetoothRebootAction stored true.
            result = info.getBoolean(mPreference_name, false);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    public static boolean isBTHavePaired() {
        boolean result = false;
        BluetoothAdapter adapter = ServiceApplication.instance.getAdapter();
        // Bonded devices are read only while the adapter is enabled, so a disabled adapter reports
        // false even if devices were paired before.
        if (adapter != null && adapter.isEnabled()) {
            Set<BluetoothDevice> set = adapter.getBondedDevices();
            if (set != null && set.size() != 0) {
                result = true;
            }
        }
        return result;
    }
    
	public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().indexOf(":")==-1) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        return null;
    }	
	
	public static int getWifiStrength(Context ctx) {
	    int result = -1;
	    try {
	        WifiManager mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	        WifiInfo  mWifiInfo = mWifiManager.getConnectionInfo();
	        // Maps RSSI onto 10 buckets, so a result is 0 to 9; -1 means the lookup threw.
	        result = WifiManager.calculateSignalLevel(mWifiInfo.getRssi(), 10);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return result;
	}
	
	public static boolean isStorageEnough(String path, double size) {
	    Log.i(TAG, "isStorageEnough, path = " + path + ", size = " + size);
	    boolean result = false;
	    // reserve 10 MB
	    if (!TextUtils.isEmpty(path)) {
	        // The last path segment is dropped, so a file path is checked against its directory:
	        // "/sdcard/dl/movie.mp4" checks "/sdcard/dl". A path without '/' is used as given.
	        int idx = path.lastIndexOf('/');
	        if (idx != -1) {
	            path = path.substring(0, idx);
	        }
	        Log.i(TAG, "isStorageEnough, new path = " + path);
    	    StatFs sf = new StatFs(path);
    	    long blockSize = sf.getBlockSize();
    	    long availCount = sf.getAvailableBlocks();
    	    // Starting with 1.0 makes the product a double, so block size times block count cannot
    	    // overflow a long and fractional megabytes are kept.
    	    double availSize = 1.0 * blockSize * availCount / 1024 / 1024;
    	    // size is in megabytes; for size 50, more than 60 MB must be free. An empty or null
    	    // path skips the check and returns false.
    	    if (availSize > (size + 10)) {
    	        result = true;
    	    } else {
    	        result = false;
    	    }
    	    Log.i(TAG, "isStorageEnough, availSize = " + availSize + "M, enough = " + result);
	    }
	    return result;
	}
}
