/*
 * Keeps a case-insensitive in-memory set of bookmarked URLs beside the bookmark table of
 * BrowserHistorySqliteHelper, so checking a URL needs no query. initialize starts a background
 * task that copies every stored bookmark URL into that set. addBookmark writes to both the set and
 * the table, and skips URLs the set already holds. getAllBookmarks ignores the set and reads the
 * table on each call, optionally sorted by title. isUrlPresent sees stored bookmarks only after
 * the startup task has run.
 */
package com.drarenex.statussaver.browser.db;

import android.os.AsyncTask;

import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class BookmarkSqliteUtlity {

    private SortedMap<String, Integer> mBookmarkMap;

    public BookmarkSqliteUtlity() {
        mBookmarkMap = Collections.synchronizedSortedMap(new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER));
    }

    public synchronized void addBookmark(WebHistoryLinkData pData , BrowserHistorySqliteHelper pBookmarkDatabaseHandler) {
        // A URL already present, in any letter case, is neither stored again nor retitled.
        if(mBookmarkMap.containsKey(pData.getUrl())) {
            return ;
        }
        try {
            // The key goes in before the table write, and addBookmarkItem swallows its own
            // failures, so the set can hold a URL that the table lacks.
            mBookmarkMap.put(pData.getUrl(), 1);
            pBookmarkDatabaseHandler.addBookmarkItem(pData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public synchronized List<WebHistoryLinkData> getAllBookmarks(boolean isSort, BrowserHistorySqliteHelper pBookmarkDatabaseHandler) {
        List<WebHistoryLinkData> pList  = null;
        try {
            pList = pBookmarkDatabaseHandler.getAllBookmarkItems();
            if(pList == null) {
                pList = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(isSort &&  pList != null)
            Collections.sort(pList, new SortIgnoreCase());
        return pList;
    }

    /**
     * Builds a fresh case-insensitive key set from the unsorted table rows. An exception partway
     * through returns whatever was collected so far.
     */
    private synchronized SortedMap<String, Integer> getBookmarkUrls(BrowserHistorySqliteHelper pBookmarkDatabaseHandler) {
        SortedMap<String, Integer> pUrlList = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        try {
            List<WebHistoryLinkData> pBookmarkList = getAllBookmarks(false, pBookmarkDatabaseHandler);
            if(pBookmarkList != null) {
                for (WebHistoryLinkData pData :  pBookmarkList) {
                    pUrlList.put(pData.getUrl(),1);
                }
            }
        } catch (Exception e) {
        }
        return pUrlList;
    }

    /**
     * Runs asynchronously, so isUrlPresent returns false for stored bookmarks until doInBackground
     * finishes.
     */
    public void initialize(BrowserHistorySqliteHelper pBookmarkDatabaseHandler) {
        BookmarkIntiTask task = new BookmarkIntiTask(pBookmarkDatabaseHandler, this);
        task.execute();
    }

    public boolean isUrlPresent(String pUrl) {
        if(mBookmarkMap.containsKey(pUrl)) {
            return true ;
        }
        return false;
    }

    /**
     * <p>Sort Bookmark Alphabetically</p>
     *
     * */

    private class SortIgnoreCase implements Comparator<WebHistoryLinkData>{
        @Override
        public int compare(WebHistoryLinkData o1, WebHistoryLinkData o2) {
            return o1.getTitle().toLowerCase(Locale.getDefault()).compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
        }
    }


    public static class BookmarkIntiTask extends AsyncTask<Void, Void, Void> {

        private BrowserHistorySqliteHelper mHistoryDatbaseHandler;
        private final BookmarkSqliteUtlity mBookmarkHandler;


        public BookmarkIntiTask(BrowserHistorySqliteHelper pHistoryDatabaseHandler,  BookmarkSqliteUtlity pBookmarkHandler) {

            mHistoryDatbaseHandler = pHistoryDatabaseHandler;
            mBookmarkHandler = pBookmarkHandler;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // putAll merges into the set rather than replacing it, so URLs that addBookmark
                // added while this task ran are kept.
                mBookmarkHandler.mBookmarkMap.putAll(mBookmarkHandler.getBookmarkUrls(mHistoryDatbaseHandler));
            } catch (Exception ignored) {
            }
            return null;
        }


    }

}
