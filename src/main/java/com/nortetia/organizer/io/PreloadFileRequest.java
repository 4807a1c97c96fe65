/*
 * Asks for one file to be preloaded and carries its path plus an integer purpose stored under
 * send_file_purpose. Unlike the preload cancel and failure messages, its parseJson requires both
 * keys.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class PreloadFileRequest extends MessageBody {

    public String filePath;
    /**
     * Carried unchanged as a number under send_file_purpose.
     */
    public int purpose;

    public PreloadFileRequest(String filePath, int purpose) {
        this.filePath = filePath;
        this.purpose = purpose;
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_PRELOAD_FILE_REQUEST);
            jsonObj.put(KEY_SEND_FILE_PURPOSE, purpose);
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
            // getInt and getString throw when their key is missing, so both fields must be present
            // for the method to return true.
            purpose = jsonObj.getInt(KEY_SEND_FILE_PURPOSE);
            filePath = jsonObj.getString(KEY_FILE_PATH);

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
