/*
 * Orders statuses newest first by comparing mLastModified in reverse, so 200 sorts before 100.
 */
package com.drarenex.statussaver.utils;

import com.drarenex.statussaver.player.entity.StatusInfo;

import java.util.Comparator;

public class StatusViewedSorter  implements Comparator<StatusInfo> {
    @Override
    public int compare(StatusInfo o1, StatusInfo o2) {
        return Long.compare(o2.mLastModified, o1.mLastModified);
    }
}
