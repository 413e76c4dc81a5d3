/*
 * Base class for live-video link decoders. Each one takes a URL and an IPlayableLink, builds
 * mLiveVideoUrlData in init, and starts network requests in load. It also serves as both the
 * Volley success and error listener for the parsed IVideoMeta results. initVariables copies the
 * player headers, the HTTP-client flag and the banner ad position out of the parsed URL data.
 */
package com.drarenex.statussaver.player.linkdecoders;

import android.os.Bundle;

import com.android.volley.Response;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.LiveVideoUrlData;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

public abstract class LiveVideoDecoder implements Response.Listener<IVideoMeta>, Response.ErrorListener {

    public final String mUrl;
    final IPlayableLink mPlayableLink;
    public Bundle mExoPlayerHeaderBundle;
    public boolean mIsOkHttp;
    public int mBannerAdPos;
    LiveVideoUrlData mLiveVideoUrlData;

    LiveVideoDecoder(String url, IPlayableLink playableLink) {
        this.mUrl = url;
        this.mPlayableLink = playableLink;
        // -1 means "no banner position" until initVariables reads "adm-pos".
        this.mBannerAdPos = -1;
    }

    public abstract void init();

    public abstract void load();

    public abstract void onDestroy();

    /**
     * A null argument leaves the header bundle, client flag and ad position at their current
     * values.
     */
    void initVariables(LiveVideoUrlData videoUrlData) {
        if (videoUrlData != null) {
            mExoPlayerHeaderBundle = videoUrlData.getPlayerHeader();
            mIsOkHttp = Utility.isUseOkHttp(videoUrlData.getValue("useokhttp"));
            // -1 is passed to parseInteger as the fallback for a missing "adm-pos".
            mBannerAdPos = LiveVideoPlayerUrlUtility.parseInteger(videoUrlData.getValue("adm-pos"), -1);
        }
    }

    public String getValue(String key) {
        // Returns null when no URL data is parsed yet or when the key is null, instead of
        // throwing.
        return mLiveVideoUrlData != null && key != null ? mLiveVideoUrlData.getValue(key) : null;
    }
}
