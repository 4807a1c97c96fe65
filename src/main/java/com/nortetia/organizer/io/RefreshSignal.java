/*
 * Refresh message with no fields. toJson writes only the refresh_signal type, and parseJson
 * accepts any valid JSON object without reading from it.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshSignal extends com.nortetia.organizer.io.MessageBody {

    public RefreshSignal() {
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_REFRESH_SIGNAL);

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
            // Building the object is the whole check; a JSONException here makes parseJson return
            // false, and createMessage then returns null.
            new JSONObject(jsonStr);

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
