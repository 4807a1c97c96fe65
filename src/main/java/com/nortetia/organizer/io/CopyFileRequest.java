/*
 * Carries file paths, an integer purpose and a silent flag, written to and read from a JSON object
 * tagged copy_file_request under matching keys; a JSONException yields null or false.
 */
package com.nortetia.organizer.io;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyFileRequest extends MessageBody {
    public List<String> list;
    public int purpose; // see list defined in FileExtraInfo
    public boolean silent;

    public CopyFileRequest(List<String> fileList, int purpose, boolean silent) {
        this.list = fileList;
        this.purpose = purpose;
        this.silent = silent;
    }

    /**
     * A null list throws NullPointerException from the loop, which the JSONException catch does
     * not handle.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", "copy_file_request");
            json.put("send_file_purpose", purpose);
            json.put("send_silent", silent);
            JSONArray array = new JSONArray();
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
            // Fields are set one by one, so a failure partway leaves earlier ones changed: a
            // missing file_list keeps the new purpose and silent and leaves an empty list. The
            // type key is never checked.
            purpose = object.getInt("send_file_purpose");
            silent = object.getBoolean("send_silent");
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
