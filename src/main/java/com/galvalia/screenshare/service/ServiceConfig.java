/*
 * Holds the service's process-wide settings in static fields: a server-role flag, five Wi-Fi
 * ports, two Bluetooth UUID strings with their service names, and a notification icon. It mirrors
 * them in the private preferences store "SERVICE_CONFIG_PREFERENCES". saveConfigToFile writes
 * every persisted field through the caller's Context. loadConfigFromFile reads them back through
 * ServiceApplication.instance.mApp and overwrites only fields whose key is present, so the in-code
 * defaults survive when nothing is stored. Setters change memory only, so a value set after the
 * last save is lost on restart unless saveConfigToFile runs again.
 */
package com.galvalia.screenshare.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvalia.screenshare.servicesdk.R;

import java.util.UUID;

public class ServiceConfig
{
    private static final String TAG = "ServiceConfig";
    
    private static final String VERSION_NAME = "6.0.0";
    
    /**
     * Package-visible, so classes in this package can change it directly; getDebugPing only reads
     * it.
     */
    static boolean DEBUG_LOG = false;
    
    /**
     * Prefix for both Bluetooth service names; until setPackageName is called with a non-null
     * value, this literal placeholder is used.
     */
    private static String PACKAGE_NAME = "packageName";
    
    /**
     * Defaults to the server role, and getBooleanParam falls back to the same true value.
     */
    private static boolean IS_SERVER = true;
    
    /**
     * Port defaults of 0 stay in effect until a setter or loadConfigFromFile supplies a value.
     */
    private static int RMCONNECTION_WIFI_AUTH_PORT = 0;
    private static int RMCONNECTION_WIFI_CONN_PORT = 0;
    private static int TRANSFER_FILE_PORT = 0;
    private static int DEVICE_SEARCH_ON_SERVER_PORT = 0;
    private static int DEVICE_SEARCH_ON_CLIENT_PORT = 0;
    
    private static String RMCONNECTION_BT_AUTH_NAME = "_ScreenShareServiceUuidNameFirst";
    /**
     * Both UUID strings start null, so getFirstUuid and getSecondUuid need
     * setFirstUuid/setSecondUuid or loadConfigFromFile to supply a value first.
     */
    private static String RMCONNECTION_BT_AUTH_UUID = null;
    
    private static String RMCONNECTION_BT_CONN_NAME = "_ScreenShareServiceUuidNameSecond";
    private static String RMCONNECTION_BT_CONN_UUID = null;
    /**
     * Drawable resource id for the error notification, saved and restored as a plain int.
     */
    private static int ERROR_NOTIFICATION_ICON = R.drawable.ss_service_icon;
    
