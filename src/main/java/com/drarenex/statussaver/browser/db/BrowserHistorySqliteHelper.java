/*
 * Stores visited pages and bookmarks in two SQLite tables with the same columns, except that the
 * bookmark table adds a folder column. The constructor opens one writable handle and keeps it.
 * Every query method first checks that handle and swallows exceptions, so a closed database or a
 * failed statement shows up as an empty list, 0 or a silent no-op rather than an exception. Both
 * insert paths delete rows with the same URL first, so each exact URL keeps a single row with a
 * fresh id and timestamp. After close() the instance only returns empty results.
 */
package com.drarenex.statussaver.browser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;

import java.util.ArrayList;
import java.util.List;

/**<p>Manage user visited links and bookmarks.</p>*/
public class BrowserHistorySqliteHelper extends SQLiteOpenHelper {

    /**
     * Set once in the constructor and nulled by close(). Every method reads and writes through
     * this handle instead of calling getWritableDatabase again.
     */
    private SQLiteDatabase mSQLiteDatabase;
    /**
     * Raising this makes onUpgrade drop both tables, erasing all stored history and bookmarks.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "uservisitedmanager";
    private static final String TABLE_USER_VISITED = "uservisitedtable";
    private static final String TABLE_BOOKMARK = "bookmark";
    private static final String KEY_ID = "id";
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String VISITED_AT = "visted_time";
    private static final String KEY_FOLDER = "bookmark_folder";



    public BrowserHistorySqliteHelper(Context context) {
        // The application context is passed so the helper does not keep a shorter-lived context
        // alive.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate or onUpgrade on first use, before any other
        // method is called.
        mSQLiteDatabase = getWritableDatabase();
    }

    public boolean isOpen() {
        try {
            if (mSQLiteDatabase != null && mSQLiteDatabase.isOpen()) return true;
        } catch (Exception ignored) { }
        return false;
    }

    @Override
    public synchronized void close() {
        try {
            if (mSQLiteDatabase != null) {
                mSQLiteDatabase.close();
                mSQLiteDatabase = null;
            }
        } catch (Exception ignored) { }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase pSQLiteDatabase) {
        try {
            // This column order fixes the cursor indexes the readers use: 0 id, 1 url, 2 title, 3
            // folder, 4 visited time.
            String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARK + "("
                    + KEY_ID + " INTEGER PRIMARY KEY," + KEY_URL + " TEXT,"
                    + KEY_TITLE + " TEXT," + KEY_FOLDER + " TEXT,"+VISITED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP)";
            pSQLiteDatabase.execSQL(CREATE_BOOKMARK_TABLE);

            // With no folder column, the visited time sits at index 3 in this table.
            String CREATE_UESR_VISITED_TABLE = "CREATE TABLE "+TABLE_USER_VISITED +"("+KEY_ID+" INTEGER PRIMARY KEY,"
                    +KEY_URL+" TEXT,"+KEY_TITLE+" TEXT,"+VISITED_AT+" DATETIME DEFAULT CURRENT_TIMESTAMP)";
            pSQLiteDatabase.execSQL(CREATE_UESR_VISITED_TABLE);
        } catch (Exception ignored) { }
    }

    @Override
    public void onUpgrade(SQLiteDatabase pSQLiteDatabase, int oldVersion, int newVersion) {
        try
        {
            // Drops rather than migrates, so any upgrade discards all data before onCreate
            // rebuilds the tables.
            pSQLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_USER_VISITED);
            pSQLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_BOOKMARK);
            onCreate(pSQLiteDatabase);
        }catch (Exception ignored) { }
    }

    /**
     * SQL "=" compares exactly and is case-sensitive here, unlike the case-insensitive URL set in
     * BookmarkSqliteUtlity. Returns the number of rows removed, or 0 on failure.
     */
    public synchronized int deleteBookmarkItem(String pUrl) {
        if (isDatabaseClosed())
            return 0;

        try {
            return mSQLiteDatabase.delete(TABLE_BOOKMARK, KEY_URL + " = ?", new String[]{pUrl});
        } catch (Exception ignored) { return 0; }
    }

