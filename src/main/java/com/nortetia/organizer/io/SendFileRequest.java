/*
 * Requests that a list of files be sent, with a purpose code and a silent flag. toJson writes the
 * purpose under FileExtraInfo.KEY_PURPOSE, the flag under send_silent and the paths as a file_list
 * array. parseJson reads them back, treating purpose and silent as optional and the file list as
 * required.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendFileRequest extends MessageBody {

    public List<String> fileList;
    /**
     * Defaults to 0 and is not a constructor argument, so it must be assigned before toJson to
     * send any other value.
     */
    public int purpose = 0;
    public boolean silent; // Do we send the request silently?

    public SendFileRequest(List<String> fileList, boolean silent) {
        this.fileList = fileList;
        this.silent = silent;
    }

    public String toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.putOpt(KEY_MESSAGE_TYPE, MSG_TYPE_SEND_FILE_REQUEST);
            // The purpose key is taken from FileExtraInfo, not from KEY_SEND_FILE_PURPOSE as in
            // PreloadFileRequest, so the two messages store purpose under keys defined in
            // different classes.
            jsonObj.putOpt(FileExtraInfo.KEY_PURPOSE, purpose);
            jsonObj.putOpt(KEY_SILENT_SEND, silent);
            JSONArray jsonArray = new JSONArray();
            for (String path : fileList) {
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

            // When purpose or send_silent is missing, optInt and optBoolean fall back to 0 and
            // false.
            purpose = jsonObj.optInt(FileExtraInfo.KEY_PURPOSE);

            fileList = new ArrayList<>();

            silent = jsonObj.optBoolean(KEY_SILENT_SEND);

            // file_list is mandatory here: without it getJSONArray throws and the request is
            // rejected.
            JSONArray jsonArray = jsonObj.getJSONArray(KEY_FILE_LIST);
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                String path = jsonArray.getString(i);
                fileList.add(path);
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
