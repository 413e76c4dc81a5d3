/*
 * Holds one video found on a web page: its stream URL, file name, page URL and title, an m3u8
 * flag, download state, target location and size. Name and size come from one of two places. Once
 * setMediaInfo has supplied a size-data object, it is used for getSize and, when it has a server
 * file name, for getName. Before that, the constructor's name and the value from setLongSize are
 * used. equals and hashCode are keyed on the URL, so two entries for the same URL compare equal.
 */
package com.drarenex.statussaver.downloader.entity;

import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.downloader.m3u8.IWebVideoSizeData;
import com.drarenex.statussaver.downloader.m3u8.M3u8Utility;

/**
 * Holding data of an embedded video in a webpage.
 */
public class VideoInWebpageData implements IEmbededVideo {

    /**
     * Null until setDownloadLocation is called. The new-download dialog calls it only when the
     * user has changed the default location.
     */
    private String mDownloadLocation;
    private String mUrl;
    private String mName;
    private final String mWebPageUrl;
    private final String mPageTitle;
    private final boolean mIsM3u8Url;
    private boolean mIsDownloading;

    /**
     * Display size text, set by setMediaInfo or setSize and null before either is called.
     */
    private String mSizeStr;
    private IWebVideoSizeData mMediaInfo;
    /**
     * Byte count that getSize returns only while no media info is set.
     */
    private int mLongSize;

    public VideoInWebpageData(String inUrl, String inVideoFileName,
                              String inWebPageUrl, String inPageTitle,
                              boolean inIsM3u8Url) {
        mUrl = inUrl;
        mName = inVideoFileName;
        mWebPageUrl = inWebPageUrl;
        mPageTitle = inPageTitle;
        mIsM3u8Url = inIsM3u8Url;
    }

    @Override
    public String getName() {
        // A non-null server file name from the media info overrides the name given to the
        // constructor.
        if (mMediaInfo != null && (mMediaInfo.getServerFileName() != null)) {
            return mMediaInfo.getServerFileName();
        } else {
            return mName;
        }
    }

    @Override
    public String getSizeStr() {
        return mSizeStr;
    }

    @Override
    public void setMediaInfo(IWebVideoSizeData inMediaInfo) {
        mMediaInfo = inMediaInfo;
        // The argument must be non-null, because its size string is read here. The formatted size
        // then replaces any value from setSize.
        mSizeStr = mMediaInfo.getStrSize();
    }

    @Override
    public int hashCode() {
        // Uses the same URL that equals compares, so objects with equal URLs share a bucket. A
        // null URL falls back to the identity hash.
        if (mUrl != null) {
            return mUrl.hashCode();
        } else {
            return super.hashCode();
        }
    }

    @Override
    public boolean equals(Object inObj) {
        try {
            // For another object of this class, the URLs must match exactly, case-sensitively. If
            // that object's URL is null, url.equals throws, the catch swallows it, and only
            // identity equality remains.
            if (inObj != null && inObj instanceof VideoInWebpageData) {
                String url = ((VideoInWebpageData) inObj).getUrl();
                if (url.equals(mUrl)) {
                    return true;
                }
            } else {
                // For other IEmbededVideo types, the URLs are compared ignoring case, and both
                // must be non-null.
                if (inObj instanceof IEmbededVideo) {
                    IEmbededVideo objData = (IEmbededVideo) inObj;
                    if (mUrl != null && objData.getUrl() != null) {
                        if (mUrl.equalsIgnoreCase(objData.getUrl())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // NO OP
        }

        // Reached when no URL match was found, so the result falls back to identity equality.
        return super.equals(inObj);
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public long getSize() {
        if (mMediaInfo != null) {
            return mMediaInfo.getSize();
        }
        return mLongSize;
    }

    public void setSize(long size) {
        // Changes only the display string; getSize still returns the media info size or mLongSize.
        mSizeStr = M3u8Utility.formatBytes(size);
    }

    public void setLongSize(int size) {
        mLongSize = size;
    }

    @Override
    public void setIsDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;
    }

    @Override
    public String getWebPageUrl() {
        return mWebPageUrl;
    }

    @Override
    public boolean isDownloading() {
        return mIsDownloading;
    }

    @Override
    public String getPageTitle() {
        return mPageTitle;
    }

    @Override
    public boolean isM3u8Link() {
        return mIsM3u8Url;
    }

    @Override
    public void setDownloadLocation(String inLocation) {
        mDownloadLocation = inLocation;
    }

    @Override
    public String getDownloadLocation() {
        return mDownloadLocation;
    }
}
