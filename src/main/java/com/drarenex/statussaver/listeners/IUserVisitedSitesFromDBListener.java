/*
 * Callback interface that hands a list of web history entries to its implementer.
 */
package com.drarenex.statussaver.listeners;

import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;

import java.util.List;

public interface IUserVisitedSitesFromDBListener {
    void onDataFromDB(List<WebHistoryLinkData> historyList);
}
