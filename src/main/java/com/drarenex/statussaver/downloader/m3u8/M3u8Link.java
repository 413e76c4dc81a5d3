/*
 * Describes one HLS stream variant on top of VideoFileInfo and carries its download state. That
 * state includes the parsed segment list, the queue that segment threads take work from, the saved
 * file path per sequence number, and counters of segments written to the output file.
 */
package com.drarenex.statussaver.downloader.m3u8;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class M3u8Link extends VideoFileInfo {
    public String mM3u8FileName;
    private final String mQualityStr;
    public String mResolution, mCodecs;
    public long mBandwidth;
    public String mTempFolderPath;
    public String mFileNameHash;
    public String totalBytes;
    public String mDirectFileSystemLink;
    /**
     * Not set by the constructor; getSegmentsCount treats null as 0.
     */
    public ArrayList<SegmentsInfo> mSegmentInfo;
    public int mSegmentNoWrittenToFile;
    /**
     * M3u8DownloadFileData treats a Complete download as done when this equals the last segment
     * index.
     */
    public int mSegmentNoAlreadyWrittenToFile = 0;
    public String mCryptoString;
    public String mVideoTime;
    public boolean mFolderCreatedForDownload;
    public String mBaseUrl;
    public String mStreamUrlCommanPart;
    /**
     * Maps a sequence number to its saved file, stored relative to mTempFolderPath when the file
     * lies directly in it.
     */
    public HashMap<Integer, String> mSegmentDownloadedTempPaths = new HashMap<>();
    /**
     * Shared by all segment threads of a download, which lock on this list for every poll and
     * re-add.
     */
    public final LinkedList<SegmentsInfo> mSegmentDownloadQueue;
    public int mStreamQualityInt;
    public String mProposedCommanPath;
    public String mThumbUrl;

    public M3u8Link(String fileName, String url, long totalSize,
                    boolean isDownloading, String strFileSize,
                    String webPageUrl, String contentType, String location, String mediaFilePath,
                    String tempFolderPath, String fileHash,
                    String quality) {
        super(fileName, url, totalSize, isDownloading, strFileSize, webPageUrl,
                contentType, location, mediaFilePath);
        this.mTempFolderPath = tempFolderPath;
        this.mFileNameHash = fileHash;
        this.mSegmentDownloadQueue = new LinkedList<>();
        mQualityStr = quality;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getSizeStr() {
        return mStrFileSize;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public int getSegmentsCount() {
        return mSegmentInfo != null ? mSegmentInfo.size() : 0;
    }

    public String getmThumbUrl() {
        return mThumbUrl;
    }

    public String getQualityName() {
        return mQualityStr;
    }


}
