/*
 * Holds the remote application configuration as a flat set of fields and loads it on a background
 * thread. downloadPlayerConfig first tries the stored config through DownloaderConfigInfo and
 * installs it at once. With no stored config it downloads a fresh one. Otherwise it fetches a meta
 * string from a fixed URL and compares it with the copy kept in default preferences, downloading
 * again only when they differ. Listener callbacks run on the worker thread.
 * Utility.prefetchParsingLogic runs at the end of every path that does not throw.
 */
package com.drarenex.statussaver.config.entity;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.ads.AdvertisementInfo;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.config.listener.IConfigDownloadListener;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;

public class AppConfig {

    public final ArrayList<String> mExternalVPlayerList;
    public final ArrayList<String> mExternalVPlayerForPreview;
    public final AppBuildInfo mApplicationBuildInfo;
    public final String mInstallDialogTitle;
    public final String mInstallDialogDescription;
    public final String mAppInstallBaseUrl;
    public final String mSearchBaseUrl;
    public ArrayList<String> mExternalDownloader;
    public final String mDefaultSearchUrl;
    public final ArrayList<String> mSpecialSearchKeys;
    public String mStringToAttach;
    public String mExcludedWebsites;
    public boolean mIsShowDownloadIndicator;
    public final int mInterstitialAdVisibilityCode;
    public boolean mIsShowVideoInterstitialAd;
    public String mShareContentText;
    public String mSearchSuggestionUrl;
    public boolean mIsExtractPlayingVideo;
    public boolean mIsRemoveAllSpecialUrl;
    public boolean mIsHideExtensions;
    public boolean mIsShowHelp;
    public String mAdblUrl;
    public boolean mIsShowadbl;
    public boolean mIsShowExtension;
    public final boolean mIsPremium;
    public boolean mIsBrowserAdVisible;
    public final boolean mIsSearchEnabled;
    public final boolean mIsSpecialUrlEnabled;
    public final boolean mIsDownloadBtnEnabled;
    public boolean mIsShowNativeAdInRecycleView;
    public int mLoadingActivityAdFlag;
    /**
     * Stored as long, but the constructor takes an int, which is widened on assignment.
     */
    public long mDelayBetweenAds;
    public final AdvertisementInfo mAdvertisementInfo;
    public String mWhatsAppStatusFolder;
    public String mWhatsAppMainFolder;
    public String mWhatsAppBuisnessFolder;
    public boolean mIsShowWhatsAppMediaInterstitialAd;
    public boolean mIsAskRateApp;
    public boolean mIsShowStatusDownloadFromWeb;

    public String mErrorTitle;
    public String mErrorDesc;
    public String mErrorAppLink;
    public String mErrorAppPackage;
    public String mNoAppPositiveBtnLabel;
    public String mHasAppPositiveBtnLabel;

    public String mErrorAppInstallTitle;
    public String mErrorAppInstallDesc;

    public int mOpenAdsDelay;
    public int mOpenAdsType;
    public boolean mIsBrowserEnabled;

    /**
     * Every argument is assigned as-is. Lists and AdvertisementInfo are kept by reference, so
     * later changes to those lists show through this object.
     */
    public AppConfig(ArrayList<String> externalPlayerList, ArrayList<String> externalPlayerListForPreview, ArrayList<String> specialSearchKeys
            , ArrayList<String> externalDownloader, AppBuildInfo appBuildInfo
            , String installDialogTitle, String installDialogDescription, String appInstallBaseUrl, String searchBaseUrl, String defaultSearchUrl
            , String stringToAttach, String excludedWebsites, String shareContentText, String adblUrl, String searchSuggestionUrl
            , int interstitialAdVisibilityCode
            , boolean isShowDownloadIndicator, boolean isShowVideoInterstitialAd, boolean isExtractPlayingVideo
            , boolean isRemoveAllSpecialUrl, boolean isHideExtensions, boolean isShowHelp
            , boolean isShowadbl, boolean isShowExtension, boolean isPremium
            , boolean isSearchEnabled, boolean isSpecialUrlEnabled, boolean isDownloadBtnEnabled, boolean isShowNativeAdInRecycleView
            , int loadingActivityAdFlag, boolean isBrowserAdVisible, int delayBetweenAds
            , AdvertisementInfo advertisementInfo, String whatsAppStatusFolder, String whatsAppMainFolder, String whatsAppBuisnessFolder, boolean isShowWhatsAppMediaInterstitialAd
            , boolean isAskRateApp, boolean isShowStatusDownloadFromWeb
            , String errorTitle, String errorDesc, String errorAppLink, String errorAppPackage, String noAppPositiveBtnLabel, String hasAppPositiveBtnLabel
            , String errorAppInstallTitle, String errorAppInstallDesc, int openAdsDelay, int openAdsType, boolean isBrowserEnabled) {
        mExternalVPlayerList = externalPlayerList;
        mExternalVPlayerForPreview = externalPlayerListForPreview;
        mApplicationBuildInfo = appBuildInfo;
        mInstallDialogTitle = installDialogTitle;
        mInstallDialogDescription = installDialogDescription;
        mAppInstallBaseUrl = appInstallBaseUrl;
        mSearchBaseUrl = searchBaseUrl;
        mExternalDownloader = externalDownloader;
        mDefaultSearchUrl = defaultSearchUrl;
        mSpecialSearchKeys = specialSearchKeys;
        mStringToAttach = stringToAttach;
        mExcludedWebsites = excludedWebsites;
        mIsShowDownloadIndicator = isShowDownloadIndicator;
        mInterstitialAdVisibilityCode = interstitialAdVisibilityCode;
        mIsShowVideoInterstitialAd = isShowVideoInterstitialAd;
        mShareContentText = shareContentText;
        mSearchSuggestionUrl = searchSuggestionUrl;
        mIsExtractPlayingVideo = isExtractPlayingVideo;
        mIsRemoveAllSpecialUrl = isRemoveAllSpecialUrl;
        mIsHideExtensions = isHideExtensions;
        mIsShowHelp = isShowHelp;
        mAdblUrl = adblUrl;
        mIsShowadbl = isShowadbl;
        mIsShowExtension = isShowExtension;
        mIsPremium = isPremium;
        mIsBrowserAdVisible = isBrowserAdVisible;
        mIsSearchEnabled = isSearchEnabled;
        mIsSpecialUrlEnabled = isSpecialUrlEnabled;
        mIsDownloadBtnEnabled = isDownloadBtnEnabled;
        mIsShowNativeAdInRecycleView = isShowNativeAdInRecycleView;
        mLoadingActivityAdFlag = loadingActivityAdFlag;
        mDelayBetweenAds = delayBetweenAds;
        mAdvertisementInfo = advertisementInfo;
        mWhatsAppStatusFolder = whatsAppStatusFolder;
        mWhatsAppMainFolder = whatsAppMainFolder;
        mWhatsAppBuisnessFolder = whatsAppBuisnessFolder;
        mIsShowWhatsAppMediaInterstitialAd = isShowWhatsAppMediaInterstitialAd;
        mIsAskRateApp = isAskRateApp;
        mIsShowStatusDownloadFromWeb = isShowStatusDownloadFromWeb;

        mErrorTitle = errorTitle;
        mErrorDesc = errorDesc;
        mErrorAppLink = errorAppLink;
        mErrorAppPackage = errorAppPackage;
        mNoAppPositiveBtnLabel = noAppPositiveBtnLabel;
        mHasAppPositiveBtnLabel = hasAppPositiveBtnLabel;

        mErrorAppInstallTitle = errorAppInstallTitle;
        mErrorAppInstallDesc = errorAppInstallDesc;
        mOpenAdsDelay = openAdsDelay;
        mOpenAdsType = openAdsType;
        mIsBrowserEnabled = isBrowserEnabled;
    }


