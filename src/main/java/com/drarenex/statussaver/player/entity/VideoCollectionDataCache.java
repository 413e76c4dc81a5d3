/*
 * Holds a static list of grouped video folders, shared by every class in the process.
 */
package com.drarenex.statussaver.player.entity;

import java.util.ArrayList;

public class VideoCollectionDataCache {
    public static ArrayList<VideoCollectionData> smVideoCollectionDataList;
}
