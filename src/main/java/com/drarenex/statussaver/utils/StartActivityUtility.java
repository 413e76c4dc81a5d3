/*
 * Builds explicit intents for the app's screens and starts them, keeping the extra keys and
 * request codes shared with the launched activities and their callers. Incoming view intents are
 * either forwarded to the loading activity or, for mmsh URLs, to the video player, with their data
 * URI and extras copied over. Screens whose result matters are started with startActivityForResult
 * when an Activity is available, so callers can match the returned request code. Player launches
 * carry the URL under DEFAULT_VIDEO_URL_EXTRA plus optional headers and flags, and local playback
 * hands the current folder over through a static field.
 */
package com.drarenex.statussaver.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.drarenex.statussaver.LiveVideoLoadingActivity;
import com.drarenex.statussaver.LocalVideoDetailsActivity;
import com.drarenex.statussaver.LocalVideoFolderActivity;
import com.drarenex.statussaver.LoginActivity;
import com.drarenex.statussaver.MainBottomBarActivity;
import com.drarenex.statussaver.PlayerActivity;
import com.drarenex.statussaver.SettingsActivity;
import com.drarenex.statussaver.VideoPlayerActivity;
import com.drarenex.statussaver.VisitedWebsiteListActivity;
import com.drarenex.statussaver.WebBrowserActivity;
import com.drarenex.statussaver.player.entity.FavouriteVideoData;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.player.utils.PhoneVideoResumeUtility;

public class StartActivityUtility {

    private final static String MEDIA_FOLDER_SUBTITLE_PATH = "MEDIA_FOLDER_SUBTITLE_PATH";

    private final static int REQUEST_CODE_SETTINGS_ACTIVITY = 201;
    /**
     * Shares the value 201 with REQUEST_CODE_SETTINGS_ACTIVITY.
     */
    public final static int REQUEST_CODE_FOLDER_VIDEO_ACTIVITY = 201;

    public final static int REQUEST_CODE_BROWSER_ACTIVITY = 200;
    public final static int LAUNCH_LOGIN_ACTIVITY = 303;
    public final static int REQEST_LOCK_SCREEN = 304;
    public final static int LAUNCH_HISTORY_ACTIVITY = 305;

    public static final String IS_DISPLAY_BOOKMARK = "IS_DISPLAY_BOOKMARK";

    public final static String MEDIAL_FOLDER_EXTRA = "mediaitems";
    public final static String MEDIA_FOLDER_VIDEO_PATH = "MEDIA_FOLDER_VIDEO_PATH";
    public final static String MEDIA_FOLDER_POSITION = "MEDIA_FOLDER_POSITION";

    public final static String VIDEO_EXTRA = "VIDEO_EXTRA";
    
    public final static String FOLDER_UPDATED_VIDEOS_EXTRA = "FOLDER_UPDATED_VIDEOS_EXTRA";
    public final static String FOLDER_DELETED_VIDEOS_EXTRA = "FOLDER_DELETED_VIDEOS_EXTRA";

    /**
     * Key for a Bundle of headers passed to the player; launchPlayer adds it only when the headers
     * are non-null.
     */
    public final static String PLAYER_HEADERS = "StartActivityUtility.player_headers";
    public final static String IS_USE_OK_HTTP_LIBRARY = "is_use_ok_http_library";

    public final static String LOGIN_PASSWORD_SET = "login_password_set";
    public final static String LOGIN_SUCESSFULL = "login_sucessfull";
    public final static int STATUS_VIEW = 1010;
    public final static String STARTED_VIDEO_PLAYER = "StartActivityUtility.mStartedVideoPlayback";
    public final static String DEFAULT_VIDEO_URL_EXTRA = "data_url";

    public final static int FILE_CODE = 101;

    /**
     * Re-targets the incoming intent to the loading screen, copying its data URI when there is one
     * and all of its extras.
     */
    public static void launchLiveLoadingActivity(Activity activity, Intent mainIntent) {
        Intent intent = new Intent();
        Uri intentData = mainIntent.getData();
        if (intentData != null) {
            intent.setData(intentData);
        }
        intent.putExtras(mainIntent);
        intent.setClass(activity, LiveVideoLoadingActivity.class);
        activity.startActivity(intent);
    }

