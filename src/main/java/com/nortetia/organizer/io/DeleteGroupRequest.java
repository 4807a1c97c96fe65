/*
 * Carries a group type and a group name in a JSON object tagged delete_group; parsing uses
 * optional getters, so it fails only when the text is not a JSON object.
 */
package com.nortetia.organizer.io;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGroupRequest extends MessageBody {
    /**
     * Codes for groupType; a parsed message that lacks group_type yields 0, which matches none of
     * them.
     */
    public static final int GROUP_TYPE_ALBUM = 1;
    public static final int GROUP_TYPE_ARTIST = 2;
    public static final int GROUP_TYPE_PLAYLIST = 3;

    public int groupType;
    public String groupName;

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "delete_group");
            json.put("group_type", groupType);
            // A null groupName makes put drop the name key, and parsing then gives an empty
            // string.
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
            groupType = object.optInt("group_type");
            groupName = object.optString("name");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
