package com.drarenex.statussaver.listeners;

import com.drarenex.statussaver.player.entity.VideoCollectionData;

import java.util.ArrayList;

/**
 * Callback for the grouped video folders; isCached marks a cached or partial list, false the final scan.
 */
public interface IVideoDirectoryListener {
    void setDirectoryData(ArrayList<VideoCollectionData> videoCollectionDataList, boolean isCached);
}
