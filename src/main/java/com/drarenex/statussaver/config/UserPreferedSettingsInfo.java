/*
 * Reads and writes user settings in the app's default SharedPreferences and builds the folder
 * paths used for downloads. Every method gets its preferences or directories through
 * StatusViewerApplication.getContext(), so the application context must be ready before any call.
 * Paths depend on whether external storage is mounted. Without a mount they fall back to internal
 * directories. The download location falls back to a Movies subfolder whenever no custom value is
 * stored. Numeric settings are stored as strings and parsed with a default of 4.
 */
package com.drarenex.statussaver.config;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.File;

public class UserPreferedSettingsInfo {

    /**
     * Preference key for a user-chosen download location. While it is absent, getDownloadLocation
     * yields the computed default.
     */
    private static final String DOWNLOAD_LOCATION = "download_location";
    private static final String DOWNLOADER_FOLDER = "UltraHDVideos";
    private static final String WHATSAPP_IMAGE_FOLDER = "/Download/StatusDownloader/Whatsapp/Status";
    public static final String DEFAULT_WHATS_APP_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + WHATSAPP_IMAGE_FOLDER;

    public static void setDownloadLocation(String downloadLocation) {
        // A null location is ignored, so any previously stored value stays in place.
        if (downloadLocation != null) {
            PreferenceManager.getDefaultSharedPreferences(StatusViewerApplication.getContext()).edit().putString(DOWNLOAD_LOCATION, downloadLocation).apply();
        }
    }

    public static File getStoragePath() {
        // Only the MEDIA_MOUNTED state selects external storage. Every other state, including
        // read-only, falls back to the internal data directory.
        if (Environment.getExternalStorageState() != null
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        } else {
            return Environment.getDataDirectory();
        }
    }

    public static File getApi29TempDownloadLocation() {
        if (Environment.getExternalStorageState() != null
                && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // App-specific external cache directory when mounted, otherwise the app's internal
            // files directory. Both live inside the app's own storage.
            return StatusViewerApplication.getContext().getExternalCacheDir();
        } else {
            return StatusViewerApplication.getContext().getFilesDir();
        }
    }

    public static String getDownloadLocation() {
        // The default path is rebuilt on every call, even when a stored value exists. It can
        // differ between calls if the mount state changes.
        return PreferenceManager.getDefaultSharedPreferences(StatusViewerApplication.getContext()).getString(DOWNLOAD_LOCATION, getDefaultDownloadLocation());

    }

    private static String getDefaultDownloadLocation() {
        // Example: with storage root /storage/emulated/0 this gives
        // /storage/emulated/0/Movies/UltraHDVideos.
        return getStoragePath().getAbsolutePath() + "/" + Environment.DIRECTORY_MOVIES + "/" + DOWNLOADER_FOLDER;
    }

    public static String getApi29AndHighDownloadLocName() {
        // Relative name with no storage root, e.g. Movies/UltraHDVideos. It names the same folder
        // as the default location without its absolute prefix.
        return Environment.DIRECTORY_MOVIES + "/" + DOWNLOADER_FOLDER;
    }

    private static SharedPreferences getDefaultPref() {
        return PreferenceManager.getDefaultSharedPreferences(StatusViewerApplication.getContext());
    }

    /**
     * Clears the stored location, so this and later calls of getDownloadLocation yield the default.
     */
    public static String resetDownloadLocation() {
        // apply() updates the in-memory preferences at once, so the read on the next line already
        // sees the key removed.
        getDefaultPref().edit().remove(DOWNLOAD_LOCATION).apply();
        return getDownloadLocation();
    }

    /**
     * The preference is kept as a string; unparsable values fall back to 4 through
     * LiveVideoPlayerUrlUtility.parseInteger.
     */
    public static int getMaxSimultaneousDownloads() {
        String maxCount = getDefaultPref().getString("list_pref_max_simultaneous_downloads", "4");
        return LiveVideoPlayerUrlUtility.parseInteger(maxCount, 4);
    }

    public static boolean isAutoResumeDownload() {
        return getDefaultPref().getBoolean("switch_pref_auto_resume", true);
    }

    public static boolean isNotificationEnabled() {
        return getDefaultPref().getBoolean("switch_pref_show_notification", true);
    }

    public static boolean isHideDownloadedVideo() {
        return getDefaultPref().getBoolean("switch_pref_hide_video", false);
    }

    public static boolean isJavascriptEnabled() {
        return getDefaultPref().getBoolean("switch_pref_javascript_enabled", true);
    }

    public static String getBrowserUserAgent() {
        return getDefaultPref().getString("list_pref_browser_useragent", "Default");
    }

    public static int getThreadCount() {
        // Same string-stored pattern as getMaxSimultaneousDownloads, with default "4" when the key
        // is unset.
        String thread = getDefaultPref().getString("list_downloading_thread_count", "4");
        return LiveVideoPlayerUrlUtility.parseInteger(thread, 4);
    }

    public static String getConfigStorePath() {
        return StatusViewerApplication.getContext().getFilesDir().getAbsolutePath();
    }


    public static String getM3u8FileDownloadLocation() {

        // API 29 and above use the app-specific temporary location. Lower levels write straight to
        // the storage root.
        if (Utility.isApiLevel29AndAbove()) {
            return getApi29TempDownloadLocation().getAbsolutePath();
        } else {
            return getStoragePath().getAbsolutePath();
        }
    }


}
