/*
 * Turns a link description of "$http-key=value" pairs into a LiveVideoUrlData holding the raw
 * settings plus separate header maps. getUrlInfoForMMSCA does the parsing and routes each pair by
 * key prefix. getHeaderMap then builds default request headers from the plain keys and lets the
 * "sphead-" headers override them. The remaining static helpers are lenient parsers and string
 * extractors: they return a default or null instead of throwing. The web client and player use
 * them to read the settings named by the key constants.
 */
package com.drarenex.statussaver.player.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.browser.UserAgentUtility;
import com.drarenex.statussaver.player.entity.LiveVideoUrlData;
import com.drarenex.statussaver.utils.NetworkUtility;

import java.util.HashMap;

public class LiveVideoPlayerUrlUtility
{
    public static final String JS_SCRIPT_TEXT = "js_script";
    public static final String SEARCH_REGULAR_EXPRESSION_FOR_URL = "searchregexp";
    public static final String RAW = "raw";
    public static final String FINAL_URL_REQUIRED_TO_GET_LINK = "furtgl";
    public static final String SEARCH_TERM_FOR_URL = "searchtermforurl";
    public static final String BLOCK_ITEMS_IN_WEB_PAGE = "restricted";
    public static final String INDEX_OF_THE_FUNCTION = "indexoffuns";
    public static final String DELAY_TO_CALL_JAVASCRIPT_FUNCTION = "delaycalljsfuns";
    public static final String DELAY_TO_CALL_ERROR_DIALOG = "delayerrord";
    public static final String JAVASCRIPT_FUCTIONS_TO_CALL = "jsfuns";
    public static final String URL_LIST_TO_CALL_JS_FUCTION = "urllistjsfuncall";
    public static final String IS_ERROR_CHECK_REQUIRED = "iserrorcheck";
    public static final String IS_REPLACE_EMPTY_STRING = "trim";
    public static final String IS_NOT_SET_USER_AGENT = "notsetinweb";
    public static final String USE_OK_HTTP_LIBRARY = "useokhttp";
    public static final String SHOW_WEBVIEW_LOADING = "showwebl";
    public static final String TOKEN_REFERER_URL = "tokenrefurl";
    public static final String SCREEN_ORIENTATION = "sco";
    public static final String BASE64_URL_START = "bsstart";
    public static final String BASE64_URL_END = "bsend";
    public static final String BUTTON_TINT_COLOR = "pbtc";
    public static final String MARGIN_OF_MESSAGE = "pmom";
    public static final String BUTTON_COLOR_TEXT = "pbct";
    public static final String CUSTOM_MESSAGE_TO_DISPLAY = "pcmtd";
    public static final String IS_LINK_BASE64_ENCODED = "bslink";
    public static final String FINAL_URL_REGULAR_EXPRESSION_TO_GET_LINK = "furetgl";
    public static final String IS_PLAY_BUTTON_VISIBLE = "pbvi";
    public static final String IS_PLAY_BUTTON_LAYOUT_VISIBLE = "pblvi";
    public static final String TOKEN_START = "tknrspstart";
    public static final String TOKEN_END = "tknrspend";
    public static final String LIVE_LINK_PREFIX = "url_prefix";
    public static final String LIVE_LINK_SUFFIX = "url_suffix";
    public static final String TOKEN_URL = "tokenurl";
    public static final String TIME = "time";
    public static final String TOKEN_URL_SERACH_STRING = "tknsrch";
    public static final String TOKEN_URL_START = "tknstart";
    public static final String TOKEN_URL_END = "tknend";
    public static final String DELAY = "delay";
    public static final String TOKEN = "token";
    public static final String MMSHE_SNIP = "snip";
    public static final String MMSHE_IP = "ip";
    public static final String MMSHE_JKIP = "jkip";
    public static final String MMSHE_REMOVE = "remove";
    public static final String MMSHE_KEY = "key";
    public static final String MMSHE_PK_KEY = "pkkey";

