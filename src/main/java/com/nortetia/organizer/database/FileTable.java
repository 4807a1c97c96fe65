/*
 * Defines the file table: its column names, the statement that creates it, a statement that
 * empties it, and a set of type strings. Path, both times, size and type are required, while
 * descriptive columns such as title, dimensions, album or duration are optional.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class FileTable implements BaseColumns, VersionColumns {

    public static final String TABLE_NAME = "file_table";
    /**
     * Removes every row but keeps the table and its schema, unlike DROP TABLE.
     */
    public static final String DELETE_TABLE_SQL = "DELETE FROM " + TABLE_NAME;

    public static final String FILE_PATH = "path";
    public static final String FILE_CREATE_TIME = "create_time";
    public static final String FILE_LAST_MODIFIED_TIME = "last_modified_time";
    public static final String FILE_SIZE = "size";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String THUMBNAIL = "thumbnail";
    public static final String MIME_TYPE = "mime_type";

    public static final String BUCKET = "bucket";
    public static final String BUCKET_DISPLAY = "bucket_display";
    public static final String DATE_TAKEN = "date_taken";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String ALBUM_NAME = "album";
    public static final String ARTIST_NAME = "artist";
    public static final String DURATION = "duration";
    public static final String TRACK = "track";

    /**
     * Six type strings; TYPE is NOT NULL TEXT, so a row cannot be inserted without some type
     * string.
     */
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_DOCUMENT = "document";
    public static final String TYPE_USER_DOCUMENT = "user_document";
    public static final String TYPE_BOOKMARK = "bookmark";

    /**
     * Columns declared INT get INTEGER affinity in SQLite, the same as INTEGER, so times and sizes
     * given as numbers are stored as integers. Columns formatted with an empty constraint have no
     * NOT NULL, so a row can leave thumbnail, width, duration and the rest as NULL.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s,\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY")
            + String.format("%s %s %s,\n", _VERSION, "INTEGER", "NOT NULL ")
            + String.format("%s %s %s,\n", FILE_PATH, "TEXT", "NOT NULL ")
            + String.format("%s %s %s,\n", FILE_CREATE_TIME, "INT", "NOT NULL ")
            + String.format("%s %s %s,\n", FILE_LAST_MODIFIED_TIME, "INT", "NOT NULL ")
            + String.format("%s %s %s,\n", FILE_SIZE, "INT", "NOT NULL ")
            + String.format("%s %s %s,\n", TYPE, "TEXT", "NOT NULL")
            + String.format("%s %s %s,\n", THUMBNAIL, "TEXT", "")
            + String.format("%s %s %s,\n", MIME_TYPE, "TEXT", "")

            + String.format("%s %s %s,\n", TITLE, "TEXT", "")
            + String.format("%s %s %s,\n", BUCKET, "TEXT", "")
            + String.format("%s %s %s,\n", BUCKET_DISPLAY, "TEXT", "")
            + String.format("%s %s %s,\n", DATE_TAKEN, "INT", "")
            + String.format("%s %s %s,\n", WIDTH, "INT", "")
            + String.format("%s %s %s,\n", HEIGHT, "INT", "")
            + String.format("%s %s %s,\n", ALBUM_NAME, "TEXT", "")
            + String.format("%s %s %s,\n", ARTIST_NAME, "TEXT", "")
            + String.format("%s %s %s,\n", DURATION, "INT", "")
            + String.format("%s %s %s\n", TRACK, "INT", "")
            + ");";
}
