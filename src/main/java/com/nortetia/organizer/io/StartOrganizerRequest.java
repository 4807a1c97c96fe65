/*
 * Flag-only message asking the remote side to start the organizer: toJson writes only type
 * start_organizer, and parseJson accepts any valid JSON object without checking its type.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class StartOrganizerRequest extends MessageBody {

	public String toJson() {
		String result = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("type", "start_organizer");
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
			// only checks that the string is valid JSON
			new JSONObject(aJsonStr);
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