    public static final String ADMOB_AD_TYPE = "adm-typ";
    public static final String ADMOB_BANNER_AD_POSITION = "adm-pos";
    public static final String ADMOB_AD_BANNER_DELAY = "adm-ban-dly";
    public static final String ADMOB_AD_REWARDED_DELAY = "adm-rwd-dly";
    public static final String RTMP_RAW = "$rtmp-raw=";
    public static final String MMSHE_ID = "id";
    public static final String MMSHE_APPSTRING = "appstr";
    public static final String MMSHE_LOAD_BALANCER = "loadbl";
    public static final String LOAD_DATA_WITH_BASE = "base-url-ld";
    public static final String VIDEO_BASE_URL = "vbaseurl";
    public static final String IS_TOKEN_BASE64_ENCODED = "bstoken";
    public static final String IS_POST_ERROR_DIALOG_ON_PAGE_FINISHED = "pedpf";
    public static final String DOMS_ENABLED = "domsenable";
    public static final String IS_TOKEN_RESPONSE_BASE64_ENCODED = "tknresponseencod";
    public static final String JS_FUNCTION_START = "jsfuctionstart";
    public static final String JS_FUNCTION_END = "jsfuctionend";
    public static final String JS_REPLACE_WEB_KEY = "jsrlwebkey";
    public static final String JS_DOWNLOAD_URL = "jsdowndurl";
    public static final String PROPER_LINK_DOMAIN = "urldomain";
    public static final String PLAYING_INDEX = "playingindex";
    public static final String MMSHE_PREFIX_IP = "prefixip";
    public static final String LOADING_AD_TYPE = "loadadtype";
    public static final String RETRY_IF_NO_RESPONSE = "retrynorespcount";
    public static final String RETRY_NO_RESPONSE_DELAY = "retrynorespdelay";

    /**
     * Fallback wait for retries when no retry delay is configured.
     */
    public static final int DEFAULT_RETRY_DELAY = 3000;

    private static final String REFFERER = "refferer";
    private static final String KEY_PLAYERHEAD = "plhead-";
    private static final String KEY_SPECIALHEAD = "sphead-";
    private static final String KEY_SPECIALTOKENHEAD = "sptknhead-";
    private static final String KEY_DYNAMIC_VALUE = "mmshead-";

    // Default constants
    private static final String USERAGENT = "user-agent";
    public static final String REFERER_HEADER = "Referer";
    private static final String X_FORWARDED_FOR = "x-forwarded-for";
    private static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For";
    private static final String ORIGIN = "origin";
    private static final String IF_NONE_MATCH = "If-None-Match";
    private static final String ACCEPT = "Accept";
    public static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * Splits the input at the first RTMP_RAW marker. The part before it is parsed as settings, and
     * everything after it is stored under the RTMP_RAW key. Returns null when the marker is
     * absent.
     */
    public static LiveVideoUrlData getUrlMMSHE(String url)
    {
        int index = url.indexOf(RTMP_RAW);

        if(index > -1)
        {
            String rtmpUrl = url.substring(index + RTMP_RAW.length());
            LiveVideoUrlData urlData = getUrlInfoForMMSCA(url.substring(0, index));
            urlData.putKeyValue(RTMP_RAW, rtmpUrl);
            return urlData;
        }

        return null;
    }

