/*
 * Defines the column names and CREATE TABLE statement for rows that tie a collection id to a file
 * id with an integer order; all five columns are NOT NULL.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class CollectionEntryTable implements BaseColumns, VersionColumns {

    public static final String TABLE_NAME = "collection_entry_table";

    public static final String COLLECTION_ID = "collection_id";
    public static final String FILE_ID = "file_id";
    public static final String ORDER = "collection_order";

    /**
     * Each format call yields one column line, and only the last one lacks a comma, which SQLite
     * requires before the closing parenthesis.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s,\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY ")
            + String.format("%s %s %s,\n", _VERSION, "INTEGER", "NOT NULL")
            + String.format("%s %s %s,\n", COLLECTION_ID, "INTEGER", "NOT NULL ")
            + String.format("%s %s %s,\n", FILE_ID, "INTEGER", "NOT NULL ")
            + String.format("%s %s %s\n", ORDER, "INTEGER", "NOT NULL ")
            + ");";
}
