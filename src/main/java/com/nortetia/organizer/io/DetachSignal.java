/*
 * A message with no fields: toJson writes only the detach_signal type, and parseJson accepts any
 * JSON object text.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class DetachSignal extends MessageBody {
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "detach_signal");
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Text that is a JSON array rather than an object, such as [], throws here and returns false.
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
