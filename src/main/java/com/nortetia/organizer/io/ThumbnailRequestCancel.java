/*
 * Builds and checks a cancel message that carries only a "type" field and no payload.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailRequestCancel extends MessageBody {

	public ThumbnailRequestCancel() {
		
	}

	/**
	 * Returns null if the JSON library throws.
	 */
	public String toJson() {
		
		String json = null;
		
		JSONObject jObj = new JSONObject();  
		
		try {  
			jObj.putOpt("type", "thumbnail_requst_cancel");
			
			// create json string  
		    json = jObj.toString();
		}  
		catch (JSONException e) {  
		    e.printStackTrace();  
		}
		
		return json;
	}

	@Override
	public boolean parseJson(String json) {
		
		// Success only means the text parses as a JSON object; no field, not even "type", is read.
		boolean parseSuccess = true;
		
		try {  
			// create object from json string  
			JSONObject jObj = new JSONObject(json);  
			
		}
		catch (JSONException e) {  
			parseSuccess = false;
		    e.printStackTrace();  
		}
		
		return parseSuccess;
	}
		

}
