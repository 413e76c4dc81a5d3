/*
 * Callback delivering the stored downloads, already arranged, once they have been read.
 */
package com.drarenex.statussaver.downloader.listeners;

import com.drarenex.statussaver.downloader.entity.ArrangedDownloadsData;

public interface IDownloadsFromSqlliteListener {
	void onDBStoredDownloadInfo(ArrangedDownloadsData storedData);
}
