/*
 * Stores each download record as a Gson JSON string in one column and rebuilds records from those
 * rows. A record's id links it to its row: -1 means not yet saved, so the first save inserts and
 * keeps the new row id, and later saves overwrite that row. The JSON and id are taken while
 * holding a lock on the record's download queue. getAllEntries reads rows newest first and picks
 * the M3u8 or plain type from the JSON text. It returns live records and hands deleted ones back
 * through a second list.
 */
package com.drarenex.statussaver.downloader.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.gson.Gson;
import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.m3u8.M3u8DownloadFileData;

import java.io.File;
import java.util.ArrayList;

public class DownloadSQLiteUtility
{

    /**
     * Writes nothing for a null record, one without a queue, or one marked deleted.
     */
    public static void insertObjectToDB(DownloadFileData downloadFileData, SQLiteDatabase sqliteDatabase)
    {
        if (downloadFileData == null)
            return;

        if (downloadFileData.getDownloadQueue() == null)
            return;

        if (downloadFileData.isDeleted())
        {
            return;
        }

        String data = null;
        long rowId = -1;
        // Both are read while holding the queue's monitor, so code that changes the queue under
        // the same lock can't interleave.
        synchronized (downloadFileData.getDownloadQueue())
        {
            data = new Gson().toJson(downloadFileData);
            rowId = downloadFileData.getId();
        }

        if (data != null)
        {
            // db.insert returns -1 on failure, which leaves the id at -1 so the next save tries an
            // insert again.
            if (rowId == -1)
            {
                rowId = insertDataToDB(data, sqliteDatabase);
                downloadFileData.setId(rowId);
            }
            else
            {
                updateDBData(rowId, data, sqliteDatabase);
            }
        }
    }

    /**
     * Saves an M3u8 record; force saves it even when it is marked deleted. Returns false only when
     * nothing was tried, and true even if the insert returned -1.
     */
    public static boolean insertObjectToDB(M3u8DownloadFileData downloadFileData, SQLiteDatabase sqliteDatabase, boolean force)
    {
        if (downloadFileData == null || downloadFileData.mM3u8Link == null)
            return false;

        if (downloadFileData.isDeleted() && force == false)
        {
            return false;
        }

        String data = null;
        long rowId = -1;
        // Same snapshot rule as above, but under the link's segment queue.
        synchronized (downloadFileData.mM3u8Link.mSegmentDownloadQueue)
        {
            data = new Gson().toJson(downloadFileData);
            rowId = downloadFileData.getId();
        }

        if (data != null)
        {
            if (rowId == -1)
            {
                rowId = insertDataToDB(data, sqliteDatabase);
                downloadFileData.setId(rowId);
            }
            else
            {
                updateDBData(rowId, data, sqliteDatabase);
            }
        }
        return true;
    }

    private static long insertDataToDB(String data, SQLiteDatabase db)
    {
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(VideoDownloadColumnData.VideoEntry.COLUMN_NAME_DOWN_JSON, data);

        // Insert the new row, returning the primary key value of the new row
        return db.insert(VideoDownloadColumnData.VideoEntry.TABLE_NAME, null, values);
    }

