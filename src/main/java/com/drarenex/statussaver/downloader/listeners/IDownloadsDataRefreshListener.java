/*
 * Callback signalling that a refresh of the stored downloads data finished.
 */
package com.drarenex.statussaver.downloader.listeners;

public interface IDownloadsDataRefreshListener {
	void onDBDataRefreshComplete();
}
