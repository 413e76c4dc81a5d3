/*
 * Reads either the saved bookmarks or the visited-site history from the browser's SQLite helper on
 * a background thread, reverses the list the helper returns, and hands it to the listener on the
 * main thread.
 */
package com.drarenex.statussaver.task;

import android.os.AsyncTask;

import com.drarenex.statussaver.browser.db.BrowserHistorySqliteHelper;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;
import com.drarenex.statussaver.listeners.IUserVisitedSitesFromDBListener;

import java.util.Collections;
import java.util.List;

public class WebHistoryInsertAsyncTask extends AsyncTask<Void, Void, List<WebHistoryLinkData>> {

    private final BrowserHistorySqliteHelper mHistoryHandler;
    private final IUserVisitedSitesFromDBListener mIUserVisitedSitesFromDBListener;
    private final boolean mIsBookmark;

    public WebHistoryInsertAsyncTask(BrowserHistorySqliteHelper historyHandler, boolean isBookmark, IUserVisitedSitesFromDBListener listener) {
        this.mHistoryHandler = historyHandler;
        this.mIsBookmark = isBookmark;
        this.mIUserVisitedSitesFromDBListener = listener;
    }

    @Override
    protected List<WebHistoryLinkData> doInBackground(Void... voids) {
        List<WebHistoryLinkData> webList = null;
        // With no helper the result stays null, and the listener then receives null.
        if (mHistoryHandler != null) {
            if (mIsBookmark) {
                webList = mHistoryHandler.getAllBookmarkItems();
            } else {
                webList = mHistoryHandler.getAllUserVisitedLink();
            }
        }
        if (webList != null) {
            // The list is reversed in place; items returned as A, B, C reach the listener as C, B,
            // A.
            Collections.reverse(webList);
        }
        return webList;
    }

    @Override
    protected void onPostExecute(List<WebHistoryLinkData> historyList) {

        if (mIUserVisitedSitesFromDBListener != null) {
            mIUserVisitedSitesFromDBListener.onDataFromDB(historyList);
        }
    }
}
