/*
 * Holds a static, process-wide list of statuses that starts null.
 */
package com.drarenex.statussaver.utils;

import com.drarenex.statussaver.player.entity.StatusInfo;

import java.util.ArrayList;

public class StatusInfoCache {
    public static ArrayList<StatusInfo> smAllWhatsappData;
}
