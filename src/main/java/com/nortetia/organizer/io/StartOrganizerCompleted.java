/*
 * Message body reporting that starting the organizer finished, with a ready flag; toJson writes
 * type start_organizer_completed plus ready, and parseJson reads ready back.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class StartOrganizerCompleted extends MessageBody {

	public boolean ready = false;
	public StartOrganizerCompleted(boolean aReady) {
		ready = aReady;
	}
	
	public String toJson() {
		String result = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("type", "start_organizer_completed");
			jsonObj.put("ready", ready);
	    	result = jsonObj.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean parseJson(String aJsonStr) {
		boolean result = false;
		try {
			JSONObject jsonObj = new JSONObject(aJsonStr);
			// optBoolean yields false when ready is missing or not a boolean, so parsing still
			// succeeds; the type field is not checked.
			ready = jsonObj.optBoolean("ready");
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
