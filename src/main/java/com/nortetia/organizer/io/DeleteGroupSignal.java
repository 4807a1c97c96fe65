/*
 * Holds the same group type and name fields as the delete request, serialized under the type
 * delete_group_signal; parseJson accepts any JSON object and fills defaults for absent keys.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGroupSignal extends MessageBody {
    public static final int GROUP_TYPE_ALBUM = 1;
    public static final int GROUP_TYPE_ARTIST = 2;
    public static final int GROUP_TYPE_PLAYLIST = 3;

    public int groupType;
    public String groupName;

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "delete_group_signal");
            json.put("group_type", groupType);
            json.put("name", groupName);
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
            // optInt coerces a numeric string such as "2" to 2, which is GROUP_TYPE_ARTIST, while
            // a non-numeric value gives 0.
            groupType = object.optInt("group_type");
            groupName = object.optString("name");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
