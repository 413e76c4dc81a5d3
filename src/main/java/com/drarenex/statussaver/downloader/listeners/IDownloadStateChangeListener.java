/*
 * Callbacks carrying the download whose progress changed, which finished, or which paused.
 */
package com.drarenex.statussaver.downloader.listeners;

public interface IDownloadStateChangeListener {
	public void onDownloadProgressChanged(IDownloadFileData downloadFileData);

	public void onDownloadFinished(IDownloadFileData downloadFileData);

	public void onDownloadPaused(IDownloadFileData downloadFileData);
}
