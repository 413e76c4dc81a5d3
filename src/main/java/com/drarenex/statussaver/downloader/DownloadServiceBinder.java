/*
 * Binder that carries a VideoDownloadService reference: setService stores it and getService hands
 * it back, or null if it was never set.
 */
package com.drarenex.statussaver.downloader;

import android.os.Binder;

import com.drarenex.statussaver.VideoDownloadService;

public class DownloadServiceBinder extends Binder {

    private VideoDownloadService mBGVideoDownloadService;

    public VideoDownloadService getService() {
        return mBGVideoDownloadService;
    }

    public void setService(VideoDownloadService mBGVideoDownloadService) {
        this.mBGVideoDownloadService = mBGVideoDownloadService;
    }
}
