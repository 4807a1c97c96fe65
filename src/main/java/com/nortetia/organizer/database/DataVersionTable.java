/*
 * Defines a small versioned table whose only other column is a required integer database id.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class DataVersionTable implements BaseColumns, VersionColumns {

    public static final String TABLE_NAME = "data_version_table";

    public static final String DATABASE_ID = "database_id";

    /**
     * AUTOINCREMENT keeps SQLite from ever reusing an _ID, even after the highest row is deleted.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s,\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY AUTOINCREMENT")
            + String.format("%s %s %s,\n", _VERSION, "INTEGER", "NOT NULL")
            + String.format("%s %s %s\n", DATABASE_ID, "INTEGER", "NOT NULL")
            + ");";
}
