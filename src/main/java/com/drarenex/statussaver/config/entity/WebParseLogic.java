/*
 * Parses JSON text into an ordered list of per-site rules plus two generic string lists, and finds
 * the rule for a given URL. parseData turns each entry of "list" into a WebsiteInfo, dropping any
 * entry that throws while being read. hasParsingLogic walks those rules in order and returns the
 * first one whose pattern or address fragment fits the URL.
 */
package com.drarenex.statussaver.config.entity;

import android.text.TextUtils;

import com.drarenex.statussaver.player.utils.LiveVideoLinkDecoderUtility;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebParseLogic {

    private final ArrayList<WebsiteInfo> mWebInfoList;
    private final List<String> mGenericBlockUrlStringList;
    private final List<String> mGenericRegularExpressionList;

    /**
     * The first match wins, so entry order in "list" sets priority. Each regex is compiled again
     * on every call. find() accepts a match anywhere in the URL.
     */
    public static WebsiteInfo hasParsingLogic(ArrayList<WebsiteInfo> websiteList, String url) {
        for (int i = 0; i < websiteList.size(); i++) {
            WebsiteInfo websiteInfo = websiteList.get(i);
            // An entry holding both a pattern and an address matches when either one fits.
            if (null != websiteInfo.mWebsiteRegExp) {
                Pattern urlPattern = Pattern.compile(websiteInfo.mWebsiteRegExp);
                Matcher matcher = urlPattern.matcher(url);
                if (matcher.find()) {
                    return websiteInfo;
                }
            }
            if (null != websiteInfo.mWebsitePartAddress) {
                // Only the URL is lower-cased, so a part address must be stored in lower case to
                // ever match.
                if (url.toLowerCase().contains(websiteInfo.mWebsitePartAddress)) {
                    return websiteInfo;
                }
            }
        }
        // Returned when no entry matches, including for an empty list.
        return null;
    }

    /**
     * Null when the top-level "g" key was absent.
     */
    public List<String> getGenericBlockUrlStringList() {
        return mGenericBlockUrlStringList;
    }

    public List<String> getGenericRegularExpressionList() {
        return mGenericRegularExpressionList;
    }

    public ArrayList<WebsiteInfo> getWebInfoList() {
        return mWebInfoList;
    }

    public WebParseLogic(ArrayList<WebsiteInfo> webInfoList, List<String> genericBlockUrlStringList, List<String> genericRegularExpressionList) {
        mWebInfoList = webInfoList;
        mGenericBlockUrlStringList = genericBlockUrlStringList;
        mGenericRegularExpressionList = genericRegularExpressionList;
    }


    /**
     * Invalid JSON at the top level throws JSONException to the caller. A missing "list" key just
     * leaves the site list empty.
     */
    public static WebParseLogic parseData(String jsonData) throws JSONException {
        ArrayList<WebsiteInfo> websiteList = new ArrayList<>();
        JSONObject mainObject = new JSONObject(jsonData);
        if (mainObject.has("list")) {
            JSONArray webArray = mainObject.getJSONArray("list");
            for (int i = 0; i < webArray.length(); i++) {
                try {
                    JSONObject object = webArray.getJSONObject(i);
                    // A plain "w" value wins. "wenc" is read and decoded only when "w" is absent.
                    String webAddr = object.has("w") ? object.getString("w") : null;
                    if (null == webAddr) {
                        try {
                            String encodedWebAddr = object.has("wenc") ? object.getString("wenc") : null;
                            // An empty or missing encoded value, or a decoding failure caught
                            // below, leaves webAddr null.
                            webAddr = TextUtils.isEmpty(encodedWebAddr) ? webAddr : LiveVideoLinkDecoderUtility.decodeDynamicValue(encodedWebAddr);
                        } catch (Exception e) {
                        }

                    }

                    String webPattern = object.has("wr") ? object.getString("wr") : null;
                    if (null == webPattern) {
                        try {
                            String encodedWebPattern = object.has("wrenc") ? object.getString("wrenc") : null;
                            webPattern = TextUtils.isEmpty(encodedWebPattern) ? webPattern : LiveVideoLinkDecoderUtility.decodeDynamicValue(encodedWebPattern);
                        } catch (Exception e) {
                        }
                    }
                    // "pl" must be present and equal 1. "gr" defaults to true when absent, but
                    // here it is a per-entry flag, while the top-level "gr" is a list string.
                    boolean isPlayingVideoRequired = object.has("pl") && object.getInt("pl") == 1;
                    boolean isGenericRequired = !object.has("gr") || object.getInt("gr") == 1;
                    String blackListSubString = object.has("bl") ? object.getString("bl") : null;
                    String blackListRegexString = object.has("blr") ? object.getString("blr") : null;
                    String m3uExtensionString = object.has("m3u") ? object.getString("m3u") : null;
                    String messageForPlaying = object.has("msgpl") ? object.getString("msgpl") : null;
                    List<String> blackListSubStringList = Utility.getList(blackListSubString);
                    List<String> blackListRegexList = Utility.getList(blackListRegexString);
                    List<String> m3uStringList = Utility.getList(m3uExtensionString);
                    // An entry with neither address nor pattern is still added, but
                    // hasParsingLogic can never match it.
                    websiteList.add(new WebsiteInfo(webPattern, webAddr, isPlayingVideoRequired, blackListRegexList, blackListSubStringList, isGenericRequired, m3uStringList, messageForPlaying));
                } catch (Exception e) {
                }
            }
        }

        // Absent top-level keys leave these lists null rather than empty.
        List<String> genricBlockUrlList = mainObject.has("g") ? Utility.getList(mainObject.getString("g")) : null;
        List<String> genricRegularExpressionList = mainObject.has("gr") ? Utility.getList(mainObject.getString("gr")) : null;
        return new WebParseLogic(websiteList, genricBlockUrlList, genricRegularExpressionList);
    }
}
