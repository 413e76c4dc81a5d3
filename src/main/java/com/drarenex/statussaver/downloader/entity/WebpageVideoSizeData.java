/*
 * Immutable record of a probed video's content type, size in bytes, preformatted size text and
 * server file name, exposed through the IWebVideoSizeData getters. VideoInWebpageData.setMediaInfo
 * reads its size text, and its server file name takes over the video's displayed name when
 * non-null.
 */
package com.drarenex.statussaver.downloader.entity;

import com.drarenex.statussaver.downloader.m3u8.IWebVideoSizeData;

public class WebpageVideoSizeData implements IWebVideoSizeData {
    private final String mContentType;
    private final String mStrSize;
    private final long mSize;
    /**
     * Public, unlike the other fields, but final, so it is set only by the constructor.
     */
    public final String mServerFileName;

    public WebpageVideoSizeData(String inContentType, String inStrSize,
                                long inSize, String inFileName) {
        mContentType = inContentType;
        mStrSize = inStrSize;
        mSize = inSize;
        mServerFileName = inFileName;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public String getStrSize() {
        return mStrSize;
    }

    @Override
    public String getServerFileName() {
        return mServerFileName;
    }
}