    public void deleteBookmarkItem(int pId) {
        if (isDatabaseClosed()) return;
        try {
            mSQLiteDatabase.delete(TABLE_BOOKMARK,KEY_ID+" = ?",new String[]{Integer.toString(pId)});
        } catch (Exception ignored) { }
    }

    public void deleteUserVisitedUrl(int pId)
    {
        try {
            if(isDatabaseClosed()) return;
            mSQLiteDatabase.delete(TABLE_USER_VISITED,KEY_ID+" = ?",new String[]{Integer.toString(pId)});
        } catch (Exception ignored) { }
    }


    /**
     * Deleting the URL before inserting means a revisit leaves one row, with a new id and a
     * default timestamp, instead of piling up duplicates.
     */
    public synchronized void visitHistoryItem(String pUrl, String pTitle) {
        try {
            if(isDatabaseClosed()) return;
            mSQLiteDatabase.delete(TABLE_USER_VISITED,KEY_URL+" = ?",new String[]{pUrl});
            ContentValues pContentValues = new ContentValues();
            pContentValues.put(KEY_URL, pUrl);
            pContentValues.put(KEY_TITLE, pTitle);
            mSQLiteDatabase.insert(TABLE_USER_VISITED, null, pContentValues);
        } catch (Exception ignored) { }
    }

    /**
     * Same delete-then-insert pattern: re-adding a URL replaces its title and folder and resets
     * its time.
     */
    public void addBookmarkItem(WebHistoryLinkData pData) {
        try {
            if(isDatabaseClosed()) return;
            mSQLiteDatabase.delete(TABLE_BOOKMARK,KEY_URL+" = ?",new String[]{pData.getUrl()});
            ContentValues pContentValues = new ContentValues();
            pContentValues.put(KEY_URL, pData.getUrl());
            pContentValues.put(KEY_TITLE, pData.getTitle());
            pContentValues.put(KEY_FOLDER, pData.getFolder());
            mSQLiteDatabase.insert(TABLE_BOOKMARK, null, pContentValues);
        } catch (Exception ignored) { }
    }



    /**
     * Returns at most 5 history rows whose title or URL contains the text, e.g. "news" becomes the
     * pattern "%news%". Any % or _ in the text acts as a wildcard. Without ORDER BY, which 5 rows
     * are chosen follows the table's scan order.
     */
    public List<WebHistoryLinkData> findUrlContaining(String pText) {
        List<WebHistoryLinkData> pHistoryDataList = new ArrayList<>();
        if (isDatabaseClosed()) return pHistoryDataList;
        try {
            String pQuery = "SELECT * FROM " + TABLE_USER_VISITED + " WHERE " + KEY_TITLE + " LIKE ? OR " + KEY_URL +" LIKE ? LIMIT 5";
            String pPattern = "%" + pText + "%";
            Cursor pCursor = mSQLiteDatabase.rawQuery(pQuery, new String[]{pPattern, pPattern});
            // Reads from the last row backwards, so the list comes out in the reverse of the
            // query's row order.
            if (pCursor.moveToLast()) {
                int count = 0;
                do {
                    WebHistoryLinkData pHistoryData = new WebHistoryLinkData();
                    // The id is read as text and parsed back into an int.
                    pHistoryData.setID(Integer.parseInt(pCursor.getString(0)));
                    pHistoryData.setUrl(pCursor.getString(1));
                    pHistoryData.setTitle(pCursor.getString(2));
                    pHistoryData.setImageId(R.drawable.ic_history);
                    pHistoryDataList.add(pHistoryData);
                    count++;
                }while (pCursor.moveToPrevious()&&count<5);
            }
            pCursor.close();
        } catch (Exception ignored) { }
        return pHistoryDataList;
    }


