/*
 * Reports send errors as a list of file paths plus an integer error code, written under file_list
 * and error_code. parseJson is lenient: both keys are optional, so an object with only the
 * send_file_error type yields an empty list and error code 0.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFileErrorSignal extends com.nortetia.organizer.io.MessageBody {

    public List<String> fileList; // The files are in error
    /**
     * The constructor does not set this field; it stays 0 unless it is assigned before toJson or
     * read by parseJson.
     */
    public int errorCode;

    public SendFileErrorSignal(List<String> fileList) {
        this.fileList = fileList;
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_SEND_FILE_ERROR);
            JSONArray jsonArray = new JSONArray();
            for (String path : fileList) {
                jsonArray.put(path);
            }
            jsonObj.put(KEY_FILE_LIST, jsonArray);
            jsonObj.put(KEY_ERROR_CODE, errorCode);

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
            fileList = new ArrayList<>();
            // optJSONArray returns null for a missing or non-array file_list, which leaves
            // fileList empty instead of failing the parse.
            JSONArray jsonArray = jsonObj.optJSONArray(KEY_FILE_LIST);
            if (jsonArray != null) {
                int count = jsonArray.length();
                for (int i = 0; i < count; ++i) {
                    String path = jsonArray.getString(i);
                    fileList.add(path);
                }
            }
            // optInt gives 0 when error_code is absent or cannot be read as a number.
            errorCode = jsonObj.optInt(KEY_ERROR_CODE);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
