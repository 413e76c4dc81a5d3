/*
 * Holds one segment's URL, key line, estimated byte range and sequence number, along with download
 * state that changes as it is fetched: bytes read so far, the saved file path, and a downloading
 * flag.
 */
package com.drarenex.statussaver.downloader.m3u8;

import java.io.Serializable;

/**
 * Keeps the information related to each segment file
 */
public class SegmentsInfo implements Serializable {

    public String mSegmentUrl;
    public final String mSegmentKeyLine;
    public int mProgress;
    public final int mStartAddr, mEndAddr;
    public final int mSeqNumber;
    public String mSegmentFilePath;
    public boolean mIsDownloading;

    public SegmentsInfo(String mSegmentUrl, String mSegmentKeyLine,
                        int mStartAddr, int mEndAddr, int mSeqNumber) {
        this.mSegmentUrl = mSegmentUrl;
        this.mSegmentKeyLine = mSegmentKeyLine;
        this.mStartAddr = mStartAddr;
        this.mEndAddr = mEndAddr;
        this.mSeqNumber = mSeqNumber;
        // New segments start flagged as downloading; a completed download clears the flag.
        mIsDownloading = true;
    }



    /**
     * Adds to the running total and is never reset here, so bytes from a repeated download add on
     * top.
     */
    public void setProgress(int readBytes) {
        mProgress = mProgress+readBytes;
    }

    /**
     * Segments are equal when their URLs match, ignoring case, and hashCode ignores case too.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SegmentsInfo) {
            SegmentsInfo that = (SegmentsInfo) obj;
            if (this.mSegmentUrl != null
                    && that.mSegmentUrl != null
                    && this.mSegmentUrl
                    .equalsIgnoreCase(that.mSegmentUrl)) {
                return true;
            }
        }
        // Falls back to identity, so segments with a null URL are equal only to themselves.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        if (this.mSegmentUrl != null) {
            return this.mSegmentUrl.toLowerCase().hashCode();
        }
        return super.hashCode();
    }

    public void setDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;

    }
}
