/*
 * Groups four download lists: every entry, those still downloading, those finished, and deleted
 * items. The constructor stores the given list references directly, so the final fields fix which
 * lists are held, but anyone holding those lists can still change their contents.
 */
package com.drarenex.statussaver.downloader.entity;

import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;

import java.util.ArrayList;

public class ArrangedDownloadsData {
    public final ArrayList<IDownloadFileData> mAllDownloadFileData;
    public final ArrayList<IDownloadFileData> mDownloadingInfos;
    public final ArrayList<IDownloadFileData> mFinishedDownloadingInfos;
    public final ArrayList<IDownloadFileData> mDeletedItems;

    public ArrangedDownloadsData(ArrayList<IDownloadFileData> mAllDownloadFileData,
                                 ArrayList<IDownloadFileData> mDownloadingInfos,
                                 ArrayList<IDownloadFileData> mFinishedDownloadingInfos,
                                 ArrayList<IDownloadFileData> mDeletedItems) {
        this.mAllDownloadFileData = mAllDownloadFileData;
        this.mDownloadingInfos = mDownloadingInfos;
        this.mFinishedDownloadingInfos = mFinishedDownloadingInfos;
        this.mDeletedItems = mDeletedItems;
    }
}
