/*
 * Downloads a JSON app configuration, stores the raw text in default preferences, and exposes its
 * settings through static getters with fallbacks. downloadPlayerConfig fetches and parses the
 * text, records a fetch timestamp that shouldRefreshPlayerConfig checks against a one-minute
 * window, and caches the parsed AppConfig in a static field. The getters read through that field,
 * reparsing the stored text on first use, so settings survive a restart without a new download.
 * The play and download helpers hand a URI or file path to the first installed package from a
 * configured list, or offer an install dialog when none is installed.
 */
package com.drarenex.statussaver.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.ads.AdvertisementInfo;
import com.drarenex.statussaver.config.entity.AppBuildInfo;
import com.drarenex.statussaver.config.entity.AppConfig;
import com.drarenex.statussaver.config.listener.IConfigDownloadListener;
import com.drarenex.statussaver.utils.Constants;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. The string constants are the short JSON keys that parseData reads, so
 * changing a constant's value changes which server field is read.
 */
public class DownloaderConfigInfo {

    /**
     * Public error-message keys that other classes can see. parseData reads each one into an
     * AppConfig error field, and the matching getErrorX method returns that text, or null when the
     * key was absent.
     */
    public static final String ERROR_TITLE = "etmsg";
    public static final String ERROR_DESCRIPTION = "edmsg";
    public static final String ERROR_APP_INSTALL_TITLE = "eait";
    public static final String ERROR_APP_INSTALL_DESC = "eaid";
    public static final String ERROR_APP_LINK = "ealk";
    public static final String ERROR_INSTALL_APP_PACKAGE_NAME = "eapack";
    public static final String HAS_APP_POSITIVE_BTN_LABEL = "hapbl";
    public static final String NO_APP_POSITIVE_BTN_LABEL = "napbl";

    /**
     * Fallback names that the folder getters return when the config supplies none. The two
     * main-folder names carry a slash at both ends, while the status folder name carries none.
     */
    private static final String STATUS_FOLDER_NAME = ".statuses";
    private static final String WHATSAPP_MAIN_FOLDER_NAME = "/WhatsApp/";
    private static final String WHATSAPP_BUSINESS_MAIN_FOLDER_NAME = "/WhatsApp Business/";

    /**
     * Keys for native-ad placement. The recycle-view value is read as a 1/0 flag, but the
     * loading-activity value keeps its raw integer and defaults to -1.
     */
    public static final String NATIVE_AD_IN_RECYCLE_VIEW = "nadrecycle";
    public static final String NATIVE_AD_INLOADING_ACTIVITY = "nadloading";

    private static final String APP_OPEN_ADS_DELAY = "openadt";
    private static final String APP_OPEN_ADS = "openad";
    /**
     * Refresh window used by shouldRefreshPlayerConfig; 60,000 ms is one minute.
     */
    private static final long MILLISEC_IN_A_MINUTE = 60000;
    /**
     * Preference key holding the time of the last fetch in epoch milliseconds. An absent value
     * means no fetch has been recorded yet.
     */
    private static final String CONFIG_DOWNLODED_TIME = "CONFIG_DOWNLODED_TIME";
    private static final String DOWNLOADERS = "downloaders";
    private static final String DPLAYERS = "dplayers";
    private static final String PPLAYERS = "pplayers";
    private static final String SPECIALSEARCHKEY = "specialsearchkey";

    private static final String UPDATE = "update";
    private static final String MBASE = "mbase";
    private static final String SBASE = "sbase";
    private static final String PLAYER_INSTALL_TITLE = "pltitle";
    private static final String PLAYER_INSTALL_DESC = "pldesc";
    private static final String DEFAULT_SEARCH_URL = "dfsearch";
    private static final String STR_TO_ATTACH = "strtoattach";
    private static final String SHOW_VIDEO_INTERSIAL = "shvideointersial";
    private static final String HIDE_INTERSTITIAL = "hideintersial";
    private static final String EXCLUDE_WEB_URL = "excludweburl";
    private static final String ADBL_URL = "adblurl";
    private static final String VIDEO_SHARE_TEXT = "videosharetext";
    private static final String SEARCH_SUGGESTION_URL = "searchsuggesturl";
    private static final String SHOW_DOWNLOAD_INDICATOR = "shdownloadindi";
    private static final String EXTRACT_PLAYING_VIDEO = "extractplvideo";
    private static final String REMOVE_SPECIAL_URL = "rvmgoogleurl";
    private static final String HIDE_EXTENSION = "hideextension";
    private static final String SHOW_HELP_BUTTON = "showhelp";
    private static final String SHOW_ADBL_UI = "showadbl";
    private static final String SHOW_EXTENSION = "showext";
    private static final String SEARCHENABLE = "sarchenable";
    private static final String SPECIALURLENABLE = "splenable";
    private static final String DOWNLOAD_BTN_ENABLE = "dwnenable";
    private static final String IS_BROWSER_AD_VISIBLE = "browseradvisible";
    private static final String IS_WHATSAPP_INTERSTITIAL_AD = "whatsappinters";
    private static final String IS_ASK_RATE_APP = "askrate";
    private static final String IS_STATUS_DOWNLOAD_FROM_WEB = "stfweb";

