package com.galvalia.screenshare.service.tools;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galvalia.screenshare.service.Log;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentTools {
    private static String TAG = "IntentTools";
    
    private static final String SS_INTENT_ACTION = "action";
    private static final String SS_INTENT_CATES = "cates";
    private static final String SS_INTENT_FLAGS = "flags";
    private static final String SS_INTENT_COMPO = "compo";
    private static final String SS_INTENT_COMPO_PACKAGE = "compo_pack";
    private static final String SS_INTENT_COMPO_CLASS = "compo_class";
    private static final String SS_INTENT_TYPE = "type";
    private static final String SS_INTENT_URI = "uri";
    private static final String SS_INTENT_BUNDLE = "bundle";

	private static void addJasonString(JSONObject jobj, String name, String v) throws JSONException {
    	if (v != null) {
    		jobj.put(name, v);
    	} 
    }

    
    public static String packIntentIntoString(Intent intent) {

    	String ret = null;

    	JSONObject jobj;
    	try {
			jobj = new JSONObject();
			
			String value = null;
			value = intent.getAction();
			addJasonString(jobj, SS_INTENT_ACTION, value);

			Set<String> categories = intent.getCategories();
			if (categories != null) {
				JSONArray ja = new JSONArray(categories);
				jobj.put(SS_INTENT_CATES, ja);
			} 

			int falg = intent.getFlags();
			jobj.put(SS_INTENT_FLAGS, falg);

			ComponentName cn = intent.getComponent();
			if (cn != null) {
				jobj.put(SS_INTENT_COMPO, true);

				addJasonString(jobj, SS_INTENT_COMPO_PACKAGE, cn
						.getPackageName());
				addJasonString(jobj, SS_INTENT_COMPO_CLASS, cn.getClassName());
			} 
			
			addJasonString(jobj, SS_INTENT_TYPE, intent.getType());
			
			String strUri = intent.getDataString();
			addJasonString(jobj, SS_INTENT_URI, strUri);
			Log.i(TAG, "packIntentIntoString URI = " + strUri);
			
			Bundle bundles = intent.getExtras();
			if (bundles != null) {
				String sb = serializeBundle(bundles);
				jobj.put(SS_INTENT_BUNDLE, sb);
			}
			
			ret = jobj.toString();
			
		} catch (JSONException je) {
			je.printStackTrace(System.err);
		} 

		return ret;
    }
    
    private static String getJsonString(JSONObject jobj, String name) {
    	String ret = null;
    	
    	try {
			ret = jobj.getString(name);
		} catch (JSONException e) {
			 
		}
    	
    	return ret;
    }
    
    private static boolean getJsonBoolean(JSONObject jobj, String name) {
    	boolean ret = false;
    	
    	try {
    		ret = jobj.getBoolean(name);
		} catch (JSONException e) {
    		 
		}
    	
    	return ret;
    }
    
    private static int getJsonInt(JSONObject jobj, String name) {
    	int ret = 0;
    	
    	try {
			ret = jobj.getInt(name);
		} catch (JSONException je) {
			je.printStackTrace(System.err);
		}
    	
    	return ret;
    } 
    
    public static Intent createIntentFromString(String intentInfo) {
    
    	Intent intent = null;    	
    	try {
			intent = new Intent();
			JSONObject jobj = new JSONObject(intentInfo);

			String v = null;
			v = getJsonString(jobj, SS_INTENT_ACTION);
			if (v != null) {
				intent.setAction(v);
			} 
			
			try {
				JSONArray jcates = jobj.getJSONArray(SS_INTENT_CATES);
				for (int i = 0; i < jcates.length(); i++) {
					v = jcates.getString(i);
					intent.addCategory(v);
				}
			} catch (JSONException jse) {
				jse.printStackTrace(System.err);
			} 

			intent.addFlags( getJsonInt(jobj, SS_INTENT_FLAGS) );

			boolean isCompo = getJsonBoolean(jobj, SS_INTENT_COMPO);
			if (isCompo) {
				String pack = getJsonString(jobj, SS_INTENT_COMPO_PACKAGE);
				String cls = getJsonString(jobj, SS_INTENT_COMPO_CLASS);
				
				if (pack != null && cls != null) {
					intent.setComponent(new ComponentName(pack, cls));
				}
			} 
			
			v = getJsonString(jobj, SS_INTENT_TYPE);
			if (v != null) {
				intent.setType(v);
			} 
			
			v = getJsonString(jobj, SS_INTENT_URI);
			Log.i(TAG, "createIntentFromString URI = " + v);
			if (v != null) {
				// setData alone would clear the type set above
				intent.setDataAndType(Uri.parse(v), intent.getType());
			} 
			
			v = getJsonString(jobj, SS_INTENT_BUNDLE);
			if (v != null) {
				Bundle bundle = deserializeBundle(v);
				intent.putExtras(bundle);
			}
        } catch (JSONException e) {
            e.printStackTrace(System.err);
            intent = null;
        }
    	
    	return intent;
    }

    private static String serializeBundle(Bundle bundle) throws JSONException {
    	JSONObject jo = new JSONObject();
    
    	for (String key : bundle.keySet()) {

    		Object v = bundle.get(key);
    		jo.put(key, v);
    	}
    
    	return jo.toString();
    }
    
	private static Bundle deserializeBundle(String bundle) throws JSONException {
    	Bundle  retBundle = new Bundle();
    	
    	JSONObject jo = new JSONObject(bundle);
    	Iterator<String> iterator = jo.keys();  
    	 
    	while (iterator.hasNext()) {  
        	String key = iterator.next();  
        	Object value = jo.get(key);
        	
        	if (value instanceof Boolean)  {
        		retBundle.putBoolean(key, (Boolean) value);
        	} else if (value instanceof Integer) {
        		retBundle.putInt(key, (Integer) value);
    		} else if (value instanceof Long) {
        		retBundle.putLong(key, (Long) value);
    		} else if (value instanceof Double) {
        		retBundle.putDouble(key, (Double) value);
        	} else if (value instanceof String) {
            	retBundle.putString(key, (String) value);
        	}
        }
    	

    	return retBundle;
    }
  
}
