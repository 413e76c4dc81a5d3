/*
 * Serves player and browser settings from a static in-memory map that is built lazily from the
 * default SharedPreferences on first access and reused afterwards. Reads go through
 * getSettingsMap, which calls initSettings once; clear() drops the map so the next read reloads
 * from preferences. Setters other than setSortBy only change the in-memory map, while sort type
 * and login password are also written to preferences. The login password has its own lazy cache,
 * and a played-video flag lives only in memory for the life of the process.
 */
package com.drarenex.statussaver.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;

import java.util.HashMap;

public class Settings {

    private static String smLoginPassword;
    private static HashMap<String, Object> smSettingsMap;
    private final static String BLOCK_ADS_KEY = "Settings.BLOCK_ADS_KEY";
    private final static String STORE_BROWSING_HISTORY = "Settings.STORE_BROWSING_HISTORY";
    private final static String SORT_TYPE = "Settings.SORT_TYPE";
    /**
     * Process-wide flag for whether a video was played, kept only in memory and set or cleared
     * through playedVideo and resetPlayedVideo.
     */
    private static boolean mIsPlayedVideo;
    
    /**
     * Sort types come in ascending/descending pairs by name, length and date, stored as plain ints
     * under SORT_TYPE.
     */
    public final static int SORT_BY_NAME = 1010;
    public final static int SORT_BY_NAME_DESC = 1011;
    public final static int SORT_BY_LEN = 1012;
    public final static int SORT_BY_LEN_DESC = 1013;
    public final static int SORT_BY_DATE = 1014;
    public final static int SORT_BY_DATE_DESC = 1015;
    
    private static final String INCLUDE_NO_MEDIA = "INCLUDE_NO_MEDIA";
    /**
     * Preference key of the settings switch; its value is copied into the map under
     * INCLUDE_NO_MEDIA.
     */
    public static final String KEY_SWITCH_INCUDE_NO_MEDIA_FOLDERS = "switch_pref_include_videos_in_nomedia";

    public static boolean isIncludeNoMedia() {
        return getSettingsBoolean(INCLUDE_NO_MEDIA, false);
    }

    /**
     * Any exception while reading the map is swallowed, and a missing or non-Boolean value, such
     * as null stored through a setter, yields defaultVal.
     */
    private static boolean getSettingsBoolean(String key, boolean defaultVal) {
        try {
            Object obj = getSettingsMap().get(key);
            if (obj != null && obj instanceof Boolean) {
                return (Boolean) obj;
            }
        } catch (Exception e) {
        }
        return defaultVal;
    }

    /**
     * Not synchronized: the map is created on the first call and then shared by every later call
     * until clear().
     */
    private static HashMap<String, Object> getSettingsMap() {
        if (smSettingsMap == null) {
            smSettingsMap = initSettings();
        }
        return smSettingsMap;
    }

