/*
 * Defines a table of named playlists with a required name, plus a statement that clears every row.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class PlaylistTable implements BaseColumns, VersionColumns {

    public static final String TABLE_NAME = "playlist_table";
    public static final String DELETE_TABLE_SQL = "DELETE FROM " + TABLE_NAME;

    public static final String NAME = "name";

    /**
     * NAME has no UNIQUE constraint, so two playlists may share a name and differ only by _ID.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s,\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY")
            + String.format("%s %s %s,\n", _VERSION, "INTEGER", "NOT NULL")
            + String.format("%s %s %s\n", NAME, "TEXT", "NOT NULL ")
            + ");";
}
