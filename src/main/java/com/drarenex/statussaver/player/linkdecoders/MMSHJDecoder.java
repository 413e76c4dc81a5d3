/*
 * Downloads the page at "raw" and passes its HTML to the playable link to load in a WebView, with
 * no retries. WebPageDataDownloader also collects function names found between the configured
 * start and end markers. The one at "indexoffuns" is registered through setFunctionInPage before
 * the page data is handed over. init must run before load, because downloadHtmlData reads
 * mLiveVideoUrlData. mIsDestroyed keeps a response that arrives after destroy from reaching the
 * link.
 */
package com.drarenex.statussaver.player.linkdecoders;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.WebPageDataDownloader;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.net.ConnectException;
import java.util.ArrayList;

public class MMSHJDecoder extends LiveVideoDecoder {

    private boolean mIsDestroyed;
    private String mWebPageUrl;
    private String mFunctionStartString;
    private String mFunctionEndString;
    private String mVideoBaseUrl;
    private boolean mLoadDataWithBase;
    private int mIndexOfFunction;
    public ArrayList<String> mFunctionsInPageList;

    public MMSHJDecoder(String url, IPlayableLink playableLink) {
        super(url, playableLink);
    }

    @Override
    public void load() {
        downloadHtmlData();
    }

    private void downloadHtmlData() {
        mWebPageUrl = mLiveVideoUrlData.getValue("raw");
        mVideoBaseUrl = mLiveVideoUrlData.getValue("vbaseurl");
        mFunctionStartString = mLiveVideoUrlData.getValue("jsfuctionstart");
        mFunctionEndString = mLiveVideoUrlData.getValue("jsfuctionend");
        mIndexOfFunction = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("indexoffuns"), 0);
        // The marker strings go to the downloader, whose reply fills mWebData and
        // mFunctionNameList for onResponse.
        Utility.sendGetRequest(mWebPageUrl, new WebPageDataDownloader(mFunctionStartString, mFunctionEndString), this, this, mLiveVideoUrlData.getHeader());
    }

    public void init() {
        mLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(mUrl);
        mLoadDataWithBase = LiveVideoPlayerUrlUtility.isLoadDataUsingBaseUrl(mLiveVideoUrlData);
        initVariables(mLiveVideoUrlData);
    }

    @Override
    public void onDestroy() {
        // No handler or retry exists here, so setting the flag is enough to stop later responses
        // from acting.
        mIsDestroyed = true;
    }

    @Override
    public void onErrorResponse(VolleyError errorMeta) {
        if (mPlayableLink != null) {
            Throwable errorCause = errorMeta.getCause();
            // Passes true for a Volley TimeoutError or for a failure caused by ConnectException.
            // Any other failure, including one with a null cause, passes false.
            boolean isConnectError = errorCause != null && (errorCause instanceof ConnectException);
            mPlayableLink.handleError((errorMeta instanceof TimeoutError) || isConnectError);
        }
    }

    @Override
    public void onResponse(IVideoMeta responseMeta) {
        if (!mIsDestroyed) {
            WebPageDataDownloader data = (WebPageDataDownloader) responseMeta;
            if (mPlayableLink != null) {
                if (data.mWebData != null) {
                    ArrayList<String> list = data.mFunctionNameList;
                    // The index is bounds-checked, so with two names and index 2 no function is
                    // registered, but the page still loads.
                    if (list != null && list.size() > mIndexOfFunction) {
                        mPlayableLink.setFunctionInPage(mWebPageUrl, list.get(mIndexOfFunction));
                    }
                    mPlayableLink.loadDataInWebView(data.mWebData, "text/html", "UTF-8", mVideoBaseUrl, mWebPageUrl, mLoadDataWithBase);
                    // Signals completion right after handing over the data, with no link list and
                    // index 0 as placeholders.
                    mPlayableLink.onPageFinished(null, mWebPageUrl, 0);
                } else {
                    // A reply without page data is reported with false, the same as a non-network
                    // failure.
                    mPlayableLink.handleError(false);
                }
            }
        }
    }

}
