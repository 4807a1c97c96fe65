/*
 * Carries a list of bookmark paths for the open_bookmark message. toJson writes the list as a JSON
 * array under file_list, and parseJson rebuilds it in the same order.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenBookmarkSignal extends com.nortetia.organizer.io.MessageBody {

    /**
     * Must be non-null before toJson, which iterates over it directly.
     */
    public List<String> bookmarkList;

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_OPEN_BOOKMARK);
            JSONArray jsonArray = new JSONArray();
            for (String path : bookmarkList) {
                jsonArray.put(path);
            }
            jsonObj.put(KEY_FILE_LIST, jsonArray);

            return jsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean parseJson(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // The list is replaced before reading, so a failed parse leaves an empty or partly
            // filled list rather than the previous contents.
            bookmarkList = new ArrayList<>();
            // getJSONArray makes file_list required: a message without it fails here, and
            // createMessage drops it.
            JSONArray jsonArray = jsonObj.getJSONArray(KEY_FILE_LIST);
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                String path = jsonArray.getString(i);
                bookmarkList.add(path);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
