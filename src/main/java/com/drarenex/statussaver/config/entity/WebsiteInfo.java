/*
 * Holds one website's rules as built by WebParseLogic.parseData, and tests whether a URL contains
 * one of the site's accepted stream markers.
 */
package com.drarenex.statussaver.config.entity;

import java.util.List;

public class WebsiteInfo {

    public final String mWebsiteRegExp;
    public final String mWebsitePartAddress;
    public final boolean mIsPlayingVideoRequired;
    public final List<String> mUnwantedUrlSubstring;
    public final List<String> mUnwantedUrlRegularExpresstion;
    public final boolean isGenericRequired;
    private final List<String> mValidUrlExtenstionList;
    private final String mValidUrlExtenstion;
    public String mMessageForPlaying;

    public WebsiteInfo(String webSiteRegExp, String webAddress, boolean isPlayingVideoRequired,
                       List<String> unwantedUrlRegularExpresstion, List<String> UnwantedUrlSubstring, boolean isGenericRequired,
                       List<String> validUrlExtenstionList, String msgPlayVideo) {
        mWebsiteRegExp = webSiteRegExp;
        mWebsitePartAddress = webAddress;
        mIsPlayingVideoRequired = isPlayingVideoRequired;
        mUnwantedUrlSubstring = UnwantedUrlSubstring;
        mUnwantedUrlRegularExpresstion = unwantedUrlRegularExpresstion;
        this.isGenericRequired = isGenericRequired;
        mValidUrlExtenstionList = validUrlExtenstionList;
        // A one-element list is also kept as a single string for a direct check. With zero or
        // several elements that string stays null.
        if (null != mValidUrlExtenstionList && mValidUrlExtenstionList.size() == 1) {
            mValidUrlExtenstion = mValidUrlExtenstionList.get(0);
        } else {
            mValidUrlExtenstion = null;
        }
        mMessageForPlaying = msgPlayVideo;
    }

    public boolean isValidM3u8Url(String url) {
        //now we need to check the valid m3u8 url
        if (null != mValidUrlExtenstion && url.contains(mValidUrlExtenstion)) {
            return true;
        }
        // A null list means no URL is ever accepted, and the method returns false.
        if (null != mValidUrlExtenstionList) {
            for (int i = 0; i < mValidUrlExtenstionList.size(); i++) {
                String str = mValidUrlExtenstionList.get(i);
                if (url.contains(str)) {
                    return true;
                }
            }
        }
        return false;
    }


}
