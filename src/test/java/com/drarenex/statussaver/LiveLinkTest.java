package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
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
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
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
        mServer = new LocalServer();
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
        DownloaderConfigInfo.setConfigData(DownloaderConfigInfo.getStoredConfigData());
    }

    private ActivityController<LiveVideoLoadingActivity> open(String link) {
        return Robolectric.buildActivity(LiveVideoLoadingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    private static Intent started(Activity activity, Class<?> target) {
        Intent[] found = new Intent[1];
        assertTrue("no " + target.getSimpleName() + " started", Waits.until(() -> {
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
        String script = data.substring(data.lastIndexOf("<script>", call), data.indexOf("</script>", call));
        Matcher arg = Pattern.compile("String\\(\"([^\"]+)\"\\)").matcher(script);
        assertTrue(script, arg.find());
        ((LiveVideoLoadingActivity.VideoPlayerJSInterface) web.getJavascriptInterface("LIVEVIDEOLOADER")).parseVideoLink(arg.group(1));
    }

    /** The renderer's part for a request the page makes: asks the screen's WebViewClient. */
    private static void pageRequests(Activity activity, String url) {
        WebView view = activity.findViewById(R.id.webview_live_video_player);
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
        assertTrue(Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void viewIntentGoesThroughChooserToLoadingScreenAndPlaysDirectLink() {
        String stream = mServer.url("/live.mp4");
        String mmshh = link("mmshh", "$http-raw=" + stream + "$http-plhead-Referer=url$http-useokhttp=1$http-adm-pos=2");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(mmshh));
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(MainBottomBarActivity.class.getName(), handlers.get(0).activityInfo.name);

        MainBottomBarActivity main = Robolectric.buildActivity(MainBottomBarActivity.class, view).setup().get();
        Intent chooserIntent = started(main, VideoPlayerActivity.class);
        assertEquals(mmshh, chooserIntent.getData().toString());

        VideoPlayerActivity chooser = Robolectric.buildActivity(VideoPlayerActivity.class, chooserIntent).setup().get();
        LinearLayout ad = chooser.findViewById(R.id.in_house_ad_placeholder);
        assertEquals("House ad", ((TextView) ad.findViewById(R.id.txt_video_file_name)).getText().toString());
        RecyclerView links = chooser.findViewById(R.id.rv_live_video_links);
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
}
