/*
 * Keeps a few app-wide user choices in the application's default SharedPreferences: the
 * bottom-navigation tab last selected, whether video statuses play muted, whether the app was
 * rated, and how often notifications were denied. Each getter reads its key with a fixed fallback,
 * and each setter writes with apply(), so the save happens asynchronously.
 */
package com.drarenex.statussaver.utils;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.StatusViewerApplication;

public class PreferenceUtility {
    private final static String CUR_NAVIGATION_SELECTION = "CUR_NAVIGATION_SELECTION";
    private final static String VIDEO_STATUS_MUTE = "isvideostatusmute";
    private final static String IS_APP_RATED = "IS_APP_RATED";
    private final static String NOTIFICATION_DENY = "NOTIFICATION_DENY";

    public static void setCurNavigationSelection(int navigationId) {
        StatusViewerApplication.getDefaultPref().edit().putInt(CUR_NAVIGATION_SELECTION, navigationId).apply();
    }

    public static int getCurNavigationSelection() {
        // Falls back to the downloads tab until a selection has been saved.
        return StatusViewerApplication.getDefaultPref().getInt(CUR_NAVIGATION_SELECTION, R.id.navigation_downloads);
    }

    public static boolean isVideoStatusMute() {
        return StatusViewerApplication.getDefaultPref().getBoolean(VIDEO_STATUS_MUTE, false);
    }

    public static void setMute(boolean isMute) {
        StatusViewerApplication.getDefaultPref().edit().putBoolean(VIDEO_STATUS_MUTE, isMute).apply();
    }

    public static void setAppRated(boolean isRated) {
        StatusViewerApplication.getDefaultPref().edit().putBoolean(IS_APP_RATED, isRated).apply();
    }

    public static boolean isAppRated() {
        return StatusViewerApplication.getDefaultPref().getBoolean(IS_APP_RATED, false);
    }


    /**
     * Increments a counter rather than setting a flag: it reads the stored count (0 when absent)
     * and writes it back plus one, so after three calls getNotificationDeny returns 3.
     */
    public static void setNotificationDeny() {
        int notificationDeny = getNotificationDeny();
        notificationDeny++;
        StatusViewerApplication.getDefaultPref().edit().putInt(NOTIFICATION_DENY, notificationDeny).apply();
    }

    public static int getNotificationDeny() {
        return StatusViewerApplication.getDefaultPref().getInt(NOTIFICATION_DENY, 0);
    }
}
