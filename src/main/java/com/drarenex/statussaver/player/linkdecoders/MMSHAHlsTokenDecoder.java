/*
 * Walks a chain of pages. load fetches the "raw" URL with the first term from the "&"-separated
 * "searchtermforurl" list. Each good response then follows the first link found, using the next
 * term, with the previous page sent as Referer. After the last term, the final page is fetched
 * with a JavascriptFunctionReplacerData parser, and its page data goes to the IPlayableLink for a
 * WebView. Empty results are resent after a delay on a Handler, up to the "time" count. init must
 * run before load, and onDestroy cancels pending retries so late responses do nothing.
 */
package com.drarenex.statussaver.player.linkdecoders;

import android.os.Handler;

import com.android.volley.VolleyError;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.JavascriptFunctionReplacerData;
import com.drarenex.statussaver.player.entity.M3u8LiveVideoDecodeData;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.util.HashMap;

public class MMSHAHlsTokenDecoder extends LiveVideoDecoder {

    /**
     * One term per page hop. mCurIndex points at the term of the request currently in flight.
     */
    private String[] mSearchTermArray;
    private int mCurIndex;
    private String mVideoBaseUrl;
    private boolean mLoadDataWithBase;
    /**
     * These hold the arguments of the latest playUrl call so that retry can resend the same
     * request.
     */
    private String mUrlSearchTermInpage;
    private HashMap<String, String> mReqHeaders;
    private String mCurPageUrl;
    /**
     * Total attempts for a step, starting from "time" (fallback 1). A value of 1 means no retries.
     */
    private int mNoOfRetries;
    private Handler mHandler;
    private boolean mIsDestroyed;

    public MMSHAHlsTokenDecoder(String url, IPlayableLink playableLink) {
        super(url, playableLink);
    }

    @Override
    public void init() {
        mLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(mUrl);
        mNoOfRetries = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("time"), 1);
        initVariables(mLiveVideoUrlData);
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void load() {
        // Handler() binds to the calling thread's Looper, so load must run on a Looper thread.
        // Retries are posted here.
        mHandler = new Handler();
        String playUrl = mLiveVideoUrlData.getValue("raw");
        String searchTermForUrlStr = mLiveVideoUrlData.getValue("searchtermforurl");
        mVideoBaseUrl = mLiveVideoUrlData.getValue("vbaseurl");
        mLoadDataWithBase = LiveVideoPlayerUrlUtility.isLoadDataUsingBaseUrl(mLiveVideoUrlData);
        // For example, "a&b" means: the raw page is searched for "a", the link found there is
        // searched for "b", and the link found on that page is fetched as the final page.
        mSearchTermArray = searchTermForUrlStr.split("&");

        mCurIndex = 0;
        playUrl(playUrl, mLiveVideoUrlData.getHeader(), mSearchTermArray[mCurIndex]);
    }

    private void playUrl(String playUrl, HashMap<String, String> reqHeaders, String searchTerm) {
        mCurPageUrl = playUrl;
        mReqHeaders = reqHeaders;
        mUrlSearchTermInpage = searchTerm;
        M3u8LiveVideoDecodeData m3u8LiveVideoDecodeData = new M3u8LiveVideoDecodeData(searchTerm);
        // The page URL is stored on the parser so the following hop can send it as Referer.
        m3u8LiveVideoDecodeData.setNextReferer(playUrl);
        Utility.sendGetRequest(playUrl, m3u8LiveVideoDecodeData, this, this, reqHeaders);
    }

    @Override
    public void onResponse(IVideoMeta response) {
        // Responses that arrive after onDestroy are dropped.
        if (mIsDestroyed) {
            return;
        }
        if (response instanceof M3u8LiveVideoDecodeData) {
            M3u8LiveVideoDecodeData decodeData = (M3u8LiveVideoDecodeData) response;
            // The search term or a link with it was not found, so the same step is retried after
            // "delay" ms (default 3000) until mNoOfRetries reaches 1.
            if (decodeData.mIsNotPresentAtStart || decodeData.getUrlsInPage().isEmpty()) {
                long delay = LiveVideoPlayerUrlUtility.parseLong(mLiveVideoUrlData.getValue("delay"), LiveVideoPlayerUrlUtility.DEFAULT_RETRY_DELAY);
                // With "time" 3, two empty results are retried (3→2→1), and a third empty result
                // reports the error.
                if (mNoOfRetries > 1) {
                    mNoOfRetries--;
                    retry(delay);
                } else if (mPlayableLink != null) {
                    mPlayableLink.handleError(decodeData.mIsGovBlocked);
                }
                return;
            }

            // The index advances only after a successful hop, so retries keep the current term.
            mCurIndex++;
            if (mCurIndex < mSearchTermArray.length) {
                // Headers are rebuilt for each hop so that only the latest page is sent as
                // Referer.
                playUrl(decodeData.getUrlsInPage().get(0), getNewHeader(decodeData.getNextRefererUrl()), mSearchTermArray[mCurIndex]);
            } else {
                String finalPageUrl = decodeData.getUrlsInPage().get(0);
                HashMap<String, String> reqHeaders = getNewHeader(decodeData.getNextRefererUrl());
                String jsKey = mLiveVideoUrlData.getValue("jsrlwebkey");
                int functionIndex = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("playingindex"), 0);
                Utility.sendGetRequest(finalPageUrl, new JavascriptFunctionReplacerData(mLiveVideoUrlData.getValue("jsfuctionstart"), mLiveVideoUrlData.getValue("jsfuctionend"), jsKey, null, functionIndex), this, this, reqHeaders);
            }
        } else {
            // Only two parser types are ever sent from this class, so anything that is not
            // M3u8LiveVideoDecodeData is the final-page result.
            JavascriptFunctionReplacerData replacerData = (JavascriptFunctionReplacerData) response;
            if (mPlayableLink != null) {
                // The base URL comes from "vbaseurl", and no history URL is passed.
                mPlayableLink.loadDataInWebView(replacerData.getWebData(), "text/html", "UTF-8", mVideoBaseUrl, null, mLoadDataWithBase);
            }
        }
    }

    private void retry(long delay) {
        if (mIsDestroyed) {
            return;
        }
        // A null Handler means load never ran, so nothing is scheduled.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playUrl(mCurPageUrl, mReqHeaders, mUrlSearchTermInpage);
                }
            }, delay);
        }
    }

    private HashMap<String, String> getNewHeader(String refererUrl) {
        // Builds a new map from the configured headers, so the Referer set here does not go into
        // the map that getHeader returned.
        HashMap<String, String> reqHeaders = new HashMap<>(mLiveVideoUrlData.getHeader());
        reqHeaders.put("Referer", refererUrl);
        return reqHeaders;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mPlayableLink != null) {
            mPlayableLink.handleError(false);
        }
    }
}
