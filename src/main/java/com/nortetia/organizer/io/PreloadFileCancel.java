/*
 * Cancels a preload and carries no fields. toJson writes only the preload_file_cancel type, and
 * parseJson accepts any text that parses as a JSON object.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class PreloadFileCancel extends MessageBody {

    public PreloadFileCancel() {
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_PRELOAD_FILE_CANCEL);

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
            // The object is built only to check that the text is valid JSON; nothing is read from
            // it.
            new JSONObject(jsonStr);

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
