/*
 * Tests encoded live links end to end with Robolectric, against pages served on 127.0.0.1. Each
 * test encodes a payload with link(), opens LiveVideoLoadingActivity (or the launcher chain) with
 * it, and plays the renderer's part by hand where a WebView would act. runInjectedScript hands the
 * page's String("...") value to the JavaScript interface, and pageRequests reports a sub-request
 * to the screen's WebViewClient. A test ends when PlayerActivity is started with the expected URL,
 * headers and player flags, or when an AlertDialog with a known title shows. setUp stores a config
 * with a house ad and a block-notice dialog, and several tests depend on it.
 */
package com.drarenex.statussaver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.testutil.LocalServer;
import com.drarenex.statussaver.testutil.Waits;
import com.drarenex.statussaver.utils.StartActivityUtility;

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

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live links: an encoded "mmsh" link opened from outside reaches the loading screen, each decoder
 * kind fetches what it needs from pages served on 127.0.0.1 and hands the stream to PlayerActivity,
 * and bad links, failed fetches and block notices show the screen's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {

    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so requestedPaths and requestHeaders hold only this test's
        // requests.
        mServer = new LocalServer();
        // The eait, napbl and ealk values become the block dialog's title, button text and opened
        // link in blockNoticePageShowsTheConfiguredVpnDialog.
        setConfig("{\"ouradinfo\":{\"ty\":2,\"ws\":10,\"ti\":\"House ad\",\"iurl\":\"" + mServer.url("/ad.png")
                + "\"},\"eapack\":\"com.example.vpn\",\"eait\":\"Install the VPN app\",\"napbl\":\"GET VPN\",\"ealk\":\""
                + mServer.url("/vpn") + "\"}");
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    /** The link format of the notes: payload chars shifted by 3, odd ones reversed before the even ones. */
    private static String link(String prefix, String payload) {
        // Trace for "abcd": k=2, and the characters are taken in the order c, b, d, a, each raised
        // by 3, giving "fegd". An odd length like "abc" gives b, a, c. Every character is used
        // exactly once.
        int k = payload.length() / 2;
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < payload.length(); i++) {
            char c = i % 2 == 0 ? payload.charAt(k + i / 2) : payload.charAt(k - 1 - i / 2);
            encoded.append((char) (c + 3));
        }
        return prefix + "://live/" + encoded;
    }

    private static void setConfig(String json) throws Exception {
        StatusViewerApplication.storeInDefaultPref("players_supported", json);
        // Reloads the parsed config from what was just stored, so the change takes effect without
        // restarting the app.
        DownloaderConfigInfo.setConfigData(DownloaderConfigInfo.getStoredConfigData());
    }

    private ActivityController<LiveVideoLoadingActivity> open(String link) {
        // setup() runs the activity through create, start and resume, so loading begins at once.
        return Robolectric.buildActivity(LiveVideoLoadingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    private static Intent started(Activity activity, Class<?> target) {
        // One-element array so the lambda can hand its result back.
        Intent[] found = new Intent[1];
        assertTrue("no " + target.getSimpleName() + " started", Waits.until(() -> {
            // getNextStartedActivity removes each intent it returns, so starts for other targets
            // are consumed while searching.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        }, 20000));
        return found[0];
    }

    private static void assertPlays(Activity activity, String url, boolean okHttp) {
        Intent player = started(activity, PlayerActivity.class);
        assertEquals(url, player.getStringExtra(StartActivityUtility.DEFAULT_VIDEO_URL_EXTRA));
        // The default is the opposite of the expected value, so a missing extra fails in both
        // cases.
        assertEquals(okHttp, player.getBooleanExtra(StartActivityUtility.IS_USE_OK_HTTP_LIBRARY, !okHttp));
        assertTrue(activity.isFinishing());
    }

    private static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview_live_video_player));
    }

    /** The renderer's part for a page with the injected script: runs its String("...") argument. */
    private static void runInjectedScript(Activity activity) {
        ShadowWebView web = webView(activity);
        assertTrue(Waits.until(() -> web.getLastLoadDataWithBaseURL() != null, 20000));
        String data = web.getLastLoadDataWithBaseURL().data;
        int call = data.indexOf("LIVEVIDEOLOADER.parseVideoLink(");
        assertTrue(data, call > -1);
        // The script block is cut from the last <script> before the call to the first </script>
        // after it.
        String script = data.substring(data.lastIndexOf("<script>", call), data.indexOf("</script>", call));
        Matcher arg = Pattern.compile("String\\(\"([^\"]+)\"\\)").matcher(script);
        assertTrue(script, arg.find());
        ((LiveVideoLoadingActivity.VideoPlayerJSInterface) web.getJavascriptInterface("LIVEVIDEOLOADER")).parseVideoLink(arg.group(1));
    }

    /** The renderer's part for a request the page makes: asks the screen's WebViewClient. */
    private static void pageRequests(Activity activity, String url) {
        WebView view = activity.findViewById(R.id.webview_live_video_player);
        // Sent as a non-main-frame GET with no headers, as for a media request made by the page.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    private static AlertDialog dialog() {
        // Waits for a showing AlertDialog, since the screen shows its dialogs after background
        // work finishes.
        assertTrue(Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        // Reads the title through the AppCompat alert layout's title view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void viewIntentGoesThroughChooserToLoadingScreenAndPlaysDirectLink() throws Exception {
        String stream = mServer.url("/live.mp4");
        // useokhttp=1 and adm-pos=2 reappear as the player's OkHttp flag and banner position. For
        // plhead-Referer=url the player's Referer equals the raw address, which here is the stream
        // itself.
        String mmshh = link("mmshh", "$http-raw=" + stream + "$http-plhead-Referer=url$http-useokhttp=1$http-adm-pos=2");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(mmshh));
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // The manifest must make MainBottomBarActivity the first handler of the mmshh scheme.
        assertEquals(MainBottomBarActivity.class.getName(), handlers.get(0).activityInfo.name);

        ActivityController<MainBottomBarActivity> main = Robolectric.buildActivity(MainBottomBarActivity.class, view).setup();
        Intent chooserIntent = started(main.get(), VideoPlayerActivity.class);
        assertEquals(mmshh, chooserIntent.getData().toString());
        // The same forwarding to VideoPlayerActivity must also happen when the link arrives in
        // onNewIntent.
        main.newIntent(view);
        assertEquals(mmshh, started(main.get(), VideoPlayerActivity.class).getData().toString());

        VideoPlayerActivity chooser = Robolectric.buildActivity(VideoPlayerActivity.class, chooserIntent).setup().get();
        LinearLayout ad = chooser.findViewById(R.id.in_house_ad_placeholder);
        assertEquals("House ad", ((TextView) ad.findViewById(R.id.txt_video_file_name)).getText().toString());
        // With ws 1 instead of setUp's 10, the chooser shows no house ad, while the first screen
        // showed the ad title.
        setConfig("{\"ouradinfo\":{\"ty\":2,\"ws\":1,\"ti\":\"House ad\"}}");
        VideoPlayerActivity noAdScreen = Robolectric.buildActivity(VideoPlayerActivity.class, chooserIntent).setup().get();
        assertEquals(0, ((LinearLayout) noAdScreen.findViewById(R.id.in_house_ad_placeholder)).getChildCount());
        RecyclerView links = chooser.findViewById(R.id.rv_live_video_links);
        // Measuring and laying out the list creates its rows, so the first one can be clicked.
        links.measure(0, 0);
        links.layout(0, 0, 480, 800);
        assertEquals(3, links.getAdapter().getItemCount());
        links.getChildAt(0).performClick();
        Intent loadingIntent = started(chooser, LiveVideoLoadingActivity.class);

        LiveVideoLoadingActivity loading = Robolectric.buildActivity(LiveVideoLoadingActivity.class, loadingIntent).setup().get();
        Intent player = started(loading, PlayerActivity.class);
        assertEquals(stream, player.getStringExtra(StartActivityUtility.DEFAULT_VIDEO_URL_EXTRA));
        assertEquals(stream, player.getBundleExtra(StartActivityUtility.PLAYER_HEADERS).getString("Referer"));
        assertTrue(player.getBooleanExtra(StartActivityUtility.IS_USE_OK_HTTP_LIBRARY, false));
        assertEquals(2, player.getIntExtra("INTENT_EXTRA_BANNER_AD_POS", -1));
    }

    @Test
    public void loadBalancedLinkPlaysRtmpStreamOnTheBalancedHost() {
        // The trailing newline in the balancer reply must not reach the host part of the stream
        // URL.
        mServer.add("/lb", "127.0.0.1:1935\n", "text/plain");
        LiveVideoLoadingActivity loading = open(link("mmshg", "$http-loadbl=" + mServer.url("/lb")
                + "$http-appstr=/live/$rtmp-raw=chan1")).get();
        assertPlays(loading, "rtmp://127.0.0.1:1935/live/chan1", false);
    }

    @Test
    public void pkPageAndItsLoadBalancerMakeTheRtmpStream() {
        // The balancer URL sits in the page between the jkip marker "var lb = '" and the snip
        // marker "';". The page's pk=abc123 supplies the value after the raw part's "?pk=".
        mServer.add("/page", "<script>var lb = '" + mServer.url("/lb?id=") + "'; var src = \"player?pk=abc123\";</script>", "text/html");
        mServer.add("/lb", "127.0.0.1:1935", "text/plain");
        LiveVideoLoadingActivity loading = open(link("mmshe", "$http-raw=" + mServer.url("/page")
                + "$http-jkip=var lb = '$http-snip=';$http-id=ch7$http-appstr=/live/$rtmp-raw=chan1?pk=")).get();
        assertPlays(loading, "rtmp://127.0.0.1:1935/live/chan1?pk=abc123", false);
    }

    @Test
    public void hlsTokenChainLoadsTheLastPageAndPlaysWhatItsScriptGives() {
        String channel = mServer.url("/channel");
        String stream = mServer.url("/hls/live.m3u8?token=t0k");
        mServer.add("/channel", "<iframe src=\"" + mServer.url("/embed/ch1") + "\"></iframe>", "text/html");
        mServer.add("/embed/ch1", "<html><body><script>player.setup({\"file\": String(\"" + stream + "\")});</script></body></html>", "text/html");
        // searchtermforurl=embed picks the iframe address containing "embed" as the next page to
        // load.
        LiveVideoLoadingActivity loading = open(link("mmsha", "$http-raw=" + channel + "$http-searchtermforurl=embed$http-useokhttp=1")).get();
        runInjectedScript(loading);
        assertPlays(loading, stream, true);
        int embed = mServer.requestedPaths.indexOf("/embed/ch1");
        // The chained page is requested with the previous page's address as Referer.
        assertEquals(channel, mServer.requestHeaders.get(embed).getFirst("Referer"));
    }

    @Test
    public void hlsWithHeadersJoinsThePageBaseAndTheFetchedToken() {
        String show = mServer.url("/show");
        String base = mServer.url("/hls/live.m3u8?wmsAuthSign=");
        // The page carries the stream base Base64-encoded after src=" and a token path after tk=".
        // The token reply carries the value after "token":".
        mServer.add("/show", "var src = \"" + Base64.getEncoder().encodeToString(base.getBytes()) + "\";\nvar tk = \"token.php\";", "text/html");
        mServer.add("/token.php", "{\"token\":\"s3cr3t\"}", "application/json");
        LiveVideoLoadingActivity loading = open(link("mmshb", "$http-raw=" + show + "$http-sphead-X-Channel=ch1$http-bsstart=src=\""
                + "$http-tknstart=tk=\"$http-tknrspstart=\"token\":\"$http-plhead-Referer=url")).get();
        Intent player = started(loading, PlayerActivity.class);
        // The played URL is the decoded base with the fetched token appended.
        assertEquals(base + "s3cr3t", player.getStringExtra(StartActivityUtility.DEFAULT_VIDEO_URL_EXTRA));
        assertEquals(show, player.getBundleExtra(StartActivityUtility.PLAYER_HEADERS).getString("Referer"));
        // sphead headers go on the page request, and the token request gets the page address as
        // Referer.
        assertEquals("ch1", mServer.requestHeaders.get(mServer.requestedPaths.indexOf("/show")).getFirst("X-Channel"));
        assertEquals(show, mServer.requestHeaders.get(mServer.requestedPaths.indexOf("/token.php")).getFirst("Referer"));
    }

    @Test
    public void pageScrapePlaysTheLinkAtPlayingIndex() {
        mServer.add("/list", "<a href=\"" + mServer.url("/a.m3u8") + "\">A</a> <a href=\"" + mServer.url("/b.m3u8") + "\">B</a>", "text/html");
        // playingindex counts from 0, so 1 selects the second link on the page.
        LiveVideoLoadingActivity loading = open(link("mmshf", "$http-raw=" + mServer.url("/list") + "$http-playingindex=1")).get();
        assertPlays(loading, mServer.url("/b.m3u8"), false);
    }

    @Test
    public void scriptPageGetsTheDownloadedScriptAndPlaysWhatItGives() {
        String stream = mServer.url("/d.m3u8");
        // %%funcplacehold%% in the downloaded script is replaced by the page's String("...") call,
        // as the assertion on the loaded data checks.
        mServer.add("/player.js", "<script>var u=%%funcplacehold%%;window.LIVEVIDEOLOADER.parseVideoLink(u)</script>", "text/javascript");
        mServer.add("/watch", "<html><body><script>setup({\"file\": String(\"" + stream + "\")});</script></body></html>", "text/html");
        LiveVideoLoadingActivity loading = open(link("mmshd", "$http-raw=" + mServer.url("/watch") + "$http-jsdowndurl=" + mServer.url("/player.js"))).get();
        runInjectedScript(loading);
        assertTrue(webView(loading).getLastLoadDataWithBaseURL().data.contains("var u=String(\"" + stream + "\")"));
        assertPlays(loading, stream, false);
    }

    @Test
    public void webViewPageRequestOfTheStreamIsInterceptedAndPlayed() throws Exception {
        String tv = mServer.url("/tv");
        mServer.add("/tv", "<video src=\"" + mServer.url("/tv/live.m3u8") + "\"></video>", "text/html");
        // This kind loads the page in the WebView itself, with refferer given as an extra Referer
        // header.
        LiveVideoLoadingActivity loading = open(link("mmshi", "$http-raw=" + tv + "$http-refferer=" + tv)).get();
        ShadowWebView web = webView(loading);
        assertTrue(Waits.until(() -> tv.equals(web.getLastLoadedUrl()), 20000));
        // The test fetches the page itself with the WebView's extra headers, to check the server
        // saw the Referer and to read the video src.
        HttpURLConnection page = (HttpURLConnection) new URL(tv).openConnection();
        web.getLastAdditionalHttpHeaders().forEach(page::setRequestProperty);
        Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(new String(page.getInputStream().readAllBytes(), UTF_8));
        assertTrue(src.find());
        assertEquals(tv, mServer.requestHeaders.get(mServer.requestedPaths.indexOf("/tv")).getFirst("Referer"));
        pageRequests(loading, src.group(1));
        assertPlays(loading, mServer.url("/tv/live.m3u8"), false);
    }

    @Test
    public void downloadedPageGetsItsFunctionCalledAndTheStreamRequestIsPlayed() {
        String jtv = mServer.url("/jtv");
        mServer.add("/jtv", "<html><body><button onclick=\"play('chan7')\">Play</button><script>function play(c){"
                + "document.querySelector('video').src='" + mServer.url("/j/") + "'+c+'.m3u8';}</script><video></video></body></html>", "text/html");
        // The text after the onclick=" marker, play('chan7'), is called as a javascript: URL with
        // no delay.
        LiveVideoLoadingActivity loading = open(link("mmshj", "$http-raw=" + jtv + "$http-jsfuctionstart=onclick=\"$http-delaycalljsfuns=0")).get();
        ShadowWebView web = webView(loading);
        assertTrue(Waits.until(() -> "javascript:play('chan7')".equals(web.getLastLoadedUrl()), 20000));
        String page = web.getLastLoadDataWithBaseURL().data;
        // Rebuilds the address the page's play function would set, as the request the page would
        // make.
        Matcher src = Pattern.compile("src='([^']+)'\\+c\\+'([^']+)'").matcher(page);
        assertTrue(page, src.find());
        pageRequests(loading, src.group(1) + "chan7" + src.group(2));
        assertPlays(loading, mServer.url("/j/chan7.m3u8"), false);
    }

    @Test
    public void badLinksShowTheErrorDialogInsteadOfCrashing() {
        // Each link is malformed or points at an address that is not served.
        String[] bad = {
                link("mmsha", "$http-raw=" + mServer.url("/x")),
                link("mmshe", "$http-raw=" + mServer.url("/x")),
                link("rtmphost", "$http-loadbl=" + mServer.url("/x")),
                link("mmshg", "$http-loadbl=" + mServer.url("/x")),
                "mmshf://live/not-a-payload",
                "mmshj://live/not-a-payload",
        };
        for (String link : bad) {
            LiveVideoLoadingActivity loading = open(link).get();
            AlertDialog error = dialog();
            assertEquals(link, "Cannot play video", title(error));
            // A bad link keeps the screen open behind the dialog.
            assertFalse(loading.isFinishing());
            error.dismiss();
        }
        // An unknown scheme ends in a toast and a finish, not a dialog.
        LiveVideoLoadingActivity unknownKind = open("mmshz://live/not-a-payload").get();
        assertEquals(unknownKind.getString(R.string.unknown_error_while_playing), ShadowToast.getTextOfLatestToast());
        assertTrue(unknownKind.isFinishing());
    }

    @Test
    public void failedFetchShowsRetryDialogAndRetryPlays() {
        // /late is not served yet, so the first fetch fails.
        LiveVideoLoadingActivity loading = open(link("mmshf", "$http-raw=" + mServer.url("/late"))).get();
        AlertDialog error = dialog();
        assertEquals("Cannot play video", title(error));
        mServer.add("/late", "<video src=\"" + mServer.url("/late.m3u8") + "\">", "text/html");
        // The retry button fetches again, and by then the page exists.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertPlays(loading, mServer.url("/late.m3u8"), false);
    }

    @Test
    public void blockNoticePageShowsTheConfiguredVpnDialog() {
        // Page text matching the block notice leads to the configured dialog instead of the error
        // dialog.
        mServer.add("/blocked", "<html><body>This website has been blocked as per the orders of the"
                + " Department of Telecommunications</body></html>", "text/html");
        LiveVideoLoadingActivity loading = open(link("mmshf", "$http-raw=" + mServer.url("/blocked"))).get();
        AlertDialog block = dialog();
        assertEquals("Install the VPN app", title(block));
        assertEquals("GET VPN", block.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the pending main-thread work after the click, so the started intent is queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(loading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(mServer.url("/vpn"), store.getDataString());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void linkLoadedWhilePausedPlaysOnResumeWithItsSuffixOnce() {
        mServer.add("/s", "<video src=\"" + mServer.url("/s.m3u8") + "\">", "text/html");
        ActivityController<LiveVideoLoadingActivity> controller = Robolectric.buildActivity(LiveVideoLoadingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link("mmshf", "$http-raw=" + mServer.url("/s") + "$http-url_suffix=&app=1"))));
        // The activity is paused before the link finishes loading.
        controller.create().start().resume().pause();
        assertTrue(Waits.until(() -> ReflectionHelpers.getField(controller.get(), "mVideoUrlLoaded") != null, 20000));
        // A link loaded while paused starts nothing until the activity resumes.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.resume();
        // url_suffix is appended once, even though loading and resuming both reach the play step.
        assertPlays(controller.get(), mServer.url("/s.m3u8") + "&app=1", false);
    }

    @Test
    public void scriptPageRetryKeepsTheLinksOwnScript() throws Exception {
        String stream = mServer.url("/r.m3u8");
        String ready = "<html><body><script>setup({\"file\":String(\"" + stream + "\")});</script></body></html>";
        AtomicInteger hits = new AtomicInteger();
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            // The first request gets a page without the script and later requests get the ready
            // page, so the link must retry.
            byte[] body = (hits.getAndIncrement() == 0 ? "<html><body>starting</body></html>" : ready).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        pages.start();
        try {
            String raw = "http://127.0.0.1:" + pages.getAddress().getPort() + "/watch";
            LiveVideoLoadingActivity loading = open(link("mmshd", "$http-raw=" + raw + "$http-time=2$http-delay=0"
                    + "$http-js_script=<script>var u=%%funcplacehold%%;window.LIVEVIDEOLOADER.parseVideoLink(u)</script>")).get();
            runInjectedScript(loading);
            // Two hits show one retry. The inline js_script, not a downloaded one, is filled from
            // the second page.
            assertEquals(2, hits.get());
            assertTrue(webView(loading).getLastLoadDataWithBaseURL().data.contains("var u=String(\"" + stream + "\")"));
            assertPlays(loading, stream, false);
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void otherLinkKindOffersTheStoredConfigsPlayerBeforeAnythingLoadedTheConfig() throws Exception {
        setConfig("{\"dplayers\":[\"com.example.player\"],\"mbase\":\"" + mServer.url("/store?id=") + "\"}");
        // Clearing the static cache makes the screen read the stored config itself.
        ReflectionHelpers.setStaticField(DownloaderConfigInfo.class, "mConfigData", null);
        open("mmshz://live/not-a-payload");
        // With the dplayers config an unknown kind asks for an external player, while the setUp
        // config only toasts.
        assertEquals("External player required", title(dialog()));
    }

    @Test
    public void linksOwnScriptGetsACallWithADollarSignAsWritten() {
        mServer.add("/w", "<html><body><script>setup({\"file\": String($src)});</script></body></html>", "text/html");
        LiveVideoLoadingActivity loading = open(link("mmshd", "$http-raw=" + mServer.url("/w")
                + "$http-js_script=<script>var u=%%funcplacehold%%;window.LIVEVIDEOLOADER.parseVideoLink(u)</script>")).get();
        ShadowWebView web = webView(loading);
        assertTrue(Waits.until(() -> web.getLastLoadDataWithBaseURL() != null, 20000));
        // The page's String($src) argument reaches the script unchanged.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<script>var u=String($src);"));
    }

    @Test
    public void pageScrapeSkipsQuotedTextThatIsNoLinkAndAMarkerWithoutQuotes() {
        // Neither the quoted title text with no link nor the unquoted "Also m3u8" is taken as a
        // link.
        mServer.add("/q", "<p title=\"m3u8 list\">Tom's pick</p><video src=\"" + mServer.url("/q.m3u8") + "\"></video><p>Also m3u8</p>", "text/html");
        LiveVideoLoadingActivity loading = open(link("mmshf", "$http-raw=" + mServer.url("/q"))).get();
        assertPlays(loading, mServer.url("/q.m3u8"), false);
    }

    @Test
    public void pageStreamPlaysWhenTheLinkAllowsNoRetries() {
        String tv = mServer.url("/tv");
        // time=0 allows no retries. /tv is never served, and the intercepted request alone must be
        // enough.
        LiveVideoLoadingActivity loading = open(link("mmshi", "$http-raw=" + tv + "$http-time=0")).get();
        assertTrue(Waits.until(() -> tv.equals(webView(loading).getLastLoadedUrl()), 20000));
        pageRequests(loading, mServer.url("/tv/live.m3u8"));
        assertPlays(loading, mServer.url("/tv/live.m3u8"), false);
    }

    @Test
    public void linkAfterTheReportedOneOnTheOldPageWaitsForTheRetriedPage() {
        String tv = mServer.url("/tv");
        // Only requests containing urldomain /good/ count, playingindex 1 wants the second one,
        // and time=1 allows one page retry.
        LiveVideoLoadingActivity loading = open(link("mmshi", "$http-raw=" + tv + "$http-playingindex=1$http-urldomain=/good/$http-time=1")).get();
        ShadowWebView web = webView(loading);
        assertTrue(Waits.until(() -> tv.equals(web.getLastLoadedUrl()), 20000));
        WebViewClient oldPage = web.getWebViewClient();
        for (String name : new String[]{"a", "b", "c"}) {
            pageRequests(loading, mServer.url("/other/" + name + ".m3u8"));
        }
        // Requests outside /good/ on the first page show no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // A new WebViewClient marks the retried page load.
        assertTrue(Waits.until(() -> web.getWebViewClient() != oldPage, 20000));
        pageRequests(loading, mServer.url("/good/a.m3u8"));
        pageRequests(loading, mServer.url("/good/b.m3u8"));
        // The second /good/ request on the retried page is the one played.
        assertPlays(loading, mServer.url("/good/b.m3u8"), false);
    }
}
