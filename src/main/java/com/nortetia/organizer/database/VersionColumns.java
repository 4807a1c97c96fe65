/*
 * Shares the _VERSION column name with each table class that implements this interface.
 */
package com.nortetia.organizer.database;

public interface VersionColumns {
    public static final String _VERSION = "_version";
}
