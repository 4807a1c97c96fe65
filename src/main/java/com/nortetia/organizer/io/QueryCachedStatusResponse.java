/*
 * Answers a cached-status query with the names of cached files, sent under file_list with the
 * response_cached_status type. It uses the same array shape as QueryCachedStatusRequest, so its
 * toJson and parseJson mirror that class except for the type value.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCachedStatusResponse extends MessageBody {

    // The names of files which are cached
    public List<String> fileList;

    /**
     * The caller's list is stored by reference, not copied, so later changes to it show up in
     * toJson output.
     */
    public QueryCachedStatusResponse(List<String> fileList) {
        this.fileList = fileList;
    }
    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_RESPONSE_CACHED_STATUS);
            JSONArray jsonArray = new JSONArray();
            for (String fileName : fileList) {
                jsonArray.put(fileName);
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
            // Replaced with a new list before reading. A missing file_list key makes getJSONArray
            // throw, and parseJson then returns false.
            fileList = new ArrayList<>();
            JSONArray jsonArray = jsonObj.getJSONArray(KEY_FILE_LIST);
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                String fileName = jsonArray.getString(i);
                fileList.add(fileName);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