    /**
     * Snapshots each preference into the map under this class's own keys. The switches default to
     * true when never set. Sort type defaults to -1 and is read through getDefaultPref instead of
     * the local pref object. Orientation is stored as a string (default "1") and parsed with
     * SCREEN_ORIENTATION_FULL_SENSOR as the second argument.
     */
    private static HashMap<String, Object> initSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(StatusViewerApplication.getContext());
        HashMap<String, Object> settingsMap = new HashMap<String, Object>();
        settingsMap.put(INCLUDE_NO_MEDIA, pref.getBoolean(KEY_SWITCH_INCUDE_NO_MEDIA_FOLDERS, true));
        settingsMap.put(RESUME_LAST_PLAYED, pref.getBoolean(KEY_RESUME_VIDEO_LAST_PLAYED, true));
        settingsMap.put(SORT_TYPE, StatusViewerApplication.getDefaultPref().getInt(SORT_TYPE, -1));
        settingsMap.put(VIDEO_SCREEN_ORIENTATION, LiveVideoPlayerUrlUtility.parseInteger(pref.getString(KEY_SWITCH_VIDEO_SCREEN_ORIENTATION, "1"), SCREEN_ORIENTATION_FULL_SENSOR));
        settingsMap.put(BLOCK_ADS_KEY, pref.getBoolean("switch_pref_block_ads", true));
        settingsMap.put(STORE_BROWSING_HISTORY, pref.getBoolean("switch_pref_store_history", true));
        return settingsMap;
    }


    public static final String KEY_RESUME_VIDEO_LAST_PLAYED = "switch_pref_resume_video_plaback";

    private static final String RESUME_LAST_PLAYED = "RESUME_LAST_PLAYED";
    public static boolean isResumeLastPlayed() {
        return getSettingsBoolean(RESUME_LAST_PLAYED, true);
    }

    public static boolean isBlockAds() {
        return getSettingsBoolean(BLOCK_ADS_KEY, true);
    }

    public static void setBlockAds(boolean blockads) {
        updateSetting(BLOCK_ADS_KEY, blockads);
    }

    public static boolean isStoreHistory() {
        return getSettingsBoolean(STORE_BROWSING_HISTORY, true);
    }

    public static int getScreenOrientation() {
        return getSettingsInt(VIDEO_SCREEN_ORIENTATION);
    }

    public static final int SCREEN_ORIENTATION_FULL_SENSOR = 1;
    public static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 3;
    private static final String VIDEO_SCREEN_ORIENTATION = "VIDEO_SCREEN_ORIENTATION";
    public static final String KEY_SWITCH_VIDEO_SCREEN_ORIENTATION = "list_pref_player_screen_rotation";

    /**
     * Used only for screen orientation, so any missing or non-Integer value falls back to
     * SCREEN_ORIENTATION_FULL_SENSOR.
     */
    private static int getSettingsInt(String key) {
        Object obj = getSettingsMap().get(key);
        if (obj != null && obj instanceof Integer) {
            return (Integer) obj;
        }
        return SCREEN_ORIENTATION_FULL_SENSOR;
    }


    /**
     * Changes only the in-memory map; the value lasts until clear() or process death, after which
     * initSettings reads the stored preference again.
     */
    private static void updateSetting(String key, Boolean obj) {
        getSettingsMap().put(key, obj);
    }
    
    public static void setNoMediaFoldersPref(Boolean obj) {
        updateSetting(INCLUDE_NO_MEDIA, obj);
    }
    
    public static void setResumeVideoLastPlayedPref(Boolean obj) {
        updateSetting(RESUME_LAST_PLAYED, obj);
    }

    /**
     * Takes the raw string value of the list preference, for example "3", and parses it the same
     * way initSettings does.
     */
    public static void updateScreenRotation(String val) {
        getSettingsMap().put(VIDEO_SCREEN_ORIENTATION, LiveVideoPlayerUrlUtility.parseInteger(val, SCREEN_ORIENTATION_FULL_SENSOR));
    }

    public static void clear() {
        smSettingsMap = null;
    }

    /**
     * Writes to both the map and preferences, so the choice survives clear() and restarts.
     */
    public static void setSortBy(int sortType) {
        getSettingsMap().put(SORT_TYPE, sortType);
        StatusViewerApplication.getDefaultPref().edit().putInt(Settings.SORT_TYPE, sortType).apply();
    }

    /**
     * initSettings always stores an Integer here, so an unset preference returns -1.
     * SORT_BY_DATE_DESC is returned only when the entry is missing or not an Integer.
     */
    public static int getSortType() {
        Object obj = getSettingsMap().get(SORT_TYPE);
        if (obj != null && obj instanceof Integer) {
            return (Integer) getSettingsMap().get(SORT_TYPE);
        }
        return Settings.SORT_BY_DATE_DESC;
    }
    
    public static void setStoreBrowsingHistory(Boolean store) {
        updateSetting(STORE_BROWSING_HISTORY, store);
    }
    
    private final static String LOGIN_PASSWORD = "loginactivity_password";
    /**
     * A null cache means either not yet loaded or no password stored, so the preference is read
     * again on each call while none is set.
     */
    public static String getLoginPassword() {
        if (smLoginPassword == null) 
            smLoginPassword = StatusViewerApplication.getStringPref(LOGIN_PASSWORD, null);
        return smLoginPassword;
    }

    public static void setLoginPassword(String loginPassword) {
        StatusViewerApplication.storeInDefaultPref(LOGIN_PASSWORD, loginPassword);
        smLoginPassword = loginPassword;
    }
    
    public static boolean isLoginPasswordSet() {
        return getLoginPassword() != null;
    }
    
    /**
     * Clears both the stored preference and the cache so isLoginPasswordSet turns false
     * immediately.
     */
    public static void removeLockscreen() {
        StatusViewerApplication.removePrefValue(LOGIN_PASSWORD);
        smLoginPassword = null;
    }






    public static void playedVideo() {
        mIsPlayedVideo = true;
    }
    
    public static void resetPlayedVideo() {
        mIsPlayedVideo = false;
    }
    
    public static boolean isPlayedVideo() {
        return mIsPlayedVideo;
    }
    
}
