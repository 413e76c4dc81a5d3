/*
 * One numbered byte range of a download, from its first to its last address, plus a running count
 * of bytes fetched. setProgress adds to that count rather than replacing it; for example, 4096 and
 * then 2048 gives 6144.
 */
package com.drarenex.statussaver.downloader.entity;

import java.io.Serializable;

public class DownloadFileBlock implements Serializable {
    public long mBlockFirstAddr;
    public int mInBlockNo;
    public long mBlockLastAddr;
    public long mDownloadedSize;

    public DownloadFileBlock(int inBlockNo, long blockFirstAddr, long blockLastAddr) {
        this.mInBlockNo = inBlockNo;
        this.mBlockFirstAddr = blockFirstAddr;
        this.mBlockLastAddr = blockLastAddr;
        this.mDownloadedSize = 0;
    }

    public void setProgress(long progress) {
        this.mDownloadedSize += progress;
    }
}
