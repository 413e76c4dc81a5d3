/*
 * Fetches the page at "raw", has M3u8LiveVideoDecodeData collect the URLs in it that match a
 * search term, and plays one chosen by "playingindex". The search term comes from a "stretching="
 * suffix on the link, or from "searchtermforurl" when that suffix is absent or is ".m3u8". An
 * empty result is retried after a delay until the "time" count runs out, and then an error is
 * reported. init must run before load, because load and every later step read mLiveVideoUrlData.
 */
package com.drarenex.statussaver.player.linkdecoders;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.M3u8LiveVideoDecodeData;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.util.ArrayList;

public class MMSHFM3u8DirectVideoDecoder extends LiveVideoDecoder {

	private Handler mHandler;
	private boolean mIsDestroyed;
	private int mNoOfRetries;
	private String mSearchValue;

	public MMSHFM3u8DirectVideoDecoder(String url, IPlayableLink playableLink) {
		super(url, playableLink);
	}

	public void init() {
		mLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(trimStreaching(mUrl));
		// A ".m3u8" term taken from the suffix is still checked against the configured term, so
		// the configuration can replace it.
		if (mSearchValue == null || mSearchValue.equalsIgnoreCase(".m3u8")) {
			mSearchValue = LiveVideoPlayerUrlUtility.parseString(mLiveVideoUrlData.getValue("searchtermforurl"), mSearchValue);
		}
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
		mHandler = new Handler();
		initVariables(mLiveVideoUrlData);
		mNoOfRetries = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("time"), 1);
		playUrl();
	}

	private String trimStreaching(String url) {
		// For "a/b/stretching=.m3u8/", the term becomes ".m3u8" once "stretching=" and slashes are
		// removed, and "a/b/" is returned. The term is only kept if none was set before.
		int index = url.indexOf("stretching=");
		if (index > -1) {
			String searchTerm = url.substring(index, url.length()).replaceAll("stretching=", "").replaceAll("/", "");
			if (searchTerm != null && TextUtils.isEmpty(mSearchValue)) {
				mSearchValue = searchTerm;
			}
			return url.substring(0, index);
		}
		return url;
	}
	
	private void playUrl() {
		String rawUrl = mLiveVideoUrlData.getValue("raw");
		IVideoMeta metaData = new M3u8LiveVideoDecodeData(mSearchValue);
		Utility.sendGetRequest(rawUrl, metaData, this, this, mLiveVideoUrlData.getHeader());
	}
	
	@Override
	public void onResponse(IVideoMeta responseMeta) {
		M3u8LiveVideoDecodeData data = (M3u8LiveVideoDecodeData) responseMeta;
		ArrayList<String> urlList = data.getUrlsInPage();
		if (urlList != null && urlList.size() > 0) {
			int index = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("playingindex"), 0);
			// A single URL or a negative index plays the first entry, an index in range plays that
			// entry, and a larger one plays the last. For example, 3 URLs with index 5 play entry
			// 2.
			if (urlList.size() == 1 || index < 0) {
				playVideo(urlList.get(0)); // Always Play 0th index url
			} else if (index < urlList.size()) {
				playVideo(urlList.get(index));
			} else {
				playVideo(urlList.get(urlList.size() - 1));
			}
		} else {
			if (mNoOfRetries > 1) {
				mNoOfRetries--;
				retry();
			} else if (mPlayableLink != null){
				mPlayableLink.handleError(data.mIsGovBlocked);
			}
		}
	}
	
	protected void playVideo(String videoUrl) {
		// Unlike MMSHEDecoder, the destroyed check happens here, so a response after destroy never
		// starts playback.
		if (!mIsDestroyed && mPlayableLink != null) {
			mPlayableLink.playVideo(videoUrl, mLiveVideoUrlData.getPlayerHeader(), mIsOkHttp, mBannerAdPos);
		}
	}
	
	private void retry() {
		long delay = LiveVideoPlayerUrlUtility.parseLong(mLiveVideoUrlData.getValue("delay"), LiveVideoPlayerUrlUtility.DEFAULT_RETRY_DELAY);
		// mHandler is set in load before the first request, so a response-driven retry finds it
		// non-null.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				playUrl();
			}
		}, delay);
	}

	@Override
	public void onErrorResponse(VolleyError errorMeta) {
		if (mPlayableLink != null) {
			mPlayableLink.handleError(false);
		}
	}
	
}
