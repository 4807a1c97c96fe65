/*
 * Defines the column names and CREATE TABLE statement for rows that place a file id in a playlist
 * id at an integer play position; all columns are NOT NULL.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class PlaylistEntryTable implements BaseColumns, VersionColumns {

    public static final String TABLE_NAME = "playlist_entry_table";

    public static final String PLAYLIST_ID = "playlist_id";
    public static final String FILE_ID = "file_id";
    public static final String ORDER = "play_order";

    /**
     * Nothing here stops the same file id appearing twice in one playlist, since only _ID is a
     * key.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s,\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY")
            + String.format("%s %s %s,\n", _VERSION, "INTEGER", "NOT NULL")
            + String.format("%s %s %s,\n", PLAYLIST_ID, "INTEGER", "NOT NULL ")
            + String.format("%s %s %s,\n", FILE_ID, "INTEGER", "NOT NULL ")
            + String.format("%s %s %s\n", ORDER, "INTEGER", "NOT NULL ")
            + ");";
}
