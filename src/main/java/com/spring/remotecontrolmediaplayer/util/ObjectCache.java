/*
 * String-keyed object map whose put and get both lock on the map. A repeated key replaces the
 * earlier value, and a null or unknown key returns null.
 */
package com.spring.remotecontrolmediaplayer.util;

import java.util.HashMap;

public class ObjectCache {
	private final HashMap<String, Object> mCache;

	public ObjectCache() {
		mCache = new HashMap<String, Object>();
	}

	public void buildCache(String urlPath, Object object) {
		synchronized (mCache) {
			mCache.put(urlPath, object);
		}
	}

	public Object getCache(String urlPath) {
		Object object = null;
		synchronized (mCache) {
			if (urlPath != null && mCache.containsKey(urlPath))
				object = mCache.get(urlPath);
		}
		
		return object;
	}
}