    public static final int DEFALUT_NETWORK_TYPE = 0;
    
    
    /**
     * Writes all persisted fields in one editor and uses commit, so the write has finished when
     * the method returns; PACKAGE_NAME and DEBUG_LOG are not stored. Any exception, such as one
     * from a null Context, is printed and swallowed, leaving the previously stored values.
     */
    public static void saveConfigToFile(Context ctx)
    {
        try
        {
            SharedPreferences sp = ctx.getSharedPreferences("SERVICE_CONFIG_PREFERENCES", ctx.MODE_PRIVATE);
            SharedPreferences.Editor speditor = sp.edit();
            
            speditor.putBoolean("IS_SERVER", IS_SERVER);
            speditor.putInt("RMCONNECTION_WIFI_AUTH_PORT", RMCONNECTION_WIFI_AUTH_PORT);
            speditor.putInt("RMCONNECTION_WIFI_CONN_PORT", RMCONNECTION_WIFI_CONN_PORT);
            speditor.putInt("TRANSFER_FILE_PORT", TRANSFER_FILE_PORT);
            speditor.putInt("DEVICE_SEARCH_ON_SERVER_PORT", DEVICE_SEARCH_ON_SERVER_PORT);
            speditor.putInt("DEVICE_SEARCH_ON_CLIENT_PORT", DEVICE_SEARCH_ON_CLIENT_PORT);
            speditor.putInt("ERROR_NOTIFICATION_ICON", ERROR_NOTIFICATION_ICON);
            speditor.putString("RMCONNECTION_BT_AUTH_UUID", RMCONNECTION_BT_AUTH_UUID);
            speditor.putString("RMCONNECTION_BT_CONN_UUID", RMCONNECTION_BT_CONN_UUID);
            
            speditor.commit();
            Log.i(TAG, "saveConfigToFile, saved");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }
    
    /**
     * Uses the application Context from ServiceApplication rather than a parameter; when that
     * Context is null, isParamSaved reports every key as missing and all fields keep their current
     * values. Each key is checked before it is read, so a missing key never replaces a field with
     * a getter's fallback.
     */
    public static void loadConfigFromFile()
    {
        if (isParamSaved("IS_SERVER"))
        {
            IS_SERVER = getBooleanParam("IS_SERVER");
            Log.i(TAG, "loadConfigFromFile, IS_SERVER = " + IS_SERVER);
        }
        if (isParamSaved("RMCONNECTION_WIFI_AUTH_PORT"))
        {
            RMCONNECTION_WIFI_AUTH_PORT = getIntParam("RMCONNECTION_WIFI_AUTH_PORT");
            Log.i(TAG, "loadConfigFromFile, RMCONNECTION_WIFI_AUTH_PORT = " + RMCONNECTION_WIFI_AUTH_PORT);
        }
        if (isParamSaved("RMCONNECTION_WIFI_CONN_PORT"))
        {
            RMCONNECTION_WIFI_CONN_PORT = getIntParam("RMCONNECTION_WIFI_CONN_PORT");
            Log.i(TAG, "loadConfigFromFile, RMCONNECTION_WIFI_CONN_PORT = " + RMCONNECTION_WIFI_CONN_PORT);
        }
        if (isParamSaved("TRANSFER_FILE_PORT"))
        {
            TRANSFER_FILE_PORT = getIntParam("TRANSFER_FILE_PORT");
            Log.i(TAG, "loadConfigFromFile, TRANSFER_FILE_PORT = " + TRANSFER_FILE_PORT);
        }
        if (isParamSaved("DEVICE_SEARCH_ON_SERVER_PORT"))
        {
            DEVICE_SEARCH_ON_SERVER_PORT = getIntParam("DEVICE_SEARCH_ON_SERVER_PORT");
            Log.i(TAG, "loadConfigFromFile, DEVICE_SEARCH_ON_SERVER_PORT = " + DEVICE_SEARCH_ON_SERVER_PORT);
        }
        if (isParamSaved("DEVICE_SEARCH_ON_CLIENT_PORT"))
        {
            DEVICE_SEARCH_ON_CLIENT_PORT = getIntParam("DEVICE_SEARCH_ON_CLIENT_PORT");
            Log.i(TAG, "loadConfigFromFile, DEVICE_SEARCH_ON_CLIENT_PORT = " + DEVICE_SEARCH_ON_CLIENT_PORT);
        }
        if (isParamSaved("ERROR_NOTIFICATION_ICON"))
        {
            ERROR_NOTIFICATION_ICON = getIntParam("ERROR_NOTIFICATION_ICON");
            Log.i(TAG, "loadConfigFromFile, ERROR_NOTIFICATION_ICON = " + ERROR_NOTIFICATION_ICON);
        }
        if (isParamSaved("RMCONNECTION_BT_AUTH_UUID"))
        {
        	RMCONNECTION_BT_AUTH_UUID = getStringParam("RMCONNECTION_BT_AUTH_UUID");
        	Log.i(TAG, "loadConfigFromFile, RMCONNECTION_BT_AUTH_UUID = " + RMCONNECTION_BT_AUTH_UUID);
        }
        
        if (isParamSaved("RMCONNECTION_BT_CONN_UUID"))
        {
        	RMCONNECTION_BT_CONN_UUID = getStringParam("RMCONNECTION_BT_CONN_UUID");
        	Log.i(TAG, "loadConfigFromFile, RMCONNECTION_BT_CONN_UUID = " + RMCONNECTION_BT_CONN_UUID);
        }
    }
    
    /**
     * Fallback 0 matches the port defaults; loadConfigFromFile calls this only after isParamSaved
     * confirms the key exists.
     */
    private static int getIntParam(String key)
    {
        SharedPreferences sp = ServiceApplication.instance.mApp.getSharedPreferences("SERVICE_CONFIG_PREFERENCES", ServiceApplication.instance.mApp.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    private static boolean getBooleanParam(String key)
    {
        SharedPreferences sp = ServiceApplication.instance.mApp.getSharedPreferences("SERVICE_CONFIG_PREFERENCES", ServiceApplication.instance.mApp.MODE_PRIVATE);
        // Fallback true matches the IS_SERVER default.
        return sp.getBoolean(key, true);
    }
    
    private static String getStringParam(String key)
    {
    	SharedPreferences sp = ServiceApplication.instance.mApp.getSharedPreferences("SERVICE_CONFIG_PREFERENCES", ServiceApplication.instance.mApp.MODE_PRIVATE);
    	// Fallback is an empty string, which would make UUID.fromString fail later if it were ever
    	// returned.
    	return sp.getString(key, "");
    }
    
    /**
     * Gate for loadConfigFromFile: it returns false when no application Context exists yet,
     * instead of reading preferences.
     */
    private static boolean isParamSaved(String key)
    {
        if (ServiceApplication.instance.mApp != null)
        {
        	SharedPreferences sp = ServiceApplication.instance.mApp.getSharedPreferences("SERVICE_CONFIG_PREFERENCES", ServiceApplication.instance.mApp.MODE_PRIVATE);
        	return sp.contains(key);
        }
        else
            return false;
    }
    
    public static void setErrorNotificationIcon(int drawable)
    {
	    ERROR_NOTIFICATION_ICON = drawable;
    }
    
    public static int getErrorNotificationIcon()
    {
	    return ERROR_NOTIFICATION_ICON;
    }
    
    /**
     * Dots become underscores, e.g. "com.example.app" gives "com_example_app"; replaceAll takes a
     * regex, hence the escaped dot.
     */
    public static void setPackageName(String s)
    {
        if (null != s)
        {
            PACKAGE_NAME = s.replaceAll("\\.", "_");
        }
    }

    public static String getVersionName()
    {
        return VERSION_NAME;
    }

    public static boolean getDebugPing()
    {
        return DEBUG_LOG;
    }
    
    public static void setDebugPing(boolean isOpen)
    {
    }
    
    /**
     * With the prefix above, this returns "com_example_app_ScreenShareServiceUuidNameFirst"; the
     * suffix's leading underscore separates the two parts.
     */
    public static String getFirstUuidName()
    {
        return PACKAGE_NAME + RMCONNECTION_BT_AUTH_NAME;
    }

    public static String getSecondUuidName()
    {
        return PACKAGE_NAME + RMCONNECTION_BT_CONN_NAME;
    }

    /**
     * Parses on every call; UUID.fromString throws IllegalArgumentException for a malformed string
     * and NullPointerException when no UUID has been set.
     */
    public static UUID getSecondUuid()
    {
        return UUID.fromString(RMCONNECTION_BT_CONN_UUID);
    }

    public static UUID getFirstUuid()
    {
        return UUID.fromString(RMCONNECTION_BT_AUTH_UUID);
    }

    public static boolean isServer()
    {
        return IS_SERVER;
    }

    /**
     * Changes memory only; call saveConfigToFile to keep the role across restarts.
     */
    public static void setIsServer(boolean isServer)
    {
        IS_SERVER = isServer;
    }

    public static int getFirstWifiPort()
    {
        return RMCONNECTION_WIFI_AUTH_PORT;
    }

    public static int getSecondWifiPort()
    {
        return RMCONNECTION_WIFI_CONN_PORT;
    }
    
    public static int getTransferFileWifiPort()
    {
        return TRANSFER_FILE_PORT;
    }
    
    public static void setTransferFileWifiPort(int filePort)
    {
    	TRANSFER_FILE_PORT = filePort;
    }
    
    public static int getSearchWifiHostPort()
    {
        return DEVICE_SEARCH_ON_SERVER_PORT;
    }
    public static void setSearchWifiHostPort(int searchPort)
    {
    	DEVICE_SEARCH_ON_SERVER_PORT = searchPort;
    }
    
    public static int getSearchWifiClientPort()
    {
    	return DEVICE_SEARCH_ON_CLIENT_PORT;
    }
    public static void setSearchWifiClientPort(int searchPort)
    {
    	DEVICE_SEARCH_ON_CLIENT_PORT = searchPort;
    }
    
    public static void setFirstUuid(String uuid)
    {
    	RMCONNECTION_BT_AUTH_UUID = uuid;
    }
    public static void setSecondUuid(String uuid)
    {
    	RMCONNECTION_BT_CONN_UUID = uuid;
    }
    
    public static void setFirstWifiPort(int port)
    {
    	RMCONNECTION_WIFI_AUTH_PORT = port;
    }
    public static void setSecondWifiPort(int port)
    {
    	RMCONNECTION_WIFI_CONN_PORT = port;
    }
}
