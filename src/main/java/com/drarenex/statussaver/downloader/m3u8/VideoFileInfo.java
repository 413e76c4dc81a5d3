/*
 * Serializable base for a download's name, URL, sizes, content type, web page and save location,
 * all held in public fields that the constructor fills. The thread count starts at 4 and the
 * download count at 0. Equality goes by URL ignoring case.
 */
package com.drarenex.statussaver.downloader.m3u8;

import java.io.Serializable;

public abstract class VideoFileInfo implements Serializable
{

    public int mNumberOfThreads = 4;
    public String mName;
    public String mUrl;
    public long mTotalSize;
    public boolean isDownloading;
    public String mStrFileSize;
    public String mWebPageUrl;
    public String mContentType;
    public String mLocation;
    public int mDownloadCount = 0;
    public String mContentProviderPath;

    /**
     * The mediaFilePath argument is not stored.
     */
    public VideoFileInfo(String fileName, String url, long size,
                         boolean isDownloading, String strFileSize,
                         String webPageUrl, String contentType, String location, String mediaFilePath)
    {
        mName = fileName;
        mUrl = url;
        mTotalSize = size;
        this.isDownloading = isDownloading;
        mStrFileSize = strFileSize;
        mWebPageUrl = webPageUrl;
        mContentType = contentType;//common contenttype video/mp4 etc
        mLocation = location;
    }


    public String getUrl()
    {
        return mUrl;
    }

    public String getName()
    {
        return mName;
    }

    public String getSizeStr()
    {
        return mStrFileSize;
    }

    public void setTotalBytesToDownload(double totalBytes)
    {
        // The cast drops any fraction, e.g. 1023.9 bytes becomes 1023.
        this.mTotalSize = (long) totalBytes;
    }

    public boolean equals(Object o)
    {
        // A String is compared straight against mUrl, so this branch needs mUrl to be non-null.
        if (o instanceof String)
        {
            String item = (String) o;
            return this.mUrl.equalsIgnoreCase(item);
        }
        else if (o instanceof VideoFileInfo)
        {
            VideoFileInfo item = (VideoFileInfo) o;

            if (mUrl != null && item.mUrl != null &&
                    mUrl.equalsIgnoreCase(item.mUrl))
                return true;
        }

        // Without a URL match, only the same instance is equal.
        return super.equals(o);
    }

    public int hashCode()
    {
        if (mUrl != null)
            return mUrl.hashCode();

        return super.hashCode();
    }
}
