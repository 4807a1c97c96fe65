/*
 * Serializes a list of file paths under file_list in a JSON object tagged delete_file_signal and
 * reads them back, with the same layout as the delete request apart from the type text.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteFileSignal extends MessageBody {
    public List<String> list;

    public DeleteFileSignal(List<String> fileList) {
        this.list = fileList;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "delete_file_signal");
            JSONArray array = new JSONArray();
            // Paths are added in list order and parseJson reads them by index, so their order
            // survives a round trip.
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
            list = new ArrayList<>();
            JSONArray array = object.getJSONArray("file_list");
            for (int i = 0, size = array.length(); i < size; i++) {
                // getString turns a non-string element, such as a number, into its text form
                // instead of failing.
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
