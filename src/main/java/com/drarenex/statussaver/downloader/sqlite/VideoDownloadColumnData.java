package com.drarenex.statussaver.downloader.sqlite;

import android.provider.BaseColumns;

/**
 * Names of the single table that holds each download as a JSON text row.
 */
public class VideoDownloadColumnData
{

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private VideoDownloadColumnData()
    {
    }

    /* Inner class that defines the table contents */
    public static class VideoEntry implements BaseColumns
    {
        /**
         * Renaming this or the column orphans rows already stored on devices.
         */
        public static final String TABLE_NAME = "downloaddatastringsqlite";
        public static final String COLUMN_NAME_DOWN_JSON = "download_data_json";
    }
}
