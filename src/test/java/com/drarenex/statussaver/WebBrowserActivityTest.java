/*
 * Robolectric tests of WebBrowserActivity opened through
 * StartActivityUtility.startBrowserActivity, with a bound VideoDownloadService and pages served by
 * LocalServer. setUp stores the downloader config and the per-site parse rules in preferences, and
 * open builds the activity. render and runInjectedScript replay one page load and answer the
 * injected scan, and intercept replays resource requests on a separate thread. Tests then read
 * badge counts, the video list adapter, dialogs, started intents and the service's download list.
 * open sets mController, mBrowser, mWeb and mService, so it must run before any helper that
 * touches the page.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarenex.statussaver.adapters.WebPageVideoAdapter;
import com.drarenex.statussaver.browser.adapter.SearchSuggestionAdapter;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;
import com.drarenex.statussaver.browser.utils.BlockWebLinkUtility;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.downloader.m3u8.M3u8DownloadFileData;
import com.drarenex.statussaver.downloader.m3u8.M3u8Utility;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.testutil.LocalServer;
import com.drarenex.statussaver.testutil.Waits;
import com.drarenex.statussaver.utils.Constants;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.StartActivityUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The in-app browser as the app opens it. The WebView renders nothing here, so the test plays the
 * renderer: it calls the WebViewClient / WebChromeClient callbacks and the page scanner's
 * JavaScript interface with the text of pages served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {

    /**
     * Created in setUp and closed in tearDown, so each test starts with only the two pages added
     * in setUp.
     */
    private LocalServer mServer;
    /**
     * Kept so later steps can drive the lifecycle (pause, resume) of the activity already built.
     */
    private ActivityController<WebBrowserActivity> mController;
    private WebBrowserActivity mBrowser;
    private WebView mWeb;
    /**
     * The service whose binder is handed to the browser; tests read its download list to see what
     * the browser queued.
     */
    private VideoDownloadService mService;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalServer();
        mServer.add("/a.html", "<html><head><title>Page A</title></head><body>a</body></html>", "text/html");
        mServer.add("/b.html", "<html><head><title>Page B</title></head><body>b</body></html>", "text/html");
        // sbase is the search template: a typed phrase that is not a URL replaces %%searchkey%%,
        // so "funny cats" loads /search?q=funny+cats, as the first test asserts.
        storeConfig(new JSONObject()
                .put("sbase", mServer.url("/search?q=%%searchkey%%"))
                .put("strtoattach", "")
                .put("excludweburl", "")
                .put("dwnenable", 1)
                .put("splenable", 1));
        // Called after storing the config, as the ad-block test does after changing a preference
        // when it expects the change to take effect.
        Settings.clear();
        // the site rules, kept as Utility keeps the parse logic it downloaded: the page host's own
        // block substrings (bl), block patterns (blr) and stream path (m3u), then generic ones
        StatusViewerApplication.storeInDefaultPref(Constants.APP_PARSE_LOGIC_URL, new JSONObject()
                .put("list", new JSONArray().put(new JSONObject()
                        .put("w", "127.0.0.1").put("bl", "preroll").put("blr", "thumb_[0-9]+\\.mp4").put("m3u", "/live/")))
                .put("g", "doubleclick")
                .put("gr", "banner[0-9]+\\.mp4").toString());
    }

    @After
    public void tearDown() {
        // @After runs even when the test failed, so the server's socket is always released.
        mServer.close();
    }

    /** Stores the config the way the app keeps it and makes DownloaderConfigInfo read it again. */
    private static void storeConfig(JSONObject config) throws Exception {
        // Storing alone is not enough: setConfigData with the freshly read stored data makes the
        // running code use the new values, which tests that change the config mid-way rely on.
        StatusViewerApplication.storeInDefaultPref("players_supported", config.toString());
        DownloaderConfigInfo.setConfigData(DownloaderConfigInfo.getStoredConfigData());
    }

    /**
     * A plain activity calls startBrowserActivity, and the intent it started is taken from its
     * shadow, so the browser gets exactly the extras the app would send.
     */
    private WebBrowserActivity open(String url, boolean showHelp) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        StartActivityUtility.startBrowserActivity(launcher, url, showHelp);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // the system's part: the browser's bindService reaches the running download service
        mService = Robolectric.setupService(VideoDownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoDownloadService.class), mService.onBind(null));
        mController = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup();
        mBrowser = mController.get();
        mWeb = mBrowser.findViewById(R.id.web);
        // Runs what setup posted to the main looper before the test asserts on the view state.
        idle();
        return mBrowser;
    }

    /**
     * Measures and lays the view out at exactly 1080 by the given height, so rows are created and
     * bound. RecyclerView creates holders only during layout, and rows past the height stay
     * unbound, which is why the video list uses 4000 and the menu 1600.
     */
    private static <T extends View> T layout(T view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
        return view;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView web() {
        return shadowOf(mWeb);
    }

    /**
     * Reads the whole body as UTF-8; the text is handed to the scanner as the page's markup.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The renderer's part for one page load: the page is fetched from the local server, the
     * client callbacks run in the renderer's order, and the scanner script the app injects at the
     * end is answered through the JavaScript interface with the page's markup.
     */
    private void render(String url, String title) throws Exception {
        render(url, title, fetch(url));
    }

    /**
     * Takes the markup directly, so a test can render a page that the local server does not serve,
     * as the search-page case does.
     */
    private void render(String url, String title, String html) throws Exception {
        WebViewClient client = web().getWebViewClient();
        // Pushed before the callbacks, so getUrl and back/forward already see this page while they
        // run.
        web().pushEntryToHistory(url);
        client.onPageStarted(mWeb, url, null);
        client.doUpdateVisitedHistory(mWeb, url, false);
        web().getWebChromeClient().onReceivedTitle(mWeb, title);
        client.onPageFinished(mWeb, url);
        runInjectedScript(html, url);
    }

    /** Answers a "javascript:" URL the app loaded, then leaves the page's URL in place. */
    private void runInjectedScript(String html, String url) throws Exception {
        String script = web().getLastLoadedUrl();
        // The last load is the page itself, not a script, so there is nothing to answer.
        if (script == null || !script.startsWith("javascript:")) {
            return;
        }
        // HTMLLINKPARSER is the name the activity registers its interface under; the cast reaches
        // both callbacks directly.
        WebBrowserActivity.MyJavascriptInterface scanner =
                (WebBrowserActivity.MyJavascriptInterface) web().getJavascriptInterface("HTMLLINKPARSER");
        String dom = "<head>" + html + "</head>";
        // JavaScript interface calls arrive off the main thread, so this one runs on its own
        // thread, and whatever the activity posts back is only seen after the idle below. A script
        // containing processHTML goes to processHTML; any other script goes to storePageVideos.
        Thread jsThread = new Thread(() -> {
            if (script.contains("processHTML")) {
                scanner.processHTML(dom, url);
            } else {
                scanner.storePageVideos(dom, url);
            }
        });
        // An exception on the thread would otherwise only be logged; capturing it lets the
        // assertNull below fail the test.
        Throwable[] crash = new Throwable[1];
        jsThread.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        jsThread.start();
        // join returns after 20000 even if the thread still runs; the crash check runs either way.
        jsThread.join(20000);
        assertNull(crash[0]);
        ReflectionHelpers.setField(web(), "originalUrl", url);
        idle();
    }

    /** A request the page makes, as the renderer reports it: a URL, not the main frame. */
    private static WebResourceRequest request(String url) {
        // The proxy answers every boolean getter (main frame, gesture, redirect) with false and
        // every other method with the parsed Uri. Only getUrl and those getters give meaningful
        // answers, because a method returning another type would receive a Uri.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false : Uri.parse(url));
    }

    /** shouldInterceptRequest on the renderer's network thread. */
    private WebResourceResponse intercept(String url) {
        // shouldInterceptRequest may block on network work, so it runs on its own thread, and the
        // one-element array carries the response back. Null means the WebView loads the request
        // itself; a non-null response means the app answered it.
        WebResourceResponse[] response = new WebResourceResponse[1];
        Thread network = new Thread(() -> response[0] = web().getWebViewClient().shouldInterceptRequest(mWeb, request(url)));
        network.start();
        try {
            network.join(20000);
        } catch (InterruptedException e) {
            // intercept declares no checked exceptions, so an interruption becomes a test failure.
            throw new AssertionError(e);
        }
        // Lets the UI updates the interception posted, such as the badge and the strip, show
        // before the caller's asserts.
        idle();
        return response[0];
    }

    /**
     * Tapping the top bar reveals the autocomplete holder, and the visibility assert fails early
     * if it did not. IME_ACTION_GO then submits: a URL loads as typed, while other text goes
     * through the sbase template.
     */
    private void typeAndGo(String text) {
        mBrowser.findViewById(R.id.browser_search_bar_top_view).performClick();
        AutoCompleteTextView field = mBrowser.findViewById(R.id.ac_search_video_display);
        assertEquals(View.VISIBLE, mBrowser.findViewById(R.id.ll_autocomplete_view_holder).getVisibility());
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private ListPopupWindow openMenu() {
        mBrowser.findViewById(R.id.iv_more_menu_options).performClick();
        idle();
        // The popup is only reachable through the activity's private field, so it is read after
        // the click creates or shows it.
        return ReflectionHelpers.getField(mBrowser, "mOptionMenuPopupWindow");
    }

    /** A button of the menu's header row (back, forward, bookmark, refresh). */
    private View menuHeaderButton(int id) {
        // The header buttons live inside the popup's list, and laying it out at 1600 creates those
        // views so findViewById reaches them.
        View button = layout(openMenu().getListView(), 1600).findViewById(id);
        assertNotNull(button);
        return button;
    }

    /**
     * Matches by the resource label against each adapter item with equals, so the items must
     * compare equal to plain strings. The first match is clicked, and idle lets its action run.
     */
    private void pickMenuItem(int stringId) {
        ListPopupWindow menu = openMenu();
        String label = mBrowser.getString(stringId);
        android.widget.ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                menu.performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void opensAtUrlWithHelpThenGoesToTypedUrlSearchesAndNavigates() throws Exception {
        String a = mServer.url("/a.html");
        String b = mServer.url("/b.html");
        // showHelp true makes the step-by-step guide visible on open.
        open(a, true);
        assertEquals(a, web().getLastLoadedUrl());
        View help = mBrowser.findViewById(R.id.rl_step_by_step_guide_text);
        assertEquals(View.VISIBLE, help.getVisibility());
        mBrowser.findViewById(R.id.btn_close_help_guide).performClick();
        assertEquals(View.GONE, help.getVisibility());
        render(a, "Page A");

        typeAndGo(b);
        assertEquals(b, web().getLastLoadedUrl());
        render(b, "Page B");
        EditText urlBar = mBrowser.findViewById(R.id.edit_text_search_type_url);
        assertEquals(b, urlBar.getText().toString());

        typeAndGo("funny cats");
        // The space became +, so the phrase is URL-encoded before it replaces %%searchkey%%.
        assertEquals(mServer.url("/search?q=funny+cats"), web().getLastLoadedUrl());

        // back and forward from the menu's header, refresh from the menu and by a swipe
        menuHeaderButton(R.id.iv_browser_action_back).performClick();
        // Going back from b lands on a, the entry render pushed before b.
        assertEquals(a, mWeb.getUrl());
        menuHeaderButton(R.id.iv_browser_action_foreword).performClick();
        assertEquals(b, mWeb.getUrl());

        pickMenuItem(R.string.refresh);
        assertEquals(b, web().getLastLoadedUrl());

        // about:blank is loaded while the shadow keeps b as its original URL. Without this,
        // getLastLoadedUrl would already be b, and the assert below would pass with no reload at
        // all.
        mWeb.loadUrl("about:blank");
        ReflectionHelpers.setField(web(), "originalUrl", b);
        SwipeRefreshLayout swipe = mBrowser.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no getter for its listener, so the private field is read, and
        // calling it plays the swipe gesture.
        SwipeRefreshLayout.OnRefreshListener swipeListener = ReflectionHelpers.getField(swipe, "mListener");
        swipeListener.onRefresh();
        assertEquals(b, web().getLastLoadedUrl());
        // The refresh indicator stays on once the reload has started.
        assertTrue(swipe.isRefreshing());

        // the hardware back key goes back in the page history, then Exit closes the browser
        mBrowser.onBackPressed();
        assertEquals(a, mWeb.getUrl());
        assertFalse(mBrowser.isFinishing());
        pickMenuItem(R.string.exit);
        assertTrue(mBrowser.isFinishing());
    }

    /**
     * A finished media playlist of two 4-second segments. The relative names resolve against each
     * playlist's folder, so /hls/low/ and /hls/high/ each get their own segment routes below.
     */
    private static final String VARIANT = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    /** A video page: links the rules keep and links they drop, and the media those links name. */
    private String serveVideoPage() {
        // Of the five media links, the rules from setUp drop preroll (bl substring), thumb_12 (blr
        // pattern) and banner7 (generic gr pattern). That leaves clip.mp4 and master.m3u8, the
        // count of 2 that showVideoPanel checks first.
        mServer.add("/watch.html", "<html><head><title>Clip page</title></head><body>\n"
                + "<video src=\"/v/clip.mp4\"></video>\n"
                + "<a href=\"/v/preroll.mp4\">site rule bl</a>\n"
                + "<a href=\"/v/thumb_12.mp4\">site rule blr</a>\n"
                + "<a href=\"/v/banner7.mp4\">generic rule gr</a>\n"
                + "<video><source src=\"/hls/master.m3u8\" type=\"application/x-mpegURL\"></video>\n"
                + "</body></html>", "text/html");
        // Bodies of known length let the size probe fill each row; the size column is compared
        // with formatBytes(4096).
        mServer.add("/v/clip.mp4", new byte[4096], "video/mp4");
        mServer.add("/v/played.mp4", new byte[3000], "video/mp4");
        // A master playlist with two variants; the quality spinner later lists one entry for each,
        // hence the count of 2.
        mServer.add("/hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh/index.m3u8\n", "application/x-mpegURL");
        mServer.add("/hls/low/index.m3u8", VARIANT, "application/x-mpegURL");
        mServer.add("/hls/high/index.m3u8", VARIANT, "application/x-mpegURL");
        // Served under /live/, the path the site rule's m3u value names, so it is treated as a
        // stream without an .m3u8 suffix.
        mServer.add("/live/chunks", VARIANT, "application/x-mpegURL");
        for (String segment : new String[]{"/hls/low/seg0.ts", "/hls/low/seg1.ts", "/hls/high/seg0.ts", "/hls/high/seg1.ts"}) {
            mServer.add(segment, new byte[1880], "video/mp2t");
        }
        return mServer.url("/watch.html");
    }

    /**
     * Waits until the activity has read the parse rules stored in setUp (mWebsiteInfoList becomes
     * non-null) before a page is rendered, so the scan sees them.
     */
    private void waitForParseLogic() {
        assertTrue(Waits.until(() -> ReflectionHelpers.getField(mBrowser, "mWebsiteInfoList") != null, 20000));
    }

    /**
     * 4000 tall, so every row of the short lists used here is laid out and has a view holder.
     */
    private RecyclerView videoList() {
        return layout(mBrowser.findViewById(R.id.recycle_view_video_list), 4000);
    }

    /**
     * Adapter list index equals adapter position, so the matching index finds the holder; that
     * holder is null, and the call throws, if the row was not laid out.
     */
    private View row(String url) {
        RecyclerView list = videoList();
        List<IEmbededVideo> videos = ((WebPageVideoAdapter) list.getAdapter()).getVideoInfoPresentInPages();
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getUrl().equals(url)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row for " + url);
    }

    /**
     * Sorted, so comparisons do not depend on the order in which videos were found.
     */
    private List<String> listedUrls() {
        return ((WebPageVideoAdapter) videoList().getAdapter()).getVideoInfoPresentInPages().stream()
                .map(IEmbededVideo::getUrl).sorted().collect(Collectors.toList());
    }

    /**
     * Opens the video page, lets it request media as a playing page does, and opens the list of
     * videos found with the download button; waits till every row shows its size.
     */
    private WebPageVideoAdapter showVideoPanel(String page) throws Exception {
        open(page, false);
        waitForParseLogic();
        render(page, "Clip page");
        TextView badge = mBrowser.findViewById(R.id.txt_no_of_videos_present);
        assertEquals("2", badge.getText().toString());

        // Played.mp4 is recorded but still loaded by the WebView (null). The badge goes from 2 to
        // 4 because played.mp4 and /live/chunks are added. Preroll is dropped by bl, the
        // doubleclick host by the generic g substring, and seg0.ts is not listed.
        assertNull(intercept(mServer.url("/v/played.mp4")));
        intercept(mServer.url("/live/chunks"));
        intercept(mServer.url("/v/preroll.mp4"));
        intercept(mServer.url("/hls/low/seg0.ts"));
        intercept("http://doubleclick.example.com/x.mp4");
        assertEquals(View.VISIBLE, mBrowser.findViewById(R.id.rl_video_list_msg_layout).getVisibility());
        assertEquals("4", badge.getText().toString());

        // the user waits till the page has loaded (the four links are probed), then opens the list
        Map<?, ?> probed = ReflectionHelpers.getField(mBrowser, "mVideoFileSizeInfoHash");
        assertTrue(Waits.until(() -> probed.size() == 4, 20000));
        // The download button makes the app load a scan script, which runInjectedScript answers
        // with the page's markup before the panel is checked.
        mBrowser.findViewById(R.id.fab_add_new_download).performClick();
        runInjectedScript(fetch(page), page);
        assertEquals(View.VISIBLE, mBrowser.findViewById(R.id.rl_videos_in_webpage).getVisibility());
        WebPageVideoAdapter adapter = (WebPageVideoAdapter) videoList().getAdapter();
        // Rows fill in asynchronously, so the wait holds until there are exactly four, each has a
        // size string, and exactly the stream URLs (m3u8 or /live/) are VideoDownloadLink
        // instances; a mismatch either way keeps waiting.
        assertTrue(Waits.until(() -> {
            List<IEmbededVideo> videos = adapter.getVideoInfoPresentInPages();
            if (videos == null || videos.size() != 4) {
                return false;
            }
            for (IEmbededVideo video : videos) {
                if (video.getSizeStr() == null || (video.getUrl().contains("m3u8") || video.getUrl().contains("/live/"))
                        != video instanceof VideoDownloadLink) {
                    return false;
                }
            }
            return true;
        }, 20000));
        return adapter;
    }

    @Test
    public void findsVideosOfThePageByTheSiteRulesAndListsSizesAndQualities() throws Exception {
        String page = serveVideoPage();
        showVideoPanel(page);

        // Sorted order of the full URLs: /hls, then /live, then /v/clip, then /v/played.
        assertEquals(Arrays.asList(mServer.url("/hls/master.m3u8"), mServer.url("/live/chunks"),
                mServer.url("/v/clip.mp4"), mServer.url("/v/played.mp4")), listedUrls());
        TextView clipSize = row(mServer.url("/v/clip.mp4")).findViewById(R.id.txt_video_file_size);
        assertEquals(M3u8Utility.formatBytes(4096), clipSize.getText().toString());
        View hls = row(mServer.url("/hls/master.m3u8"));
        assertEquals(View.VISIBLE, hls.findViewById(R.id.quaility_holder).getVisibility());
        Spinner qualities = hls.findViewById(R.id.spinner_quality);
        // One entry per EXT-X-STREAM-INF variant in master.m3u8.
        assertEquals(2, qualities.getAdapter().getCount());
        // /live/chunks serves a media playlist without variants, and its row hides the quality
        // picker.
        assertEquals(View.GONE, row(mServer.url("/live/chunks")).findViewById(R.id.quaility_holder).getVisibility());
    }

    @Test
    public void linkByBareFileNameIsFoundInThePagesFolder() throws Exception {
        // The bare src must resolve against /dir/, the page's folder, giving /dir/clip.mp4 rather
        // than /clip.mp4.
        mServer.add("/dir/page.html", "<html><body><video src=\"clip.mp4\"></video></body></html>", "text/html");
        mServer.add("/dir/clip.mp4", new byte[4096], "video/mp4");
        String page = mServer.url("/dir/page.html");
        open(page, false);
        render(page, "Clip page");
        mBrowser.findViewById(R.id.fab_add_new_download).performClick();
        runInjectedScript(fetch(page), page);
        assertEquals(Arrays.asList(mServer.url("/dir/clip.mp4")), listedUrls());
    }

    @Test
    public void stripOfVideosFoundWhilePlayingIsHiddenWhenTheScanKeepsNone() throws Exception {
        mServer.add("/v/tiny.mp4", new byte[500], "video/mp4");
        String page = mServer.url("/a.html");
        open(page, false);
        // The load is replayed by hand without finishing, so the request arrives mid-load. The
        // strip shows for it; once the probe is done, finishing the page and answering the scan
        // keeps nothing, and the strip is hidden.
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(mWeb, page, null);
        client.doUpdateVisitedHistory(mWeb, page, false);
        intercept(mServer.url("/v/tiny.mp4"));
        View strip = mBrowser.findViewById(R.id.rl_video_list_msg_layout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        Map<?, ?> probed = ReflectionHelpers.getField(mBrowser, "mVideoFileSizeInfoHash");
        assertTrue(Waits.until(() -> probed.size() == 1, 20000));
        client.onPageFinished(mWeb, page);
        runInjectedScript(fetch(page), page);
        assertEquals(View.GONE, strip.getVisibility());
    }

    /**
     * Iterates a copy of the service's list, so additions made while a check runs do not disturb
     * the loop. HLS entries are matched by the variant URL in mM3u8Link, and all others by getUrl.
     */
    private IDownloadFileData downloadHandedToService(String url) {
        IDownloadFileData[] found = new IDownloadFileData[1];
        assertTrue(Waits.until(() -> {
            for (IDownloadFileData item : new ArrayList<>(mService.getmAllDownloadInfoList())) {
                String itemUrl = item instanceof M3u8DownloadFileData ? ((M3u8DownloadFileData) item).mM3u8Link.mUrl : item.getUrl();
                if (url.equals(itemUrl)) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        }, 20000));
        return found[0];
    }

    private void confirmNewDownloadDialog() {
        // The confirmation must already be showing; its positive button queues the download and
        // idle lets that proceed.
        assertTrue(mBrowser.mNewDownloadAlerDialog.isShowing());
        mBrowser.mNewDownloadAlerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void downloadsPlaysAndHandsToExternalDownloaderFromTheVideoList() throws Exception {
        String page = serveVideoPage();
        WebPageVideoAdapter adapter = showVideoPanel(page);

        // a plain video: the new-download dialog, then the download in the service
        String clip = mServer.url("/v/clip.mp4");
        row(clip).findViewById(R.id.iv_download_video).performClick();
        confirmNewDownloadDialog();
        // The queued download records the page the video was found on.
        assertEquals(page, downloadHandedToService(clip).getWebPageUrl());

        // HLS: the quality picked stays picked when the list is bound again
        String master = mServer.url("/hls/master.m3u8");
        mBrowser.findViewById(R.id.fab_add_new_download).performClick();
        runInjectedScript(fetch(page), page);
        Spinner qualities = row(master).findViewById(R.id.spinner_quality);
        // Picks the second entry; the relayout and idle let the spinner's selection callback run.
        qualities.setSelection(1);
        videoList();
        idle();
        VideoDownloadLink stream = (VideoDownloadLink) adapter.getVideoInfoPresentInPages().stream()
                .filter(video -> video.getUrl().equals(master)).findFirst().get();
        assertEquals(1, stream.getSelectedQuaility());
        String picked = stream.getM3u8LinkList().get(1).mUrl;
        // Rebinding checks that the pick survives a new bind. The download must then be queued
        // under the URL of the variant at index 1, not under the master.
        adapter.notifyDataSetChanged();
        videoList();
        idle();
        row(master).findViewById(R.id.iv_download_video).performClick();
        confirmNewDownloadDialog();
        downloadHandedToService(picked);

        // play: the app's player, with the page as Referer
        mBrowser.findViewById(R.id.fab_add_new_download).performClick();
        runInjectedScript(fetch(page), page);
        String played = mServer.url("/v/played.mp4");
        View playedRow = row(played);
        playedRow.findViewById(R.id.iv_action_more_options).performClick();
        WebPageVideoAdapter.ViewHolder holder = (WebPageVideoAdapter.ViewHolder) videoList().getChildViewHolder(playedRow);
        // The popup the row opens is not reachable, so the same menu resource is inflated here and
        // its play item is passed to the holder's click handler.
        PopupMenu menu = new PopupMenu(mBrowser, playedRow);
        menu.inflate(R.menu.web_browser_embeded_link_options);
        holder.onMenuItemClick(menu.getMenu().findItem(R.id.action_play));
        Intent player = shadowOf(mBrowser).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(played, player.getStringExtra(StartActivityUtility.DEFAULT_VIDEO_URL_EXTRA));
        // The player receives the page URL as its Referer header.
        assertEquals(page, player.getBundleExtra(StartActivityUtility.PLAYER_HEADERS).getString("Referer"));

        // a downloader app named in the config gets the link when it is installed
        storeConfig(new JSONObject().put("dwnenable", 1).put("downloaders", new JSONArray().put("com.example.downloader")));
        // Once the named package is installed in the shadow package manager, the download button
        // starts an ACTION_VIEW intent aimed at that package.
        PackageInfo downloaderApp = new PackageInfo();
        downloaderApp.packageName = "com.example.downloader";
        shadowOf(mBrowser.getPackageManager()).installPackage(downloaderApp);
        row(played).findViewById(R.id.iv_download_video).performClick();
        Intent external = shadowOf(mBrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("com.example.downloader", external.getPackage());
        assertEquals(played, external.getDataString());
    }

    @Test
    public void fileHandedOverByThePageOrATypedStreamUrlOpensTheNewDownloadDialog() throws Exception {
        String page = serveVideoPage();
        mServer.add("/files/report.zip", new byte[5000], "application/zip");
        open(page, false);
        render(page, "Clip page");

        // a link the page hands over as a download
        String file = mServer.url("/files/report.zip");
        // The WebView's hook for a link served as a file; the arguments are URL, user agent,
        // content disposition, MIME type and length.
        web().getDownloadListener().onDownloadStart(file, "ua", "attachment", "application/zip", 5000);
        confirmNewDownloadDialog();
        downloadHandedToService(file);

        // navigation to a video file
        String clip = mServer.url("/v/clip.mp4");
        // Only onPageStarted is called, as for a navigation straight to a media file; the dialog's
        // URL field must show it.
        web().getWebViewClient().onPageStarted(mWeb, clip, null);
        EditText dialogUrl = mBrowser.mNewDownloadAlerDialog.findViewById(R.id.url);
        assertEquals(clip, dialogUrl.getText().toString());
        confirmNewDownloadDialog();
        downloadHandedToService(clip);

        // a stream URL typed in the search bar
        String stream = mServer.url("/hls/master.m3u8");
        typeAndGo(stream);
        assertEquals(stream, web().getLastLoadedUrl());
        // Starting a page at an m3u8 URL opens the same dialog, and the service then holds an
        // M3u8DownloadFileData.
        web().getWebViewClient().onPageStarted(mWeb, stream, null);
        confirmNewDownloadDialog();
        assertTrue(Waits.until(() -> new ArrayList<>(mService.getmAllDownloadInfoList()).stream()
                .anyMatch(item -> item instanceof M3u8DownloadFileData), 20000));
    }

    @Test
    public void adHostsOfTheConfiguredBlockListAreAnsweredEmptyWhileBlockingIsOn() throws Exception {
        // One blocked host per line.
        mServer.add("/adbl.txt", "pixel.statsfarm.example\npop.clickwave.example\n", "text/plain");
        storeConfig(new JSONObject().put("dwnenable", 1).put("showadbl", 1).put("adblurl", mServer.url("/adbl.txt")));
        // The static map is reset, so the list named by this config is loaded rather than one left
        // from an earlier test in the same process.
        ReflectionHelpers.setStaticField(BlockWebLinkUtility.class, "mAdBlockMap", null);
        open(mServer.url("/a.html"), false);

        // intercept is repeated until the list has loaded and the first host gets a response.
        assertTrue(Waits.until(() -> intercept("https://pixel.statsfarm.example/p.gif?id=1") != null, 20000));
        WebResourceResponse blocked = intercept("https://pop.clickwave.example/show.js");
        assertEquals("text/plain", blocked.getMimeType());
        // A blocked host gets a text/plain response with an empty body, so read() returns -1 at
        // once.
        assertEquals(-1, blocked.getData().read());
        // A host not on the list is left for the WebView to load (null).
        assertNull(intercept("https://cdn.videos.example/player.js"));

        // the user's setting turns it off
        PreferenceManager.getDefaultSharedPreferences(mBrowser).edit().putBoolean("switch_pref_block_ads", false).commit();
        // Cleared after the commit, so the next request sees the switch turned off.
        Settings.clear();
        assertNull(intercept("https://pop.clickwave.example/show.js"));
    }

    @Test
    public void refusesYoutubeSwallowsNonHttpLinksRetriesCleartextAsHttpsAndOpensDownloads() throws Exception {
        storeConfig(new JSONObject().put("dwnenable", 1).put("splenable", 0));
        String page = serveVideoPage();
        open(page, false);
        waitForParseLogic();
        render(page, "Clip page");

        // A YouTube page start shows the refusal toast.
        web().getWebViewClient().onPageStarted(mWeb, "https://m.youtube.com/watch?v=abc", null);
        assertEquals(mBrowser.getString(R.string.youtube_viewing_or_downloading_not_allowed), ShadowToast.getTextOfLatestToast());

        // a link to another app is swallowed; the page and the videos found in it stay
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(mWeb, request("whatsapp://send?text=hi")));
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(mWeb, request(mServer.url("/b.html"))));
        intercept(mServer.url("/v/played.mp4"));
        TextView badge = mBrowser.findViewById(R.id.txt_no_of_videos_present);
        // 3 = clip and master from the scan, plus played.mp4 from the request.
        assertEquals("3", badge.getText().toString());
        // The count strip opens the same list as the download button.
        mBrowser.findViewById(R.id.rl_no_of_videos_present_view).performClick();
        runInjectedScript(fetch(page), page);
        View played = row(mServer.url("/v/played.mp4"));
        played.findViewById(R.id.iv_download_video).performClick();
        confirmNewDownloadDialog();
        assertEquals(page, downloadHandedToService(mServer.url("/v/played.mp4")).getWebPageUrl());

        // a page refused as cleartext is asked for again over https
        String plain = mServer.url("/a.html");
        // An error carrying the cleartext-refused description makes the app load the same URL
        // again.
        web().getWebViewClient().onReceivedError(mWeb, request(plain), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_UNKNOWN;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CLEARTEXT_NOT_PERMITTED";
            }
        });
        assertEquals(plain.replaceFirst("http", "https"), web().getLastLoadedUrl());

        pickMenuItem(R.string.downloads);
        Intent downloads = shadowOf(mBrowser).getNextStartedActivity();
        assertEquals(MainBottomBarActivity.class.getName(), downloads.getComponent().getClassName());
        // The main screen opens on its downloads tab through the INT_EXTRA_CUR_TAB extra.
        assertEquals(R.id.navigation_downloads, downloads.getIntExtra("INT_EXTRA_CUR_TAB", 0));
    }

    private void visit(String url, String title) throws Exception {
        // Submits the URL, then replays its load, as going to a page from the bar does.
        typeAndGo(url);
        render(url, title);
    }

    private void waitForHistory(int rows) {
        // Waits until the history handler reports the given number of visited rows.
        assertTrue(Waits.until(() -> mBrowser.getHistoryHandler().getAllUserVisitedLink().size() == rows, 20000));
    }

    /**
     * Unlike typeAndGo, leaves the text unsubmitted, so the adapter filters it and its results can
     * be read.
     */
    private SearchSuggestionAdapter type(String text) {
        mBrowser.findViewById(R.id.browser_search_bar_top_view).performClick();
        AutoCompleteTextView field = mBrowser.findViewById(R.id.ac_search_video_display);
        field.setText(text);
        return (SearchSuggestionAdapter) field.getAdapter();
    }

    private List<String> suggestionTitles(SearchSuggestionAdapter adapter) {
        // The adapter's current filter result, in display order.
        return adapter.mFilteredList.stream().map(WebHistoryLinkData::getTitle).collect(Collectors.toList());
    }

    /** The dropdown's item click on the row the adapter shows for that title. */
    private void pickSuggestion(SearchSuggestionAdapter adapter, String title) {
        AutoCompleteTextView field = mBrowser.findViewById(R.id.ac_search_video_display);
        int position = suggestionTitles(adapter).indexOf(title);
        // The row is built by the adapter itself, so the click listener gets the view the dropdown
        // would give. The parent AdapterView passed is null.
        View row = adapter.getView(position, null, new android.widget.ListView(mBrowser));
        field.getOnItemClickListener().onItemClick(null, row, position, position);
    }

    @Test
    public void suggestsBookmarksHistoryAndRemotePhrasesWhileTypingAndLoadsThePickedOne() throws Exception {
        mServer.add("/cats.html", "<html><head><title>Cat pictures</title></head></html>", "text/html");
        mServer.add("/catalog.html", "<html><head><title>Catalog</title></head></html>", "text/html");
        mServer.add("/ac/cat", "[{\"phrase\":\"cat videos\"},{\"phrase\":\"cat fails\"}]", "application/json");
        // The route holds the typed text with spaces as + and # kept in the path. A raw # in the
        // request would end the path at /ac/c, so this route is hit only if the app encodes it.
        mServer.add("/ac/c#+clips+für", "[{\"phrase\":\"c# clips für anfänger\"}]", "application/json");
        storeConfig(new JSONObject().put("dwnenable", 1).put("strtoattach", "").put("excludweburl", "")
                .put("sbase", mServer.url("/search?q=%%searchkey%%"))
                .put("searchsuggesturl", mServer.url("/ac/%%query%%")));
        String cats = mServer.url("/cats.html");
        String catalog = mServer.url("/catalog.html");
        open(mServer.url("/a.html"), false);
        render(mServer.url("/a.html"), "Page A");
        visit(cats, "Cat pictures");
        visit(catalog, "Catalog");
        menuHeaderButton(R.id.iv_browser_action_bookmark).performClick();
        // Three visited rows (a, cats, catalog); the bookmark was added while catalog was shown.
        waitForHistory(3);

        SearchSuggestionAdapter suggestions = type("cat");
        assertTrue(Waits.until(() -> suggestionTitles(suggestions).contains("cat fails"), 20000));
        // Local titles come before the remote phrases, which keep the server's order.
        assertEquals(Arrays.asList("Catalog", "Cat pictures", "cat videos", "cat fails"), suggestionTitles(suggestions));
        pickSuggestion(suggestions, "cat videos");
        assertEquals(mServer.url("/search?q=cat+videos"), web().getLastLoadedUrl());

        // the lookups keep working after the browser was paused (a share sheet, another screen)
        mController.pause().stop().restart().start().resume();
        // After the lifecycle round trip the adapter must still filter; pict matches the history
        // title Cat pictures.
        SearchSuggestionAdapter again = type("pict");
        assertTrue(Waits.until(() -> suggestionTitles(again).contains("Cat pictures"), 20000));
        pickSuggestion(again, "Cat pictures");
        assertEquals(cats, web().getLastLoadedUrl());

        // the typed text reaches the suggestion server encoded
        SearchSuggestionAdapter encoded = type("c# clips für");
        assertTrue(Waits.until(() -> suggestionTitles(encoded).contains("c# clips für anfänger"), 20000));
    }

    @Test
    public void recordsHistoryAndBookmarksListsThemAndClearsAndSharesFromTheMenu() throws Exception {
        String a = mServer.url("/a.html");
        String b = mServer.url("/b.html");
        open(a, false);
        render(a, "Page A");
        visit(b, "Page B");
        waitForHistory(2);
        // Bookmarks the page shown, b.
        menuHeaderButton(R.id.iv_browser_action_bookmark).performClick();

        // history, newest first: a row deleted, a row tapped goes back to the browser and loads
        VisitedWebsiteListActivity history = openList(R.string.history);
        RecyclerView rows = history.findViewById(R.id.recycle_view_visited_website);
        // Newest first, so b is at the top.
        assertEquals("Page B", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_history_link_title)).getText().toString());
        // Row 1 is Page A; deleting it leaves one history entry.
        rows.getChildAt(1).findViewById(R.id.iv_history_delete).performClick();
        assertEquals(1, mBrowser.getHistoryHandler().getAllUserVisitedLink().size());
        // Clears the last load, so the asserted load below can only come from the tapped row.
        mWeb.loadUrl("about:blank");
        rows.getChildAt(0).performClick();
        returnToBrowser(history);
        assertEquals(b, web().getLastLoadedUrl());

        // a bookmark deleted in the list can be added again from the browser
        VisitedWebsiteListActivity bookmarks = openList(R.string.bookmarks);
        rows = bookmarks.findViewById(R.id.recycle_view_visited_website);
        assertEquals(b, ((TextView) rows.getChildAt(0).findViewById(R.id.txt_history_link_url)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.iv_history_delete).performClick();
        assertTrue(mBrowser.getHistoryHandler().getAllBookmarkItems().isEmpty());
        // Finished by the test, so returnToBrowser's isFinishing check holds.
        bookmarks.finish();
        returnToBrowser(bookmarks);
        menuHeaderButton(R.id.iv_browser_action_bookmark).performClick();
        assertEquals(1, mBrowser.getHistoryHandler().getAllBookmarkItems().size());

        pickMenuItem(R.string.share);
        Intent share = shadowOf(mBrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(b, share.getStringExtra(Intent.EXTRA_TEXT));

        pickMenuItem(R.string.clear_history);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mBrowser.getHistoryHandler().getAllUserVisitedLink().isEmpty());
        // Clearing history leaves the bookmark.
        assertEquals(1, mBrowser.getHistoryHandler().getAllBookmarkItems().size());
    }

    /**
     * The intent of the list screen last opened, needed to route its result back to the browser.
     */
    private Intent mListIntent;

    /** History or Bookmarks from the menu: the list screen, started for a result, with its rows. */
    private VisitedWebsiteListActivity openList(int menuItem) {
        pickMenuItem(menuItem);
        mListIntent = shadowOf(mBrowser).getNextStartedActivity();
        // The browser is paused while the list screen is on top and resumed in returnToBrowser.
        mController.pause();
        VisitedWebsiteListActivity list = Robolectric.buildActivity(VisitedWebsiteListActivity.class, mListIntent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycle_view_visited_website);
        assertTrue(Waits.until(() -> layout(rows, 1920).getChildCount() > 0, 20000));
        return list;
    }

    private void returnToBrowser(VisitedWebsiteListActivity list) {
        assertTrue(list.isFinishing());
        // Hands the list's result code and intent to the browser as the system does for a
        // result-returning start.
        shadowOf(mBrowser).receiveResult(mListIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        mController.resume();
        idle();
    }

    @Test
    public void siteRulesPickTheSiteByPatternAskForPlayingAndGenericRulesApplyOnlyWhereAllowed() throws Exception {
        // Two site rules: a pattern rule (wr) for /play/ pages with pl, msgpl and gr 0, then a
        // host rule (w) with bl banner. The top-level gr pattern matches banner7.mp4.
        StatusViewerApplication.storeInDefaultPref(Constants.APP_PARSE_LOGIC_URL, new JSONObject()
                .put("list", new JSONArray()
                        .put(new JSONObject().put("wr", "127\\.0\\.0\\.1:[0-9]+/play/").put("pl", 1)
                                .put("msgpl", "Play it first").put("gr", 0))
                        .put(new JSONObject().put("w", "127.0.0.1").put("bl", "banner")))
                .put("gr", "banner[0-9]+\\.mp4").toString());
        // Banner7.mp4 would be dropped only by the generic pattern or by the second rule, neither
        // of which applies here. The other two links are the ones the first rule drops, so the
        // badge's 1 is banner7.mp4.
        mServer.add("/play/x.html", "<html><body><a href=\"/v/banner7.mp4\">1</a><a href=\"/v/clip.mp4.jpg\">2</a>"
                + "<a href=\"/v/preview_clip.mp4\">3</a></body></html>", "text/html");
        mServer.add("/v/banner7.mp4", new byte[4096], "video/mp4");
        mServer.add("/v/clip.mp4", new byte[4096], "video/mp4");
        String page = mServer.url("/play/x.html");
        open(page, false);
        waitForParseLogic();

        // the first rule whose pattern matches the page wins; it asks for the video to be played
        // and turns the generic rules off, so only the thumbnail and preview links are dropped
        render(page, "Play page");
        assertEquals(View.VISIBLE, mBrowser.findViewById(R.id.ll_downloads_progress_placeholder).getVisibility());
        assertEquals("Play it first", ((TextView) mBrowser.findViewById(R.id.txt_download_msg)).getText().toString());
        TextView badge = mBrowser.findViewById(R.id.txt_no_of_videos_present);
        assertEquals("1", badge.getText().toString());

        // on a search page of Google its own video links are left out (config rvmgoogleurl)
        String google = "https://www.google.com/search?tbm=vid&q=clip";
        // No site rule matches this host, so the generic gr pattern drops banner7.mp4 and only
        // clip.mp4 counts.
        render(google, "clip - Google", "<a href=\"https://video.google.com/v/a.mp4\">a</a><a href=\""
                + mServer.url("/v/clip.mp4") + "\">b</a><a href=\"" + mServer.url("/v/banner7.mp4") + "\">c</a>");
        // The play-first message is hidden on a page whose rule does not ask for it.
        assertEquals(View.GONE, mBrowser.findViewById(R.id.ll_downloads_progress_placeholder).getVisibility());
        assertEquals("1", badge.getText().toString());
    }
}