    public static LiveVideoUrlData getUrlInfoForMMSCA(String segment)
    {
        // Input is a list of "$http-key=value" pairs after the "httphost://" prefix
        segment = segment.replace("httphost://", "");
        // The first piece is whatever precedes the first "$http-", usually empty. It has no '='
        // and is skipped.
        String[] keys = segment.split("\\$http-");
        HashMap<String, String> hashMap = new HashMap<>();
        HashMap<String, String> normalHeaderMap = new HashMap<>();
        HashMap<String, String> specialHeaderMap = new HashMap<>();
        HashMap<String, String> dynamicHeaderMap = new HashMap<>();
        Bundle playerHeader = null;

        if(keys != null)
        {
            for(int i=0; i<keys.length; i++)
            {
                String data = keys[i];
                // Only the first '=' separates key from value, so values may themselves contain
                // '='.
                int midIndex = data.indexOf("=");

                if(midIndex > -1)
                {
                    String key = data.substring(0, midIndex);
                    String value = data.substring(midIndex+1);

                    if(key != null && value != null && !TextUtils.isEmpty(key.trim()))
                    {
                        try
                        {
                            // If the value equals the name of a dynamic value decoded earlier, the
                            // decoded text is used instead. The "mmshead-" pair must therefore
                            // come before any pair that refers to it.
                            if(dynamicHeaderMap.containsKey(value))
                            {
                                value = dynamicHeaderMap.get(value);
                            }
                        }
                        catch (Exception e)
                        {}

                        // Creating map of all data
                        hashMap.put(key, value);

                        // Every pair is kept in hashMap under its full prefixed key. The prefixed
                        // ones are also copied, without the prefix, into the map that matches the
                        // prefix.
                        if(key.startsWith(KEY_SPECIALHEAD))
                        {
                            normalHeaderMap.put(key.replace(KEY_SPECIALHEAD, ""), value);
                        }
                        else if(key.startsWith(KEY_SPECIALTOKENHEAD))
                        {
                            String headerKey = key.replace(KEY_SPECIALTOKENHEAD, "");

                            if(headerKey.equalsIgnoreCase(USER_AGENT_HEADER))
                            {
                                // For "sptknhead-" headers only, a User-Agent value is normalised
                                // through UserAgentUtility before storing.
                                value = UserAgentUtility.getProperUserAgent(value);
                            }

                            specialHeaderMap.put(headerKey, value);
                        }
                        else if(key.startsWith(KEY_PLAYERHEAD))
                        {
                            if(playerHeader == null)
                            {
                                // The player header Bundle is created only when a "plhead-" key
                                // appears, so the result carries null when there is none.
                                playerHeader = new Bundle();
                            }

                            key = key.replace(KEY_PLAYERHEAD, "");

                            if(key.equalsIgnoreCase(REFERER_HEADER))
                            {
                                // A Referer of "url" or "ref" is replaced by the value stored
                                // under "raw" or "refferer". That pair must appear earlier in the
                                // input, or the header is set to null.
                                if(value.equalsIgnoreCase("url"))
                                {
                                    value = hashMap.get(RAW);
                                }
                                else if(value.equalsIgnoreCase("ref"))
                                {
                                    value = hashMap.get(REFFERER);
                                }
                            }

                            playerHeader.putString(key, value);
                        }
                        else if(key.startsWith(KEY_DYNAMIC_VALUE))
                        {
                            try
                            {
                                String newValue = LiveVideoLinkDecoderUtility.decodeDynamicValue(value);
                                // hashMap keeps the encoded text, while only the decoded text is
                                // available for substitution. A value that fails to decode is left
                                // out silently.
                                dynamicHeaderMap.put(key.replace(KEY_DYNAMIC_VALUE, ""), newValue);
                            }
                            catch (Exception e)
                            {}
                        }
                    }
                }
            }
        }

        // The "sphead-" headers are passed in here so they are merged last and override the
        // defaults.
        normalHeaderMap = getHeaderMap(hashMap, normalHeaderMap);
        return new LiveVideoUrlData(hashMap, normalHeaderMap, specialHeaderMap, playerHeader);
    }

    /**
     * Builds the default headers from the plain keys: Referer, User-Agent, X-Forwarded-For,
     * origin, If-None-Match and Accept. It then copies headerMap over them. HashMap keys are
     * case-sensitive, so an override replaces a default only if it uses the same spelling.
     */
    private static HashMap<String, String> getHeaderMap(HashMap<String, String> allMap, HashMap<String, String> headerMap)
    {
        HashMap<String, String> mapToReturn = new HashMap<>();
        String refferer = allMap.get(REFFERER);
        String userAgent = allMap.get(USERAGENT);

        if(userAgent == null)
        {
            userAgent = allMap.get(USER_AGENT_HEADER);
        }

        String ipAddress = allMap.get(X_FORWARDED_FOR);
        String origin = allMap.get(ORIGIN);
        String ifNoneMatch = allMap.get(IF_NONE_MATCH);
        String accept = allMap.get(ACCEPT);

        if(refferer != null && !TextUtils.isEmpty(refferer))
        {
            mapToReturn.put(REFERER_HEADER, refferer);
        }
        else
        {
            // The lowercase "referer" key is used only when "refferer" is missing or empty, and it
            // is sent with its lowercase name.
            refferer = allMap.get("referer");

            if(refferer != null && !TextUtils.isEmpty(refferer))
            {
                mapToReturn.put("referer", refferer);
            }
        }

        if(userAgent != null && !TextUtils.isEmpty(userAgent))
        {
            // A User-Agent of "0" sends no User-Agent header at all. A missing one gets the fixed
            // browser string below.
            if(!userAgent.equalsIgnoreCase("0"))
            {
                mapToReturn.put(USER_AGENT_HEADER, UserAgentUtility.getUserAgent(userAgent));
            }
        }
        else
        {
            mapToReturn.put(USER_AGENT_HEADER, "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:53.0) Gecko/20100101 Firefox/53.0");
        }

        if(ipAddress != null && !TextUtils.isEmpty(ipAddress))
        {
            mapToReturn.put(X_FORWARDED_FOR_HEADER, ipAddress);
        }

        if(origin != null && !TextUtils.isEmpty(origin))
        {
            mapToReturn.put(ORIGIN, origin);
        }

        if(ifNoneMatch != null && !TextUtils.isEmpty(ifNoneMatch))
        {
            mapToReturn.put(IF_NONE_MATCH, ifNoneMatch);
        }

        if(accept != null && !TextUtils.isEmpty(accept))
        {
            mapToReturn.put(ACCEPT, accept);
        }

        if(headerMap != null && !headerMap.isEmpty())
        {
            mapToReturn.putAll(headerMap);
        }

        return mapToReturn;
    }

