/*
 * Callbacks for reporting the size results of videos found on a web page: a hook to run work on
 * the UI thread, a flag for when metadata loading ends, and one size callback per result type.
 */
package com.drarenex.statussaver.browser.listener;

import com.drarenex.statussaver.downloader.entity.WebpageVideoSizeData;
import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.downloader.m3u8.NonVideoFile;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;

public interface WebPageVideoSizeCalculateListener {
    void runOnUiThread(Runnable action);
    void onMetaDataDownloadFinished(boolean isLoaded);
    void onSizeData(IEmbededVideo webpageVideo, WebpageVideoSizeData webpageVideoSizeData);
    void onSizeData(IEmbededVideo webpageVideo, VideoDownloadLink videoDownloadLink);
    void onSizeData(IEmbededVideo webpageVideo, NonVideoFile nonVideoFile);
}
