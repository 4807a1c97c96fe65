/*
 * Carries the path of a file whose thumbnail could not be sent, as a JSON message of type
 * "thumbnail_send_failed" with a "file_path" field.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailSendingFailed extends MessageBody {

	public String filePath;
	
	public ThumbnailSendingFailed(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Returns null if the JSON library throws.
	 */
	public String toJson() {
		
		String json = null;
		
		JSONObject jObj = new JSONObject();  
		
		try {  
			jObj.putOpt("type", "thumbnail_send_failed");
			
	        jObj.put("file_path", filePath);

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
		
		boolean parseSuccess = true;
		
		try {  
			// create object from json string  
			JSONObject jObj = new JSONObject(json);  
			
		    // Throws, giving false, when "file_path" is absent; filePath then keeps its previous
		    // value.
		    filePath = jObj.getString("file_path");

		    
		}
		catch (JSONException e) {  
			parseSuccess = false;
		    e.printStackTrace();  
		}
		
		return parseSuccess;
	}
	
}
