/*
 * Callback fired when a download's progress changes; it carries no data.
 */
package com.drarenex.statussaver.downloader.listeners;

public interface IDownloadProgressListener {
	void onDownloadProgress();
}
