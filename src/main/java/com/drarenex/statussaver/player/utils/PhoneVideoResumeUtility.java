/*
 * Keeps in-memory playback resume positions for phone videos, keyed by file path, plus the
 * download file currently playing. The positions live in one static map that exists only as long
 * as the process. The map is created lazily on the first save. Saving and reading depend on
 * Settings.isResumeLastPlayed, but removal does not. Lookups with no stored position, or with an
 * index that causes an exception, return ExoPlayer's C.TIME_UNSET.
 */
package com.drarenex.statussaver.player.utils;

import com.google.android.exoplayer2.C;
import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneVideoResumeUtility
{
    private static HashMap<String, Long> mVideoResumePos;
    private static DownloadFileData smCurPlayingDownloadFile;
    public static VideoCollectionData smCurMediaItem;

    /**
     * Stores the position only when resume is enabled and index is below the list size. A negative
     * index throws inside the try and is ignored.
     */
    public static void setMediaPosition(VideoCollectionData mediaItem, int index, long curPos)
    {
        try
        {
            if(Settings.isResumeLastPlayed() && mediaItem != null)
            {
                ArrayList<PhoneVideoFileData> list = mediaItem.getVideoList();

                if(list != null && index < list.size())
                {
                    putResumePos(list.get(index).getPath(), curPos);
                }
            }
        }
        catch (Exception e)
        {}
    }

    private static void putResumePos(String key, long value)
    {
        try
        {
            if(mVideoResumePos == null)
            {
                mVideoResumePos = new HashMap<>();
            }

            mVideoResumePos.put(key, value);
        }
        catch (Exception e)
        {}
    }

    private static long getResumePos(String key)
    {
        if(Settings.isResumeLastPlayed() && mVideoResumePos != null)
        {
            Long value = mVideoResumePos.get(key);

            if(value != null)
            {
                return value;
            }
        }

        // Unset position
        return C.TIME_UNSET;
    }

    /**
     * A null list or an out-of-range index throws and is caught, so the result is C.TIME_UNSET.
     */
    public static long getResumePos(ArrayList<PhoneVideoFileData> list, int index)
    {
        try
        {
            if(Settings.isResumeLastPlayed())
            {
                return getResumePos(list.get(index).getPath());
            }
        }
        catch(Exception e)
        {}

        // Unset position
        return C.TIME_UNSET;
    }

    /**
     * Clears the saved position for the video at index, for example after it plays to the end.
     * Unlike saving, this runs even when resume is turned off.
     */
    public static void resetResumePos(VideoCollectionData mediaItem, int index)
    {
        if(mediaItem != null)
        {
            try
            {
                ArrayList<PhoneVideoFileData> list = mediaItem.getVideoList();

                if(list != null && index < list.size())
                {
                    removeResumePos(list.get(index).getPath());
                }
            }
            catch (Exception e)
            {}
        }
    }

    public static void removeResumePos(String key)
    {
        try
        {
            if(mVideoResumePos != null)
            {
                mVideoResumePos.remove(key);
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Holds the most recently set item until it is replaced; passing null clears it.
     */
    public static void setCurPlayItem(DownloadFileData downloadFileData)
    {
        smCurPlayingDownloadFile = downloadFileData;
    }

    public static DownloadFileData getCurPlayingDownloadFile()
    {
        return smCurPlayingDownloadFile;
    }
}