    private static long updateDBData(long rowId, String data, SQLiteDatabase db)
    {
        // New value for one column
        ContentValues values = new ContentValues();
        values.put(VideoDownloadColumnData.VideoEntry.COLUMN_NAME_DOWN_JSON, data);

        // Which row to update, based on the row id
        String selection = VideoDownloadColumnData.VideoEntry._ID + " LIKE ?";
        String[] selectionArgs = {String.valueOf(rowId)};

        // Returns the number of rows changed; both save methods ignore it.
        return db.update(
                VideoDownloadColumnData.VideoEntry.TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }

    /**
     * toBeDeleted must be non-null; deleted rows go there instead of into the returned list.
     */
    public static ArrayList<IDownloadFileData> getAllEntries(SQLiteDatabase db, ArrayList<IDownloadFileData> toBeDeleted)
    {
        ArrayList<IDownloadFileData> downloadObjectList = new ArrayList<>();
        Cursor cursor = db.query(VideoDownloadColumnData.VideoEntry.TABLE_NAME, //table
                new String[]{VideoDownloadColumnData.VideoEntry._ID, VideoDownloadColumnData.VideoEntry.COLUMN_NAME_DOWN_JSON},
                null, null, null, null, VideoDownloadColumnData.VideoEntry._ID + " DESC");

        // An empty table skips the loop and returns an empty list.
        if (cursor.moveToFirst())
        {
            Gson gson = new Gson();
            do
            {
                try
                {
                    int columnIndex = cursor.getColumnIndex(VideoDownloadColumnData.VideoEntry.COLUMN_NAME_DOWN_JSON);
                    // A missing _id column throws here, and the catch below skips just this row.
                    long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(VideoDownloadColumnData.VideoEntry._ID));

                    if (columnIndex > -1)
                    {
                        String jsonData = cursor.getString(columnIndex);
                        // The M3u8 type is chosen when the JSON text contains mM3u8Link; a NULL
                        // column makes contains throw, which skips the row.
                        if (jsonData.contains("mM3u8Link"))
                        {

                            M3u8DownloadFileData m3u8DownloadFileData = gson.fromJson(jsonData, M3u8DownloadFileData.class);
                            // The id comes from the cursor, not the JSON, so the next save updates
                            // this same row.
                            m3u8DownloadFileData.setId(rowId);
                            if (!m3u8DownloadFileData.isDeleted())
                            {
                                // Unfinished downloads are kept; finished ones are kept only while
                                // isFileExists finds their file.
                                boolean isKept = (!m3u8DownloadFileData.isIsFinished() || (m3u8DownloadFileData.isIsFinished() && DownloadSQLiteUtility.isFileExists(m3u8DownloadFileData)));

                                if (isKept)
                                {
                                    downloadObjectList.add(m3u8DownloadFileData);
                                }
                            }

                            if (m3u8DownloadFileData.isDeleted())
                            {
                                toBeDeleted.add(m3u8DownloadFileData);
                            }
                        }
                        else
                        {
                            DownloadFileData downloadFileData = gson.fromJson(jsonData, DownloadFileData.class);
                            downloadFileData.setId(rowId);

                            if (!downloadFileData.isDeleted())
                            {
                                boolean isKept = (!downloadFileData.isIsFinished() || (downloadFileData.isIsFinished() && DownloadSQLiteUtility.isFileExists(downloadFileData)));

                                if (isKept)
                                {
                                    downloadObjectList.add(downloadFileData);
                                    // Only kept plain records get handleHalfDownloaded; M3u8
                                    // records are returned as parsed.
                                    downloadFileData.handleHalfDownloaded();
                                }

                            }

                            if (downloadFileData.isDeleted())
                            {
                                toBeDeleted.add(downloadFileData);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A row that fails to parse or read is logged and skipped, and the loop goes
                    // on.
                    ex.printStackTrace();
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return downloadObjectList;
    }

    /**
     * Checks, in order, a MediaStore URI, which must open with a size above zero, then a direct
     * path, then location plus file name. An error outside the URI branch returns true, which
     * keeps a record whose file can't be checked.
     */
    public static boolean isFileExists(IDownloadFileData downloadFileData)
    {
        try
        {
            if (downloadFileData.getMediaStoreUri() != null)
            {
                ParcelFileDescriptor read = null;
                try
                {
                    read = StatusViewerApplication.getContext().getContentResolver().openFileDescriptor(Uri.parse(downloadFileData.getMediaStoreUri()), "r");
                    if (read != null && read.getStatSize() > 0)
                    {
                        read.close();
                        return true;
                    }
                    else
                    {
                        if (read != null)
                        {
                            read.close();
                        }
                        return false;
                    }
                }
                catch (Exception ex)
                {
                    // Any failure opening the URI counts as missing.
                    if (read != null)
                    {
                        read.close();
                    }
                    ex.printStackTrace();
                }
                return false;
            }
            else if (downloadFileData.getDirectLink() != null)
            {
                File file = new File(downloadFileData.getDirectLink());
                return file.exists();
            }
            else
            {
                // E.g. location dir and name a.mp4 give dir/a.mp4.
                String fileName = downloadFileData.getLocation() + "/" + downloadFileData.getFileName();
                File file = new File(fileName);
                return file.exists();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Reached only when an exception escapes the branches above.
        return true;
    }


    /**
     * Returns the number of rows removed, or 0 when none match or the delete throws.
     */
    public static int deleteDataFromDB(long rowId, SQLiteDatabase db)
    {
        try
        {
            // Define 'where' part of query.
            String selection = VideoDownloadColumnData.VideoEntry._ID + " LIKE ?";
            // Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(rowId)};
            // Issue SQL statement.
            return db.delete(VideoDownloadColumnData.VideoEntry.TABLE_NAME, selection, selectionArgs);
        }
        catch (Exception ex)
        {

        }
        return 0;
    }
}
