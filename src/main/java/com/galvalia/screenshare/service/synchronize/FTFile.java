package com.galvalia.screenshare.service.synchronize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes one file transfer. Only the eight fields in asJson cross to the remote side.
 * isCanceled and cancelReason stay local.
 */
public class FTFile {
    /**
     * the package name of the local app
     */
    public String packageName = "";
    
    /**
     * the package of the remote app
     */
    public String remotePackageName = "";
    
    /**
     * the absolute path of the file in the android client(local device)
     */
    public String clientPath = "";
    
    /**
     * the absolute path of the file in the server(remote device)
     */
    public String serverPath = "";
    
    /**
     * for some extra info of this file.
     */
    public String extraInfo = "";
    
    public long fileLength = 0;
    /**
     * the path of the temporary zip file on the client side
     */
    public String zipClientPath = "";
    
    /**
     * the path of the temporary zip file on the server side
     */
    public String zipServerPath = "";
    
    /**
     * set to true, when the Background task that send this file canceled.
     */
    public boolean isCanceled = false;
    
    /**
     * The reason why the operation has been cancelled. 
     */
    public int cancelReason = -7;
    
    /**
     * Constructor
     */
    public FTFile(final String packageName, 
                    final String remotePackageName, 
                    final String clientPath, 
                    final String serverPath,
                    final String extraInfo) {
        this.packageName = packageName;
        this.remotePackageName = remotePackageName;
        this.clientPath = clientPath;
        this.serverPath = serverPath;
        this.extraInfo = extraInfo;
    }
    
    /**
     * Constructor
     */
    public FTFile() {

    }
    
    /**
     * return all fields of this FTFile as a Json, which can be sent to the remote side
     * to create a FTFile object
     * @return json
     */
    public String asJson(){
        // Returns null if JSONObject.put throws.
        String json = null;
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("packageName", packageName);
            jsonObject.put("remotePackageName", remotePackageName);
            jsonObject.put("clientPath", clientPath);
            jsonObject.put("serverPath", serverPath);
            jsonObject.put("extraInfo", extraInfo);
            jsonObject.put("fileLength", fileLength);
            jsonObject.put("zipClientPath", zipClientPath);
            jsonObject.put("zipServerPath", zipServerPath);
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace(System.err);
        }
        
        return json;
    }
    
    /**
     * if all necessary fields have been set
     * @return true
     */
    public boolean isValid(){
        // clientPath is not required, and fileLength 0 passes.
        boolean valid = true;
        if ( TextUtils.isEmpty(packageName)
                || TextUtils.isEmpty(remotePackageName) 
                || TextUtils.isEmpty(serverPath) 
                || fileLength < 0 
                ) {
            valid = false;
        }
        return valid;
    }
    
    /**
     * create a FTFile instance from a json
     * @param json
     * @return instance
     */
    public static FTFile fromJson(String json) {
        // Returns null for null input, for malformed JSON, or when any of the eight keys is
        // missing. The result always has isCanceled false and cancelReason -7.
        FTFile file = null;
        if (json != null) {
            file = new FTFile();
            try {
                JSONObject jsonObject = new JSONObject(json);
                file.packageName = jsonObject.getString("packageName");
                file.remotePackageName = jsonObject.getString("remotePackageName");
                file.clientPath  = jsonObject.getString("clientPath"); 
                file.serverPath = jsonObject.getString("serverPath");
                file.extraInfo = jsonObject.getString("extraInfo");
                file.fileLength = jsonObject.getLong("fileLength");
                file.zipClientPath = jsonObject.getString("zipClientPath");
                file.zipServerPath = jsonObject.getString("zipServerPath");
            } catch (JSONException e) {
                e.printStackTrace(System.err);
                file = null;
            }
        }
        
        return file;
    }

    /**
     * Override equals, needed for comparing background task
     */
    @Override
    public boolean equals(Object o){
        boolean result = false;
        
        // Two files are equal when clientPath and serverPath match. Package names, lengths and
        // cancel state are ignored. The queue lookups in FTFileProcess depend on this.
        if((o != null) && (o instanceof FTFile)) {
            FTFile temp = (FTFile)o;
            if (this == temp) {
                result = true;
            } else {
                if (isStringEqual(this.clientPath, temp.clientPath) &&
                        isStringEqual(this.serverPath, temp.serverPath)) { 
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    private boolean isExtraEqual(String src, String dst){
        if (src != null && dst != null) {
            return src.equals(dst);
        }
        return true;
    }
    
    /**
     * Null-safe: two nulls are equal, and one null is not equal to a string.
     */
    private boolean isStringEqual(String src, String dst) { 
        if (src == null && dst == null ) {
            return true; 
        } else {  
            if(src == null || dst == null) {
                return false; 
            }
        } 
        return src.equals(dst); 
    }
}
