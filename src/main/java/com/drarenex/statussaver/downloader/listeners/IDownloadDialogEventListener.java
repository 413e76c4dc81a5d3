/*
 * Callback contract for a download dialog: an m3u8 request as a link or as page data, a configured
 * file download, or playback of a video.
 */
package com.drarenex.statussaver.downloader.listeners;

import android.app.Activity;

import com.drarenex.statussaver.downloader.entity.VideoInWebpageData;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;

public interface IDownloadDialogEventListener {
	void onM3u8Download(VideoDownloadLink link);
	void onM3u8Download(VideoInWebpageData linkdata);
	void onDownloadInitialized(String location, String fileName, String url, String referer, int threadCount, boolean isHideFile);
	void playVideo(Activity activity, String videoUrl, String referer);
}
