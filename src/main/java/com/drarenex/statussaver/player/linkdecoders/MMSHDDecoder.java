/*
 * Fetches the "raw" web page with a JavascriptFunctionReplacerData parser that is given a script,
 * then hands the page data to IPlayableLink for a WebView. The script comes either inline from
 * "js_script" or from an earlier request to "jsdowndurl" parsed as JavaScriptData. It is cached in
 * mDownloadedJsData so that retries resend the page request with the same script. When no
 * functions are found, the request is retried after "delay" up to the "time" count; otherwise an
 * error is reported with a blocked-page check. init must run before load.
 */
package com.drarenex.statussaver.player.linkdecoders;

import android.os.Handler;

import com.android.volley.VolleyError;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.JavaScriptData;
import com.drarenex.statussaver.player.entity.JavascriptFunctionReplacerData;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

public class MMSHDDecoder extends LiveVideoDecoder {

    private String mWebPageUrlToLoad;
    private String mVideoBaseUrl;
    private boolean mLoadDataWithBase;
    private int mNoOfRetries;
    private Handler mHandler;
    private boolean mIsDestroyed;
    private Runnable mRetryRunnable;
    private String mDownloadedJsData;

    public MMSHDDecoder(String url, IPlayableLink playableLink) {
        super(url, playableLink);
    }

    @Override
    public void init() {
        mLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(mUrl);
        mVideoBaseUrl = mLiveVideoUrlData.getValue("vbaseurl");
        mLoadDataWithBase = LiveVideoPlayerUrlUtility.isLoadDataUsingBaseUrl(mLiveVideoUrlData);
        initVariables(mLiveVideoUrlData);
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
    }

    @Override
    public void load() {
        mHandler = new Handler();
        String jsDownloadUrl = mLiveVideoUrlData.getValue("jsdowndurl");
        // The fallback -1, like 0 or 1, fails the mNoOfRetries > 1 test, so it allows a single
        // attempt with no retry.
        mNoOfRetries = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("time"), -1);
        String playJs = mLiveVideoUrlData.getValue("js_script");
        // Without a download URL, the inline script is used and the page is requested at once.
        if (jsDownloadUrl == null) {
            mDownloadedJsData = playJs;
            playUrl(playJs);
        } else {
            downloadJs(jsDownloadUrl);
        }
    }

    private void playUrl(String js) {
        // The page URL is stored because the WebView call later passes it next to the base URL.
        mWebPageUrlToLoad = mLiveVideoUrlData.getValue("raw");
        String jsKey = mLiveVideoUrlData.getValue("jsrlwebkey");
        int functionIndex = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("playingindex"), 0);
        Utility.sendGetRequest(mWebPageUrlToLoad, new JavascriptFunctionReplacerData(mLiveVideoUrlData.getValue("jsfuctionstart"), mLiveVideoUrlData.getValue("jsfuctionend"), jsKey, js, functionIndex), this, this, mLiveVideoUrlData.getHeader());
    }

    private void downloadJs(String url) {
        // The script download is sent without extra headers.
        Utility.sendGetRequest(url, new JavaScriptData(), this, this, null);
    }

    @Override
    public void onResponse(IVideoMeta response) {
        if (mIsDestroyed) {
            return;
        }
        if (response instanceof JavascriptFunctionReplacerData) {
            JavascriptFunctionReplacerData replacerData = (JavascriptFunctionReplacerData) response;
            // A null or empty function list counts as a failure. For example, "time" 2 allows one
            // retry before the error.
            if (replacerData.getFunctionNameList() == null || replacerData.getFunctionNameList().isEmpty()) {
                if (mNoOfRetries > 1) {
                    mNoOfRetries--;
                    retry();
                } else if (mPlayableLink != null) {
                    // The page content decides which kind of error is reported.
                    mPlayableLink.handleError(Utility.isGovBlockedUrl(replacerData.getWebData()));
                }
                return;
            }
            if (mPlayableLink != null) {
                mPlayableLink.loadDataInWebView(replacerData.getWebData(), "text/html", "UTF-8", mVideoBaseUrl, mWebPageUrlToLoad, mLoadDataWithBase);
            }
        } else if (response instanceof JavaScriptData) {
            JavaScriptData javaScriptData = (JavaScriptData) response;
            // The downloaded script takes the place of "js_script" for this request and for every
            // later retry.
            mDownloadedJsData = javaScriptData.getJavaScriptdata();
            playUrl(mDownloadedJsData);
        }
    }

    private void retry() {
        // The delay is read again for each retry, with DEFAULT_RETRY_DELAY as the fallback.
        long delay = LiveVideoPlayerUrlUtility.parseLong(mLiveVideoUrlData.getValue("delay"), LiveVideoPlayerUrlUtility.DEFAULT_RETRY_DELAY);
        // One Runnable is created on first use and reused for every retry. Its run checks
        // mIsDestroyed because onDestroy does not clear the Handler.
        if (mRetryRunnable == null) {
            mRetryRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!mIsDestroyed) {
                        // Replays with the script of the first request (downloaded or "js_script").
                        playUrl(mDownloadedJsData);
                    }
                }
            };
        }
        if (mHandler != null) {
            mHandler.postDelayed(mRetryRunnable, delay);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mPlayableLink != null) {
            mPlayableLink.handleError(false);
        }
    }
}
