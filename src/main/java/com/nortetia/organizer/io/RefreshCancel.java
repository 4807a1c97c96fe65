/*
 * Cancels a refresh and carries no fields. toJson writes only the refresh_cancel type, and
 * parseJson succeeds for any text that parses as a JSON object.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshCancel extends com.nortetia.organizer.io.MessageBody {

    public RefreshCancel() {
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        String ret = null;

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_REFRESH_CANCEL);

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
            // The text is parsed only to validate it; the result is discarded because there are no
            // fields to read.
            new JSONObject(jsonStr);

            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
