/*
 * Defines a table holding only an integer _id primary key, with no _VERSION column because it
 * implements BaseColumns alone.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class IDTable implements BaseColumns {

    public static final String TABLE_NAME = "id_table";

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY")
            + ");";
}
