/*
 * Turns a list of file paths into a JSON message whose "type" is "thumbnail_request" and whose
 * "file_list" array keeps the list order, and rebuilds the list from such a message; parsing does
 * not check "type".
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailRequest extends MessageBody {

	public List<String> list;
	
	public ThumbnailRequest(List<String> list) {
		this.list = list;
	}
	
	/**
	 * Returns null if the JSON library throws; list must be non-null, because the loop's failure
	 * is not caught here.
	 */
	public String toJson() {
		
		JSONObject jObj = new JSONObject();  
		
		try {  
			jObj.putOpt("type", "thumbnail_request");
			
			JSONArray jArray = new JSONArray();
			for (String path: list) {
				jArray.put(path);
			}
			
		    jObj.put("file_list", jArray);

			// create json string  
		    return jObj.toString();
		}  
		catch (JSONException e) {  
		    e.printStackTrace();  
		}
		
		return null;
	}

	@Override
	public boolean parseJson(String json) {
		
		try {  
			// create object from json string  
			JSONObject jObj = new JSONObject(json);  
			
			// The list is replaced before reading, so a bad element returns false with only the
			// entries read so far.
			list = new ArrayList<String>();
		    JSONArray jArray = jObj.getJSONArray("file_list");
		    int count = jArray.length();
		    for (int i=0; i<count; i++) {
		    	
		    	String path = jArray.getString(i);
		    	list.add(path);
		    }
			
			return true;
		}
		catch (JSONException e) {  
		    e.printStackTrace();  
		}
		
		return false;
	}

}
