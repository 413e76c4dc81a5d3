/*
 * Decides whether a URL points at an ad or tracking host, first by an exact lookup of its host in
 * a block list and then by fixed name patterns. The block list is a static map shared by all
 * instances. The constructor starts filling it once, either from a cached file through
 * HostFromAssetsTask or by a network request. The result arrives later through onHostsFromPhone or
 * onResponse, and until then isAd relies on the name patterns alone.
 */
package com.drarenex.statussaver.browser.utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarenex.statussaver.browser.entity.BlockWebLinkData;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.downloader.listeners.IHostFromPhoneListener;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.SortedMap;
import java.util.TreeMap;

public class BlockWebLinkUtility implements Response.Listener<IVideoMeta>, Response.ErrorListener, IHostFromPhoneListener {
    /**
     * Maps host names to a marker value. Because it is static, it is loaded once and every
     * instance sees the same list. The callbacks below replace it wholesale rather than merging
     * into it.
     */
    private static SortedMap<String, Integer> mAdBlockMap;

    public BlockWebLinkUtility() {
        // Loading is skipped when an earlier instance already filled the map. Any exception or
        // error during setup is swallowed, which leaves isAd with its pattern rules only.
        try {
            //initializing the list
            if (mAdBlockMap == null || mAdBlockMap.isEmpty()) {
                String url = DownloaderConfigInfo.getAdBlUrl();
                if (url != null && url.startsWith("http")) {
                    fillSearchTree(url);
                }
            }
        } catch (Exception | Error e) {
        }
    }

    private void fillSearchTree(String url) {
        // The map is created empty before the asynchronous load, so lookups made in the meantime
        // simply miss. This map compares keys ignoring case.
        if (mAdBlockMap == null) mAdBlockMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        File downloadFile = new File(BlockWebLinkData.ADB_FOLDER_LOCATION+"/adblcontent.adbl");
        // A cached copy of the list on disk is read in the background; only when that file is
        // missing is the list requested from the configured URL.
        if (downloadFile.exists() && downloadFile.isFile()) {
            HostFromAssetsTask task = new HostFromAssetsTask(this);
            task.execute();
        } else {
            Utility.sendGetRequest(url, new BlockWebLinkData(mAdBlockMap), this, this, null);
        }
    }

    public static String getDomainName(String url) throws URISyntaxException {
        int index = url.indexOf('/', 8);
        if (index != -1) {
            url = url.substring(0, index);
        }

        URI uri = new URI(url);

        String domain = uri.getHost();
        // Input without a scheme has no URI host, so the truncated text itself is returned. For
        // example, "example.com/x" is cut to "example.com" and returned as is.
        if (domain == null) return url;
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }


    @Override
    public void onResponse(IVideoMeta response) {
        if (response != null) {
            if (response instanceof BlockWebLinkData) {
                BlockWebLinkData linkData = (BlockWebLinkData) response;
                if (linkData.mAdblList != null && !linkData.mAdblList.isEmpty()) {
                    // An empty or missing list leaves the current map in place.
                    mAdBlockMap = linkData.mAdblList;
                }
            }
        }
    }

    @Override
    public void onHostsFromPhone(SortedMap<String, Integer> adBlockMap) {
        if (adBlockMap != null && !adBlockMap.isEmpty()) {
            mAdBlockMap = adBlockMap;
        }
    }

    /**
     * Failures are ignored, so the map keeps whatever it held before.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Returns false for a URL whose host cannot be parsed, and for any exception or error thrown
     * while checking.
     */
    public boolean isAd(String url) {
        String host = null;
        try {
            host = getDomainName(url);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Error e) {
            e.printStackTrace();
            return false;
        }

        if (host == null) return false;
        try {
            if (mAdBlockMap != null && mAdBlockMap.containsKey(host)) return true;
            // Hosts containing one of these keywords are decided inside this block only, and the
            // suffix list after it is never reached for them. For example, "adserver.net" matches
            // the "adserv" prefix, while "myads.net" falls through to the narrow check at the end
            // of the block and returns false.
            if (host.contains("ad") || host.contains("banner") || host.contains("count") || host.contains("track") || host.contains("analytics")) {
                if (host.startsWith("ad.") || host.startsWith("ads.") || host.startsWith("adserv")
                        || host.startsWith("advert") || host.startsWith("banner") || host.startsWith("count") || host.startsWith("track") || host.contains("liveadvert.com")
                        || host.contains("analytics")) {
                    return true;
                }
                // A host starting with "ad" that was not caught above counts only with a digit,
                // dash or image-server suffix. For example, "ad3.example.com" is true and
                // "adobe.com" is false.
                if (host.startsWith("ad")) {
                    return host.startsWith("ad-") || host.startsWith("ad0") || host.startsWith("ad1") || host.startsWith("ad2") || host.startsWith("ad3") || host.startsWith("ad4") || host.startsWith("ad5")
                            || host.startsWith("ads-") ||
                            host.startsWith("ads0") ||
                            host.startsWith("ads1") ||
                            host.startsWith("ads2") ||
                            host.startsWith("ads3") ||
                            host.startsWith("ads4") ||
                            host.startsWith("ads5") ||
                            host.startsWith("ads6") ||
                            host.startsWith("adsrv") ||
                            host.startsWith("adimage") ||
                            host.startsWith("adimg");
                }
                return host.contains("ad") && (host.contains("testandtarget.omniture.com") || host.contains("ads.mp.mydas.mobi"));
            }
            // Only hosts without any of those keywords reach these suffix checks. Because && binds
            // tighter than ||, the last term means that the full URL, not the host, mentions
            // "banner" or "ad" and ends with "gif".
            return (host.startsWith("ehg-"))
                    || host.endsWith("geovisite.com")
                    || host.endsWith("112.2o7.net")
                    || host.endsWith(".surf-town.net")
                    || host.endsWith(".spylog.com")
                    || host.endsWith("clicks.mp.mydas.mobi")
                    || host.endsWith("hpg.com.br")
                    || host.endsWith("tsyndicate.com")
                    || host.endsWith("ib.adnxs.com")
                    || host.endsWith("advertising.com")
                    || host.endsWith("dynamic.dol.ru")
                    || host.endsWith("paycount.com")
                    || host.endsWith(".prod.millennialmedia.com")
                    || host.endsWith("hitbox.com")
                    || host.contains("trafficfactory.")
                    || (url.contains("banner") || url.contains("ad")) && url.endsWith("gif");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
        return false;
    }
}
