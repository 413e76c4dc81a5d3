package com.drarenex.statussaver.listeners;

import com.drarenex.statussaver.player.entity.VideoCollectionData;

import java.util.ArrayList;

/**
 * Callback for the grouped video folders; hasError marks a failed scan.
 */
public interface IVideoDirectoryListener {
    void setDirectoryData(ArrayList<VideoCollectionData> videoCollectionDataList, boolean hasError);
}
