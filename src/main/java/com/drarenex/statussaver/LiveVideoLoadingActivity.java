/*
 * Resolves an incoming live video link into a stream URL and hands it to the player activity.
 * startLiveVideoLinkDownload reads the link from the intent and branches on its prefix. Most
 * prefixes build a LiveVideoDecoder, which LiveVideoLoaderTask initialises off the UI thread and
 * then loads. The mmshi, mmshj, mmshk and mmshl prefixes instead open a page in a WebView, inject
 * JavaScript once the page finishes, and accept a stream URL reported through onLinkFromWebPage or
 * the JavaScript bridge. Decoded and web paths end in playVideo, and failures end in dialogs whose
 * retry button restarts the whole download. Error and retry runnables posted on mWebHandler share
 * the activity's state flags, and playVideo, createDialog, back navigation and onDestroy remove
 * them.
 */
package com.drarenex.statussaver;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.LiveVideoUrlData;
import com.drarenex.statussaver.player.linkdecoders.LiveVideoDecoder;
import com.drarenex.statussaver.player.linkdecoders.MMSHAHlsTokenDecoder;
import com.drarenex.statussaver.player.linkdecoders.MMSHBHlsSecuredWithHeaderDecoder;
import com.drarenex.statussaver.player.linkdecoders.MMSHDDecoder;
import com.drarenex.statussaver.player.linkdecoders.MMSHDirectVideoWithLBDecoder;
import com.drarenex.statussaver.player.linkdecoders.MMSHEDecoder;
import com.drarenex.statussaver.player.linkdecoders.MMSHFM3u8DirectVideoDecoder;
import com.drarenex.statussaver.player.linkdecoders.MMSHJDecoder;
import com.drarenex.statussaver.player.utils.LiveVideoLinkDecoderUtility;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.player.utils.LiveVideoWebViewClient;
import com.drarenex.statussaver.utils.ILinkLoadedListener;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the callback target for both decoders and the WebView client: they report results
 * through playVideo, handleError, onPageFinished, onLinkFromWebPage and the other overridden
 * methods below.
 */
public class LiveVideoLoadingActivity extends BaseActivity   implements IPlayableLink, ILinkLoadedListener {

    /**
     * Decoder for the current attempt; it is replaced on every call to startLiveVideoLinkDownload,
     * and its header bundle, OkHttp flag and banner position are passed on to the player.
     */
    private LiveVideoDecoder mLiveVideoDecoder;
    /**
     * At most one error dialog is shown at a time; createDialog skips building a new one while
     * this one is showing.
     */
    private AlertDialog mLinkErrorAlert;

    //For MMSHi or Similar URL
    private Handler mWebHandler;
    /**
     * Raw page URL of the web-path link; onReceivedError reacts to WebView errors only for
     * requests to exactly this URL.
     */
    private String mMMSHiRequestUrl;
    /**
     * The delay fields below hold seconds and are multiplied by 1000 when posted.
     */
    private int mDelayToCallJSFunction;
    private int mDelayToCallErrorDialog;
    /**
     * Retry budget for links from the wrong domain (default 5); mRetryCount counts the retries
     * already spent.
     */
    private int mMaxRetryCount;
    private int mRetryCount;
    /**
     * Set while a wrong-domain retry is running so that the next scheduled error runnable stays
     * silent once.
     */
    private boolean mRetrying;
    private boolean mIsDestroyed;
    /**
     * Only null or non-null matters: any value of the domsenable key turns DOM storage on.
     */
    private String mIsDomStorageEnabled;
    /**
     * When set, a link is accepted only if its URL contains this text; when null, any link is
     * accepted.
     */
    private String mProperLinkDomain;
    /**
     * Maps a page URL to the JavaScript run on it after it finishes loading.
     */
    private HashMap<String, String> mUrlJSFunctionMap;
    /**
     * True unless the link data has a pedpf key; controls whether a page with no injected script
     * schedules the error dialog.
     */
    private boolean mIsPostErrorDialogOnPageFinished;

    /**
     * Stream URL that was resolved while the activity was paused; onResume plays it.
     */
    private String mVideoUrlLoaded;
    /**
     * Marks the WebView-based paths; the handler cleanup methods act only when this is set.
     */
    private boolean mIsMmshiLink;
    private WebView mVideoWebView;
    private int mMaxRetryIfNoResponseCount;
    private int mRetryDelayIfNoResponse;
    /**
     * Starts at 1 in onCreate, so with the default limit of 2 only one no-response retry is ever
     * posted.
     */
    private int mNoResponseRetryCount;
    /**
     * Time when the last no-response retry was posted; 0 means none yet.
     */
    private long mRetryPostedTime;
    /**
     * Lets the first onFinalLinkLoaded call update the overlay even if the mask is already hidden.
     */
    private boolean mIsFirstTime = true;
    /**
     * True between onResume and onPause (and from onCreate); dialogs and player launches wait for
     * this.
     */
    private boolean mIsRunning;
    /**
     * Becomes true once a link has been accepted; it is saved across recreation so that a later
     * callback does not start the player twice.
     */
    private boolean mIsPlayerStarted;
    /**
     * Guards handleAds so that ads are requested once, although several paths and retries call it.
     */
    private boolean mHandleAdsCalled;

    /**
     * Runs the decoder's init on a background thread and its load on the UI thread, then tells the
     * listener that the decoder is ready.
     */
    static class LiveVideoLoaderTask extends AsyncTask<LiveVideoDecoder, Void, LiveVideoDecoder> {

        private final ILinkLoadedListener mLinkLoadedListener;

        LiveVideoLoaderTask(final ILinkLoadedListener inLinkLoadedListener) {
            mLinkLoadedListener = inLinkLoadedListener;
        }

