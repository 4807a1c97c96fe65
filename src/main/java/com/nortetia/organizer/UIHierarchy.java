/*
 * Keeps an ordered record of UI screens as a list of UIEntry string maps, and converts it to and
 * from a JSON array string. push appends at the end and top reads the last entry, while popFirst
 * takes from the front, so the list is read from both ends. popTo and remove find entries by their
 * activity value only, which matches UIEntry.equals. toString and fromString round-trip the list,
 * and fromString adds to whatever the list already holds.
 */
package com.nortetia.organizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIHierarchy {  
	
	public static final String UI_ORGANIZER_HOME	= "organizer_home";
	public static final String UI_MUSIC				= "music";
	public final static String UI_BOOKMARK			= "bookmark";
	public static final String UI_PHOTO             = "photo";
	public final static String UI_DOCUMENT          = "document";
	public final static String UI_PHOTO_VIEWER      = "photo_viewer";
	public final static String UI_PHOTO_GRID		= "photo_grid";
	public static final String UI_VIDEO             = "video";
	public static final String UI_PHOTO_REMOTE      = "photo_remote";
	
	// music tab constants
	public static final String TAB_ALL				= "all";
	public static final String TAB_ARTIST			= "artist";
	public static final String TAB_PLAYLIST			= "playlist";
	public static final String TAB_ALBUM			= "album";
	
	// keys for saving hierarchy entry data
	public static final String KEY_TAB 				= "tab";
	public static final String KEY_ACTIVITY			= "activity";
	public static final String KEY_BUCKET			= "bucket";
	public static final String KEY_FILE_PATH		= "file_path";
	public static final String KEY_USER_CATETORY 	= "user_category";
	// keys for saving music tab subtab data
	public static final String KEY_MUSIC_SUB_ITEM	= "music_sub_item";
	
	/**
	 * One screen record: a string map keyed by the KEY_ constants, read and written through the
	 * getters and setters below and serialized by toJSON. A getter returns null for a key that was
	 * never set.
	 */
	public static class UIEntry {
	    private Map<String, String> dict = new HashMap<String, String>();
	    
	    public UIEntry() {
	        
	    }
	    
	    /**
	     * Copies the six known keys from the JSON object and ignores any other keys. optString
	     * gives an empty string for a missing key, so entries built here never hold null; for
	     * example, {"activity":"music"} yields activity "music" and five empty strings.
	     */
	    public UIEntry(JSONObject jsonObject) {
	        dict.put(KEY_ACTIVITY, jsonObject.optString(KEY_ACTIVITY));
	        dict.put(KEY_BUCKET, jsonObject.optString(KEY_BUCKET));
	        dict.put(KEY_FILE_PATH, jsonObject.optString(KEY_FILE_PATH));
	        dict.put(KEY_USER_CATETORY, jsonObject.optString(KEY_USER_CATETORY));
	        dict.put(KEY_TAB, jsonObject.optString(KEY_TAB));
	        dict.put(KEY_MUSIC_SUB_ITEM, jsonObject.optString(KEY_MUSIC_SUB_ITEM));
	    }
	    
	    public String getActivity() {
	        return dict.get(KEY_ACTIVITY);
	    }
	    
	    public String getBucket() {
	        return dict.get(KEY_BUCKET);
	    }
	    
	    public String getFilePath() {
	        return dict.get(KEY_FILE_PATH);
	    }
	    
	    public String getTab() {
	        return dict.get(KEY_TAB);
	    }
	    
	    public String getMusicSubItem() {
	        return dict.get(KEY_MUSIC_SUB_ITEM);
	    }
	    
	    public String getUserCategory() {
	        return dict.get(KEY_USER_CATETORY);
	    }
	    
	    public void setActivity(String value) {
	        dict.put(KEY_ACTIVITY, value);
	    }
	    
	    public void setBucket(String value) {
	        dict.put(KEY_BUCKET, value);
	    }
	    
	    public void setFilePath(String filePath) {
	        dict.put(KEY_FILE_PATH, filePath);
	    }
	    
	    public void setTab(String value) {
	        dict.put(KEY_TAB, value);
	    }

        public void setMusicSubItem(String value) {
            dict.put(KEY_MUSIC_SUB_ITEM, value);
        }
        
        public void setUserCategory(String value) {
            dict.put(KEY_USER_CATETORY, value);
        }
        
        /**
         * Writes the six keys into a new object. org.json's put drops a key whose value is null,
         * so unset fields are absent from the output and come back as empty strings through the
         * JSON constructor.
         */
        public JSONObject toJSON() {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put(KEY_ACTIVITY, getActivity());
                jsonObj.put(KEY_BUCKET, getBucket());
                jsonObj.put(KEY_FILE_PATH, getFilePath());
                jsonObj.put(KEY_USER_CATETORY, getUserCategory());
                jsonObj.put(KEY_TAB, getTab());
                jsonObj.put(KEY_MUSIC_SUB_ITEM, getMusicSubItem());
            } catch (JSONException e) {
                // On a JSONException the object filled so far is still returned.
                e.printStackTrace();
            }
            return jsonObj;
        }
        
        /**
         * Two entries are equal when their activity strings match; the other keys are not
         * compared. An entry whose activity is null equals nothing, not even itself, so remove
         * leaves the list untouched for a null name.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof UIEntry) {
                UIEntry entry = (UIEntry)o;
                String myActivity = getActivity();
                String theirActivity = entry.getActivity();
                if (myActivity == null) {
                    return false;
                } else {
                    return myActivity.equals(theirActivity);
                }
            } else {
                return false;
            }
        }
	}
        
    // each UI push another entry
    private List<UIEntry> uiHierarchy = new ArrayList<UIEntry>();  

    /**
     * Appends at the end, the position that top reads.
     */
    public void push(UIEntry entry) {  
        uiHierarchy.add(entry);  
    }  
    
    /**
     * Takes the oldest entry, the first one pushed, rather than the newest. Returns null when the
     * list is empty.
     */
    public UIEntry popFirst() {  
        return uiHierarchy.size() == 0 ? null : uiHierarchy.remove(0);  
    }
    
    /**
     * Returns the most recently pushed entry without removing it. On an empty list,
     * ArrayList.get(-1) throws IndexOutOfBoundsException.
     */
    public UIEntry top() {  
        return uiHierarchy.get(uiHierarchy.size() - 1);  
    }
    
    /**
     * Pop out all the entries that after the @ui
     */
    public void popTo(String ui) {
        // index stops at the first entry whose activity equals ui, or reaches size when none
        // matches, in which case the loop below removes nothing. Example: activities [home, music,
        // photo, video] with ui "music" give index 1, then photo and video are removed, leaving
        // [home, music].
        int index = 0;
        for (UIEntry entry : uiHierarchy) {
            if (entry.getActivity().equals(ui)) {
                break;
            }
            index++;
        }
        while (uiHierarchy.size() > index + 1) {
            uiHierarchy.remove(index + 1);
        }
    }
    
    /**
     * Remove the entry given by @ui
     */
    public void remove(String ui) {
        // A probe entry that holds only the activity. ArrayList.remove(Object) compares using
        // equals, so any entry with that activity matches whatever its other keys hold. Each call
        // removes one match, so the loop runs until every duplicate is gone.
        UIEntry entry = new UIEntry();
        entry.setActivity(ui);
        while (uiHierarchy.remove(entry))
            ;
    }
    
    /**
     * Clear the hierarchy.
     */
    public void clear() {
        uiHierarchy.clear();
    }
    
    /**
     * Save the UIHierarchy to JSON string
     */
    @Override
    public String toString() {
        // Serializes entries in list order, front first, indented by two spaces. Returns null if
        // the array cannot be rendered.
        JSONArray jsonArray = new JSONArray();
        for (UIEntry entry : uiHierarchy) {
            JSONObject jsonObj = entry.toJSON();
            jsonArray.put(jsonObj);
        }
        String jsonString = null;
        try {
            jsonString = jsonArray.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }
    
    /**
     * Load the UIHierarchy from JSON string
     */
    public boolean fromString(String string) {
        // Entries are appended to the current list, not swapped in, so call clear first to replace
        // it. A parse failure partway through leaves the entries read before it in the list and
        // returns false. An element that is not an object also throws here.
        try {
            JSONArray jsonArray = new JSONArray(string);
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                UIEntry uiEntry = new UIEntry(jsonObj);
                uiHierarchy.add(uiEntry);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    
}
