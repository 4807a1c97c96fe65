/*
 * Carries a list of file paths in a JSON object tagged delete_file under the key file_list;
 * parseJson rebuilds the list from that array and ignores the type key.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFileRequest extends MessageBody {
    public List<String> list;

    public DeleteFileRequest(List<String> fileList) {
        this.list = fileList;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "delete_file");
            JSONArray array = new JSONArray();
            // An empty list produces an empty file_list array, which parses back to an empty list.
            for (String path: list) {
                array.put(path);
            }
            json.put("file_list", array);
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
            // list is replaced before the array is read, so a missing file_list leaves an empty
            // list behind and returns false.
            list = new ArrayList<>();
            JSONArray array = object.getJSONArray("file_list");
            for (int i = 0, size = array.length(); i < size; i++) {
                String path = array.getString(i);
                list.add(path);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
