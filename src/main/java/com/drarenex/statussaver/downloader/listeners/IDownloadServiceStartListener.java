/*
 * Callback that hands a prepared download's data to a background download service.
 */
package com.drarenex.statussaver.downloader.listeners;

import com.drarenex.statussaver.downloader.entity.DownloadFileData;

public interface IDownloadServiceStartListener {
	void startBGDownloadService(DownloadFileData downloadfiledata);
}
