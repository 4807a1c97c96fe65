package com.galvalia.screenshare.premium.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galvalia.screenshare.suite.browser.R;
import com.nortetia.organizer.util.GeneralUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.IllegalFormatException;

public class UrlUtils {
    private static final String TAG  = "UrlUtils";

    /**
     * The hosts the connectivity probes try in turn, as host or host:port (port 80 when none is
     * given): the setting probe_hosts in probe_hosts.properties beside this class. Not final, so
     * it can be pointed elsewhere at run time.
     */
    public static String[] PROBE_HOSTS = loadProbeHosts();

    private static String[] loadProbeHosts() {
        String hosts = GeneralUtil.readSetting(UrlUtils.class, "probe_hosts.properties", "probe_hosts");
        return (hosts == null ? "" : hosts).split(",");
    }
    
    /**
     * Any string containing a dot passes, as do asset paths and about:blank. A null url throws.
     */
    public static boolean isUrl(String url) {
        if (Constants.DEBUG_ALL) Log.e(TAG, "isUrl : " + url);
        return (url.startsWith("file:///android_asset/") || url.equals("about:blank") || url
                .contains("."));
    }

    /**
     * check the network connection
     * 
     * @param url
     */
    public static boolean inRange(String url) {
        // 5 s to connect, 10 s socket read timeout.
        return inRange (url, 5000, 10000);
    }
    /**
     * check the network connection
     * 
     * @param url
     */
    public static boolean inRange(String url, int ConnTimeout, int soTimeout) {
        // Strips the scheme so that the remainder serves as the host name, and a port after it
        // (80 when none is given).
        if (url.indexOf("http://") >= 0) {
            url = url.substring(7);
        }
        int port = 80;
        int colon = url.indexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(url.substring(colon + 1));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            url = url.substring(0, colon);
        }
        Log.e(TAG, "check inRange: " + url + ":" + port);
        InetSocketAddress addr = new InetSocketAddress(url, port);
        Socket socket = new Socket();
        // Blocks the calling thread until it connects or times out. Any IOException means not
        // reachable.
        try {
            socket.setSoTimeout(soTimeout);
            socket.connect(addr, ConnTimeout);
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Take a search string that may contain url-positioned args, and return a
     * formed request.
     * 
     * @param context
     *            A valid context
     * @param searchTerms
     *            The search terms
     * @return A request or null
     */
    public static String getSearchUrl(Context context, String searchTerms) {
        // The preference is a format string whose %s receives the terms, so "q=%s" with "cats"
        // gives "q=cats". Returns null when the preference is empty or the format is invalid.
        String url = null;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String searchUrlPreference =
            prefs.getString("GeneralSearchUrl", context.getString(R.string.browser_PreferencesActivity_SearchUrlGoogleValue));
        if (searchUrlPreference != null && searchUrlPreference.length() > 0) {
            try {
                url = String.format(searchUrlPreference, searchTerms);
            } catch (IllegalFormatException ex) {
                ex.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Change some url into a valid url -- if the url does not start with
     * http://, https://, file:// or about:blank, we assume that it is a http
     * url.
     * 
     * @param url
     *            The url to be changed
     */
    public static String checkUrl(String url) {
        if ((url != null) && (url.length() > 0)
                && !url.startsWith("http://") && !url.startsWith("https://")
                && !url.startsWith("file://") && !url.startsWith("about:blank")) {
            url = "http://" + url;
        }
        return url;
    }
}
