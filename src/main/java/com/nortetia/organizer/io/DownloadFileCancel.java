/*
 * Encodes a message that carries only the type download_file_cancel; parsing neither reads nor
 * checks that type, so any JSON object text is accepted.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFileCancel extends MessageBody {

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "download_file_cancel");
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true even for the JSON of another message type, for example a detach_signal object.
     */
    @Override
    public boolean parseJson(String json) {
        try {
            // only checks that the text is valid JSON
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