    public static boolean isPlayingIntentReceived(Activity activity, Intent mainIntent) {
        try {
            String url = mainIntent.getStringExtra(DEFAULT_VIDEO_URL_EXTRA);
            if (url != null && url.startsWith("mmsh")) {
                launchVideoPlayerActivity(activity, mainIntent);
                return true;
            }
            if (url == null) {
                Uri intentData = mainIntent.getData();
                if (intentData != null) {
                    url = intentData.toString();
                    if (url.startsWith("mmsh")) {
                        launchVideoPlayerActivity(activity, mainIntent);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds the same copy of data and extras as launchLiveLoadingActivity, but targets the video
     * player.
     */
    private static void launchVideoPlayerActivity(Activity activity, Intent mainIntent) {
        Intent intent = new Intent();
        Uri intentData = mainIntent.getData();
        if (intentData != null) {
            intent.setData(intentData);
        }
        intent.putExtras(mainIntent);
        intent.setClass(activity, VideoPlayerActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Only an Activity can receive a result, so other contexts fall back to a plain start.
     */
    public static void showSettings(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingsActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_SETTINGS_ACTIVITY);
        } else
            context.startActivity(intent);
    }

    public static void startBrowserActivity(Activity activity, String website) {
        startBrowserActivity(activity, website, false);
    }

    /**
     * A null website leaves EXTRA_TEXT unset, and the help flag is always sent.
     */
    public static void startBrowserActivity(Activity activity, String website, boolean isShowHelp) {
        Intent intent = new Intent();
        if (website != null) {
            intent.putExtra(Intent.EXTRA_TEXT, website);
        }
        intent.putExtra("IS_SHOW_HELP", isShowHelp);
        intent.setClass(activity, WebBrowserActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE_BROWSER_ACTIVITY);
    }

    /**
     * The folder is passed as a parcelable or serializable extra under MEDIAL_FOLDER_EXTRA.
     */
    public static void launchFolderVideodActivity(Context context, VideoCollectionData mediaFolder) {
        Intent intent = new Intent();
        intent.putExtra(MEDIAL_FOLDER_EXTRA, mediaFolder);
        intent.setClass(context, LocalVideoFolderActivity.class);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_FOLDER_VIDEO_ACTIVITY);
        } else
            context.startActivity(intent);
    }

    /**
     * Sends only the favourite's URL, with no headers or ad position.
     */
    public static void startPlayerActivity(Context context, FavouriteVideoData favouriteVideoData) {
        Intent intent = new Intent();
        intent.putExtra(DEFAULT_VIDEO_URL_EXTRA, favouriteVideoData.getUrl());
        intent.setClass(context, PlayerActivity.class);
        context.startActivity(intent);
    }
    /**
     * A bannerAdPos of -1 means "do not pass a banner position". Null headers are omitted.
     */
    public static void launchPlayer(Context context, String url, Bundle playerHeader, boolean isUseOkHttpLibrary, int bannerAdPos) {
        // Defaults for a reader are decided in PlayerActivity; here the headers and the ad
        // position are simply left out when null or -1.
        Intent intent = new Intent();
        intent.putExtra(DEFAULT_VIDEO_URL_EXTRA, url);
        intent.setClass(context, PlayerActivity.class);

        if (playerHeader != null)
            intent.putExtra(PLAYER_HEADERS, playerHeader);
        intent.putExtra(IS_USE_OK_HTTP_LIBRARY, isUseOkHttpLibrary);
        if (bannerAdPos != -1)
            intent.putExtra("INTENT_EXTRA_BANNER_AD_POS", bannerAdPos);
        context.startActivity(intent);
    }

    /**
     * Same as the overload above, but also flags an ongoing download; the extra is added only when
     * true, so false leaves it absent.
     */
    public static void launchPlayer(Context context, String url, Bundle playerHeader, boolean isUseOkHttpLibrary, int bannerAdPos, boolean downloadInProgress) {
        Intent intent = new Intent();
        intent.putExtra(DEFAULT_VIDEO_URL_EXTRA, url);
        intent.setClass(context, PlayerActivity.class);

        if (playerHeader != null)
            intent.putExtra(PLAYER_HEADERS, playerHeader);
        intent.putExtra(IS_USE_OK_HTTP_LIBRARY, isUseOkHttpLibrary);
        if (downloadInProgress)
            intent.putExtra(DOWNLOAD_IN_PROGRESS, downloadInProgress);
        if (bannerAdPos != -1)
            intent.putExtra("INTENT_EXTRA_BANNER_AD_POS", bannerAdPos);
        context.startActivity(intent);
    }

    public static final String DOWNLOAD_IN_PROGRESS = "download_in_progress";

    /**
     * The folder being played goes through the static PhoneVideoResumeUtility.smCurMediaItem
     * rather than the intent, and it is set before the activity starts. The subtitle extra is
     * omitted when the path is null or empty.
     */
    public static void startPlayerActivity(Context context, PhoneVideoFileData phoneVideoFileData, int videoPos, VideoCollectionData curMediaItem) {
        PhoneVideoResumeUtility.smCurMediaItem = curMediaItem;
        Intent intent = new Intent();
        intent.putExtra(MEDIA_FOLDER_VIDEO_PATH, phoneVideoFileData.getPath());
        String subtitlePath = phoneVideoFileData.getSubTitlePath();
        if (subtitlePath != null && !TextUtils.isEmpty(subtitlePath))
            intent.putExtra(MEDIA_FOLDER_SUBTITLE_PATH, phoneVideoFileData.getSubTitlePath());
        intent.putExtra(MEDIA_FOLDER_POSITION, videoPos);

        intent.setClass(context, PlayerActivity.class);
        context.startActivity(intent);
    }

    public static void launchVideoDetails(Context context, PhoneVideoFileData phoneVideoFileData) {
        Intent intent = new Intent();
        intent.putExtra(VIDEO_EXTRA, phoneVideoFileData);
        intent.setClass(context, LocalVideoDetailsActivity.class);
        context.startActivity(intent);
    }

    /**
     * History and bookmarks open the same activity with the same request code; IS_DISPLAY_BOOKMARK
     * tells the two apart.
     */
    public static void showHistoryActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, VisitedWebsiteListActivity.class);
        activity.startActivityForResult(intent, LAUNCH_HISTORY_ACTIVITY);
    }

    public static void showBookmarkActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, VisitedWebsiteListActivity.class);
        intent.putExtra(IS_DISPLAY_BOOKMARK, true);
        activity.startActivityForResult(intent, LAUNCH_HISTORY_ACTIVITY);
    }

    /**
     * Any exception, such as no app able to view the URL, is swallowed, so the call fails
     * silently.
     */
    public static void showLinkInExternalBrowser(Context context, String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            context.startActivity(intent);

        } catch (Exception ex) {

        }
    }


    /**
     * Lets the caller choose the request code; the overload below uses LAUNCH_LOGIN_ACTIVITY.
     */
    public static void showLoginScreen(Activity activity, int requestCode) {
        Intent loginIntent = new Intent();
        loginIntent.setClass(activity, LoginActivity.class);
        activity.startActivityForResult(loginIntent, requestCode);
    }

    public static void showLoginScreen(Activity activity) {
        Intent loginIntent = new Intent();
        loginIntent.setClass(activity, LoginActivity.class);
        activity.startActivityForResult(loginIntent, LAUNCH_LOGIN_ACTIVITY);
    }

    /**
     * A package with no launch intent gives null, the failing start lands in the catch, the toast
     * is shown if requested, and the method returns false.
     */
    public static boolean openApp(Activity activity, String packageName, boolean showErrorMessage) {
        try {
            PackageManager manager = activity.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(packageName);
            activity.startActivity(i);
            return true;
        } catch (Exception e) {
            if (showErrorMessage)
                Toast.makeText(activity, "Sorry, No app found", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public static void launchMainActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MainBottomBarActivity.class);
        activity.startActivity(intent);
    }
}
