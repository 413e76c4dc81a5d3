/*
 * Finds video links in a page's HTML and turns them into absolute URLs. getVideoUrlFromHtml is the
 * entry point. It derives a base URL (scheme plus host) and a parent URL (page URL minus its last
 * segment), then runs a quote-delimited scan for known extensions and a regex token scan. When the
 * first scan finds nothing, it falls back to src attribute patterns. Each candidate passes through
 * correctUrl or getProperUrl, which unescape "\/" and resolve protocol-relative and root-relative
 * paths. The public helpers check whether a video is already downloading, test a URL for a video
 * extension, and drop google/youtube links on such pages.
 */
package com.drarenex.statussaver.browser.utils;

import android.text.Html;

import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.utils.NetworkUtility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebBrowserUtility {

    public final static String IS_SHOW_HELP="IS_SHOW_HELP";
    public static final int BUTTON_ENABLED_COLOR = 0xFF424242;
    public static final int BUTTON_DISABLED_COLOR = 0xFFBDBDBD;
    public static final int BOOKMARKED_COLOR = 0xFF304FFE;

    private static final String PATTERN_HTML_SRC = "src=\"(.*?)\"";
    private static final String PATTERN_HTML5_VIDEO_SOURCE = "<source src=\"(.*?)\"";
    /**
     * Extensions searched by the quote-delimited scan in getVideoUrlFromHtml; they match as
     * substrings, so ".mp4" also hits "a.mp4?x=1".
     */
    private static final String[] DIRECT_EMBEDDED_VIDEO = {".mp4",".flv",".avi",".mkv",".webm",".wmv",".m4v",".mov",".ogg",".m3u8"};
    private static final String[] VIDEO_FILE_EXTENSIONS = { ".mp4", ".flv", ".rm", ".rmvb", ".wmv",".avi", ".mkv",".webm",".m3u8"};
    /**
     * Looser markers for getEmbeddedVideo: the underscore forms and bare "mp4"/"m3u8" match values
     * such as "clip_mp4" or "mp4" anywhere in an attribute.
     */
    private static final String[] VIDEO_FILE_MORE_EXTENSIONS = { "_mp4", "_flv", "_rm", "_rmvb", "_wmv","_avi", "_mkv", "_webm","mp4", "_m3u8","m3u8"};

    /**
     * Returns true when the video's URL equals, ignoring case, any entry of downloadingUrls. A
     * null or empty list, a null URL, or any exception (such as a null videoObject) gives false.
     */
    public static boolean isLinkGettingDownloaded(IEmbededVideo videoObject, ArrayList<String> downloadingUrls)
    {
        boolean isFound=false;
        try
        {
            if(downloadingUrls!=null && !downloadingUrls.isEmpty())
            {
                for (String downloadingUrl : downloadingUrls)
                    if(videoObject.getUrl()!=null && videoObject.getUrl().equalsIgnoreCase(downloadingUrl))
                    {
                        isFound=true;
                        break;
                    }
            }
        }catch (Exception e)
        {
        }
        return isFound;
    }

    /**
     * Substring test against VIDEO_FILE_EXTENSIONS, so the extension may sit anywhere, even in a
     * query string; a null url throws NullPointerException to the caller.
     */
    public static boolean isVideo(String url) {
        boolean isContainVideoFormat=false;
        for (String extension : VIDEO_FILE_EXTENSIONS) {
            if(url.contains(extension))
            {
                isContainVideoFormat=true;
                break;
            }
        }
        return  isContainVideoFormat;
    }

    /**
     * Returns the array index of the first format, in array order, that htmlCode contains, or -1.
     * Callers use the index to find that same extension again; for example "a.m3u8" against
     * VIDEO_FILE_EXTENSIONS gives 8.
     */
    private static int isVideoIndex(String htmlCode,String[] videoFormats) {

        int hasIndex=-1;
        int count=-1;
        for (String extension : videoFormats) {
            count=count+1;
            if(htmlCode.contains(extension))
            {
                hasIndex=count;
                return count;
            }
        }
        return hasIndex;
    }

    private static ArrayList<String> getAlternateVideoUrls(String htmlContent,String[] videoFormats,String webPageUrl,String baseUrl,String parentUrl) {

        Pattern urlRegex = Pattern.compile("((ftp|http|https):\\/\\/)?(\\w+:{0,1}\\w*@)?(\\S+)(:[0-9]+)?(\\/|\\/([\\w#!:.?+=&%@!\\-\\/]))?");
        Matcher urlMatcher = urlRegex.matcher(htmlContent);
        int count=0;
        String correctedUrl=null;
        ArrayList<String> allVideoUrls=new ArrayList<>();
        while (urlMatcher.find() && count<10000) {
            count++;
            String foundUrl = urlMatcher.group().replace("&amp;", "&");
            int videoContentIndex=isVideoIndex(foundUrl,videoFormats);
            if(videoContentIndex>-1)
            {
                String url = foundUrl;
                int tryCount=0;
                // Walk through every quoted occurrence of the video extension in the matched text
                while (url!=null)
                {
                    tryCount++;
                    try
                    {
                        // The extension index was chosen from the whole token, so a later pass
                        // that cannot find it gets -1 and substring throws, which ends the loop
                        // through the catch. A missing closing quote, or a null from correctUrl
                        // hitting startsWith, ends it the same way.
                        int indexOfType=url.indexOf(videoFormats[videoContentIndex],0);
                        int startPoint=url.substring(0,indexOfType).lastIndexOf("\"")+1;
                        int endPoint=url.indexOf("\"",indexOfType);
                        url = url.substring(startPoint, endPoint);
                        correctedUrl = correctUrl(url,webPageUrl,baseUrl,parentUrl);
                        if(correctedUrl.startsWith("http"))
                        {
                            if(!allVideoUrls.contains(correctedUrl))
                                allVideoUrls.add(correctedUrl);
                        }
                        // Skips past the extension plus one more character, then searches only the
                        // rest of the token; tryCount caps this at 1000 passes.
                        startPoint = (indexOfType + videoFormats[videoContentIndex].length()) + 1;
                        if (foundUrl.length() > startPoint) {
                            foundUrl = foundUrl.substring(startPoint);
                            if (indexOfType > -1 && tryCount < 1000)
                                url = foundUrl;
                            else
                                url = null;
                        } else
                            url = null;
                    }
                    catch (Exception e)
                    {
                        url=null;
                    }
                }
            }
        }
        return allVideoUrls;
    }
    private static String correctUrl(String htmlLink,String webPageUrl,String baseUrl,String parentUrl)
    {
        String url = htmlLink;
        url=unEscapeUrl(url);
        if(!url.startsWith("http"))
        {
            if(url.contains("http://")||url.contains("https://"))
            {
                String embedUrl = getEncodedUrl(url);
                if(embedUrl!=null)
                    return embedUrl;
            }
            // Relative text holding characters no link has ([ ] { } ') is dropped with null, so
            // callers must handle a null result.
            if(NetworkUtility.hasInvalidUrlCharacters(url))
                return null;
            if(url.startsWith("//")){
                url= "https:" + url;
            }else if(url.startsWith("://"))
            {
                url="https"+url;
            }
            else if(url.startsWith("/"))
            {
                url=baseUrl+url;
            }
            else
            {
                // Any other relative path is joined to the page URL minus its last segment.
                url=parentUrl+"/"+url;
            }
        }

        return url;
    }

    private static String unEscapeUrl(String url) {
        String unescapedUrl=url;
        int count=0;
        while (unescapedUrl.contains("\\/"))
        {
            if(count>=20)
            {
                break;
            }
            unescapedUrl = url.replaceAll("\\\\/", "/");
            count++;
            url=unescapedUrl;
        }
        return unescapedUrl;
    }

    private static String getEncodedUrl(String embeddedUrl)
    {
        String parseUrl=null;
        int urlAddressPoint=embeddedUrl.indexOf("https://");
        if(urlAddressPoint==-1)
        {
            urlAddressPoint=embeddedUrl.indexOf("http://");
        }
        if(urlAddressPoint>-1)
        {
            int nextQuotesPoint=embeddedUrl.indexOf("&quot;",urlAddressPoint);
            if(nextQuotesPoint==-1)
            {
                nextQuotesPoint=embeddedUrl.indexOf("'",urlAddressPoint);
            }
            if(nextQuotesPoint>-1)
            {
                return embeddedUrl.substring(urlAddressPoint,nextQuotesPoint);
            }
        }
        return parseUrl;
    }

    public static String getBaseUrl(String webPageUrl)
    {
        String baseUrl=null;
        try {
            int startIndex = webPageUrl.indexOf("//");
            startIndex=webPageUrl.indexOf('/', startIndex+2);
            baseUrl=startIndex<0 ? webPageUrl : webPageUrl.substring(0, startIndex);
        } catch (Exception e) {
        }
        return baseUrl;
    }

    /**
     * Returns everything before the last '/', or "" when there is none or the input is null; this
     * is the same result as trimLastofUrl.
     */
    private static String getBaseUrl1(String webPageUrl)
    {
        String baseUrl="";
        try {
            int startIndex = webPageUrl.lastIndexOf("/");
            if(startIndex>-1)
                baseUrl=webPageUrl.substring(0, startIndex);
        } catch (Exception ignore) {
        }
        return baseUrl;
    }

    /**
     * Runs embededPattern over the HTML and takes capture group 1 of each match, after turning
     * "&amp;" into "&". A value is kept only if it holds one of VIDEO_FILE_MORE_EXTENSIONS or
     * VIDEO_FILE_EXTENSIONS, and it is then resolved by correctUrl. Exceptions are printed, and
     * the URLs found so far are returned.
     */
    private static ArrayList<String> getEmbeddedVideo(String htmlContent,String embededPattern,String webPageUrl,String baseUrl,String parentUrl)
    {
        ArrayList<String>  allVideoUrls=new ArrayList<>();
        String srcUrl;
        try{
            Pattern PATTERN = Pattern.compile(embededPattern);
            Matcher matcher = PATTERN.matcher(htmlContent);
            while(matcher.find())
            {
                srcUrl= matcher.group(1).replace("&amp;","&");
                if(!allVideoUrls.contains(srcUrl))
                {
                    if(isVideoIndex(srcUrl,VIDEO_FILE_MORE_EXTENSIONS)>-1 || isVideo(srcUrl))
                    {
                        // correctUrl may return null, and that null is not added to the list.
                        srcUrl=correctUrl(srcUrl,webPageUrl,baseUrl,parentUrl);
                        if(srcUrl!=null)
                            allVideoUrls.add(srcUrl);

                    }
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return allVideoUrls;
    }

    private static String trimLastofUrl(String webPageUrl)
    {
        String thisWebPageUrl="";
        try {
            int startIndex = webPageUrl.lastIndexOf("/");
            if(startIndex>-1)
                thisWebPageUrl=webPageUrl.substring(0, startIndex);
        } catch (Exception ignore) {
        }
        return thisWebPageUrl;
    }

    /**
     * Merges the results of all scans into a HashSet, so duplicates across scans collapse and the
     * returned order is not the order found. Any exception is swallowed, whatever was collected so
     * far is returned, and the result is never null.
     */
    public static ArrayList<String> getVideoUrlFromHtml(String htmlCode,String webPageUrl) {
        ArrayList<String> allVideoUrls;
        HashSet<String> linksOfVideo = new HashSet<>();
        try {
            String baseUrl=getBaseUrl(webPageUrl);
            String parentUrl = trimLastofUrl(webPageUrl);
            // getAllDirectEmbededVideo always returns a list, never null, so the later isEmpty
            // check on it is reached with a real list.
            allVideoUrls = getAllDirectEmbededVideo(htmlCode, DIRECT_EMBEDDED_VIDEO, baseUrl,parentUrl);
            if (allVideoUrls != null && !allVideoUrls.isEmpty()) {
                linksOfVideo.addAll(allVideoUrls);
            }
            // The regex token scan always runs; only the attribute-pattern scans below depend on
            // the first scan's result.
            ArrayList<String> alternateVideoUrls = getAlternateVideoUrls(htmlCode, VIDEO_FILE_EXTENSIONS, webPageUrl,baseUrl,parentUrl);
            if (alternateVideoUrls != null && !alternateVideoUrls.isEmpty()) {
                linksOfVideo.addAll(alternateVideoUrls);
            }
            // Fall back to <source>/src attributes only when no direct video link was found
            if (allVideoUrls.isEmpty()) {
                allVideoUrls = getEmbeddedVideo(htmlCode, PATTERN_HTML5_VIDEO_SOURCE,webPageUrl,baseUrl,parentUrl);
                if (!allVideoUrls.isEmpty()) {
                    linksOfVideo.addAll(allVideoUrls);
                }
                // The generic src="..." pattern is tried only when the <source src> pattern
                // yielded nothing.
                if(allVideoUrls.isEmpty()) {
                    allVideoUrls = getEmbeddedVideo(htmlCode, PATTERN_HTML_SRC,webPageUrl,baseUrl,parentUrl);
                    if (!allVideoUrls.isEmpty()) {
                        linksOfVideo.addAll(allVideoUrls);
                    }
                }
            }
        } catch (Exception ignore) {

        }
        if(!linksOfVideo.isEmpty())
            return new ArrayList<>(linksOfVideo);
        return new ArrayList<>();
    }

    /**
     * For each extension, scans the HTML up to 100 times. Each pass finds the extension, picks
     * whichever closing quote (double or single) comes first after it, takes the text back to the
     * previous quote of the same kind, and hands it to addExtractedUrlToList. For <a
     * href='/v/a.mp4'> the only quote after the extension is single, giving "/v/a.mp4". The
     * remaining text then starts at that closing quote, so the next pass finds the next
     * occurrence. Errors as well as exceptions are caught, and the URLs found so far are returned.
     */
    private static ArrayList<String> getAllDirectEmbededVideo(String htmlContent, String[] videoFormards, String baseUrl,String parentUrl) {

        ArrayList<String> mobileSpecificUrls=new ArrayList<>();
        try{
            for (String videoFormard : videoFormards) {
                int tryCount=0;
                String needTosearchContent = htmlContent;
                while (needTosearchContent!=null && !needTosearchContent.isEmpty() && tryCount < 100) {
                    tryCount=tryCount+1;
                    int indexOfType = needTosearchContent.indexOf(videoFormard);
                    if(indexOfType<=-1)
                        break;
                    int indexOfEndPoint=needTosearchContent.indexOf("\"",indexOfType);
                    int indexOfQuot=needTosearchContent.indexOf("'",indexOfType);
                    if(indexOfEndPoint>-1 && indexOfQuot>-1)
                    {
                        String startPartOfContent;
                        int startIndexOfDirectUrl;
                        if(indexOfEndPoint<indexOfQuot)
                        {

                            startPartOfContent = needTosearchContent.substring(0, indexOfEndPoint);
                            needTosearchContent = needTosearchContent.substring(indexOfEndPoint);
                            startIndexOfDirectUrl = startPartOfContent.lastIndexOf("\"");
                            if(startIndexOfDirectUrl>-1)
                            {
                                 addExtractedUrlToList(mobileSpecificUrls, startPartOfContent.substring(startIndexOfDirectUrl+1,indexOfEndPoint).trim(),baseUrl,parentUrl,videoFormard);
                            }
                        }
                        else
                        {
                            startPartOfContent = needTosearchContent.substring(0, indexOfQuot);
                            needTosearchContent = needTosearchContent.substring(indexOfQuot);
                            startIndexOfDirectUrl = startPartOfContent.lastIndexOf("'");
                            if(startIndexOfDirectUrl>-1)
                            {
                                addExtractedUrlToList(mobileSpecificUrls, startPartOfContent.substring(startIndexOfDirectUrl+1,indexOfQuot).trim(),baseUrl,parentUrl,videoFormard);
                            }
                        }
                    }
                    else if(indexOfEndPoint>-1)
                    {
                        String startPartOfContent = needTosearchContent.substring(0, indexOfEndPoint);
                        needTosearchContent = needTosearchContent.substring(indexOfEndPoint);
                        int startIndexOfDirectUrl = startPartOfContent.lastIndexOf("\"");
                        if(startIndexOfDirectUrl>-1)
                        {
                            addExtractedUrlToList(mobileSpecificUrls, startPartOfContent.substring(startIndexOfDirectUrl+1,indexOfEndPoint).trim(),baseUrl,parentUrl,videoFormard);
                        }
                    }
                    else if(indexOfQuot>-1)
                    {
                        String startPartOfContent = needTosearchContent.substring(0, indexOfQuot);
                        needTosearchContent = needTosearchContent.substring(indexOfQuot);
                        int startIndexOfDirectUrl = startPartOfContent.lastIndexOf("'");
                        if(startIndexOfDirectUrl>-1)
                        {
                            addExtractedUrlToList(mobileSpecificUrls, startPartOfContent.substring(startIndexOfDirectUrl+1,indexOfQuot).trim(),baseUrl,parentUrl,videoFormard);
                        }
                    }
                    else
                        break;
                }
            }
        }
        catch (Exception ignore)
        {

        }
        catch (Error ignore)
        {

        }
        return mobileSpecificUrls;
    }

    private static void addExtractedUrlToList(ArrayList<String> mobileSpecificUrls,String extractedUrl,String baseUrl,String parentUrl,String videoFormard)
    {
        try {
            extractedUrl=getProperUrl(extractedUrl,baseUrl,parentUrl,videoFormard);
            if(extractedUrl!=null)
                extractedUrl=unEscapeUrl(extractedUrl);
            if(extractedUrl!=null)
            {
                if(extractedUrl.contains(";") || extractedUrl.contains("<"))
                {
                    extractedUrl=getDecodedUrl(extractedUrl);
                    if(extractedUrl!=null)
                        mobileSpecificUrls.add(extractedUrl);
                }
                else
                    mobileSpecificUrls.add(extractedUrl);
            }
        }catch (Exception e)
        {

        }
    }
    private static String getProperUrl(String extractedUrlStr, String baseUrl, String parentUrl,String videoFormard) {
        String properUrl = null;
        if(extractedUrlStr.startsWith("http"))
            return extractedUrlStr;
        else if(extractedUrlStr.startsWith("//")){
            if(extractedUrlStr.endsWith(videoFormard))
                properUrl = "https:" + extractedUrlStr;
        }else if(extractedUrlStr.startsWith("://"))
        {
            if(extractedUrlStr.endsWith(videoFormard))
                properUrl="https"+extractedUrlStr;
        }
        else if(extractedUrlStr.startsWith("/"))
        {
            if(extractedUrlStr.contains(videoFormard))
                properUrl=baseUrl+extractedUrlStr;
        }
        else if (extractedUrlStr.contains("https://"))
        {
            String embedUrl = getEncodedUrl(extractedUrlStr);
            if(embedUrl!=null)
                properUrl = unEscapeUrl(embedUrl);
        }
        return properUrl;
    }

    /**
     * Decodes HTML entities and strips tags through Html.fromHtml; returns null if that throws.
     */
    private static String getDecodedUrl(String escapedUrl)
    {
        String decodedUrl=null;
        try
        {
            decodedUrl=Html.fromHtml(escapedUrl).toString();
        }catch (Exception e)
        {

        }
        return decodedUrl;
    }
    /**
     * Acts only on pages whose domain name contains "google" or "youtube". There it removes every
     * video whose URL contains either word, editing the caller's list in place. The i-- keeps the
     * index on the element that slid into the removed slot. An exception, such as a null URL,
     * stops the pass and leaves the remaining items.
     */
    public static void removeAllSpecialUrl(ArrayList<IEmbededVideo> embededVideos, String webPageUrl)
    {
        try {
            String domain= BlockWebLinkUtility.getDomainName(webPageUrl);
            if(domain!=null && (domain.contains("google") || domain.contains("youtube")))
            {
                 for(int i=0;i<embededVideos.size();i++)
                 {
                     IEmbededVideo embededVideoObject=embededVideos.get(i);
                     if(embededVideoObject.getUrl().contains("google")||embededVideoObject.getUrl().contains("youtube"))
                     {
                         embededVideos.remove(embededVideoObject);
                         i--;
                     }
                 }
            }
        }catch (Exception e)
        {

        }
    }

    private String getUrlHost(String webPageUrl)
    {
        try {

            URL aURL = new URL(webPageUrl);
            String host= aURL.getHost();
            if(host.startsWith("http"))
                return host;
            else
                return "http://"+host;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps only entries starting with "http", in their original order; a null list or entry
     * throws.
     */
    private ArrayList<String> checkHasValidUrl(ArrayList<String> downloadUrls) {
        ArrayList<String> validUrls=new ArrayList<>();
        for( int i = 0; i < downloadUrls.size(); i++ ) {
            String link= downloadUrls.get(i);
            if(link.startsWith("http") )
                validUrls.add(link);
        }
        return validUrls;
    }

}