    private static final String WHATSAPP_MAIN_FOLDER = "whappmain";
    private static final String WHATSAPP_STATUS_FOLDER = "whappstatus";
    private static final String WHATSAPP_BUSINESS_FOLDER = "whappbusiness";

    private static final String ADVERTISEMENT_INFO = "ouradinfo";
    /**
     * Preference key under which the raw downloaded JSON text is stored. isValidConfig and
     * getStoredConfigData read it back.
     */
    private static final String PLAYERS_SUPPORTED = "players_supported";

    /**
     * Interstitial visibility codes returned by getInterstitialAdNumber. Code 1 is also the result
     * when the key or the whole config is missing.
     */
    public static final int DO_NOT_SHOW_INTERSIAL = 3;
    public static final int SHOW_INTERSIAL_FOR_ALL_VIDEO = 1;
    public static final int SHOW_INTERSIAL_FOR_ONLINE = 2;

    /**
     * Parsed config shared by all the accessors. It stays null until a download, setConfigData, or
     * the first lazy load from preferences fills it.
     */
    private static AppConfig mConfigData;


    /**
     * Only checks that some non-empty text has been stored; it does not parse it.
     */
    public static boolean isValidConfig() {
        String jsonServerData = StatusViewerApplication.getStringPref(PLAYERS_SUPPORTED);
        if (jsonServerData != null && !jsonServerData.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the parsed config, or null when the fetch yields nothing or any step throws. The
     * exception is swallowed, and the listener is notified only on success.
     */
    public static AppConfig downloadPlayerConfig(IConfigDownloadListener listener) {
        try {
            String url = "https://appconfig.example/v3/config.txt";
            byte[] jsonData = NetworkUtility.getDataFromServer(url);
            if (jsonData != null) {
                // mark time of download.
                StatusViewerApplication.getDefaultPref().edit().putLong(CONFIG_DOWNLODED_TIME, System.currentTimeMillis()).apply();
                // The timestamp has already been written at this point, so a malformed response
                // still restarts the one-minute refresh window even though nothing gets cached.
                String strData = new String(jsonData);
                AppConfig config = parseData(strData);
                // Storing happens only after parseData has succeeded, so a malformed response
                // never replaces the previously stored text.
                StatusViewerApplication.storeInDefaultPref(PLAYERS_SUPPORTED, strData);
                mConfigData = config;
                if (listener != null) {
                    listener.onConfigDownloadComplete();
                }
                return config;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Each key falls back to its own default when absent. A JSONException is thrown when the text
     * is not a JSON object, when a list key holds something other than an array, or when the
     * update or ad key holds something other than an object.
     */
    private static AppConfig parseData(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        // List keys give null when absent, not an empty list. The play and download entry points
        // test for null before walking a list.
        ArrayList<String> externalDownloaders = jsonObject.has(DOWNLOADERS) ? getStringList(jsonObject.getJSONArray(DOWNLOADERS)) : null;
        ArrayList<String> externalVPlayerForDownloadedVideo = jsonObject.has(DPLAYERS) ? getStringList(jsonObject.getJSONArray(DPLAYERS)) : null;
        ArrayList<String> externalVPlayerForPreview = jsonObject.has(PPLAYERS) ? getStringList(jsonObject.getJSONArray(PPLAYERS)) : null;
        ArrayList<String> attachSpecialSuggestionKey = jsonObject.has(SPECIALSEARCHKEY) ? getStringList(jsonObject.getJSONArray(SPECIALSEARCHKEY)) : null;
        AppBuildInfo applicationBuildInfo = jsonObject.has(UPDATE) ? AppBuildInfo.parseUpdateData(jsonObject.getJSONObject(UPDATE)) : null;
        String mAppInstallBaseUrl = jsonObject.has(MBASE) ? jsonObject.getString(MBASE) : null;
        String searchBaseUrl = jsonObject.has(SBASE) ? jsonObject.getString(SBASE) : null;

        // Unlike the other text fields, the install-dialog title and description get built-in
        // defaults, so parseData never passes null for them.
        String installDialogTitle = jsonObject.has(PLAYER_INSTALL_TITLE) ? jsonObject.getString(PLAYER_INSTALL_TITLE) : "External player required";
        String installDialogDescription = jsonObject.has(PLAYER_INSTALL_DESC) ? jsonObject.getString(PLAYER_INSTALL_DESC) : "The default Video Player in your phone does not support the video codec of the Video File. So Please install the recommended Video Player to smoothly play all the downloaded videos.";

        String mDefaultSearchUrl = jsonObject.has(DEFAULT_SEARCH_URL) ? jsonObject.getString(DEFAULT_SEARCH_URL) : null;
        String mStringToAttach = jsonObject.has(STR_TO_ATTACH) ? jsonObject.getString(STR_TO_ATTACH) : null;
        // optInt returns 0 for a non-numeric value, and 0 matches none of the three interstitial
        // codes. The value is passed through unchecked.
        int mInterstitialAdVisibilityCode = jsonObject.has(HIDE_INTERSTITIAL) ? jsonObject.optInt(HIDE_INTERSTITIAL) : SHOW_INTERSIAL_FOR_ALL_VIDEO;
        String mExcludedWebsites = jsonObject.has(EXCLUDE_WEB_URL) ? jsonObject.getString(EXCLUDE_WEB_URL) : null;
        // Flags arrive as integers and only exactly 1 means true, so 2 or "yes" both read as
        // false. Each flag's default applies only when its key is absent.
        boolean mIsShowDownloadIndicator = jsonObject.has(SHOW_DOWNLOAD_INDICATOR) ? jsonObject.optInt(SHOW_DOWNLOAD_INDICATOR) == 1 : true;
        boolean mIsShowVideoInterstitialAd = jsonObject.has(SHOW_VIDEO_INTERSIAL) ? jsonObject.optInt(SHOW_VIDEO_INTERSIAL) == 1 : false;
        String mVideoShareText = jsonObject.has(VIDEO_SHARE_TEXT) ? jsonObject.optString(VIDEO_SHARE_TEXT) : null;
        String mSearchSuggestionUrl = jsonObject.has(SEARCH_SUGGESTION_URL) ? jsonObject.optString(SEARCH_SUGGESTION_URL) : null;
        // This flag alone tests != 0, so any non-zero number such as 2 turns it on. A non-numeric
        // value turns it off, because optInt gives 0.
        boolean mIsExtractPlayingVideo = jsonObject.has(EXTRACT_PLAYING_VIDEO) ? jsonObject.optInt(EXTRACT_PLAYING_VIDEO) != 0 : true;
        boolean mIsRemoveAllSpecialUrl = jsonObject.has(REMOVE_SPECIAL_URL) ? jsonObject.optInt(REMOVE_SPECIAL_URL) == 1 : true;
        boolean mIsHideExtensions = jsonObject.has(HIDE_EXTENSION) ? jsonObject.optInt(HIDE_EXTENSION) == 1 : true;
        boolean mIsShowHelp = jsonObject.has(SHOW_HELP_BUTTON) ? jsonObject.optInt(SHOW_HELP_BUTTON) == 1 : false;
        String mAdblUrl = jsonObject.has(ADBL_URL) ? jsonObject.optString(ADBL_URL) : null;
        boolean mIsShowAdbl = jsonObject.has(SHOW_ADBL_UI) ? jsonObject.optInt(SHOW_ADBL_UI) == 1 : false;
        boolean mIsShowExtension = jsonObject.has(SHOW_EXTENSION) ? jsonObject.optInt(SHOW_EXTENSION) == 1 : false;
        // Premium status is not a sent flag. It is the result of checking whether the package
        // named in the config is installed on this device, and isShowAds inverts it.
        boolean mIsPremium = jsonObject.has("premiumapp") ? Utility.checkPackageInstalled(jsonObject.optString("premiumapp")) : false;
        boolean mIsSearchEnabled = jsonObject.has(SEARCHENABLE) ? jsonObject.optInt(SEARCHENABLE) == 1 : true;

        boolean mIsBrowserEnabled = jsonObject.has("browsenabled") ? jsonObject.optInt("browsenabled") == 1 : true;

        boolean mIsSpecialUrlEnabled = jsonObject.has(SPECIALURLENABLE) ? jsonObject.optInt(SPECIALURLENABLE) == 1 : false;
        boolean mIsDownloadBtnEnabled = jsonObject.has(DOWNLOAD_BTN_ENABLE) ? jsonObject.optInt(DOWNLOAD_BTN_ENABLE) == 1 : true;

        boolean mIsShowNativeAdInRecycleView = jsonObject.has(NATIVE_AD_IN_RECYCLE_VIEW) ? jsonObject.optInt(NATIVE_AD_IN_RECYCLE_VIEW) == 1 : false;

        // Kept as a raw integer, and -1 when absent, which matches the value
        // getAdFlagForLoadingActivity returns when no config exists.
        int mLoadingActivityAdFlag = jsonObject.has(NATIVE_AD_INLOADING_ACTIVITY) ? jsonObject.optInt(NATIVE_AD_INLOADING_ACTIVITY) : -1;

        boolean mIsBrowserAdVisible = jsonObject.has(IS_BROWSER_AD_VISIBLE) ? jsonObject.optInt(IS_BROWSER_AD_VISIBLE) == 1 : false;
        boolean mIsShowWhatsAppMediaInterstitialAd = jsonObject.has(IS_WHATSAPP_INTERSTITIAL_AD) ? jsonObject.optInt(IS_WHATSAPP_INTERSTITIAL_AD) == 1 : false;
        boolean mIsAskRateApp = jsonObject.has(IS_ASK_RATE_APP) ? jsonObject.optInt(IS_ASK_RATE_APP) == 1 : true;
        boolean mIsShowStatusDownloadFromWeb = jsonObject.has(IS_STATUS_DOWNLOAD_FROM_WEB) ? jsonObject.optInt(IS_STATUS_DOWNLOAD_FROM_WEB) == 1 : false;


        // A raw count that getDelayBetweenAds converts to milliseconds; 0 when the key is absent.
        int mDelayBetweenAds = jsonObject.has("delayinters") ? jsonObject.optInt("delayinters") : 0;

        // The in-house ad block is optional. When the key is present but its value is not an
        // object, getJSONObject throws and the whole parse fails.
        AdvertisementInfo advertisementInfo = null;
        if (jsonObject.has(ADVERTISEMENT_INFO)) {
            JSONObject adInfoJson = jsonObject.getJSONObject(ADVERTISEMENT_INFO);
            advertisementInfo = AdvertisementInfo.parse(adInfoJson);
        }

        // Device override. Each comma-separated entry is matched as a substring of the lowercased
        // Build.MODEL, and the first match applies disnative once and stops. For example, with the
        // list "sm-a,pixel" and the model "SM-A505F", "sm-a" matches. disnative 1 turns off help,
        // search and special URLs, 2 also turns off the download button, and any other value
        // changes nothing. Entries are not trimmed, and an empty entry, such as one after a
        // trailing comma, matches every model because contains("") is true. Errors in this block
        // are swallowed, so the rest still parses.
        if (jsonObject.has("androidnative")) {
            try {
                String localModel = Build.MODEL.toLowerCase();
                String supportedModel = jsonObject.getString("androidnative");
                String[] splitModel = supportedModel.split(",");
                for (String model : splitModel) {
                    if (localModel.contains(model.toLowerCase())) {
                        if (jsonObject.has("disnative")) {
                            int disableNativeCode = jsonObject.optInt("disnative");
                            if (disableNativeCode == 1) {
                                mIsShowHelp = false;
                                mIsSearchEnabled = false;
                                mIsSpecialUrlEnabled = false;
                            } else if (disableNativeCode == 2) {
                                mIsShowHelp = false;
                                mIsSearchEnabled = false;
                                mIsSpecialUrlEnabled = false;
                                mIsDownloadBtnEnabled = false;
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
            }

        }

        // Folder overrides stay null when absent so the getters can substitute their built-in
        // names. An empty string is kept as is.
        String whatsAppStatusFolder = jsonObject.has(WHATSAPP_STATUS_FOLDER) ? jsonObject.optString(WHATSAPP_STATUS_FOLDER) : null;
        String whatsAppMainFolder = jsonObject.has(WHATSAPP_MAIN_FOLDER) ? jsonObject.optString(WHATSAPP_MAIN_FOLDER) : null;
        String whatsAppBuisnessFolder = jsonObject.has(WHATSAPP_BUSINESS_FOLDER) ? jsonObject.optString(WHATSAPP_BUSINESS_FOLDER) : null;

        // Error-dialog texts have no defaults; each getter returns null for an absent key.
        String errorTitle = jsonObject.has(ERROR_TITLE) ? jsonObject.optString(ERROR_TITLE) : null;
        String errorDesc = jsonObject.has(ERROR_DESCRIPTION) ? jsonObject.optString(ERROR_DESCRIPTION) : null;
        String errorAppLink = jsonObject.has(ERROR_APP_LINK) ? jsonObject.optString(ERROR_APP_LINK) : null;
        String errorAppPackage = jsonObject.has(ERROR_INSTALL_APP_PACKAGE_NAME) ? jsonObject.optString(ERROR_INSTALL_APP_PACKAGE_NAME) : null;
        String napbl = jsonObject.has(NO_APP_POSITIVE_BTN_LABEL) ? jsonObject.optString(NO_APP_POSITIVE_BTN_LABEL) : null;
        String hapbl = jsonObject.has(HAS_APP_POSITIVE_BTN_LABEL) ? jsonObject.optString(HAS_APP_POSITIVE_BTN_LABEL) : null;

        String errorAppInstallTitle = jsonObject.has(ERROR_APP_INSTALL_TITLE) ? jsonObject.optString(ERROR_APP_INSTALL_TITLE) : null;
        String errorAppInstallDesc = jsonObject.has(ERROR_APP_INSTALL_DESC) ? jsonObject.optString(ERROR_APP_INSTALL_DESC) : null;

        // The open-ad type defaults to 0 and the delay to 6, the same values getOpenAdsType and
        // getOpenAdsDelay return when no config exists.
        int openAdsType = jsonObject.has(APP_OPEN_ADS) ? jsonObject.optInt(APP_OPEN_ADS) : 0;
        int openAdsDelay = jsonObject.has(APP_OPEN_ADS_DELAY) ? jsonObject.optInt(APP_OPEN_ADS_DELAY) : 6;

        // Fifty positional arguments, many of the same type, so a swapped pair still compiles.
        // Check the order against AppConfig's constructor when adding a field: the
        // downloaded-video players come before the preview players, and the open-ad delay comes
        // before the open-ad type.
        return new AppConfig(externalVPlayerForDownloadedVideo, externalVPlayerForPreview, attachSpecialSuggestionKey, externalDownloaders, applicationBuildInfo,
                installDialogTitle, installDialogDescription, mAppInstallBaseUrl, searchBaseUrl,
                mDefaultSearchUrl, mStringToAttach, mExcludedWebsites, mVideoShareText,
                mAdblUrl, mSearchSuggestionUrl, mInterstitialAdVisibilityCode, mIsShowDownloadIndicator,
                mIsShowVideoInterstitialAd, mIsExtractPlayingVideo, mIsRemoveAllSpecialUrl,
                mIsHideExtensions, mIsShowHelp,
                mIsShowAdbl, mIsShowExtension, mIsPremium, mIsSearchEnabled, mIsSpecialUrlEnabled,
                mIsDownloadBtnEnabled, mIsShowNativeAdInRecycleView, mLoadingActivityAdFlag, mIsBrowserAdVisible, mDelayBetweenAds, advertisementInfo,
                whatsAppStatusFolder, whatsAppMainFolder, whatsAppBuisnessFolder, mIsShowWhatsAppMediaInterstitialAd, mIsAskRateApp, mIsShowStatusDownloadFromWeb,
                errorTitle, errorDesc, errorAppLink, errorAppPackage, napbl, hapbl, errorAppInstallTitle, errorAppInstallDesc,
                openAdsDelay, openAdsType, mIsBrowserEnabled);
    }

    /**
     * An empty array gives an empty list. Any failure returns null for the whole list rather than
     * a partial one.
     */
    private static ArrayList<String> getStringList(JSONArray jsonArray) {
        try {
            ArrayList<String> stringList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                stringList.add(jsonArray.getString(i));
            }
            return stringList;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Loads the stored config on first use and returns the sbase URL. Returns null when nothing is
     * stored, the key was absent, or loading throws.
     */
    public static String getDefaultSearchEngine() {
        try {
            if (mConfigData == null) {
                mConfigData = getStoredConfigData();
            }
            if (mConfigData != null) {
                return mConfigData.mSearchBaseUrl;
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Reparses the stored text on every call and never touches the cached field. The getters call
     * it only while that field is null. Returns null when nothing was stored.
     */
    public static AppConfig getStoredConfigData() throws JSONException {
        String jsonServerData = StatusViewerApplication.getStringPref(PLAYERS_SUPPORTED);
        if (jsonServerData != null && !jsonServerData.isEmpty()) {
            return parseData(jsonServerData);
        }
        return null;
    }

    /**
     * Falls back to code 1, show for all videos, when no config can be loaded or loading throws.
     */
    public static int getInterstitialAdNumber() {
        try {
            if (mConfigData == null) {
                mConfigData = getStoredConfigData();
            }
            if (mConfigData != null) {
                return mConfigData.mInterstitialAdVisibilityCode;
            }
        } catch (Exception e) {
        }
        return SHOW_INTERSIAL_FOR_ALL_VIDEO;
    }

    /**
     * Example: a fetch recorded at 1,000,000 ms keeps this false until the clock passes 1,060,000
     * ms. A missing timestamp returns true.
     */
    public static boolean shouldRefreshPlayerConfig() {
        long previousDownloadTime = StatusViewerApplication.getDefaultPref().getLong(CONFIG_DOWNLODED_TIME, -1);
        if (previousDownloadTime == -1) {
            return true;
        } else {
            return previousDownloadTime + MILLISEC_IN_A_MINUTE < System.currentTimeMillis();
        }
    }


    /**
     * Opens a network URI in the first installed preview player. Returns false when there is no
     * config, no list, or anything throws, including a failed activity launch.
     */
    public static boolean playNetworkURI(Activity appCompatActivity, String uri) {
        try {
            if (mConfigData == null) {
                mConfigData = getStoredConfigData();
            }
            if (mConfigData != null && mConfigData.mExternalVPlayerForPreview != null) {
                return playInExternalPlayer(appCompatActivity, mConfigData.mExternalVPlayerForPreview, null, null, uri);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Walks the package list in order and sends ACTION_VIEW to the first installed package,
     * returning true. A non-null uri is sent without a MIME type; otherwise the path becomes a
     * file URI with a type. If no package is installed but an install base URL is configured, the
     * method offers the first listed package and still returns true; without that URL it returns
     * false. It reads the cached config directly, so callers must load it first.
     */
    private static boolean playInExternalPlayer(Activity appCompatActivity, ArrayList<String> mExternalVPlayerList, String mimeType, String path, String uri) {
        for (int i = 0; i < mExternalVPlayerList.size(); i++) {
            String appPackage = mExternalVPlayerList.get(i);
            if (Utility.checkPackageInstalled(appPackage)) {
                // The MIME type is derived only in the file-path case, and only when the caller
                // passed none.
                if (uri == null && (mimeType == null || mimeType.isEmpty())) {// No MIME type given, derive it from the file path
                    mimeType = Utility.getMimeType(path);
                }
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setPackage(appPackage);
                if (uri == null) {
                    if (!path.startsWith("file:"))
                        sendIntent.setDataAndType(Uri.parse("file:///" + path), mimeType);
                    else
                        sendIntent.setDataAndType(Uri.parse(path), mimeType);
                } else {
                    sendIntent.setData(Uri.parse(uri));
                }
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appCompatActivity.startActivity(sendIntent);
                return true;
            }
        }
        // Reached only when no listed package is installed. With an empty list, get(0) throws;
        // playURI and playNetworkURI catch that and return false, while showUpdatePlayer lets it
        // propagate.
        if (mConfigData.mAppInstallBaseUrl != null) {
            showInstallVideoPlayerDialog(appCompatActivity, mExternalVPlayerList.get(0), mConfigData.mInstallDialogTitle, mConfigData.mInstallDialogDescription, mConfigData.mAppInstallBaseUrl);
            return true;
        }
        return false;
    }

    /**
     * Builds a cancelable dialog with a single Install button. The link it opens is the base URL
     * with the package id appended directly, so the base must end where the id belongs. A failed
     * launch is swallowed, and the dialog is dismissed either way.
     */
    private static void showInstallVideoPlayerDialog(final Activity appCompatActivity, final String package_id,
                                                     String dialogTitle, String dialogDescription, final String mAppInstallBaseUrl) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appCompatActivity);
        alertDialogBuilder.setTitle(dialogTitle);
        alertDialogBuilder.setMessage(dialogDescription)
                .setCancelable(true)
                .setPositiveButton("Install App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            appCompatActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAppInstallBaseUrl + package_id)));
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Hands a download URL to the first installed package on the config's downloader list. Returns
     * false when there is no config, no list, or anything throws.
     */
    public static boolean launchExternalDownloader(Activity appCompatActivity, String url) {
        try {
            if (mConfigData == null) {
                mConfigData = getStoredConfigData();
            }
            if (mConfigData != null && mConfigData.mExternalDownloader != null) {
                return downloadInExternalDownloader(appCompatActivity, mConfigData.mExternalDownloader, url);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Uses the same first-installed selection as playInExternalPlayer, but always sends the URL as
     * data with no MIME type. The fallback dialog substitutes downloader-specific text only where
     * the config's dialog title or description is null.
     */
    private static boolean downloadInExternalDownloader(Activity appCompatActivity, ArrayList<String> mExternalDownloaders, String uri) {
        for (int i = 0; i < mExternalDownloaders.size(); i++) {
            String appPackage = mExternalDownloaders.get(i);
            if (Utility.checkPackageInstalled(appPackage)) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setPackage(appPackage);
                sendIntent.setData(Uri.parse(uri));
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appCompatActivity.startActivity(sendIntent);
                return true;
            }
        }
        if (mConfigData.mAppInstallBaseUrl != null) {
            showInstallVideoPlayerDialog(appCompatActivity, mExternalDownloaders.get(0),
                    mConfigData.mInstallDialogTitle != null ? mConfigData.mInstallDialogTitle :
                            "New Downloader Required", mConfigData.mInstallDialogDescription != null ? mConfigData.mInstallDialogDescription :
                            "Please install new updated downloader to download this file.", mConfigData.mAppInstallBaseUrl);
            return true;
        }
        return false;
    }

    /**
     * Plays a local file path through the config's main player list. It passes a null uri, so
     * playInExternalPlayer builds a file URI and a MIME type.
     */
    public static boolean playURI(Activity appCompatActivity, String path, String mimeType) {
        try {
            if (mConfigData == null) {
                mConfigData = getStoredConfigData();
            }
            if (mConfigData != null && mConfigData.mExternalVPlayerList != null) {
                return playInExternalPlayer(appCompatActivity, mConfigData.mExternalVPlayerList, mimeType, path, null);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the cached list itself, so a caller's changes alter the shared config.
     */
    public static ArrayList<String> getAttachSpecialKeyword() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mSpecialSearchKeys != null) {
            return appConfig.mSpecialSearchKeys;
        }
        return null;
    }

    /**
     * The lazy-load point that most getters use. A load failure is swallowed and leaves the field
     * null, so the next call retries the parse.
     */
    public static AppConfig getConfigData() {
        if (mConfigData == null) {
            try {
                mConfigData = getStoredConfigData();
            } catch (Exception e) {
            }
        }
        return mConfigData;
    }

    /**
     * Falls back to the built-in word when there is no config or no value. An empty configured
     * value is returned as is, and getAttachedUrl then skips it.
     */
    private static String getStringToAttach() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mStringToAttach != null) {
            return appConfig.mStringToAttach;
        }
        return "hot";
    }

    /**
     * The built-in fallback starts with a space because getAttachedUrl appends it directly, so a
     * configured value needs its own leading space.
     */
    private static String getExcludedSiteList() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mExcludedWebsites != null) {
            return appConfig.mExcludedWebsites;
        }
        return " -youtube";
    }

    /**
     * Adds the attach word only when it is not already present and
     * Constants.shouldAttachSpecialKey agrees, then always appends the exclusion string. With the
     * defaults, "cats" becomes "cats hot" followed by the default exclusion string when the check
     * passes. A null text throws inside the try, and null is returned.
     */
    public static String getAttachedUrl(String text) {
        try {
            String stringToAttach = getStringToAttach();
            if (stringToAttach != null && !stringToAttach.isEmpty()) {
                if (!text.contains(stringToAttach) && Constants.shouldAttachSpecialKey(text)) {
                    text = text + " " + stringToAttach;
                }
            }
            text += getExcludedSiteList();
        } catch (Exception e) {
        }
        return text;
    }

    public static boolean isShowVideoInterstitial() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsShowVideoInterstitialAd;
    }

    public static boolean isShowInterstitialInWhatsappMedia() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsShowWhatsAppMediaInterstitialAd;
    }


    /**
     * True when no config is loaded, which matches the parser's default for an absent key.
     */
    public static boolean isExtractPlayingVideo() {
        AppConfig appConfig = getConfigData();
        return appConfig == null || appConfig.mIsExtractPlayingVideo;
    }

    public static String getSearchSuggestionUrl() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null) {
            return appConfig.mSearchSuggestionUrl;
        }
        return null;
    }

    /**
     * False when no config is loaded, even though the parser defaults the key to true. A missing
     * config and a config without the key therefore differ.
     */
    public static boolean isRemoveAllGoogleUrl() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsRemoveAllSpecialUrl;
    }

    public static String getNewAppUrl() {
        try {
            AppConfig appConfig = getConfigData();
            if (appConfig != null) {
                if (appConfig.mApplicationBuildInfo != null) {
                    return appConfig.mApplicationBuildInfo.mAppInstallUrl;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * True when no config is loaded, the same as the parser's default.
     */
    public static boolean isHideExtensions() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null) {
            return appConfig.mIsHideExtensions;
        }
        return true;
    }

    public static boolean isShowHelp() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsShowHelp;
    }

    public static String getAdBlUrl() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null) {
            return appConfig.mAdblUrl;
        }
        return null;
    }

    public static boolean isShowAdbl() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsShowadbl;
    }

    public static boolean isShowExtension() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsShowExtension;
    }

    /**
     * Ads show unless a loaded config reports the premium package as installed; with no config,
     * they show.
     */
    public static boolean isShowAds() {
        AppConfig appConfig = getConfigData();
        return appConfig == null || !appConfig.mIsPremium;
    }

    public static boolean isShowAdsForBrowser() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsBrowserAdVisible;
    }

    /**
     * Search here and browser below both read false with no config, yet a config that omits either
     * key enables it.
     */
    public static boolean isSearchEnabled() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsSearchEnabled;
    }
    public static boolean isBrowserEnabled() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsBrowserEnabled;
    }

    public static boolean isSpecialUrlEnabled() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsSpecialUrlEnabled;
    }

    /**
     * Reads the same download-button field as isDownloadBtnEnabled, but yields false with no
     * config where isDownloadBtnEnabled yields true.
     */
    public static boolean isBrowserMenuEnabled() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsDownloadBtnEnabled;
    }

    public static boolean isDownloadBtnEnabled() {
        AppConfig appConfig = getConfigData();
        return appConfig == null || appConfig.mIsDownloadBtnEnabled;
    }

    public static void showUpdatePlayer(Activity appCompatActivity, String uri) {
        // Loads the cache first like the other entry points; with no config or no player list this
        // throws, and the loading screen's caller shows its error toast and closes.
        playInExternalPlayer(appCompatActivity, getConfigData().mExternalVPlayerList, null, null, uri);
    }

    /**
     * True with no config but false for a config that omits the key, because the parser defaults
     * it to false.
     */
    public static boolean isShowNativeAdInRecycleView() {
        AppConfig appConfig = getConfigData();
        return appConfig == null || appConfig.mIsShowNativeAdInRecycleView;
    }

    public static int getAdFlagForLoadingActivity() {
        AppConfig appConfig = getConfigData();
        return appConfig == null ? -1 : appConfig.mLoadingActivityAdFlag;
    }

    /**
     * Scales the configured count by 10,000 ms, so 3 gives 30,000 ms. The long literal keeps the
     * product in long arithmetic.
     */
    public static long getDelayBetweenAds() {
        AppConfig appConfig = getConfigData();
        return appConfig == null ? 0 : appConfig.mDelayBetweenAds * 10000L;
    }

    public static AppBuildInfo getAppBuildInfo() {
        try {
            AppConfig appConfig = getConfigData();
            if (appConfig != null)
                return appConfig.mApplicationBuildInfo;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Null when there is no config or the ad block was absent.
     */
    public static AdvertisementInfo getInHouseAdInfo() {
        AppConfig appConfig = getConfigData();
        return appConfig == null ? null : appConfig.mAdvertisementInfo;
    }

    /**
     * Falls back to ".statuses" when the configured name is null or only whitespace. A usable
     * value is returned untrimmed.
     */
    public static String getStatusFolderName() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null && (appConfig.mWhatsAppStatusFolder != null) && !appConfig.mWhatsAppStatusFolder.trim().isEmpty()) {
            return appConfig.mWhatsAppStatusFolder;
        }
        return STATUS_FOLDER_NAME;
    }

    /**
     * Only null triggers the fallback here, unlike getStatusFolderName, so an empty configured
     * string is returned as is.
     */
    public static String getWhatsAppMainFolderName() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null && (appConfig.mWhatsAppMainFolder != null)) {
            return appConfig.mWhatsAppMainFolder;
        }
        return WHATSAPP_MAIN_FOLDER_NAME;
    }

