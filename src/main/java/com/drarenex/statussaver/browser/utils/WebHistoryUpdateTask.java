package com.drarenex.statussaver.browser.utils;

import android.os.AsyncTask;

import com.drarenex.statussaver.browser.db.BrowserHistorySqliteHelper;

/**
 * Records a visited page in the browser history off the main thread.
 */
public class WebHistoryUpdateTask extends AsyncTask<Void, Void, Void> {
    private final BrowserHistorySqliteHelper mUserVisitedDBHandler;
    private final String mWebPageUrl;
    private final String mWebPageTitle;

    public WebHistoryUpdateTask(String webPageTitle, String webPageUrl, BrowserHistorySqliteHelper userVisitedDBHandler)
    {
        mWebPageTitle=webPageTitle;
        mWebPageUrl=webPageUrl;
        mUserVisitedDBHandler=userVisitedDBHandler;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        try
        {
            // Local file pages are never written to history; a null URL is swallowed by the catch.
            if(!mWebPageUrl.startsWith("file://")) {
                mUserVisitedDBHandler.visitHistoryItem(mWebPageUrl, mWebPageTitle);
            }
        }catch (Exception e)
        {

        }

        return null;
    }
}
