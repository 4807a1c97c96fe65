/*
 * Wraps one file path for the open_file message; toJson writes it under file_path, and parseJson
 * reads it back.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenFileSignal extends com.nortetia.organizer.io.MessageBody {

    public String filePath;

    public OpenFileSignal(String filePath) {
        this.filePath = filePath;
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_OPEN_FILE);
            jsonObj.put(KEY_FILE_PATH, filePath);

            ret = jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean parseJson(String jsonStr) {
        boolean ret = false;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optString makes the path optional. A missing key yields an empty string instead of
            // an error, so parsing succeeds for any valid JSON object.
            filePath = jsonObj.optString(KEY_FILE_PATH);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
