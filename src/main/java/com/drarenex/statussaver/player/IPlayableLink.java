package com.drarenex.statussaver.player;

import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;

/**
 * Callback contract between the player screen and the page or link loader that resolves a playable
 * stream.
 */
public interface IPlayableLink {
    /**
     * The page requested its final URL; the other values set up the play button shown over the
     * page (a topMarginPercent of -1 leaves its margin as it is).
     */
    void onFinalLinkLoaded(String url, boolean showPlayButtonLayout, boolean showPlayIcon, int topMarginPercent, String tintColor, String buttonName, String message);

    /**
     * playerHeaders carries the request headers for the stream; bannerAdPos is -1 for no banner.
     */
    void playVideo(String url, Bundle playerHeaders, boolean useOkHttp, int bannerAdPos);
    void onLinkFromWebPage(ArrayList<String> foundLinks, String url, int linkIndex);
    void loadDataInWebView(String data, String mimeType, String encoding, String baseUrl, String historyUrl, boolean loadWithBaseUrl);
    void setFunctionInPage(String pageUrl, String javascriptFunction);
    void onPageFinished(ArrayList<String> foundLinks, String url, int indexToPlay);
    void onReceivedError(WebResourceRequest webResourceRequest, WebResourceError webResourceError);
    void handleError(String errorMessage);
    /**
     * Overload taking a flag instead of a message; true shows the dialog for a stream blocked in
     * the user's country.
     */
    void handleError(boolean isCountryBlocked);
}
