/*
 * Opens the download database through one lazily built instance tied to the application context.
 * It creates a single table whose rows pair an integer id with a text column holding a download
 * serialized as JSON.
 */
package com.drarenex.statussaver.downloader.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarenex.statussaver.StatusViewerApplication;

public class DownloadDataSqliteHelper extends SQLiteOpenHelper
{

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "FastVideoDownload.db";
    private static DownloadDataSqliteHelper smInstance = null;

    /**
     * Synchronized so threads racing on the first call still share one instance.
     */
    public synchronized static DownloadDataSqliteHelper getInstance()
    {
        if (smInstance == null)
        {
            smInstance = new DownloadDataSqliteHelper(StatusViewerApplication.getContext());
        }
        return smInstance;
    }

    private static final String TEXT_TYPE = " TEXT";
    /**
     * Builds e.g. CREATE TABLE downloaddatastringsqlite (_id INTEGER PRIMARY
     * KEY,download_data_json TEXT ).
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + VideoDownloadColumnData.VideoEntry.TABLE_NAME + " (" +
                    VideoDownloadColumnData.VideoEntry._ID + " INTEGER PRIMARY KEY," +
                    VideoDownloadColumnData.VideoEntry.COLUMN_NAME_DOWN_JSON + TEXT_TYPE +
                    " )";

    private DownloadDataSqliteHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Overriding this replaces SQLiteOpenHelper's default, which throws when the stored
        // version is newer than DATABASE_VERSION.
        onUpgrade(db, oldVersion, newVersion);
    }
}