    /**
     * Returns every history row in query order, including the visited time from index 3. A closed
     * database gives an empty list.
     */
    public List<WebHistoryLinkData> getAllUserVisitedLink()
    {
        List<WebHistoryLinkData> pHistoryDataList = new ArrayList<>();
        try {
            if(isDatabaseClosed()) {
                return pHistoryDataList;
            }

            String selectQuery = "SELECT * FROM " + TABLE_USER_VISITED;
            Cursor pCursor = mSQLiteDatabase.rawQuery(selectQuery, null);
            if (pCursor.moveToFirst()) {
                do {
                    WebHistoryLinkData pHistoryData = new WebHistoryLinkData();
                    pHistoryData.setID(Integer.parseInt(pCursor.getString(0)));
                    pHistoryData.setUrl(pCursor.getString(1));
                    pHistoryData.setTitle(pCursor.getString(2));
                    pHistoryData.setUpdatedTime(pCursor.getString(3));
                    pHistoryData.setImageId(R.drawable.ic_history);
                    pHistoryDataList.add(pHistoryData);
                } while (pCursor.moveToNext());
            }
            pCursor.close();
        } catch (Exception ignored) { }
        return pHistoryDataList;
    }

    /**
     * Bookmark rows carry the folder at index 3 and the time at index 4, and get the bookmarked
     * icon instead of the history one.
     */
    public List<WebHistoryLinkData> getAllBookmarkItems() {
        List<WebHistoryLinkData> pHistoryDataList = new ArrayList<>();
        if (isDatabaseClosed()) return pHistoryDataList;
        try {
            String selectQuery = "SELECT * FROM "+TABLE_BOOKMARK;
            Cursor pCursor = mSQLiteDatabase.rawQuery(selectQuery, null);
            if (pCursor.moveToFirst()) {
                do {
                    WebHistoryLinkData pHistoryData = new WebHistoryLinkData();
                    pHistoryData.setID(Integer.parseInt(pCursor.getString(0)));
                    pHistoryData.setUrl(pCursor.getString(1));
                    pHistoryData.setTitle(pCursor.getString(2));
                    pHistoryData.setFolder(pCursor.getString(3));
                    pHistoryData.setUpdatedTime(pCursor.getString(4));
                    pHistoryData.setImageId(R.drawable.ic_bookmarked);
                    pHistoryDataList.add(pHistoryData);
                } while (pCursor.moveToNext());
            }
            pCursor.close();
        } catch (Exception ignored) { }
        return pHistoryDataList;
    }

    /**
     * Drops and recreates the table rather than deleting rows, which also restarts the ids. The
     * CREATE text must stay identical to the one in onCreate.
     */
    public void deleteAllUserVisitedLink()
    {
        if(isDatabaseClosed()) return;
        try {
            mSQLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_USER_VISITED);
            String CREATE_UESR_VISITED_TABLE = "CREATE TABLE "+TABLE_USER_VISITED +"("+KEY_ID+" INTEGER PRIMARY KEY,"
                    +KEY_URL+" TEXT,"+KEY_TITLE+" TEXT,"+VISITED_AT+" DATETIME DEFAULT CURRENT_TIMESTAMP)";
            mSQLiteDatabase.execSQL(CREATE_UESR_VISITED_TABLE);
        } catch (Exception ignored) { }
    }

    /**
     * Same drop-and-recreate approach for bookmarks. Its schema must match onCreate, or later
     * reads of index 3 or 4 break.
     */
    public void deleteAllBookmark() {
        if(isDatabaseClosed())return;
        try {
            mSQLiteDatabase.execSQL("DROP TABLE IF EXISTS "+TABLE_BOOKMARK);
            String CREATE_BOOKMARK_TABLE = "CREATE TABLE " + TABLE_BOOKMARK + "("
                    + KEY_ID + " INTEGER PRIMARY KEY," + KEY_URL + " TEXT,"
                    + KEY_TITLE + " TEXT," + KEY_FOLDER + " TEXT,"+VISITED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP)";
            mSQLiteDatabase.execSQL(CREATE_BOOKMARK_TABLE);
        } catch (Exception ignored) { }
    }

    /**
     * True after close() nulls the handle, or when the platform has closed it.
     */
    private boolean isDatabaseClosed() {
        return mSQLiteDatabase == null || !mSQLiteDatabase.isOpen();
    }

}
