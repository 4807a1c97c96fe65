/*
 * Logcat helpers under tag "RCMP" that print only while ExConstants.DEBUG is true. Callers pass a
 * new Exception() created at the call site. Element 0 of its stack trace is then the caller's own
 * frame, which yields the caller's file, line and method name. Each line reads as "File.java:LINE
 * : method : text".
 */
package com.spring.remotecontrolmediaplayer.util;

import android.util.Log;

public class debugInfo {
    static final String TAG = "RCMP";
    
    /**
     * Reads frame 0 of the stack trace, which is the method and line where eCurLine was
     * constructed, not where it is passed.
     */
    public static int lineNumber(Exception eCurLine){
        return eCurLine.getStackTrace()[0].getLineNumber();
    }
    
    public static String funcName(Exception eCurLine){
        return eCurLine.getStackTrace()[0].getMethodName();
    }
    
    public static String className(Exception eCurLine){
        return eCurLine.getStackTrace()[0].getClassName();
    }
    
    public static String fileName(Exception eCurLine){
        return eCurLine.getStackTrace()[0].getFileName();
    }
    
    public static void logv(Exception eCurLine, String str){
    	if(ExConstants.DEBUG)
           Log.v(TAG, fileName(eCurLine)+":"+lineNumber(eCurLine)+" : "+funcName(eCurLine)+" : "+str);
    }
    
    public static void logd(Exception eCurLine, String str){
    	if(ExConstants.DEBUG)
           Log.d(TAG, fileName(eCurLine)+":"+lineNumber(eCurLine)+" : "+funcName(eCurLine)+" : "+str);
    }
    
    public static void logi(Exception eCurLine, String str){
    	if(ExConstants.DEBUG)
           Log.i(TAG, fileName(eCurLine)+":"+lineNumber(eCurLine)+" : "+funcName(eCurLine)+" : "+str);
    }
    
    public static void logw(Exception eCurLine, String str){
    	if(ExConstants.DEBUG)
           Log.w(TAG, fileName(eCurLine)+":"+lineNumber(eCurLine)+" : "+funcName(eCurLine)+" : "+str);
    }
    
    /**
     * The DEBUG check is repeated here, so callers that skip their own check still log nothing
     * when debugging is off.
     */
    public static void loge(Exception eCurLine, String str){
    	if(ExConstants.DEBUG)
           Log.e(TAG, fileName(eCurLine)+":"+lineNumber(eCurLine)+" : "+funcName(eCurLine)+" : "+str);
    }
}
