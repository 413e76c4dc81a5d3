/*
 * Extracts a token from a token request's response, using the "tknrspstart", "tknrspend" and
 * "tknresponseencod" settings. After parse, the caller reads the public mToken.
 */
package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.volley.IVideoMeta;

public class TokenRequestDecodeData implements IVideoMeta {
    private String mStart;
    private String mEnd;
    public String mToken;
    private boolean mIsbase64Encodec;

    public TokenRequestDecodeData(LiveVideoUrlData data) {
        mStart = data.getValue("tknrspstart");
        mEnd = LiveVideoPlayerUrlUtility.parseString(data.getValue("tknrspend"),"\"}");
        mIsbase64Encodec = LiveVideoPlayerUrlUtility.parseBoolean(data.getValue("tknresponseencod"),false);
    }

    @Override
    public boolean parse(String webData) {
        // With no start marker configured, the whole response becomes the token; otherwise it is
        // the text between the markers, with the base64 flag passed along.
        if(mStart != null)
            mToken = LiveVideoPlayerUrlUtility.getLinkEmbededBetween(webData,mStart,mEnd,mIsbase64Encodec);
        else
            mToken = webData;

        return false;
    }
}
