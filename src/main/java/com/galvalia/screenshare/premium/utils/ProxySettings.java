package com.galvalia.screenshare.premium.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.util.Log;
import android.webkit.WebView;

import com.galvalia.screenshare.premium.activity.BrowserApplication;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Points the process's web traffic at the peer's HTTP proxy (the address and port
 * MyScreenShareService gives: the peer over Wi-Fi, the local tunnel over Bluetooth) and back.
 * The proxy goes into the JVM proxy properties and is handed to the WebView engine's own proxy
 * change receiver, which is registered in this process; WebView has no public proxy setter.
 */
public class ProxySettings {

    private static final String TAG = "ProxySettings";
    private static final String EXTRA_PROXY_INFO = "android.intent.extra.PROXY_INFO";

    /**
     * Returns false when there is no service to name the proxy.
     */
    public static boolean setSystemProxy(WebView webView, Context context) {
        BrowserApplication app = BrowserApplication.instance;
        if (app == null || app.mScreenShareService == null) {
            return false;
        }
        String host = app.mScreenShareService.getHttpProxyAddress();
        int port = app.mScreenShareService.getHttpProxyPort();
        if (host == null || host.length() == 0 || port <= 0) {
            return false;
        }

        // One proxy serves both schemes: it tunnels https with CONNECT.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
        notifyProxyChange(context, ProxyInfo.buildDirectProxy(host, port));
        return true;
    }

    public static void resetSystemProxy(WebView webView, Context context) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        notifyProxyChange(context, null);
    }

    /**
     * Delivers a proxy change (null = direct) to the receivers of this process whose class is a
     * proxy change listener. Where the framework internals differ, only the properties are set.
     */
    private static void notifyProxyChange(Context context, ProxyInfo proxy) {
        try {
            Context appContext = context.getApplicationContext();
            Field loadedApkField = android.app.Application.class.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadedApk = loadedApkField.get(appContext);
            Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((Map<?, ?>) receiverMap).keySet()) {
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
                        if (proxy != null) {
                            intent.putExtra(EXTRA_PROXY_INFO, proxy);
                        }
                        ((BroadcastReceiver) receiver).onReceive(appContext, intent);
                    }
                }
            }
        } catch (Throwable e) {
            if (Constants.DEBUG_ALL) Log.e(TAG, "proxy change not delivered: " + e);
        }
    }
}
