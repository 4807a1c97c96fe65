/*
 * Reports a failed preload with an optional file path. toJson writes the path under file_path, and
 * parseJson reads it back.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class PreloadFileFailed extends MessageBody {

    public String filePath;

    public PreloadFileFailed() {
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_PRELOAD_FILE_FAILED);
            // putOpt skips the key when filePath is null, so a sent message may have no file_path
            // at all.
            jsonObj.putOpt(KEY_FILE_PATH, filePath);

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
            // A missing path reads as an empty string rather than failing the parse.
            filePath = jsonObj.optString(KEY_FILE_PATH);
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
