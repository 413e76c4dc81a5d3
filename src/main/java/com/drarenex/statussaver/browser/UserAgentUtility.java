package com.drarenex.statussaver.browser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.drarenex.statussaver.StatusViewerApplication;

/**
 * User-Agent values for the player's HTTP sources and the live-link requests.
 */
public class UserAgentUtility {

    private static final String USER_AGENT_HEADER = "User-Agent";
    // the names the browser user-agent preference stores (list_pref_browser_useragent)
    private static final String NAME_DEFAULT = "Default";
    private static final String NAME_DESKTOP = "Desktop";
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:53.0) Gecko/20100101 Firefox/53.0";

    /**
     * The device's WebView user agent, or the VM's http.agent when WebView cannot give one.
     */
    public static String getDeviceDefault(Context context) {
        try {
            // WebView can throw, both exceptions and errors, when it is unavailable; the VM's
            // agent is used then. That fallback can be null.
            String userAgent = WebSettings.getDefaultUserAgent(context);
            if (!TextUtils.isEmpty(userAgent)) {
                return userAgent;
            }
        } catch (Exception | Error e) {
        }
        return System.getProperty("http.agent");
    }

    /**
     * The User-Agent entry of a header bundle, matched in any case; null when there is none.
     */
    public static String getUserAgent(Bundle headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                // Header names are matched ignoring case, as HTTP does. An empty value is skipped,
                // so a later key can still match.
                if (USER_AGENT_HEADER.equalsIgnoreCase(key)) {
                    String value = headers.getString(key);
                    if (!TextUtils.isEmpty(value)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Expands "Default" (the device's agent) and "Desktop" (a desktop browser agent); any other
     * value is a full user agent and is returned as given.
     */
    public static String getUserAgent(String value) {
        // Null means "Default". Names are trimmed and ignore case, so " desktop " also matches.
        if (value == null || NAME_DEFAULT.equalsIgnoreCase(value.trim())) {
            return getDeviceDefault(StatusViewerApplication.getContext());
        }
        if (NAME_DESKTOP.equalsIgnoreCase(value.trim())) {
            return DESKTOP_USER_AGENT;
        }
        // Any other value is returned untrimmed.
        return value;
    }

    /**
     * Same as getUserAgent(String) for a token-request header, where "0" or an empty value also
     * means the device's agent.
     */
    public static String getProperUserAgent(String value) {
        // An empty value or "0" means the device's own agent.
        if (TextUtils.isEmpty(value) || value.trim().equals("0")) {
            return getDeviceDefault(StatusViewerApplication.getContext());
        }
        return getUserAgent(value);
    }
}
