/*
 * Defines a table whose rows record a table name as text and an integer entry key, each row
 * versioned through _VERSION.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class DeleteActionTable implements BaseColumns, VersionColumns {

    public static final String TABLE_NAME = "delete_action_table";

    public static final String ACTION_TABLE_NAME = "action_table_name";
    public static final String ACTION_ENTRY_KEY = "action_entry_key";

    /**
     * AUTOINCREMENT makes each new _ID larger than any the table has issued before, so ids follow
     * insertion order.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s,\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY AUTOINCREMENT")
            + String.format("%s %s %s,\n", _VERSION, "INTEGER", "NOT NULL")
            + String.format("%s %s %s,\n", ACTION_TABLE_NAME, "TEXT", "NOT NULL ")
            + String.format("%s %s %s\n", ACTION_ENTRY_KEY, "INTEGER", "NOT NULL ")
            + ");";
}
