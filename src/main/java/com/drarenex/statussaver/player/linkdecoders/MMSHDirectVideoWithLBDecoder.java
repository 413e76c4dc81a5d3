/*
 * Builds a stream URL from a load-balancer answer. load requests the "loadbl" URL with
 * LoadBalanceData, and onResponse joins a prefix, the returned address, the optional "appstr" and
 * the "$rtmp-raw=" value. The result is passed to IPlayableLink.playVideo. init reads the URL data
 * with getUrlMMSHE, while initVariables runs only in load, so init must be called first. onDestroy
 * only blocks the final play call.
 */
package com.drarenex.statussaver.player.linkdecoders;

import com.android.volley.VolleyError;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.LoadBalanceData;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

public class MMSHDirectVideoWithLBDecoder extends LiveVideoDecoder {

    private boolean mIsDestroyed;

    public MMSHDirectVideoWithLBDecoder(String url, IPlayableLink playableLink) {
        super(url, playableLink);
    }

    @Override
    public void init() {
        mLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlMMSHE(mUrl);
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
    }

    @Override
    public void load() {
        initVariables(mLiveVideoUrlData);
        requestLoadBalanceAddress();
    }

    protected void requestLoadBalanceAddress() {
        String loadBalnaceUrl = mLiveVideoUrlData.getValue("loadbl");
        // Only values starting with "http" are requested; anything else reports an error at once.
        if (loadBalnaceUrl != null && loadBalnaceUrl.startsWith("http")) {
            Utility.sendGetRequest(loadBalnaceUrl, new LoadBalanceData(), this, this, mLiveVideoUrlData.getHeader());
        } else if (mPlayableLink != null) {
            mPlayableLink.handleError(false);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mPlayableLink != null) {
            mPlayableLink.handleError(false);
        }
    }

    @Override public void onResponse(IVideoMeta response) {
        // Only LoadBalanceData requests are sent, so this cast matches. There is no mIsDestroyed
        // check here; playVideo does that check instead.
        LoadBalanceData loadBalanceData = (LoadBalanceData) response;
        String rtmpRaw = mLiveVideoUrlData.getValue("$rtmp-raw=");
        String url;
        if (loadBalanceData.mLoadBalanceAddress != null) {
            String prefixString = LiveVideoPlayerUrlUtility.parseString(mLiveVideoUrlData.getValue("prefixip"), "rtmp://");
            String appStr = mLiveVideoUrlData.getValue("appstr");
            url = prefixString + loadBalanceData.mLoadBalanceAddress;
            if (appStr != null) {
                url = url + appStr;
            }
            url = url + rtmpRaw;
            playVideo(url);
        } else if (mPlayableLink != null) {
            mPlayableLink.handleError(false);
        }
    }

    protected void playVideo(String url) {
        // Skipped after onDestroy, so a late load-balancer answer never starts playback.
        if (!mIsDestroyed && mPlayableLink != null) {
            mPlayableLink.playVideo(url, mLiveVideoUrlData.getPlayerHeader(), mIsOkHttp, mBannerAdPos);
        }
    }
}
