/*
 * Orders M3u8Link entries by mStreamQualityInt from highest to lowest, and treats any pair with a
 * null side as equal.
 */
package com.drarenex.statussaver.downloader.m3u8;

import java.util.Comparator;

public class VideQuailityComparer implements Comparator<M3u8Link>
{
    // Sorts streams by quality, highest first

    @Override
    public int compare(M3u8Link lhs, M3u8Link rhs)
    {
        if (lhs != null && rhs != null)
        {
            return Integer.compare(rhs.mStreamQualityInt, lhs.mStreamQualityInt);
        }
        else
        {
            return 0;
        }
    }
}
