/*
 * Resolves a playable URL in one or two requests. First, the "raw" page is parsed by
 * LiveVideoTokenUrlData to get a URL prefix. The token then comes either from the configured
 * "token" value or from a second request parsed by TokenRequestDecodeData. Prefix plus token is
 * passed to IPlayableLink.playVideo, along with the player headers, client flag and ad position
 * from initVariables. init must run before load, and responses after onDestroy are ignored.
 */
package com.drarenex.statussaver.player.linkdecoders;

import com.android.volley.VolleyError;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.LiveVideoTokenUrlData;
import com.drarenex.statussaver.player.entity.LiveVideoUrlData;
import com.drarenex.statussaver.player.entity.TokenRequestDecodeData;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.util.HashMap;

public class MMSHBHlsSecuredWithHeaderDecoder extends LiveVideoDecoder {

    private boolean mIsDestroyed;
    /**
     * The prefix is kept in a field because the token arrives in a later callback and is appended
     * to it.
     */
    private String mUrlPart1;

    public MMSHBHlsSecuredWithHeaderDecoder(String url, IPlayableLink playableLink) {
        super(url, playableLink);
    }

    @Override
    public void init() {
        mLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(mUrl);
        initVariables(mLiveVideoUrlData);
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
    }

    @Override
    public void load() {
        // If init produced no URL data, nothing is requested and no error is reported.
        if (mLiveVideoUrlData != null) {
            playUrl(mLiveVideoUrlData);
        }
    }

    private void playUrl(LiveVideoUrlData videoUrlData) {
        String rawUrl = videoUrlData.getValue("raw");
        Utility.sendGetRequest(rawUrl, new LiveVideoTokenUrlData(videoUrlData), this, this, videoUrlData.getHeader());
    }

    @Override
    public void onResponse(IVideoMeta response) {
        if (mIsDestroyed) {
            return;
        }
        if (response instanceof LiveVideoTokenUrlData) {
            LiveVideoTokenUrlData urlData = (LiveVideoTokenUrlData) response;
            mUrlPart1 = urlData.mUrlPart1;
            if (mUrlPart1 != null) {
                String token = mLiveVideoUrlData.getValue("token");
                // A configured token skips the second request entirely.
                if (token != null) {
                    playVideoUrl(mUrlPart1 + token);
                } else {
                    // parseString chooses between the token URL found on the page and the
                    // configured "tokenurl".
                    String url = LiveVideoPlayerUrlUtility.parseString(urlData.mTokenUrlpart, mLiveVideoUrlData.getValue("tokenurl"));
                    HashMap<String, String> reqHeader = mLiveVideoUrlData.getHeader();
                    // Referer is put into the map returned by getHeader itself, not into a copy.
                    reqHeader.put("Referer", LiveVideoPlayerUrlUtility.parseString(mLiveVideoUrlData.getValue("tokenrefurl"), urlData.mRefrerUrl));
                    Utility.sendGetRequest(url, new TokenRequestDecodeData(mLiveVideoUrlData), this, this, reqHeader);
                }
            } else if (mPlayableLink != null) {
                mPlayableLink.handleError(false);
            }
        } else if (response instanceof TokenRequestDecodeData) {
            TokenRequestDecodeData tokenRequestDecodeData = (TokenRequestDecodeData) response;
            playVideoUrl(mUrlPart1 + tokenRequestDecodeData.mToken);
        }
    }

    /**
     * The stream is played with the configured player headers and the settings read in
     * initVariables.
     */
    private void playVideoUrl(String url) {
        if (mPlayableLink != null) {
            mPlayableLink.playVideo(url, mLiveVideoUrlData.getPlayerHeader(), mIsOkHttp, mBannerAdPos);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mPlayableLink != null) {
            mPlayableLink.handleError(false);
        }
    }
}
