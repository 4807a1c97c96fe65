/*
 * Sync request carrying the app version, data version, database ID and a UI hierarchy string,
 * written as JSON under type sync_request and read back field by field.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest extends MessageBody {
	public String version;   
	public long dataVersion;
	public long databaseID;
	public String uiHierarchy;
	
	public String toJson() {
		String result = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("type", "sync_request");
			// putOpt leaves out a null version or uiHierarchy; parseJson uses get methods, so it
			// returns false when any of the four keys is missing, with fields read before that
			// already overwritten.
			jsonObj.putOpt("app_version", version);
			jsonObj.put("data_version", dataVersion);
			jsonObj.put("database_id", databaseID);
			jsonObj.putOpt("ui_hierarchy", uiHierarchy);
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
			version = jsonObj.getString("app_version");
			dataVersion = jsonObj.getLong("data_version");
			databaseID = jsonObj.getLong("database_id");
			uiHierarchy = jsonObj.getString("ui_hierarchy");
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
