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
     * isToRetry with retryDelayInMilli asks the caller to load the link again after that delay.
     */
    void onFinalLinkLoaded(String finalUrl, boolean isLastUrl, boolean isToRetry, int retryDelayInMilli, String nextRefererUrl, String userAgent, String additionalInfo);

    /**
     * header carries the request headers for the stream; isToFallbackUrl marks a link that is not
     * the first choice.
     */
    void playVideo(String link, Bundle header, boolean isToFallbackUrl, int streamType);
    void onLinkFromWebPage(ArrayList<String> playableLinks, String refererForNextLink, int retryDelayInMilli);
    void loadDataInWebView(String baseUrl, String data, String mimeType, String encoding, String history, boolean streamWithJavaScriptEnabled);
    void setFunctionInPage(String key, String javascriptFunction);
    void onPageFinished(ArrayList<String> playableLinks, String refererForNextLink, int retryDelayInMilli);
    void onReceivedError(WebResourceRequest webResourceRequest, WebResourceError webResourceError);
    void handleError(String finalUrl);
    /**
     * Overload taking a flag instead of a URL, used when a page is seen as blocked.
     */
    void handleError(boolean inGovBlockedPart);
}
