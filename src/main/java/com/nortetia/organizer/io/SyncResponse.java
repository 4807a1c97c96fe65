/*
 * Reply to a sync request holding a response code, the sync database path, the data version, the
 * cache base folder and the database ID, serialized under type sync_response.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncResponse extends MessageBody {
	public int responseCode;

	public String syncDBPath;
	public long dataVersion;
	public String baseFolder;
	public long databaseID;

	public String toJson() {
		String result = null;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("type", "sync_response");
			jsonObj.put("response_code", responseCode);
			jsonObj.put("syncdb_path", syncDBPath);
			jsonObj.put("data_version", dataVersion);
			jsonObj.put("cache_base", baseFolder);
			jsonObj.put("database_id", databaseID);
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
			// All five keys are required; a missing or mistyped one makes parseJson return false,
			// leaving the fields read before it already overwritten.
			responseCode= jsonObj.getInt("response_code");
			dataVersion = jsonObj.getLong("data_version");
			syncDBPath = jsonObj.getString("syncdb_path");
			baseFolder = jsonObj.getString("cache_base");
			databaseID = jsonObj.getLong("database_id");
			result = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
