/*
 * Sends a list of file names under file_list in a query_cached_status message. parseJson restores
 * the list in array order.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCachedStatusRequest extends MessageBody {

    /**
     * Must be set before toJson, which iterates over it. createMessage passes null to the
     * constructor and relies on parseJson to fill this field.
     */
    public List<String> fileList;

    public QueryCachedStatusRequest(List<String> fileList) {
        this.fileList = fileList;
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_QUERY_CACHED_STATUS);
            JSONArray jsonArray = new JSONArray();
            for (String name : fileList) {
                jsonArray.put(name);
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
            // A fresh list is built before reading. file_list is mandatory: without it
            // getJSONArray throws and the method returns false.
            fileList = new ArrayList<>();
            JSONArray jsonArray = jsonObj.getJSONArray(KEY_FILE_LIST);
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                String name = jsonArray.getString(i);
                fileList.add(name);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
