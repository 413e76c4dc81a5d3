package com.drarenex.statussaver.downloader.listeners;

/**
 * Events from starting a download in the background from a web page.
 */
public interface IDownloadStartListener {
	void onBgDownloadStarted(String webpage, String html);
	void onHtmlLink(String pagename);
	void onDownloadError(String pagename, String link);
}
