/*
 * Defines the column names and CREATE TABLE statement for a table of collections, each with a name
 * text and an extensions text, both required.
 */
package com.nortetia.organizer.database;

import android.provider.BaseColumns;

public abstract class CollectionTable implements BaseColumns, VersionColumns {

    public static final String TABLE_NAME = "collection_table";

    public static final String CATEGORY_NAME = "category_name";
    public static final String EXTENSIONS = "extensions";

    /**
     * _ID is declared INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
     * deleted highest row.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (\n"
            + String.format("%s %s %s,\n", _ID, "INTEGER", "NOT NULL PRIMARY KEY")
            + String.format("%s %s %s,\n", _VERSION, "INTEGER", "NOT NULL")
            + String.format("%s %s %s,\n", CATEGORY_NAME, "TEXT", "NOT NULL ")
            + String.format("%s %s %s\n", EXTENSIONS, "TEXT", "NOT NULL ")
            + ");";
}
