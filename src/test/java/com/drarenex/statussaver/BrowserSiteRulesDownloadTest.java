/*
 * Checks that the web browser gets its site rules from the HTTPS config server when none are
 * stored, and that it keeps them. A server on port 443 is started before each test and stopped
 * after it. The test binds the real VideoDownloadService into Robolectric, opens
 * WebBrowserActivity on about:blank, and waits for the private rule list to fill. It then checks
 * the parsed entries, the block strings and the stored parse-logic URL.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.drarenex.statussaver.config.entity.WebsiteInfo;
import com.drarenex.statussaver.testutil.Waits;
import com.drarenex.statussaver.utils.Constants;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import configserver.ConfigServer;

/**
 * The browser's site rules come from the config server stand-in when none are stored (run under
 * flock /tmp/port443.lock, like every test that binds port 443).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserSiteRulesDownloadTest {

    private HttpsServer mServer;

    @Before
    public void startConfigServer() throws Exception {
        mServer = ConfigServer.start(443);
    }

    @After
    public void stopConfigServer() {
        // Stopping with no delay frees port 443 for the next test that binds it.
        mServer.stop(0);
    }

    @Test
    public void browserDownloadsAndKeepsTheSiteRules() {
        VideoDownloadService service = Robolectric.setupService(VideoDownloadService.class);
        // Robolectric answers bindService for this component with the service's own binder, so the
        // browser binds the real service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoDownloadService.class), service.onBind(null));
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class,
                new Intent().putExtra(Intent.EXTRA_TEXT, "about:blank")).setup().get();

        // Reads the private field by reflection, polling through Waits.until with a 20000 limit
        // until the download has been parsed.
        assertTrue(Waits.until(() -> ReflectionHelpers.getField(browser, "mWebsiteInfoList") != null, 20000));
        List<WebsiteInfo> sites = ReflectionHelpers.getField(browser, "mWebsiteInfoList");
        assertEquals(3, sites.size());
        assertEquals(Arrays.asList("/preview/", "avatar"), sites.get(0).mUnwantedUrlSubstring);
        assertTrue(sites.get(1).mIsPlayingVideoRequired);
        // The second entry accepts this index URL as an m3u8 stream even though it has no .m3u8
        // ending.
        assertTrue(sites.get(1).isValidM3u8Url("https://clips.example.net/hls/1/index"));
        // The generic block strings are kept in the order the server sent them.
        assertEquals(Arrays.asList("doubleclick", "googlesyndication", "/adserver/"),
                ReflectionHelpers.getField(browser, "mGenericBlockStringList"));
        // The parse-logic URL is written to preferences, so the rules outlive this activity.
        assertTrue(StatusViewerApplication.getStringPref(Constants.APP_PARSE_LOGIC_URL).contains("videos.example.com"));
    }
}
