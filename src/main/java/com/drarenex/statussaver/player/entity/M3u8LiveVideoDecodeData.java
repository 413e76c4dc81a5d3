package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.util.ArrayList;

/**
 * Collects up to five stream URLs around each occurrence of mValue, which defaults to "m3u8".
 */
public class M3u8LiveVideoDecodeData implements IVideoMeta {
    public boolean mIsNotPresentAtStart;
    private ArrayList<String> mUrlsInPage;
    private String nextRefererUrl;
    private String mValue = "m3u8";
    public boolean mIsGovBlocked;

    public M3u8LiveVideoDecodeData(String splitValue){
        mValue = splitValue == null ? mValue : splitValue;
    }

    public ArrayList<String> getUrlsInPage(){
        return mUrlsInPage;
    }

    public String getNextRefererUrl() {
        return nextRefererUrl;
    }

    /**
     * Always returns false. When mValue is absent the list is empty and mIsNotPresentAtStart is
     * set.
     */
    @Override
    public boolean parse(String webData) {
        int index = webData.indexOf(mValue);

        if(index == -1){
            mIsNotPresentAtStart = true;
            mIsGovBlocked = Utility.isGovBlockedUrl(webData);
        }

        mUrlsInPage = new ArrayList<>();
        int count = 0;
        while (index > -1 && count < 5){
            int endIndex = webData.indexOf("\"", index);
            // The URL is the text between the double quotes around the match. A match with no
            // later double quote ends the search with the URLs found so far.
            if (endIndex == -1) {
                break;
            }
            String liveVideoUrl = webData.substring(webData.lastIndexOf("\"", endIndex - 1) + 1, endIndex).trim();

            // If the quoted text is not an http, rtmp or rtsp link, single quotes are tried
            // instead, and that text is added only when it is such a link.
            if (!isStreamLink(liveVideoUrl)) {
                int singleQuoteEndIndex = webData.indexOf("'", index);
                if (singleQuoteEndIndex > -1) {
                    liveVideoUrl = webData.substring(webData.lastIndexOf("'", singleQuoteEndIndex - 1) + 1, singleQuoteEndIndex).trim();
                    if (isStreamLink(liveVideoUrl)) {
                        mUrlsInPage.add(liveVideoUrl);
                    }
                }
            } else {
                mUrlsInPage.add(liveVideoUrl);
            }

            // Continue searching after the closing double quote
            webData = webData.substring(endIndex + 1);
            index = webData.indexOf(mValue);
            count++;

        }

        return false;
    }

    public void setNextReferer(String nextReferer) {
        this.nextRefererUrl = nextReferer;
    }

    private static boolean isStreamLink(String url) {
        return url.startsWith("http") || url.startsWith("rtmp") || url.startsWith("rtsp");
    }
}
