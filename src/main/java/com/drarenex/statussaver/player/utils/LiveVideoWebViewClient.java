/*
 * A WebView client that watches every request a page makes and picks out stream links. It blocks
 * requests matching a configured list and reports a configured final URL when it loads. It
 * collects each distinct URL matching a search regex or search substring, and hands the list to
 * IPlayableLink when the configured ordinal is reached. Settings are read once from
 * LiveVideoUrlData in the constructor. The URL list and found counter persist across requests and
 * are passed on again in onPageFinished.
 */
package com.drarenex.statussaver.player.utils;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarenex.statussaver.player.IPlayableLink;
import com.drarenex.statussaver.player.entity.LiveVideoUrlData;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class LiveVideoWebViewClient extends WebViewClient
{
    private final String mBlockItemsInWebPage;
    private final String mSearchKey;
    private final ArrayList<String> mUrlWithSearchKey = new ArrayList<>();
    private final IPlayableLink mPlayableLink;
    private final int mIndexToPlay;
    private String mFinalUrlRequiredToGetLInk;
    private int marginPercentageToSet;
    private String mButtonColorText;
    private boolean mIsButtonVisible;
    private boolean mIsPlayButtonLayoutVisible;
    private String mButtonTintColor;
    private String mCustomMessageToDisplay;
    /**
     * Ordinal of the latest new matching URL: -1 means none since the start or the last report.
     */
    private int mFoundLinkIndex = -1;
    private Pattern mSearchRegularExpression;
    private Pattern mFinalUrlRegularExpressionPattern;

    /**
     * A missing or invalid playing index means the first match, 0. An invalid regex leaves its
     * pattern null, so that check is skipped.
     */
    public LiveVideoWebViewClient(LiveVideoUrlData liveVideoUrlData, IPlayableLink playableLink)
    {
        String playingIndex = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.PLAYING_INDEX);
        int index = LiveVideoPlayerUrlUtility.parseInteger(playingIndex, 0);
        String urlSearchKey = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.SEARCH_TERM_FOR_URL);
        mBlockItemsInWebPage = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.BLOCK_ITEMS_IN_WEB_PAGE);

        try
        {
            String expression = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.SEARCH_REGULAR_EXPRESSION_FOR_URL);

            if(expression != null)
            {
                mSearchRegularExpression = Pattern.compile(expression);
            }
        }
        catch(Exception e)
        {}

        try
        {
            mFinalUrlRequiredToGetLInk = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.FINAL_URL_REQUIRED_TO_GET_LINK);
            String marginString = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.MARGIN_OF_MESSAGE);
            marginPercentageToSet = LiveVideoPlayerUrlUtility.parseInteger(marginString, -1);
            mCustomMessageToDisplay = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.CUSTOM_MESSAGE_TO_DISPLAY);
            mButtonColorText = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.BUTTON_COLOR_TEXT);
            // The play button shows only when the setting parses to 1. The button layout shows
            // unless the setting parses to some other number.
            mIsButtonVisible = LiveVideoPlayerUrlUtility.parseInteger(liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.IS_PLAY_BUTTON_VISIBLE), -1) == 1;
            mIsPlayButtonLayoutVisible = LiveVideoPlayerUrlUtility.parseInteger(liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.IS_PLAY_BUTTON_LAYOUT_VISIBLE), 1) == 1;
            mButtonTintColor = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.BUTTON_TINT_COLOR);

            String expression = liveVideoUrlData.getValue(LiveVideoPlayerUrlUtility.FINAL_URL_REGULAR_EXPRESSION_TO_GET_LINK);

            if(expression != null)
            {
                mFinalUrlRegularExpressionPattern = Pattern.compile(expression);
            }
        }
        catch(Exception e)
        {}

        if(urlSearchKey == null)
        {
            // Without a configured search term, any URL containing ".m3u8" counts as a match.
            urlSearchKey = ".m3u8";
        }

        mSearchKey = urlSearchKey;
        mIndexToPlay = index;
        mPlayableLink = playableLink;
    }

    /**
     * WebView calls this on a background thread, so IPlayableLink callbacks from here arrive off
     * the UI thread. Returning null lets the WebView load the request normally.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        try
        {
            String url = request.getUrl().toString();
            ByteArrayInputStream emptyBody = new ByteArrayInputStream("".getBytes());

            if(url != null && mBlockItemsInWebPage != null)
            {
                // The block setting is a '&'-separated list of substrings. Any request containing
                // one gets an empty text response.
                String[] blockList = mBlockItemsInWebPage.split("&");

                for(int i=0; i<blockList.length; i++)
                {
                    if(url.contains(blockList[i]))
                    {
                        return new WebResourceResponse("text/plain", "utf-8", emptyBody);
                    }
                }
            }

            try
            {
                if (mPlayableLink != null && url != null)
                {
                    // Reporting the final URL does not end processing; the same request can still
                    // be collected as a stream link below.
                    if (url.equalsIgnoreCase(mFinalUrlRequiredToGetLInk))
                    {
                        mPlayableLink.onFinalLinkLoaded(url, mIsPlayButtonLayoutVisible, mIsButtonVisible,
                                marginPercentageToSet, mButtonTintColor, mButtonColorText, mCustomMessageToDisplay);
                    }
                    else if (mFinalUrlRegularExpressionPattern != null && mFinalUrlRegularExpressionPattern.matcher(url.toLowerCase()).find())
                    {
                        mPlayableLink.onFinalLinkLoaded(url, mIsPlayButtonLayoutVisible, mIsButtonVisible,
                                marginPercentageToSet, mButtonTintColor, mButtonColorText, mCustomMessageToDisplay);
                    }
                }
            }
            catch (Exception e)
            {}

            // Regexes are matched against the lowercased URL, so patterns must use lowercase. The
            // regex check comes before the plain substring check.
            if (url != null && mSearchRegularExpression != null && mSearchRegularExpression.matcher(url.toLowerCase()).find())
            {
                // A repeated URL is not re-added and does not advance the counter. Example: with
                // index 1 to play, the first new match is ordinal 0 and the second is ordinal 1,
                // which triggers the callback.
                if (!mUrlWithSearchKey.contains(url))
                {
                    mUrlWithSearchKey.add(url);
                    ++mFoundLinkIndex;
                }

                if (mPlayableLink != null)
                {
                    if (mIndexToPlay == mFoundLinkIndex)
                    {
                        mPlayableLink.onLinkFromWebPage(mUrlWithSearchKey, url, mFoundLinkIndex);
                        // After a report the counter restarts at -1 but the list keeps all earlier
                        // URLs. The next new match is ordinal 0 again while the list keeps
                        // growing.
                        mFoundLinkIndex = -1;
                    }
                }

                // A matched link gets an empty body, so the page itself never receives the stream.
                return new WebResourceResponse("text/plain", "utf-8", emptyBody);
            }
            else if (url != null && url.contains(mSearchKey))
            {
                if (!mUrlWithSearchKey.contains(url))
                {
                    mUrlWithSearchKey.add(url);
                    ++mFoundLinkIndex;
                }

                if (mPlayableLink != null)
                {
                    if (mIndexToPlay == mFoundLinkIndex)
                    {
                        mPlayableLink.onLinkFromWebPage(mUrlWithSearchKey, url, mFoundLinkIndex);
                        mFoundLinkIndex = -1;
                    }
                }

                return new WebResourceResponse("text/plain", "utf-8", emptyBody);
            }
        }
        catch (Exception e)
        {}

        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // Passes the collected list and target index on every page finish. mPlayableLink must be
        // non-null here.
        mPlayableLink.onPageFinished(mUrlWithSearchKey, url, mIndexToPlay);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(view, request, error);
        // Forwards load errors straight to the link listener.
        mPlayableLink.onReceivedError(request, error);
    }
}