    /**
     * Uses the same null-only fallback as getWhatsAppMainFolderName.
     */
    public static String getWhatsAppBuisnessMainFolderName() {
        AppConfig appConfig = getConfigData();
        if (appConfig != null && (appConfig.mWhatsAppBuisnessFolder != null)) {
            return appConfig.mWhatsAppBuisnessFolder;
        }
        return WHATSAPP_BUSINESS_MAIN_FOLDER_NAME;
    }

    /**
     * False with no config, though the parser defaults the key to true.
     */
    public static boolean isAskRateApp() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsAskRateApp;
    }

    public static boolean isShowDownloadFromNet() {
        AppConfig appConfig = getConfigData();
        return appConfig != null && appConfig.mIsShowStatusDownloadFromWeb;
    }

    /**
     * This getter and the error getters below return the configured text or null, leaving callers
     * to choose their own fallback.
     */
    public static String getErrorTitle(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mErrorTitle != null) {
            return appConfig.mErrorTitle;
        }
        return null;
    }

    public static String getErrorDesc(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mErrorDesc != null) {
            return appConfig.mErrorDesc;
        }
        return null;
    }

    public static String getErrorAppInstallTitle(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mErrorAppInstallTitle != null) {
            return appConfig.mErrorAppInstallTitle;
        }
        return null;
    }

    public static String getErrorAppInstallDesc(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mErrorAppInstallDesc != null) {
            return appConfig.mErrorAppInstallDesc;
        }
        return null;
    }

    public static String getErrorAppLink(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mErrorAppLink != null) {
            return appConfig.mErrorAppLink;
        }
        return null;
    }

    public static String getErrorAppPackage(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mErrorAppPackage != null) {
            return appConfig.mErrorAppPackage;
        }
        return null;
    }

    public static String getNoAppPositiveBtnLabel(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mNoAppPositiveBtnLabel != null) {
            return appConfig.mNoAppPositiveBtnLabel;
        }
        return null;
    }

    public static String getHasAppPositiveBtnLabel(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null && appConfig.mHasAppPositiveBtnLabel != null) {
            return appConfig.mHasAppPositiveBtnLabel;
        }
        return null;
    }

    /**
     * Returns 6 with no config, the same default the parser uses for a missing key.
     */
    public static int getOpenAdsDelay(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null){
            return appConfig.mOpenAdsDelay;
        }
        return 6;
    }


    public static int getOpenAdsType(){
        AppConfig appConfig = getConfigData();
        if (appConfig != null){
            return appConfig.mOpenAdsType;
        }
        return 0;
    }

    /**
     * Replaces the cached config but writes nothing to preferences. Null is ignored, so this
     * cannot clear the cache.
     */
    public static void setConfigData(AppConfig configData) {
        if (configData != null)
            mConfigData = configData;
    }
}
