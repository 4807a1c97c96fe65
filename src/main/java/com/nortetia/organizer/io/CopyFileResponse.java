/*
 * Carries one integer response code in a JSON object tagged copy_file_response, with responseCode
 * staying 0 until it is assigned or parsed.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class CopyFileResponse extends MessageBody {
    public int responseCode;

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "copy_file_response");
            json.put("response_code", responseCode);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // getInt throws if response_code is missing or not numeric, leaving responseCode
            // unchanged and returning false; the type key is not read.
            responseCode = object.getInt("response_code");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
