package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

/**
 * Finds the pk parameter and the load-balance URL in a page, using the markers of the link.
 */
public class LiveVideoPKDecodeData implements IVideoMeta {
    private final String mRemoveStrings;
    private final String mPkKey;
    private final String mPkKeyCompare;
    private final String mIpStart;
    private final String mIpEnd;
    private String mPkString;
    private String mIpUrl;
    public boolean mIsGovBlocked;

    /**
     * @param remove       "&"-separated substrings to strip from the pk, or null
     * @param pkKey        the text just before the pk value, e.g. "pk="
     * @param pkKeyCompare the marker in the page after which the pk is searched
     * @param jkip         start marker of the load-balance URL, or null
     * @param snip         end marker of the load-balance URL, or null
     */
    public LiveVideoPKDecodeData(String remove, String pkKey, String pkKeyCompare, String jkip, String snip) {
        mRemoveStrings = remove;
        mPkKey = pkKey;
        mPkKeyCompare = pkKeyCompare;
        mIpStart = jkip;
        mIpEnd = snip;
    }

    /**
     * The pk value after pkKey up to the closing quote (empty when the value is empty); null when
     * the page has none.
     */
    public String getPkString() {
        return mPkString;
    }

    /**
     * The load-balance URL between jkip and snip, or null.
     */
    public String getIpUrl() {
        return mIpUrl;
    }

    /**
     * Always returns false. When no pk is found, mIsGovBlocked tells whether the page is a block
     * notice.
     */
    @Override
    public boolean parse(String webData) {
        // Cleared first so a page without matches never reports the previous page's values.
        mPkString = null;
        mIpUrl = null;
        if (webData == null) {
            return false;
        }
        int index = webData.indexOf(mPkKeyCompare);
        // pkKey is searched only from the marker onward, so earlier occurrences are ignored.
        // Without the marker there is no pk.
        int start = index > -1 ? webData.indexOf(mPkKey, index) : -1;
        if (start > -1) {
            start += mPkKey.length();
            // The value ends at the nearest quote of either kind. With no closing quote the pk
            // stays null.
            int end = firstQuote(webData, start);
            if (end > -1) {
                String pk = webData.substring(start, end).trim();
                if (mRemoveStrings != null) {
                    // Every non-empty piece is removed wherever it occurs. Empty pieces from
                    // "a&&b" are skipped.
                    for (String remove : mRemoveStrings.split("&")) {
                        if (!remove.isEmpty()) {
                            pk = pk.replace(remove, "");
                        }
                    }
                }
                mPkString = pk;
            }
        }
        if (mPkString == null) {
            // Checked only when no pk was found.
            mIsGovBlocked = Utility.isGovBlockedUrl(webData);
        }
        // Both markers are needed. The load-balance URL is looked up whether or not a pk was
        // found.
        if (mIpStart != null && mIpEnd != null) {
            mIpUrl = LiveVideoPlayerUrlUtility.getLinkEmbededBetween(webData, mIpStart, mIpEnd, false);
        }
        return false;
    }

    private static int firstQuote(String text, int from) {
        int doubleQuote = text.indexOf('"', from);
        int singleQuote = text.indexOf('\'', from);
        if (doubleQuote == -1) {
            return singleQuote;
        }
        return singleQuote == -1 ? doubleQuote : Math.min(doubleQuote, singleQuote);
    }
}
