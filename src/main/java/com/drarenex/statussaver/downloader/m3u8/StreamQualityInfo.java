/*
 * Holds one quality option for display: label text, quality height, formatted size and bandwidth,
 * as built in PlaylistObj.allLinks.
 */
package com.drarenex.statussaver.downloader.m3u8;

import android.text.SpannableString;

public class StreamQualityInfo {

    public int mQuality;
    public String mSize;
    public final SpannableString mSpannableText;
    public long mStreamBitRate;

    public StreamQualityInfo(SpannableString spannableString, int quality, String size, long streamBitRate) {
        mQuality = quality;
        mSize = size;
        mStreamBitRate = streamBitRate;
        mSpannableText = spannableString;
    }
}
