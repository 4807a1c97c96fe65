/*
 * Keeps a process-wide registry of HttpFileServer instances, keyed by the base URL each one
 * returned, and hands out ports for them. A caller either names a port or passes 0. With 0, ports
 * are taken in rotation between 10000 and 30000, skipping any a registered server already uses,
 * and up to 100 starts are tried. Servers are stopped by base URL or, when no URL is given, every
 * server registered for a package. The start and stop entry points synchronize on the instance,
 * while the map and the port counter have their own locks.
 */
package com.galvalia.screenshare.service.webserver;

import android.text.TextUtils;

import com.galvalia.screenshare.service.Log;

import java.util.ArrayList;
import java.util.TreeMap;

public class HttpServer {
	private final String TAG = "HttpServer";
	/**
	 * Keys are strings such as :10001/, which embed the server's port.
	 */
	private TreeMap<String, HttpFileServer> mHttpFileServerList = new TreeMap<String, HttpFileServer>();
	private static int MIN_PORT = 10000;
	private static int MAX_PORT = 30000;
	private int mCurrentPort = MIN_PORT;
	private Object mPortLock = new Object();

	private static HttpServer instance;
	
	private HttpServer() {
		
	}
	
	public static HttpServer singleton() {
		if (instance == null) {
			instance = new HttpServer();
		}
		
		return instance;
	}

	/**
	 * start a http file server for a package that support file browsing 
	 * @param packageName the package name who requests the file server
	 * @param port 0 random available port, not 0 specific port
	 * @param resourceBase
	 * @param contextPath
	 * @return base url
	 */
	public synchronized String startHttpFileServer(String packageName,  
			String remotePackageName, int port, String resourceBase, String contextPath) {

		String baseUrl = null;
		
		if (port < 0) {
			Log.e(TAG, "startHttpFileServer, invalid port = " + port);
		} else  if (port > 0 && isDuplicate(port)) {
			// An explicit port already used by a registered server is refused; a port of 0 means
			// one is chosen.
			Log.e(TAG, "startHttpFileServer, port is duplicated, port = " + port);
		} else {
			// An empty context path is replaced by /, so the base URL always ends in a path.
			baseUrl = startHttpFileServerInternal(packageName, remotePackageName, port, resourceBase, //
					(TextUtils.isEmpty(contextPath) ? "/": contextPath));
		}

		return baseUrl;
	}
	
	private String startHttpFileServerInternal(String packageName,  String remotePackageName, 
			int port, String resourceBase, String contextPath) {
		String baseUrl = null;
		HttpFileServer httpFileServer = null;
		
		// Each attempt takes the next unused port, so a port busy elsewhere costs only one try;
		// after 100 failed starts the method returns null.
		if (port <= 0) {
			for (int i = 0; i < 100; i++) {
				port = getNextValidPort();
				httpFileServer = new HttpFileServer(packageName, remotePackageName, port, resourceBase, contextPath);
				baseUrl = httpFileServer.start();
				if (!TextUtils.isEmpty(baseUrl)) {
					break;
				}
			}
		} else {
			httpFileServer = new HttpFileServer(packageName, remotePackageName, port, resourceBase, contextPath);
			baseUrl = httpFileServer.start();
		}
		
		if (!TextUtils.isEmpty(baseUrl)) {
			Log.i(TAG, "startHttpFileServer, baseUrl = " + baseUrl);
			
			synchronized (mHttpFileServerList) {
				mHttpFileServerList.put(baseUrl, httpFileServer);
			}
		} else {
			baseUrl = null;
		}
		
		return baseUrl;
	}
	
	public synchronized void stopHttpFileServer(String packageName, String remotePackageName, String baseUrl) {
		if (TextUtils.isEmpty(packageName)) {
			Log.i(TAG, "stopHttpFileServer, packageName is invalid");
		} else {
			Log.i(TAG, "stopHttpFileServer, baseUrl = " + baseUrl);

			synchronized (mHttpFileServerList) {
				
				// With no base URL, every server of the package is stopped. The keys are gathered
				// first because stopping removes entries from the map being iterated.
				if (baseUrl == null) {
					ArrayList<String> stoped = new ArrayList<String>();
					for (HttpFileServer theServer : mHttpFileServerList.values()) {
						if (packageName.equals(theServer.getPackageName())) {
							stoped.add(theServer.getBaseUrl());
						}
					}
					
					for (String key : stoped) {
						stopHttpFileServerInternal(key);
					}
				} else {
					stopHttpFileServerInternal(baseUrl);
				}
			}
		}
		
	}
	
	/**
	 * The entry is removed before stopping, so isDuplicate treats its port as free from then on.
	 */
	private void stopHttpFileServerInternal(String baseUrl) {
		Log.i(TAG, "stopHttpFileServerInternal, baseUrl = " + baseUrl);
		HttpFileServer fileSever = mHttpFileServerList.remove(baseUrl);
		if (fileSever == null) {
			Log.e(TAG, "stopHttpFileServerInternal, does not exist");
		} else {
			Log.i(TAG, "stopHttpFileServerInternal, stopping");
			fileSever.stop();
			Log.i(TAG, "stopHttpFileServer, stoped");
		}
	}
	
	/**
	 * Increments before returning, so the first port handed out is 10001. After 30000 the counter
	 * wraps to 10000.
	 */
	private int getNextPort() {
		synchronized (mPortLock) {
			if (mCurrentPort < MAX_PORT) {
				mCurrentPort ++;
			} else {
				mCurrentPort = MIN_PORT;
			}

			return mCurrentPort;
		}
	}

	
	/**
	 * Skips only ports held by registered servers; a port busy in another process shows up later
	 * as a failed start.
	 */
	private int getNextValidPort() {
		int availablePort = 0;
		do {
			availablePort = getNextPort();
		} while(isDuplicate(availablePort));
		
		return availablePort;
	}
	
	private boolean isDuplicate(int availableProt) {
		boolean hasPort = false;
		synchronized (mHttpFileServerList) {
			for (HttpFileServer fileServer : mHttpFileServerList.values()) {
				if (availableProt == fileServer.getPort()) {
					hasPort = true;
					break;
				}
			}
		}
		
		return hasPort;
	}
}