    public static void downloadPlayerConfig(final IConfigDownloadListener listener) {
        // Each call starts a new thread. Two calls run two independent loads at the same time.
        new Thread(() -> {
            // Stays null if reading stored data throws, which sends control to the download branch
            // below.
            AppConfig config = null;
            try {
                config = DownloaderConfigInfo.getStoredConfigData();
                if (config != null) {
                    // The cached config is installed before any network call, so the app can use
                    // it without waiting for the refresh.
                    DownloaderConfigInfo.setConfigData(config);
                }
            } catch (Exception e) {
            }

            try {
                if (config == null) {
                    // A null result means the download failed. That case is the only one that
                    // reports onConfigDownloadError.
                    if (DownloaderConfigInfo.downloadPlayerConfig(null) != null) {
                        if (listener != null) {
                            // Completion is reported before the meta file is fetched, so the
                            // listener does not wait on the second request.
                            listener.onConfigDownloadComplete();
                        }
                        // here we fetch configmeta.txt
                        byte[] metaConfig = NetworkUtility.getDataFromServer("https://config.example/statussaverv3/configmeta.txt");
                        // If this fetch fails, no meta is stored. On the next run the stored value
                        // is null, equalsIgnoreCase returns false, and the config is downloaded
                        // again.
                        if (metaConfig != null) {
                            // Decodes with the platform default charset.
                            String configMetaStr = new String(metaConfig);
                            StatusViewerApplication.storeInDefaultPref("https://config.example/statussaverv3/configmeta.txt", configMetaStr);
                        }
                    } else {
                        if (listener != null) {
                            listener.onConfigDownloadError();
                        }
                    }
                } else {
                    //if config is not null means its already there.. just check the meta config file version and act accordigly
                    // data will be already set.
                    byte[] metaConfig = NetworkUtility.getDataFromServer("https://config.example/statussaverv3/configmeta.txt");
                    if (metaConfig != null) {
                        String configMetaStr = new String(metaConfig);
                        String storedConfigMeta = StatusViewerApplication.getStringPref("https://config.example/statussaverv3/configmeta.txt");
                        // Case-insensitive comparison. For example, stored "V12" and fetched "v12"
                        // count as equal and skip the download.
                        if (!configMetaStr.equalsIgnoreCase(storedConfigMeta)) {
                            // The new meta is saved only after a successful download. A failed
                            // refresh keeps the old meta, so the next run tries again.
                            if (DownloaderConfigInfo.downloadPlayerConfig(null) != null) {
                                StatusViewerApplication.storeInDefaultPref("https://config.example/statussaverv3/configmeta.txt", configMetaStr);
                                if (listener != null) {
                                    listener.onConfigDownloadComplete();
                                }
                            } else {
                                // A failed refresh still reports completion, because the cached
                                // config installed above remains in use.
                                if (listener != null) {
                                    listener.onConfigDownloadComplete();
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onConfigDownloadComplete();
                            }
                        }
                    } else {
                        // Without meta from the server, the cached config is kept and completion
                        // is still reported.
                        if (listener != null) {
                            listener.onConfigDownloadComplete();
                        }
                    }
                }
                // Skipped when anything above throws, including an exception from a listener
                // callback.
                Utility.prefetchParsingLogic();
            } catch (Exception e) {
            }
        }).start();
    }
}
