/*
 * Callbacks for starting a download: it started, a page link was found, or it failed.
 */
package com.drarenex.statussaver.downloader.listeners;

public interface IDownloadStartListener {
	void onBgDownloadStarted(String url, String fileName);
	void onHtmlLink(String pageLink);
	void onDownloadError(String url, String message);
}
