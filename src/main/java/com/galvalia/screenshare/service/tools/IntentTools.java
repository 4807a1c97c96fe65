/*
 * Converts an Intent to a JSON string and back, so it can travel as text and be rebuilt elsewhere.
 * packIntentIntoString records the action, categories, flags, component, MIME type, data URI and
 * extras, each under a fixed key. createIntentFromString reads the same keys and skips absent
 * ones. Extras go through serializeBundle and deserializeBundle; values that plain JSON cannot
 * tell apart, such as a Long or a Uri, are wrapped as a type and value pair that putTyped unwraps.
 * Both public methods return null when JSON handling fails.
 */
package com.galvalia.screenshare.service.tools;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galvalia.screenshare.service.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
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
    // an extra that JSON can't tell apart by itself: {"type": ..., "value": ...}
    private static final String SS_EXTRA_TYPE = "type";
    private static final String SS_EXTRA_VALUE = "value";

	/**
	 * Skips null values, so an absent intent field leaves no key behind, and the reader treats a
	 * missing key as not set.
	 */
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
				// A marker only; the reader rebuilds a component when this is true and both names
				// are present.
				jobj.put(SS_INTENT_COMPO, true);

				addJasonString(jobj, SS_INTENT_COMPO_PACKAGE, cn
						.getPackageName());
				addJasonString(jobj, SS_INTENT_COMPO_CLASS, cn.getClassName());
			} 
			
			addJasonString(jobj, SS_INTENT_TYPE, intent.getType());
			
			String strUri = intent.getDataString();
			addJasonString(jobj, SS_INTENT_URI, strUri);
			Log.i(TAG, "packIntentIntoString URI = " + strUri);
			
			// Extras are serialized to their own JSON string and stored as a string value, so the
			// reader parses them a second time.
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
    
    /**
     * Returns null for a missing key, which callers take to mean the field was not packed.
     */
    private static String getJsonString(JSONObject jobj, String name) {
    	String ret = null;
    	
    	try {
			ret = jobj.getString(name);
		} catch (JSONException e) {
			 
		}
    	
    	return ret;
    }
    
    /**
     * A missing value reads as false.
     */
    private static boolean getJsonBoolean(JSONObject jobj, String name) {
    	boolean ret = false;
    	
    	try {
    		ret = jobj.getBoolean(name);
		} catch (JSONException e) {
    		 
		}
    	
    	return ret;
    }
    
    /**
     * A missing value reads as 0 after the exception is printed.
     */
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
			// An input string that is not a JSON object throws here, and the method then returns
			// null.
			JSONObject jobj = new JSONObject(intentInfo);

			String v = null;
			v = getJsonString(jobj, SS_INTENT_ACTION);
			if (v != null) {
				intent.setAction(v);
			} 
			
			// Categories are optional; a missing array is reported and skipped without stopping
			// the rest of the rebuild.
			try {
				JSONArray jcates = jobj.getJSONArray(SS_INTENT_CATES);
				for (int i = 0; i < jcates.length(); i++) {
					v = jcates.getString(i);
					intent.addCategory(v);
				}
			} catch (JSONException jse) {
				jse.printStackTrace(System.err);
			} 

			// The new Intent starts with no flags, so adding the stored value reproduces it
			// exactly; a missing value adds 0.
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
			
			// A JSONException inside the extras, such as a typed entry with an unexpected value,
			// aborts the whole rebuild and makes the method return null.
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

    /**
     * Produces one JSON object per bundle, mapping each key either to its raw value or to a {type,
     * value} wrapper; a value that matches no branch is handed to JSONObject as it is.
     */
    private static String serializeBundle(Bundle bundle) throws JSONException {
    	JSONObject jo = new JSONObject();
    
    	for (String key : bundle.keySet()) {

    		Object v = bundle.get(key);
    		// JSON keeps booleans, ints, doubles and strings apart; the other types go with their type
    		String type = null;
    		// Long and Float are wrapped because bare JSON numbers come back as Integer or Double;
    		// for example a Long 5 is written as {"type":"Long","value":5}.
    		if (v instanceof Long || v instanceof Float) {
    			type = v.getClass().getSimpleName();
    		} else if (v instanceof Uri) {
    			type = "Uri";
    			v = v.toString();
    		} else if (v instanceof String[] || v instanceof int[] || v instanceof long[] || v instanceof boolean[]
    				|| v instanceof double[] || v instanceof float[]) {
    			// getSimpleName gives names such as int[] or String[], which putTyped compares as
    			// text.
    			type = v.getClass().getSimpleName();
    			JSONArray items = new JSONArray();
    			for (int i = 0; i < Array.getLength(v); i++) {
    				items.put(Array.get(v, i));
    			}
    			v = items;
    		} else if (v instanceof ArrayList) {
    			ArrayList<?> list = (ArrayList<?>) v;
    			// Only the first element decides the list's type. An empty list is treated as a
    			// list of strings and comes back as an empty ArrayList<String>.
    			Object first = list.isEmpty() ? "" : list.get(0);
    			// A list whose first element is of any other type gets no wrapper and reaches
    			// JSONObject unchanged.
    			if (first instanceof String || first instanceof Integer || first instanceof Uri) {
    				type = "ArrayList<" + (first instanceof Uri ? "Uri" : first.getClass().getSimpleName()) + ">";
    				JSONArray items = new JSONArray();
    				for (Object item : list) {
    					items.put(item instanceof Uri ? item.toString() : item);
    				}
    				v = items;
    			}
    		}
    		jo.put(key, type == null ? v : new JSONObject().put(SS_EXTRA_TYPE, type).put(SS_EXTRA_VALUE, v));
    	}
    
    	return jo.toString();
    }
    
	/**
	 * Maps plain JSON values straight to bundle entries by their parsed type and hands wrapped
	 * objects to putTyped; any other value, such as a bare JSON array, adds no entry.
	 */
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
        		// A whole number beyond the int range parses as Long, so it comes back as a long
        		// extra even without a wrapper.
        		retBundle.putLong(key, (Long) value);
    		} else if (value instanceof Double) {
        		retBundle.putDouble(key, (Double) value);
        	} else if (value instanceof String) {
            	retBundle.putString(key, (String) value);
        	} else if (value instanceof JSONObject) {
        		putTyped(retBundle, key, (JSONObject) value);
        	}
        }
    	

    	return retBundle;
    }

	/**
	 * Dispatches on the type name that serializeBundle wrote. Floats travel as JSON doubles and
	 * are narrowed back. A name that no branch matches adds nothing, or throws when its value is
	 * not an array.
	 */
	private static void putTyped(Bundle bundle, String key, JSONObject typed) throws JSONException {
		String type = typed.getString(SS_EXTRA_TYPE);
		if (type.equals("Long")) {
			bundle.putLong(key, typed.getLong(SS_EXTRA_VALUE));
		} else if (type.equals("Float")) {
			bundle.putFloat(key, (float) typed.getDouble(SS_EXTRA_VALUE));
		} else if (type.equals("Uri")) {
			bundle.putParcelable(key, Uri.parse(typed.getString(SS_EXTRA_VALUE)));
		} else {
			JSONArray items = typed.getJSONArray(SS_EXTRA_VALUE);
			int n = items.length();
			if (type.equals("String[]")) {
				String[] a = new String[n];
				for (int i = 0; i < n; i++) {
					a[i] = items.getString(i);
				}
				bundle.putStringArray(key, a);
			} else if (type.equals("int[]")) {
				int[] a = new int[n];
				for (int i = 0; i < n; i++) {
					a[i] = items.getInt(i);
				}
				bundle.putIntArray(key, a);
			} else if (type.equals("long[]")) {
				long[] a = new long[n];
				for (int i = 0; i < n; i++) {
					a[i] = items.getLong(i);
				}
				bundle.putLongArray(key, a);
			} else if (type.equals("boolean[]")) {
				boolean[] a = new boolean[n];
				for (int i = 0; i < n; i++) {
					a[i] = items.getBoolean(i);
				}
				bundle.putBooleanArray(key, a);
			} else if (type.equals("double[]")) {
				double[] a = new double[n];
				for (int i = 0; i < n; i++) {
					a[i] = items.getDouble(i);
				}
				bundle.putDoubleArray(key, a);
			} else if (type.equals("float[]")) {
				float[] a = new float[n];
				for (int i = 0; i < n; i++) {
					a[i] = (float) items.getDouble(i);
				}
				bundle.putFloatArray(key, a);
			} else if (type.equals("ArrayList<String>")) {
				ArrayList<String> a = new ArrayList<String>();
				for (int i = 0; i < n; i++) {
					a.add(items.getString(i));
				}
				bundle.putStringArrayList(key, a);
			} else if (type.equals("ArrayList<Integer>")) {
				ArrayList<Integer> a = new ArrayList<Integer>();
				for (int i = 0; i < n; i++) {
					a.add(items.getInt(i));
				}
				bundle.putIntegerArrayList(key, a);
			} else if (type.equals("ArrayList<Uri>")) {
				ArrayList<Uri> a = new ArrayList<Uri>();
				for (int i = 0; i < n; i++) {
					a.add(Uri.parse(items.getString(i)));
				}
				bundle.putParcelableArrayList(key, a);
			}
		}
	}
  
}