        @Override
        protected LiveVideoDecoder doInBackground(LiveVideoDecoder... inLiveVideoDecoder)
        {
            final LiveVideoDecoder lLiveVideoDecoder = inLiveVideoDecoder[0];
            // init runs here, off the main thread; load is deferred to onPostExecute on the UI
            // thread.
            lLiveVideoDecoder.init();
            return lLiveVideoDecoder;
        }

        @Override
        protected void onPostExecute(LiveVideoDecoder result)
        {
            try {
                result.load();
            } catch (Exception e) {
                // A payload without a key its decoder needs (mmsha without searchtermforurl,
                // mmshe/mmshg without $rtmp-raw=) fails here: shown like a failed fetch.
                if(mLinkLoadedListener instanceof IPlayableLink) {
                    ((IPlayableLink) mLinkLoadedListener).handleError(false);
                }
            }
            // The listener is called even when load failed, so ads are still requested after an
            // error dialog.
            if(mLinkLoadedListener != null)
            {
                mLinkLoadedListener.onPostExecute(result);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_live_videoplayer);

        // After recreation, a true value tells onResume to finish instead of resolving the link
        // again.
        if(savedInstanceState != null) {
            mIsPlayerStarted = savedInstanceState.getBoolean("StartActivityUtility.mStartedVideoPlayback");
        }

        mWebHandler = new Handler();
        mVideoWebView = findViewById(R.id.webview_live_video_player);
        // The no-response retry counter starts at 1, so it counts the first attempt.
        mNoResponseRetryCount = 1;

        mVideoWebView.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach VideoPlayerJSInterface under the name LIVEVIDEOLOADER, for example by
        // calling LIVEVIDEOLOADER.parseVideoLink(url).
        mVideoWebView.addJavascriptInterface(new VideoPlayerJSInterface(), "LIVEVIDEOLOADER");

        mIsRunning = true;

        // Any exception thrown while dispatching on the link shows a toast and closes the
        // activity.
        try {
            startLiveVideoLinkDownload();
        }
        catch (Exception e) {
            Utility.showToast(this, R.string.unknown_error_while_playing);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle inOutState) {
        super.onSaveInstanceState(inOutState);
        inOutState.putBoolean("StartActivityUtility.mStartedVideoPlayback", mIsPlayerStarted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = true;
        // A link resolved while paused is played now that mIsRunning is true again; playVideo adds
        // the decoder's prefix and suffix again at this point.
        if(mVideoUrlLoaded != null && mLiveVideoDecoder != null)
            playVideo(mVideoUrlLoaded, mLiveVideoDecoder.mExoPlayerHeaderBundle, mLiveVideoDecoder.mIsOkHttp, mLiveVideoDecoder.mBannerAdPos);
        else {
            // If the player already ran and nothing is pending, the user is coming back from it,
            // so this screen closes.
            if(mIsPlayerStarted) {
                finish();
            }
        }

    }

    @Override
    protected void onPause() {
        mIsRunning = false;
        super.onPause();
    }

    @Override
    public void finish() {
        // The dialog is dismissed before finishing so that it does not stay attached to a finished
        // activity.
        closeErrorDialog();
        super.finish();
    }

    @Override
    public void onPostExecute(LiveVideoDecoder inDecoder ) {
        handleAds(inDecoder);
    }

    private void handleAds(final LiveVideoDecoder inLinkDecoder) {
        // Posted to the UI thread, so mHandleAdsCalled is only read and written there, even when
        // the mmshj worker thread calls this.
        runOnUiThread(() -> {
            try {
                if (!mHandleAdsCalled) {
                    mHandleAdsCalled = true;
                    // A loadadtype of 3 loads the native advanced ad and 4 loads the banner ad; a
                    // missing, unparsable or other value loads nothing.
                    final String lAdTypeStr = inLinkDecoder.getValue("loadadtype");
                    if (lAdTypeStr != null) {
                        final int lAdType = LiveVideoPlayerUrlUtility.parseInteger(lAdTypeStr, -1);
                        if (lAdType == 3) {
                            loadNativeAdvancedAd(null);
                        } else if (lAdType == 4) {
                            loadAdMobBannerAds();
                        }
                    }
                }
            } catch (Exception inE) {}
        });
    }

    /**
     * Called again by every retry path (dialog RETRY, a wrong-domain link, the no-response
     * runnable), and each call builds a new decoder from the intent.
     */
    private void startLiveVideoLinkDownload()
    {
        final Intent lIntent = getIntent();
        // The data_url extra takes priority; the intent's data URI is used only when that extra is
        // absent.
        String lUrlStr = lIntent.getStringExtra("data_url");
        if(lUrlStr == null) {
            final Uri lUri = lIntent.getData();
            if(lUri != null) {
                lUrlStr = lUri.toString();
            }
        }

        if(lUrlStr != null) {
            // Prefix checks run in order: the more specific prefixes come before the generic mmsh
            // test near the end, which otherwise would match every link.
            if (lUrlStr.startsWith("mmshj")) {
                if(mVideoWebView != null) {
                    // Clears the WebView's in-memory cache only (includeDiskFiles is false) before
                    // the page is fetched again.
                    mVideoWebView.clearCache(false);
                }
                mIsMmshiLink = true;
                final String lFinalUrlData = lUrlStr;
                // Decoding and parsing run on a plain thread; the WebView is touched only inside
                // runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        mLiveVideoDecoder = new MMSHJDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lFinalUrlData)), LiveVideoLoadingActivity.this);
                        mLiveVideoDecoder.init();
                        handleAds(mLiveVideoDecoder);
                        LiveVideoUrlData lLiveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(mLiveVideoDecoder.mUrl);
                        final String lRawUrl = lLiveVideoUrlData.getValue("raw");
                        final String lUrlJSFunctionCall = lLiveVideoUrlData.getValue("urllistjsfuncall");
                        final String lJSFunctionCall = lLiveVideoUrlData.getValue("jsfuns");
                        final String lWebUserAgentStr = lLiveVideoUrlData.getValue("notsetinweb");
                        // A missing pedpf key sets the flag to true, so the error dialog is
                        // scheduled even when the page has no injected script.
                        mIsPostErrorDialogOnPageFinished = lLiveVideoUrlData.getValue("pedpf") == null;

                        initMMSHIVariables(lRawUrl, lLiveVideoUrlData);
                        setJavaScriptFunctionInUrl(lRawUrl, lJSFunctionCall, lUrlJSFunctionCall);
                        final String lUserAgentStr;
                        // If a notsetinweb key is present, the User-Agent header is not applied to
                        // the WebView.
                        if (lWebUserAgentStr == null) {
                            final HashMap<String, String> lHeaderMap = lLiveVideoUrlData.getHeader();
                            lUserAgentStr = lHeaderMap.get("User-Agent");
                        } else {
                            lUserAgentStr = null;
                        }

                        runOnUiThread(() -> {
                            mVideoWebView.setWebViewClient(new LiveVideoWebViewClient(lLiveVideoUrlData, LiveVideoLoadingActivity.this));

                            final WebSettings webSettings = mVideoWebView.getSettings();
                            if (mIsDomStorageEnabled != null && webSettings != null) {
                                webSettings.setDomStorageEnabled(true);
                            }
                            if (webSettings != null && (lUserAgentStr != null) && (!TextUtils.isEmpty(lUserAgentStr))) {
                                webSettings.setUserAgentString(lUserAgentStr);
                            }
                            // On this path the decoder's load starts the page, unlike the mmshi
                            // branch, which calls loadUrl directly.
                            mLiveVideoDecoder.load();
                        });
                    }
                }).start();
            } else if (lUrlStr.startsWith("mmshi") || lUrlStr.startsWith("mmshk")
                    || lUrlStr.startsWith("mmshl")) {
                if(mVideoWebView != null) {
                    mVideoWebView.clearCache(false);
                }
                mIsMmshiLink = true;
                final String lFinalUrlData = lUrlStr;
                new Thread(new Runnable() {
                    public void run() {
                        final LiveVideoUrlData liveVideoUrlData;
                        try{
                            // The mmshi, mmshk and mmshl links use the same MMSHJDecoder; a
                            // decoding or parsing failure shows the generic error and ends the
                            // thread.
                            mLiveVideoDecoder = new MMSHJDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lFinalUrlData)), LiveVideoLoadingActivity.this);
                            mLiveVideoDecoder.init();
                            handleAds(mLiveVideoDecoder);
                            liveVideoUrlData = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(mLiveVideoDecoder.mUrl);
                        } catch (final Exception inE) {
                            showErrorMsg();
                            return;
                        }
                        try {
                            // sco set to 1 locks the screen to landscape and 2 to sensor
                            // landscape; any other value leaves the orientation unchanged.
                            final String posValueStr = liveVideoUrlData.getValue("sco");
                            if (posValueStr != null) {
                                if (posValueStr.equalsIgnoreCase("1")) {
                                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                } else if (posValueStr.equalsIgnoreCase("2")) {
                                    setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                }
                            }
                            String lShowWebLoadingStr = liveVideoUrlData.getValue("showwebl");
                            // showwebl set to 1 hides the mask at once so the page is visible
                            // while it loads.
                            if(lShowWebLoadingStr != null && lShowWebLoadingStr.equalsIgnoreCase("1")) {
                                hideWebViewMask();
                            }
                        } catch (final Exception e) {}
                        try {
                            final String lRawUrl = liveVideoUrlData.getValue("raw");
                            final String lUrlJSFunctionCall = liveVideoUrlData.getValue("urllistjsfuncall");
                            final String lJSFunctionCall = liveVideoUrlData.getValue("jsfuns");
                            final String lWebUserAgentStr = liveVideoUrlData.getValue("notsetinweb");
                            mIsPostErrorDialogOnPageFinished = liveVideoUrlData.getValue("pedpf") == null;
                            initMMSHIVariables(lRawUrl, liveVideoUrlData);
                            setJavaScriptFunctionInUrl(lRawUrl, lJSFunctionCall, lUrlJSFunctionCall);
                            final String lUserAgentStr;
                            if (lWebUserAgentStr == null) {
                                final HashMap<String, String> lHeaderMap = liveVideoUrlData.getHeader();
                                lUserAgentStr = lHeaderMap.get("User-Agent");
                            } else {
                                lUserAgentStr = null;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mVideoWebView.setWebViewClient((new LiveVideoWebViewClient(liveVideoUrlData, LiveVideoLoadingActivity.this)));

                                        final WebSettings webSettings = mVideoWebView.getSettings();
                                        if (mIsDomStorageEnabled != null && webSettings != null) {
                                            webSettings.setDomStorageEnabled(true);
                                        }
                                        final HashMap<String, String> lHeaderMap = liveVideoUrlData.getHeader();
                                        if (webSettings != null && (lUserAgentStr != null) && (!TextUtils.isEmpty(lUserAgentStr))) {
                                            webSettings.setUserAgentString(lUserAgentStr);
                                        }
                                        // The same header map is sent with the first page request.
                                        mVideoWebView.loadUrl(lRawUrl, lHeaderMap);
                                    } catch (final Exception e) {
                                        showErrorMsg();
                                    }
                                }

                            });
                        } catch (final Exception e) {
                            showErrorMsg();
                        }
                    }
                }).start();
            } else if (lUrlStr.startsWith("mmsha")) {
                mLiveVideoDecoder = new MMSHAHlsTokenDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("mmshd")) {
                mLiveVideoDecoder = new MMSHDDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("mmshe://")) {
                mLiveVideoDecoder = new MMSHEDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("mmshb")) {
                mLiveVideoDecoder = new MMSHBHlsSecuredWithHeaderDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("mmshf")) {
                mLiveVideoDecoder = new MMSHFM3u8DirectVideoDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("mmshg")) {
                mLiveVideoDecoder = new MMSHDirectVideoWithLBDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("rtmphost://")) {
                mLiveVideoDecoder = new MMSHEDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("httphost://")) {
                mLiveVideoDecoder = new MMSHFM3u8DirectVideoDecoder(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)), this);
                new LiveVideoLoaderTask(this).execute(mLiveVideoDecoder);
            } else if(lUrlStr.startsWith("mmshc")) {
                // mmshc links are ignored
            } else if(lUrlStr.startsWith("mmshh")) {
                // Plays the decoded link directly with no decoder, so mLiveVideoDecoder stays null
                // and getProperUrl returns the URL unchanged.
                playMmshhEncodedDirectLink(LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)));
            } else if(lUrlStr.startsWith("mmshw")) {
                // The decoded link opens in the browser activity and this screen closes.
                StartActivityUtility.startBrowserActivity(this, LiveVideoLinkDecoderUtility.decodeVideoUrl(LiveVideoLinkDecoderUtility.clearUrl(lUrlStr)));
                finish();
            } else if(lUrlStr.startsWith("mmsh")) {
                // Any other mmsh prefix reaches this branch and shows the update-player dialog.
                showUpdateDialog(lUrlStr);
            } else {
                // Links that are not mmsh are forwarded to PlayerActivity with the same action,
                // extras and data.
                final String action = lIntent.getAction();
                final Bundle lIntentExtrasBundle = lIntent.getExtras();
                final Uri lIntentDataUri = lIntent.getData();
                Intent lMIntent = new Intent();
                lMIntent.setClass(this, PlayerActivity.class);
                if(action != null) {
                    lMIntent.setAction(action);
                }
                if(lIntentExtrasBundle != null) {
                    lMIntent.putExtras(lIntentExtrasBundle);
                }
                if(lIntentDataUri != null) {
                    lMIntent.setData(lIntentDataUri);
                }
                startActivity(lMIntent);
                finish();
            }
        }
        else {
            // With neither an extra nor a data URI there is nothing to load.
            finish();
        }
    }

    private void setScreenOrientation(final int inOrientation) {
        // Posted to the UI thread because the web paths call this from their worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(inOrientation);
            }
        });
    }

    /**
     * Copies the web-path settings from the parsed link data into fields. The defaults are:
     * JavaScript delay 2 s, error-dialog delay 60 s, 5 wrong-domain retries, 2 no-response
     * attempts and a no-response delay of 0 s, and a delay of 0 turns the no-response retry off.
     */
    private void initMMSHIVariables(String lUrlStr, LiveVideoUrlData lLiveVideoUrlData) {
        mLiveVideoDecoder.mExoPlayerHeaderBundle = lLiveVideoUrlData.getPlayerHeader();
        mMMSHiRequestUrl = lUrlStr;
        final String lDelayToCallJSFunction = lLiveVideoUrlData.getValue("delaycalljsfuns");
        final String lDelayToCallErrorDialog = lLiveVideoUrlData.getValue("delayerrord");
        final String lMaxRetryTime = lLiveVideoUrlData.getValue("time");
        mDelayToCallJSFunction = LiveVideoPlayerUrlUtility.parseInteger(lDelayToCallJSFunction, 2);
        mDelayToCallErrorDialog = LiveVideoPlayerUrlUtility.parseInteger(lDelayToCallErrorDialog, 60);
        mMaxRetryCount = LiveVideoPlayerUrlUtility.parseInteger(lMaxRetryTime, 5);
        mProperLinkDomain = lLiveVideoUrlData.getValue("urldomain");
        mIsDomStorageEnabled = lLiveVideoUrlData.getValue("domsenable");

        mMaxRetryIfNoResponseCount = LiveVideoPlayerUrlUtility.parseInteger(lLiveVideoUrlData.getValue("retrynorespcount"), 2);
        mRetryDelayIfNoResponse = LiveVideoPlayerUrlUtility.parseInteger(lLiveVideoUrlData.getValue("retrynorespdelay"), 0);
    }

    /**
     * Rebuilds mUrlJSFunctionMap from two &-separated lists that are matched by position. For
     * jsfuns a()&b()&c() with urllistjsfuncall u1&u2, c() is also keyed to u2, so the map ends as
     * {u1: a(), u2: c()}. With no URL list, every function is keyed to rawUrl and the last one
     * remains.
     */
    private void setJavaScriptFunctionInUrl(String rawUrl, String lJSFunctionCall, String lUrlJSFunctionCall) {
        try {
            final String[]  lJSFunctionArray, lUrlJSFunctionArray;
            if (lJSFunctionCall != null) {
                lJSFunctionArray = lJSFunctionCall.split("&");
            } else {
                lJSFunctionArray = null;
            }
            if (lUrlJSFunctionCall != null) {
                lUrlJSFunctionArray = lUrlJSFunctionCall.split("&");
            } else {
                lUrlJSFunctionArray = null;
            }

            // A new map replaces any entries that setFunctionInPage added before this call.
            mUrlJSFunctionMap = new HashMap<>();
            if (lJSFunctionArray != null) {
                int lKey = 0;
                // Functions without a matching url key reuse the last key seen
                String lUrlKey = rawUrl;
                for (String lFunction : lJSFunctionArray) {
                    if (lUrlJSFunctionArray != null && lUrlJSFunctionArray.length > lKey) {
                        lUrlKey = lUrlJSFunctionArray[lKey];
                    }
                    mUrlJSFunctionMap.put(lUrlKey, lFunction);
                    lKey++;
                }
            }
        }catch (final Exception e) {}
    }

    private void showErrorMsg() {
        // Nothing is shown while the activity is paused.
        if(mIsRunning) {
            handleError(false);
        }
    }

    private void showErrorMsg(final int inErrorCode) {
        if(mIsRunning) {
            // Timeout, redirect loop, authentication and proxy authentication errors are reported
            // as a country block, which leads to the VPN dialog; other codes show the generic
            // retry dialog.
            final boolean lIsCountryError =
                    inErrorCode == WebViewClient.ERROR_TIMEOUT
                            || inErrorCode == WebViewClient.ERROR_REDIRECT_LOOP
                            || inErrorCode == WebViewClient.ERROR_AUTHENTICATION
                            || inErrorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION;
            handleError(lIsCountryError);
        }
    }

    private void showUpdateDialog(final String inUrl) {
        DownloaderConfigInfo.showUpdatePlayer(this, inUrl);
    }

    private void playMmshhEncodedDirectLink(final String inMmshhDirectPlayUrl) {
        final LiveVideoUrlData lUrlParams = LiveVideoPlayerUrlUtility.getUrlInfoForMMSCA(inMmshhDirectPlayUrl);
        final String lRawUrl = lUrlParams.getValue("raw");
        String lBannerAdPosStr = lUrlParams.getValue("adm-pos");
        // adm-pos defaults to -1 when it is missing or cannot be parsed.
        final int lBannerAdPos = LiveVideoPlayerUrlUtility.parseInteger(lBannerAdPosStr, -1);
        playVideo(lRawUrl, lUrlParams.getPlayerHeader(), Utility.isUseOkHttp(lUrlParams.getValue("useokhttp")), lBannerAdPos);
    }

    @Override
    public void playVideo(final String inUri, final Bundle inHeader, final boolean inUseOkHttp, int inBannerAdPos) {
        // Pending error and retry runnables and any open dialog are cleared first, so a late timer
        // cannot show an error after success.
        removeErrorMsgHandler();
        clearRetryRunnable();
        closeErrorDialog();
        if(!mIsDestroyed) {

            // The prefix and suffix are applied only at launch; the URL kept for onResume is the
            // raw inUri, so it is not wrapped twice.
            final String lUri = getProperUrl(inUri);
            if (mIsRunning) {
                StartActivityUtility.launchPlayer(this, lUri, inHeader, inUseOkHttp, inBannerAdPos);
                mIsPlayerStarted = true;
                // finish runs right after the launch; mVideoUrlLoaded is cleared so that onResume
                // has nothing left to replay.
                finish();
                mVideoUrlLoaded = null;
            } else {
                mVideoUrlLoaded = inUri;
            }
        }
    }

    private void closeErrorDialog() {
        if(mLinkErrorAlert != null
                && mLinkErrorAlert.isShowing()) {
            mLinkErrorAlert.dismiss();
        }
    }

    /**
     * Wraps the URL in the decoder's url_prefix and url_suffix values. With prefix p/ and suffix
     * ?s, the URL abc becomes p/abc?s. Empty, missing or failing lookups leave that side
     * unchanged.
     */
    private String getProperUrl(final String inRawUrl) {
        String lUrl_Prefix = null;
        String lUrlSuffix = null;

        try {
            if (mLiveVideoDecoder == null) {
                return inRawUrl;
            }
            lUrl_Prefix = mLiveVideoDecoder.getValue("url_prefix");
            lUrlSuffix = mLiveVideoDecoder.getValue("url_suffix");
        }catch (final Exception e) {
        }

        String lFinalUrlStr = inRawUrl;

        if (lUrl_Prefix != null && (!TextUtils.isEmpty(lUrl_Prefix))) {
            lFinalUrlStr = lUrl_Prefix + lFinalUrlStr;
        }

        if (lUrlSuffix != null && (!TextUtils.isEmpty(lUrlSuffix))) {
            lFinalUrlStr = lFinalUrlStr + lUrlSuffix;
        }

        return  lFinalUrlStr;
    }

    private void removeErrorMsgHandler() {
        try {
            // Only the web paths post mShowErrorRunnable, so the handler is touched only for them.
            if (mWebHandler != null && mIsMmshiLink) {
                mWebHandler.removeCallbacks(mShowErrorRunnable);
            }
        }catch (final Exception inE) {}
    }

    @Override
    public void handleError(final String inErrorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createDialog("Cannot play video", inErrorMessage);
            }
        });
    }

    @Override
    public void setFunctionInPage(String inUrlStr, String inFunctionStr) {
        try {
            if(mUrlJSFunctionMap == null) {
                mUrlJSFunctionMap = new HashMap<String, String>();
            }
            mUrlJSFunctionMap.put(inUrlStr, inFunctionStr);
        }catch (final Exception e) {}
    }



    private Runnable mShowErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // A retry in progress suppresses this error once; clearing mRetrying afterwards means
            // a later run shows the dialog.
            if(!mIsPlayerStarted && !mRetrying) {
                showErrorMsg();
            }
            mRetrying = false;
        }
    };

    private Runnable mRetryLinkIfNoResponse = new Runnable() {
        @Override
        public void run() {
            // Restarts the whole link resolution unless the player already started or the activity
            // is gone.
            if(!mIsDestroyed && !mIsPlayerStarted) {
                startLiveVideoLinkDownload();
            }
        }
    };

    public class VideoPlayerJSInterface {
        /**
         * WebView calls this on a background thread, so the work is moved to the UI thread before
         * any state is touched.
         */
        @JavascriptInterface
        public void parseVideoLink(final String html) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first reported link plays; the page is blanked either way to stop
                    // further scripts.
                    if(!mIsPlayerStarted) {
                        mIsPlayerStarted = true;
                        playVideo(html, mLiveVideoDecoder.mExoPlayerHeaderBundle, mLiveVideoDecoder.mIsOkHttp, mLiveVideoDecoder.mBannerAdPos);
                    }
                    mVideoWebView.loadUrl("about:blank");
                }
            });
        }
    }

    private void hideWebViewMask() {
        runOnUiThread(new Runnable() {
            public void run() {
                View lMaskView = findViewById(R.id.mask_webview_layout);
                if(lMaskView != null) {
                    lMaskView.setVisibility(View.GONE);
                }
            }
        });
    }



    /**
     * Updates the loading overlay once a final link is known: the mask and spinner are hidden, and
     * a play button with an optional message, icon, colour and vertical offset can be shown.
     */
    @Override
    public void onFinalLinkLoaded(String inVideoUrl, boolean showPlayButton, boolean showPlayIcon, int inTopMarginPercent, String inColorStr, String inBtnNameStr, String inMsgStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    View lMaskView = findViewById(R.id.mask_webview_layout);
                    // Acts only while the mask is visible or on the first call, so repeated
                    // reports do not restyle the overlay.
                    if (lMaskView != null && ((lMaskView.getVisibility() == View.VISIBLE) || mIsFirstTime)) {
                        lMaskView.setVisibility(View.GONE);
                        View lLiveLyIndicator = findViewById(R.id.live_loading_indicator);
                        if(lLiveLyIndicator != null) {
                            lLiveLyIndicator.setVisibility(View.GONE);
                        }
                        mIsFirstTime = false;
                        if(showPlayButton) {
                            View lPlayBtnLy = findViewById(R.id.play_button_view_layout);
                            if(lPlayBtnLy != null) {
                                lPlayBtnLy.setVisibility(View.VISIBLE);
                            }
                            // A value of -1 turns the offset off. For a parent height of 1000 px
                            // and 25, the top margin becomes 1000 × 0.25 = 250 px.
                            if (inTopMarginPercent > -1) {
                                View lMainParentLyView = findViewById(R.id.live_loading_main_parent);
                                if (lMainParentLyView != null) {
                                    int lHeight = lMainParentLyView.getHeight();
                                    RelativeLayout.LayoutParams lLyParams = (RelativeLayout.LayoutParams) lPlayBtnLy.getLayoutParams();
                                    float lPercentage = (float) inTopMarginPercent / 100;
                                    float lPx = ((float) (lHeight) * (lPercentage));
                                    lLyParams.topMargin = (int) (lPx);
                                }
                            }
                            TextView lCustomMessageView = findViewById(R.id.click_on_this_to_play_link);
                            if (lCustomMessageView != null) {
                                // A full message wins over the button-name template; with neither,
                                // the layout's own text stays.
                                if (inMsgStr != null) {
                                    lCustomMessageView.setText(inMsgStr);
                                } else if (inBtnNameStr != null) {
                                    lCustomMessageView.setText(getResources().getString(R.string.click_on_play_button_custom, inBtnNameStr));
                                }
                            }
                            AppCompatImageView lPlayBtnIcon = null;
                            if(showPlayIcon) {
                                lPlayBtnIcon = findViewById(R.id.message_play_button);
                                if(lPlayBtnIcon != null) {
                                    lPlayBtnIcon.setVisibility(View.VISIBLE);
                                }
                            }

                            if (inColorStr != null) {
                                // A missing leading # is added, so ff0000 becomes #ff0000; an
                                // unparsable colour throws, and the catch below swallows it after
                                // the earlier visibility changes.
                                String lColorString = inColorStr.startsWith("#") ? inColorStr : "#" + inColorStr;
                                int lColor = Color.parseColor(lColorString);
                                if(lPlayBtnIcon != null) {
                                    lPlayBtnIcon.setColorFilter(lColor);
                                }
                                if (lCustomMessageView != null) {
                                    lCustomMessageView.setTextColor(lColor);
                                }
                            }
                        }
                    }
                }catch (final Exception e){}
            }
        });
    }



    @Override
    public void handleError(final boolean inIsCountryBlocked) {
        runOnUiThread(() -> {

            // Offline devices get the No Network dialog whatever the flag says.
            if (NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
                String lErrorTitle, lErrorDesc, lPackageNameStr = null;
                String lErrorAppLink = null, lErrorAppInstallTitle = null, lErrorAppInstallDesc = null;
                String  lPositiveStr = "RETRY";
                boolean lHasApp = false;
                // For a country block, the button label, title and text come from
                // DownloaderConfigInfo when it supplies them, otherwise from the fixed strings
                // below, and they differ by whether the configured app is installed.
                if(inIsCountryBlocked) {
                    lErrorAppLink = DownloaderConfigInfo.getErrorAppLink();
                    lPackageNameStr = DownloaderConfigInfo.getErrorAppPackage();

                    String lPlayStoreBtnStr = DownloaderConfigInfo.getNoAppPositiveBtnLabel();
                    String lOpenAppBtnStr = DownloaderConfigInfo.getHasAppPositiveBtnLabel();

                    lHasApp = Utility.checkPackageInstalled(lPackageNameStr);

                    if(lPackageNameStr != null) {
                        if (lErrorAppLink == null) {
                            // Without a configured link, a Play Store page is built from the
                            // package name.
                            lErrorAppLink = "https://play.google.com/store/apps/details?id=" + lPackageNameStr;
                        }

                        if (lHasApp) {
                            lPositiveStr = lOpenAppBtnStr == null ? "CONNECT VPN" : lOpenAppBtnStr;
                            lErrorAppInstallTitle = DownloaderConfigInfo.getErrorTitle();
                            lErrorAppInstallDesc =  DownloaderConfigInfo.getErrorDesc();
                            if(lErrorAppInstallTitle == null) {
                                lErrorAppInstallTitle = "OPEN & CONNECT to VPN";
                            }
                            if(lErrorAppInstallDesc == null) {
                                lErrorAppInstallDesc = "VPN app is installed but VPN is not connected. Please Open VPN App and CONNECT to VPN";
                            }
                        } else {
                            lPositiveStr = lPlayStoreBtnStr;
                            if(lPositiveStr == null) {
                                // On API 30 and above the wording also covers connecting an app
                                // that is already installed.
                                lPositiveStr = Utility.isApiLevel30AndAbove() ? "INSTALL/CONNECT VPN" : "INSTALL VPN";
                            }
                            lErrorAppInstallTitle = DownloaderConfigInfo.getErrorAppInstallTitle();
                            lErrorAppInstallDesc = DownloaderConfigInfo.getErrorAppInstallDesc();
                            if(lErrorAppInstallTitle == null) {
                                lErrorAppInstallTitle = Utility.isApiLevel30AndAbove() ? "Please install/connect VPN app" : "Please install VPN app";
                            }
                            if(lErrorAppInstallDesc == null) {
                                lErrorAppInstallDesc = Utility.isApiLevel30AndAbove()
                                        ? "This live stream has been blocked by your country. Please install the recommended VPN app or if already installed, Please open VPN app and Connect VPN and retry the link"
                                        : "This live stream has been blocked by your country. Please install the recommended VPN app and retry the link";
                            }
                        }
                    }

                    if(lErrorAppInstallTitle != null) {
                        lErrorTitle = lErrorAppInstallTitle;
                    } else {
                        lErrorTitle = "Not available in your country";
                    }

                    if(lErrorAppInstallDesc != null) {
                        lErrorDesc = lErrorAppInstallDesc;
                    } else {
                        lErrorDesc = "Sorry, This live stream is not available in your country. Your government has blocked this live stream";
                    }

                } else {
                    lErrorTitle = "Cannot play video";
                    lErrorDesc = "Sorry, Video cannot be loaded this time. Please retry";
                }

                // lHasApp is passed as the last argument, so the positive button opens the
                // installed app when it is true and opens the link in an external browser when it
                // is false.
                createDialog(lErrorTitle, lErrorDesc, lErrorAppLink, lPackageNameStr, lPositiveStr, lHasApp);
            }
            else {
                createDialog("No Network", "Seems like you are not connected to network. Please connect to network and retry");

            }
        });

    }

    /**
     * Loading about:blank stops the current page; onPageFinished ignores that URL.
     */
    private void clearWebView() {
        if(mVideoWebView != null) {
            runOnUiThread(()->{
                    if(mVideoWebView != null){
                        mVideoWebView.loadUrl("about:blank");
                    }
            });
        }
    }

    @Override
    public void loadDataInWebView(String inHtmlString, String inMimeType, String inEncodingStr, String inPageUrl, String inHistoryUrl, boolean inIsBaseUrl) {
        // An http(s) page URL, or the inIsBaseUrl flag, keeps the base URL so that relative
        // resources resolve; otherwise the data loads without one.
        if(inPageUrl != null && inPageUrl.startsWith("http")) {
            mVideoWebView.loadDataWithBaseURL(inPageUrl, inHtmlString, inMimeType, inEncodingStr, inHistoryUrl);
        } else if(inIsBaseUrl) {
            mVideoWebView.loadDataWithBaseURL(inPageUrl, inHtmlString, inMimeType, inEncodingStr, inHistoryUrl);
        } else {
            mVideoWebView.loadData(inHtmlString, inMimeType, inEncodingStr);
        }
    }

    @Override
    public void onLinkFromWebPage(ArrayList<String> inLinkList, String inUrl, int inLinkIndex) {
        // A link outside mProperLinkDomain triggers a fresh attempt while the budget lasts. With
        // the default of 5, the first five bad links retry and the sixth shows the error.
        if(mProperLinkDomain != null && mRetryCount < mMaxRetryCount && (!inUrl.contains(mProperLinkDomain))) {
            mRetryCount++;
            // Flags the retry so that an error runnable already queued for the old page stays
            // silent once.
            mRetrying = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    clearWebView();
                    startLiveVideoLinkDownload();
                }

            });
            return;
        }
        // With the budget spent, a bad link ends in the error dialog instead of playing.
        if(mRetryCount == mMaxRetryCount && mProperLinkDomain != null && (!inUrl.contains(mProperLinkDomain))) {
            showErrorMsg();
            return;
        }

        if(!mIsPlayerStarted) {
            // The flag is set before playVideo so that later reports from the page are ignored.
            mIsPlayerStarted = true;

            playVideo(inUrl, mLiveVideoDecoder.mExoPlayerHeaderBundle, mLiveVideoDecoder.mIsOkHttp, mLiveVideoDecoder.mBannerAdPos);
            clearWebView();
        }

    }

    @Override
    public void onPageFinished(ArrayList<String> inLinkList, String inUrl, int inIndexToPlay) {

        try {
            if (mIsDestroyed) {
                return;
            }
            // about:blank loads from clearWebView are skipped so they schedule nothing.
            if (inUrl != null && !inUrl.equalsIgnoreCase("about:blank")) {
                if (!mIsPlayerStarted) {
                    if (mUrlJSFunctionMap != null && mUrlJSFunctionMap.size() > 0) {
                        if (mUrlJSFunctionMap.containsKey(inUrl)) {
                            // After mDelayToCallJSFunction seconds (2 by default), the page's
                            // script runs through a javascript: URL, and the error dialog is then
                            // armed for mDelayToCallErrorDialog seconds later.
                            mWebHandler.postDelayed(() -> {
                                try {
                                    String lJSFunctionCall = mUrlJSFunctionMap.get(inUrl);
                                    mVideoWebView.loadUrl("javascript:" + lJSFunctionCall);
                                    mWebHandler.postDelayed(mShowErrorRunnable, mDelayToCallErrorDialog * 1000);
                                    if (mIsMmshiLink && mRetryDelayIfNoResponse > 0) {
                                        final int lDelayTimeMills = mRetryDelayIfNoResponse * 1000;
                                        final long lCurrentTime = System.currentTimeMillis();
                                        // No-response retries are limited by time and by count.
                                        // With retrynorespdelay 10 and the default count, a retry
                                        // is posted 10 s later and raises the count from 1 to 2,
                                        // and no further retry is posted after that.
                                        if (mRetryPostedTime == 0 || (lCurrentTime - mRetryPostedTime) > lDelayTimeMills) {
                                            if (mNoResponseRetryCount < mMaxRetryIfNoResponseCount) {
                                                mNoResponseRetryCount++;
                                                mRetryPostedTime = lCurrentTime;
                                                mWebHandler.postDelayed(mRetryLinkIfNoResponse, lDelayTimeMills);
                                            }
                                        }
                                    }
                                } catch (final Exception e) {
                                }
                            }, (mDelayToCallJSFunction * 1000));
                        }
                    } else {
                        // With no scripts configured, the error timer starts only when the link
                        // lacks pedpf; if scripts exist but none match this URL, nothing is
                        // scheduled.
                        if (!mIsPlayerStarted) {
                            if(mIsPostErrorDialogOnPageFinished) {
                                mWebHandler.postDelayed(mShowErrorRunnable, (mDelayToCallErrorDialog * 1000));
                            }
                        }
                    }
                }
            }
        }catch (final Exception e) {
        }
    }

    @Override
    public void onReceivedError(WebResourceRequest inRequest, WebResourceError inError) {
        try {
            if (!mIsPlayerStarted) {
                // Error codes are read only on API 23 and above, and only a failure of the main
                // page request is acted on; failures of sub-resources are ignored.
                if (mMMSHiRequestUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final int lErrorCode = inError.getErrorCode();
                    if (inRequest.getUrl().toString().equalsIgnoreCase(mMMSHiRequestUrl)) {
                        showErrorMsg(lErrorCode);
                    }
                }
                else if (!NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
                    showErrorMsg();
                }
            }
        } catch (final Exception e) {
        }

    }

    private void createDialog(final String inTitleStr, final String inErrorMessage, final String inUrl,
                              final String inPackageName, final String inBtnStr, final boolean inIsCountryError){
        // Cancels a pending no-response retry so that it cannot reload the page behind the dialog.
        clearRetryRunnable();
        if(mIsRunning) {
            String lBtnStr = inBtnStr;
            if (lBtnStr == null) {
                lBtnStr = "RETRY";
            }

            // While a dialog is already showing, the new title and message are dropped.
            if (mLinkErrorAlert == null || (!mLinkErrorAlert.isShowing())) {
                AlertDialog.Builder lAlertDialogBuilder = new AlertDialog.Builder(this);
                lAlertDialogBuilder.setTitle(inTitleStr).setMessage(inErrorMessage).setCancelable(false)
                        .setPositiveButton(lBtnStr, (dialog, which) -> {
                            // With a link and a package, the button opens the app or the link and
                            // closes this screen; in every other case it restarts link resolution.
                            if (inUrl != null && inPackageName != null) {
                                if(inIsCountryError) {
                                    StartActivityUtility.openApp(LiveVideoLoadingActivity.this, inPackageName, true);
                                    finish();
                                }
                                else {
                                    StartActivityUtility.showLinkInExternalBrowser(LiveVideoLoadingActivity.this, inUrl);
                                    finish();
                                }
                            } else {
                                startLiveVideoLinkDownload();
                            }
                        })
                        .setNegativeButton("CANCEL", (dialog, id) -> {

                            dialog.dismiss();
                            clearWebView();
                            finish();
                        });
                // This later setCancelable(true) is the setting in effect, so the back key cancels
                // the dialog, and the cancel listener finishes the activity.
                lAlertDialogBuilder.setCancelable(true);
                lAlertDialogBuilder.setOnCancelListener(dialog -> {
                    finish();
                    clearWebView();
                });
                mLinkErrorAlert = lAlertDialogBuilder.create();
                // The activity can pause while the dialog is built, so mIsRunning is checked again
                // before showing it.
                if (mIsRunning) {
                    mLinkErrorAlert.show();
                }
            }
        }
    }

    protected void createDialog(final String inTitleStr, final String inErrorMessage) {
        createDialog(inTitleStr, inErrorMessage, null, null, null, false);
    }

    private void clearRetryRunnable() {
        try {
            // Only the web paths post the no-response runnable.
            if (mIsMmshiLink && mWebHandler != null && mRetryLinkIfNoResponse != null) {
                mWebHandler.removeCallbacks(mRetryLinkIfNoResponse);
            }
        }catch (final Exception e){}
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity; the web page and pending timers are cleared
        // afterwards so nothing fires later.
        super.onBackPressed();
        clearWebView();
        removeErrorMsgHandler();
        clearRetryRunnable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag stops playVideo, onPageFinished and the retry runnable from acting after
        // destruction.
        mIsDestroyed = true;
        if(mLiveVideoDecoder != null) {
            mLiveVideoDecoder.onDestroy();
        }
    }

}
