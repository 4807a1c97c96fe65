/*
 * Groups string keys, string type values, integer send purposes 0 to 5 and integer file kinds 0 to
 * 4, with 0 meaning unset.
 */
package com.nortetia.organizer.io;

public class FileExtraInfo {
    /**
     * These fields are static but not final, so they are not compile-time constants and cannot be
     * used as switch case labels.
     */
    public static String KEY_ORIGINAL_NAME = "original_file";
    public static String KEY_TYPE = "type";
    public static String KEY_PURPOSE = "purpose";

    public static String VALUE_TYPE_THUMBNAIL = "thumbnail";
    public static String VALUE_TYPE_NORMAL = "normal";
    public static String VAULE_TYPE_BOOKMARK = "bookmark";
    public static String VALUE_TYPE_SYNCDB = "sync_db";
    public static String VALUE_TYPE_PRELOAD = "preload";

    public static int SEND_FILE_ONLY = 0;
    public static int SEND_FILE_OPEN = 1;
    public static int SEND_FILE_BACK = 2;
    public static int SEND_FILE_SYNC = 3;
    public static int SEND_FILE_REFRESH = 4;
    public static int SEND_FILE_UPDATE = 5;

    public static int FILE_TYPE_UNSET = 0;
    public static int FILE_TYPE_PHOTO = 1;
    public static int FILE_TYPE_VIDEO = 2;
    public static int FILE_TYPE_AUDIO = 3;
    public static int FILE_TYPE_DOC = 4;
}
