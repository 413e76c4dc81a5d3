/*
 * Resolves a live-stream link in two chained HTTP requests and hands the resulting RTMP-style
 * address to the playable link. The first request fetches the "raw" page, and
 * LiveVideoPKDecodeData extracts a pk string from it. The second fetches a load-balance URL, and
 * the server address it returns is joined with configured prefix, app and raw parts plus the saved
 * pk string. Both replies arrive in the same onResponse and are told apart by their meta type,
 * with mPKString carrying the first result into the second step. init must run before load, and
 * load creates the Handler that delayed retries depend on.
 */
package com.drarenex.statussaver.player.linkdecoders;

import android.os.Handler;

import com.android.volley.VolleyError;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.LiveVideoPKDecodeData;
import com.drarenex.statussaver.player.entity.LoadBalanceData;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

public class MMSHEDecoder extends LiveVideoDecoder {
	private int mNoOfRetries;
	private String mPKString;
	private Handler mHandler;
	private boolean mIsActivityDestroyed;

	public MMSHEDecoder(String url, IPlayableLink playableLink) {
		super(url, playableLink);
	}

	public void init() {
		mLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlMMSHE(mUrl);
		initVariables(mLiveVideoUrlData);
		if (mLiveVideoUrlData != null) {
			// "time" is the total number of first-step attempts, so with time=3 the third empty
			// reply reaches handleError.
			mNoOfRetries = LiveVideoPlayerUrlUtility.parseInteger(mLiveVideoUrlData.getValue("time"), 1);
		}
	}

	@Override
	public void onDestroy() {
		mIsActivityDestroyed = true;
		if (mHandler != null) {
			// Dropping every pending post cancels a queued retry, so playUrl is not run again
			// after destroy.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void load() {
		// A no-argument Handler binds to the looper of the thread calling load, so retries run on
		// that thread.
		mHandler = new Handler();
		playUrl();
	}

	private void playUrl() {
		String rawUrl = mLiveVideoUrlData.getValue("raw");
		String removeStrings = mLiveVideoUrlData.getValue("remove");
		String pkKeyStrings =LiveVideoPlayerUrlUtility.parseString(mLiveVideoUrlData.getValue("pkkey"), "pk=");
		String pkKeyCompareStrings =LiveVideoPlayerUrlUtility.parseString(mLiveVideoUrlData.getValue("key"), "pk=");
		String jkip = mLiveVideoUrlData.getValue("jkip");
		String snip = mLiveVideoUrlData.getValue("snip")	;

		IVideoMeta metaData = new LiveVideoPKDecodeData(removeStrings, pkKeyStrings, pkKeyCompareStrings, jkip, snip);
		// The decoder passes itself as both success and error listener, so the reply comes back
		// through onResponse or onErrorResponse.
		Utility.sendGetRequest(rawUrl, metaData, this, this, mLiveVideoUrlData.getHeader());
	}

	@Override
	public void onResponse(IVideoMeta responseMeta) {
		if (!mIsActivityDestroyed) {
			if (responseMeta instanceof LiveVideoPKDecodeData) {
				LiveVideoPKDecodeData data = (LiveVideoPKDecodeData) responseMeta;
				String pkString = data.getPkString();
				if (pkString != null && !pkString.isEmpty()) {
					// Load IP load balance
					String loadBalanceUrl = data.getIpUrl();
					String id = mLiveVideoUrlData.getValue("id");
					if (loadBalanceUrl == null) {
						loadBalanceUrl = mLiveVideoUrlData.getValue("loadbl");
					} else {
						if (id != null) {
							loadBalanceUrl += id;
						}
					}
					// The load-balance reply does not include the pk string, so it is kept here
					// for the second response.
					mPKString = pkString;
					handlePkString(pkString, loadBalanceUrl);
				} else {
					if (mNoOfRetries > 1) {
						mNoOfRetries--;
						retry();
					} else if (mPlayableLink != null) {
						mPlayableLink.handleError(data.mIsGovBlocked);
					}
				}
			} else {
				// Any reply that is not the pk data is treated as the load-balance reply.
				LoadBalanceData data = (LoadBalanceData) responseMeta;
				String rtmpRaw = mLiveVideoUrlData.getValue("$rtmp-raw=");
				String pkString = mPKString;
				if (data.mLoadBalanceAddress != null) {
					String prefixip =LiveVideoPlayerUrlUtility.parseString(mLiveVideoUrlData.getValue("prefixip"), "rtmp://");
					String appStr = mLiveVideoUrlData.getValue("appstr" );
					String finalUrl = prefixip + data.mLoadBalanceAddress;
					if (appStr != null) {
						finalUrl += appStr;
					}

					finalUrl += rtmpRaw + pkString;

					if (mPlayableLink != null) {
						mPlayableLink.playVideo(finalUrl, mExoPlayerHeaderBundle, mIsOkHttp, mBannerAdPos);
					}
				} else {
					if (mPlayableLink != null) {
						mPlayableLink.handleError(false);
					}
				}
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError errorMeta) {
		if (mPlayableLink != null) {
			mPlayableLink.handleError(false);
		}
	}

	private void handlePkString(String pkString, String loadBalanceUrl) {
		// Only a URL starting with "http" is requested, and a null or other value ends in an
		// error.
		if (loadBalanceUrl != null && loadBalanceUrl.startsWith("http")) {
			IVideoMeta metaData = new LoadBalanceData();
			Utility.sendGetRequest(loadBalanceUrl, metaData, this, this, mLiveVideoUrlData.getHeader());
		} else {
			if (mPlayableLink != null) {
				mPlayableLink.handleError(false);
			}
		}
	}

	private void retry() {
		// Each retry repeats the whole first step after the "delay" value, or after the default
		// delay when none is given.
		long delay = LiveVideoPlayerUrlUtility.parseLong(mLiveVideoUrlData.getValue("delay"), LiveVideoPlayerUrlUtility.DEFAULT_RETRY_DELAY);
		// If load has not created the handler, no retry is scheduled and no error is reported.
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					playUrl();
				}
			}, delay);
		}
	}

}
