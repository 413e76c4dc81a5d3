/*
 * Pulls two pieces of a stream address out of a fetched page, using markers and flags read from a
 * LiveVideoUrlData's key-value settings. After parse, the caller reads the public fields mUrlPart1
 * and mTokenUrlpart, and mRefrerUrl holds the "raw" setting.
 */
package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.volley.IVideoMeta;

public class LiveVideoTokenUrlData implements IVideoMeta {
    private final LiveVideoUrlData mUrlInfo;
    public String mUrlPart1;
    public String mTokenUrlpart;

    public final String mRefrerUrl;

    public LiveVideoTokenUrlData(LiveVideoUrlData data) {
        mUrlInfo = data;
        mRefrerUrl = data.getValue("raw");
    }

    @Override
    public boolean parse(String webData) {
        String base64UrlStart = mUrlInfo.getValue("bsstart");
        String base64UrlEnd = LiveVideoPlayerUrlUtility.parseString(mUrlInfo.getValue("bsend"),"\";");
        boolean isLinkBase64 = LiveVideoPlayerUrlUtility.parseBoolean(mUrlInfo.getValue("bslink"),true);

        boolean isTokenBase64 = LiveVideoPlayerUrlUtility.parseBoolean(mUrlInfo.getValue("bstoken"),false);

        String tokenHeadSplit = mUrlInfo.getValue("tknstart");
        String tokenEndSplit = LiveVideoPlayerUrlUtility.parseString(mUrlInfo.getValue("tknend"),"\";");
        String tokenRequestIdentify = mUrlInfo.getValue("tknsrch");


        boolean isTrim = LiveVideoPlayerUrlUtility.parseBoolean(mUrlInfo.getValue("trim"),true);

        // When the "trim" setting is on, newlines and spaces are removed before searching, so the
        // configured markers must be written without them.
        String result = webData;
        if(isTrim){
            result = result.replaceAll("\n","");
            result = result.replaceAll(" ","");
        }



        // Each part is extracted only when its start marker is configured; otherwise the field
        // stays null.
        if(base64UrlStart != null)
            mUrlPart1 = LiveVideoPlayerUrlUtility.getLinkEmbededBetween(result,base64UrlStart,base64UrlEnd,isLinkBase64);

        if(tokenHeadSplit != null) {
            mTokenUrlpart = LiveVideoPlayerUrlUtility.getLinkEmbededBetween(result, tokenHeadSplit, tokenEndSplit, isTokenBase64);

            // A token part that doesn't start with "http" is treated as relative and prefixed with
            // the base of the "raw" URL.
            if(mTokenUrlpart != null && !mTokenUrlpart.trim().startsWith("http")){
                mTokenUrlpart = LiveVideoPlayerUrlUtility.getBaseUrl(mUrlInfo.getValue("raw")) + mTokenUrlpart;
            }
        }

        return false;
    }
}