    /**
     * Trims before parsing, so " 42 " gives 42. Null, "4x" or an out-of-range number returns
     * defAmount.
     */
    public static int parseInteger(String value, int defAmount)
    {
        if(value != null)
        {
            try
            {
                return Integer.parseInt(value.trim());
            }
            catch(Exception e)
            {}
        }

        return defAmount;
    }

    /**
     * Same as parseInteger but for long values.
     */
    public static long parseLong(String value, long defAmount)
    {
        if(value != null)
        {
            try
            {
                return Long.parseLong(value.trim());
            }
            catch(Exception e)
            {}
        }

        return defAmount;
    }

    /**
     * Returns the text between the first startString and the next endString after it, or null if
     * either is missing. Example: "a[x]b" with "[" and "]" gives "x", and "[]" gives an empty
     * string. With isbase64 the text is Base64-decoded and may come back null.
     */
    public static String getLinkEmbededBetween(String htmlSoure, String startString, String endString, boolean isbase64)
    {
        int startIndex = htmlSoure.indexOf(startString);

        if(startIndex > -1)
        {
            int endIndex = htmlSoure.indexOf(endString, startIndex + startString.length());

            if(endIndex > startIndex)
            {
                String url = htmlSoure.substring(startIndex + startString.length(), endIndex);

                if(url != null)
                {
                    if(isbase64)
                    {
                        return getBase64DecodedUrl(url);
                    }
                    else
                    {
                        return url;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decodes with Base64.DEFAULT and reads the bytes as UTF-8. Returns null on malformed input.
     */
    public static String getBase64DecodedUrl(String url)
    {
        try
        {
            byte[] urlArray = Base64.decode(url, Base64.DEFAULT);
            return new String(urlArray, "UTF-8");
        }
        catch(Exception e)
        {}

        return null;
    }

    /**
     * Only "0", in any case, forces false. Any other value, including "false", returns def.
     */
    public static boolean parseBoolean(String value, boolean def)
    {
        if(value != null && value.equalsIgnoreCase("0"))
        {
            return false;
        }

        return def;
    }

    /**
     * A null or empty value falls back to def.
     */
    public static String parseString(String value, String def)
    {
        if(value != null && !TextUtils.isEmpty(value))
        {
            return value;
        }

        return def;
    }

    /**
     * Loading with a base URL is on unless the setting is exactly "0".
     */
    public static boolean isLoadDataUsingBaseUrl(LiveVideoUrlData liveVideoUrlData)
    {
        String loadDataUsingBaseUrl = liveVideoUrlData.getValue(LOAD_DATA_WITH_BASE);

        if(loadDataUsingBaseUrl != null)
        {
            return parseBoolean(loadDataUsingBaseUrl, true);
        }

        return true;
    }

    public static String getBaseUrl(String url)
    {
        if(url != null)
        {
            int lastIndex = url.lastIndexOf("/");

            if(lastIndex > -1)
            {
                return url.substring(0, lastIndex+1);
            }
        }

        return null;
    }

    /**
     * Uses the application context for the toast, and the message depends on whether the device is
     * online. Toast.makeText needs a thread with a Looper, so call this from the main thread.
     */
    public static void showError()
    {
        if(NetworkUtility.isOnline(StatusViewerApplication.getContext()))
        {
            Toast.makeText(StatusViewerApplication.getContext(), "Sorry, this video cannot be played. Please try other link", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(StatusViewerApplication.getContext(), "NO Network. Please check your network", Toast.LENGTH_SHORT).show();
        }
    }
}
